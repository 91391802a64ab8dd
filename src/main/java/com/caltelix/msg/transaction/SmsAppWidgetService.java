/*
 * Runs as a started service alongside the home screen widget. A content observer held for the
 * service's lifetime redraws the widgets whenever an SMS row changes, and each widget button
 * arrives as a start command whose action picks what happens: paging is handed to
 * SmsAppWidgetProvider, while reply, contact, conversation, menu and compose open screens. Unknown
 * or missing actions redraw the widgets.
 */
package com.caltelix.msg.transaction;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Telephony;
import android.util.Log;

import com.caltelix.msg.data.Contact;
import com.caltelix.msg.ui.AppWidgetMenuActivity;
import com.caltelix.msg.ui.ComposerActivity;
import com.caltelix.msg.ui.ConversationList;
import com.caltelix.msg.ui.MessageUtils;

/**
 * Keeps SmsAppWidgetProvider's widget up to date while widgets exist (it redraws on every change
 * of the SMS provider) and carries out the widget's buttons: next and previous message, reply,
 * the sender's contact, open the conversation, the widget menu, compose, and settings changed.
 */
public class SmsAppWidgetService extends Service {
    private static final String TAG = "SmsAppWidgetService";

    /**
     * Every widget action is this prefix plus a name; onStartCommand compares the full string.
     */
    private static final String PREFIX = "com.caltelix.msg.transaction.SmsAppWidgetService.";
    public static final String ACTION_NEXT_MESSAGE = PREFIX + "NEXT_MESSAGE";
    public static final String ACTION_LAST_MESSAGE = PREFIX + "LAST_MESSAGE";
    public static final String ACTION_REPLY_MESSAGE = PREFIX + "REPLY_MESSAGE";
    public static final String ACTION_CONTACT = PREFIX + "CONTACT";
    public static final String ACTION_CALTELIX = PREFIX + "CALTELIX";
    public static final String ACTION_MENU = PREFIX + "MENU";
    public static final String ACTION_COMPOSE_MESSAGE = PREFIX + "COMPOSE_MESSAGE";

    /**
     * The Handler is created with the service on the main thread, so onChange runs there; widget
     * ids are fetched anew on each change.
     */
    private final ContentObserver mSmsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            SmsAppWidgetProvider.getInstance().notifyChange(SmsAppWidgetService.this,
                    getWidgetIds());
        }
    };

    public static void startWidgetService(Context context) {
        context.startService(new Intent(context, SmsAppWidgetService.class));
    }

    public static void stopWidgetService(Context context) {
        context.stopService(new Intent(context, SmsAppWidgetService.class));
    }

    @Override
    public void onCreate() {
        // Descendant uris are watched too, so a change to a single message row also triggers a
        // redraw; the matching unregister is in onDestroy.
        getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true, mSmsObserver);
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(mSmsObserver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a restart under START_STICKY the intent may be null, which falls through to the
        // plain redraw.
        String action = intent == null ? null : intent.getAction();
        Log.v(TAG, "onStartCommand: " + action);
        SmsAppWidgetProvider provider = SmsAppWidgetProvider.getInstance();
        if (ACTION_NEXT_MESSAGE.equals(action)) {
            provider.showNextMessage(this, getWidgetIds());
        } else if (ACTION_LAST_MESSAGE.equals(action)) {
            provider.showPreviousMessage(this, getWidgetIds());
        } else if (ACTION_REPLY_MESSAGE.equals(action)) {
            MessageUtils.replyMessage(this, intent.getStringExtra("address"));
        } else if (ACTION_CONTACT.equals(action)) {
            Uri data = intent.getData();
            if (data != null) {
                // The contact key is the scheme-specific part, so tel:123 gives 123; a known
                // contact is shown, an unknown one is offered for adding.
                Contact contact = Contact.get(data.getSchemeSpecificPart(), true);
                if (contact.existsInDatabase()) {
                    MessageUtils.viewContact(this, contact);
                } else {
                    MessageUtils.addContact(this, contact);
                }
            }
        } else if (ACTION_CALTELIX.equals(action)) {
            // Data only marks that a specific conversation was tapped; the thread comes from the
            // threadId extra, which defaults to 0.
            if (intent.getData() != null) {
                MessageUtils.openThread(this, intent.getLongExtra("threadId", 0));
            } else {
                startNewTask(new Intent(this, ConversationList.class));
            }
        } else if (ACTION_MENU.equals(action)) {
            // Without data no menu opens.
            if (intent.getData() != null) {
                Intent menu = new Intent(this, AppWidgetMenuActivity.class);
                menu.setData(intent.getData());
                menu.putExtra("address", intent.getStringExtra("address"));
                startNewTask(menu);
            }
        } else if (ACTION_COMPOSE_MESSAGE.equals(action)) {
            startNewTask(new Intent(this, ComposerActivity.class));
        } else {
            // A start, or SETTINGS_CHANGED from the configure screen: draw the widget again.
            provider.notifyChange(this, getWidgetIds());
        }
        // Asks the system to restart the service after it is killed, which brings the observer
        // back.
        return START_STICKY;
    }

    /** The ids of this app's widgets on the home screen. */
    private int[] getWidgetIds() {
        // Queried on each use, so widgets added or removed since are covered.
        return AppWidgetManager.getInstance(this).getAppWidgetIds(
                new ComponentName(this, SmsAppWidgetProvider.class));
    }

    private void startNewTask(Intent intent) {
        // A service has no task of its own, so a new task is required; setFlags also replaces any
        // flags already on the intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
