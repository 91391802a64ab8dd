/*
 * Opens a menu dialog with no title bar for a widget entry identified by the intent's data URI. It
 * offers compose, delete and widget configuration; each choice starts another activity and then
 * finishes this one. With no data URI no dialog is shown. The URI is kept in mUri so the delete
 * choice can pass it on.
 */
package com.caltelix.msg.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.caltelix.msg.R;
import com.caltelix.msg.language.LanguageManager;

public class AppWidgetMenuActivity extends Activity {
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_WIDGE_MENU = 3;

    private Uri mUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        Uri uri = intent.getData();
        mUri = uri;
        if (mUri != null) {
            showDialog(DIALOG_WIDGE_MENU);
        }
    }

    @Override
    public Resources getResources() {
        return LanguageManager.getLangResources();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_WIDGE_MENU:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Back finishes the whole activity, not just the dialog, and returns true to consume
            // the key; other keys fall through to the dialog's default handling.
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (KeyEvent.KEYCODE_BACK == keyCode) {
                        AppWidgetMenuActivity.this.finish();
                        return true;
                    }
                    return false;
                }
            });
            // Choices map by position in R.array.widget_menu: 0 composes, 1 deletes, 2 configures
            // the widget. Any other index does nothing and does not finish the activity.
            builder.setItems(getResources().getStringArray(R.array.widget_menu),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case 0:
                                handleToCompose();
                                AppWidgetMenuActivity.this.finish();
                                break;
                            case 1:
                                handleDeleteMessage(mUri);
                                AppWidgetMenuActivity.this.finish();
                                break;
                            case 2:
                                // Start SmsAppWidgetConfigure activity
                                Intent intent = new Intent(AppWidgetMenuActivity.this,
                                        SmsAppWidgetConfigure.class);
                                // CLEAR_TOP brings an existing configure activity forward instead
                                // of stacking another, and key_is_user_request is set to true for
                                // that screen to read.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("key_is_user_request", true);
                                startActivity(intent);
                                AppWidgetMenuActivity.this.finish();
                                break;
                            default:
                                break;
                            }
                        }
                    });
            dialog = builder.create();
            break;
        default:
            break;
        }
        return dialog;
    }

    private void handleToCompose() {
        Intent intent = new Intent(this, ComposerActivity.class);
		// NEW_TASK lets the composer start outside this activity's task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Deletion is handed to ConfirmDeleteActivity, which receives the same URI as its data.
     */
    private void handleDeleteMessage(Uri uri) {
        Intent intent = new Intent(this, ConfirmDeleteActivity.class);
        intent.setData(uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
