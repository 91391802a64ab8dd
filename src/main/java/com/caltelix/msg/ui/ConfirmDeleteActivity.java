/*
 * Shows a yes/no alert for the message at the intent's data Uri. Yes deletes every row that Uri
 * matches through SqliteWrapper with no selection. However the dialog closes, the activity
 * finishes with it.
 */
package com.caltelix.msg.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.caltelix.msg.R;
import com.caltelix.msg.util.SqliteWrapper;

/**
 * Asks before the message of the data Uri is deleted (from the widget's message menu), then
 * closes.
 */
public class ConfirmDeleteActivity extends Activity {
    private static final String TAG = "ConfirmDeleteActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a data Uri there is nothing to delete, so the activity closes before any dialog
        // is built.
        final Uri uri = getIntent().getData();
        if (uri == null) {
            finish();
            return;
        }
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.confirm_dialog_title)
                .setMessage(R.string.confirm_delete_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A null selection leaves the Uri alone to choose the rows; the returned
                        // count is only written to the log, not shown.
                        int count = SqliteWrapper.delete(ConfirmDeleteActivity.this, uri, null,
                                null);
                        Log.d(TAG, "deleted " + count + " of " + uri);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismiss also follows a Yes or No click, not only a cancel, so the
                        // activity ends once its dialog is gone.
                        finish();
                    }
                })
                .show();
    }
}
