/*
 * Builds and cancels three independent status bar notifications, each under its own id, so posting
 * one never replaces another. The new-message notice is rebuilt from the unread inbox rows on
 * every update, so callers only say whether a message has just arrived; sound, vibration and LED
 * follow the settings, or a customised contact's own. The failed-send notice is rebuilt from the
 * count of failed rows, and the download-failed notice is posted as it is. All methods are static,
 * and the ones that query the provider run on the calling thread, except the non-blocking variant.
 */
package com.caltelix.msg.transaction;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Log;

import com.caltelix.msg.R;
import com.caltelix.msg.data.Contact;
import com.caltelix.msg.plugin.Plugin;
import com.caltelix.msg.plugin.custom_notify.CustomNotifyUtils;
import com.caltelix.msg.ui.ConversationList;
import com.caltelix.msg.ui.LabelMessageListActivity;
import com.caltelix.msg.ui.MessageUtils;
import com.caltelix.msg.ui.UndeliverListActivity;
import com.caltelix.msg.ui.ViewSmsActivity;
import com.caltelix.msg.util.PreferenceHelper;
import com.caltelix.msg.util.SqliteWrapper;

/**
 * The status bar notifications of incoming and outgoing messages: new unread SMS (with the
 * ringtone, vibration, LED and privacy settings, per contact where customised), messages that
 * failed to send, and MMS that failed to download.
 */
public class MessagingNotification {
    private static final String TAG = "MessagingNotification";

    /**
     * Separate ids: notifying under one id replaces only that notification, and cancelNotification
     * takes the same ids.
     */
    public static final int NEW_MESSAGE_NOTIFICATION_ID = 1239;
    public static final int MESSAGE_FAILED_NOTIFICATION_ID = 239;
    public static final int DOWNLOAD_FAILED_NOTIFICATION_ID = 531;

    /**
     * Set on the download-failed click intent and read back by isFailedToDownload, so the opened
     * list can tell it was started from that notification.
     */
    private static final String EXTRA_FAILED_DOWNLOAD = "failed_download_flag";

    /**
     * Column order matters: blockingUpdateNewMessageIndicator reads id, address, body and date by
     * index 0 to 3.
     */
    private static final String[] SMS_PROJECTION = new String[] {
        Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE
    };

    /**
     * Static helpers only; no instance is made.
     */
    private MessagingNotification() {
    }

    /**
     * Updates the new-message notification on a new thread.
     */
    public static void nonBlockingUpdateNewMessageIndicator(final Context context,
            final boolean isNew, final boolean isStatusMessage) {
        // The update queries the provider, so it runs on a fresh thread and the caller neither
        // waits nor learns the outcome; each call starts its own thread.
        new Thread(new Runnable() {
            public void run() {
                blockingUpdateNewMessageIndicator(context, isNew, isStatusMessage);
            }
        }).start();
    }

    /**
     * Shows the unread inbox messages in the new-message notification, or cancels it when none
     * is unread. isNew: a message has just arrived, so the ringtone, vibration and LED apply.
     */
    public static void blockingUpdateNewMessageIndicator(Context context, boolean isNew,
            boolean isStatusMessage) {
        // With notifications switched off, any shown new-message notice is removed too rather than
        // left stale.
        if (!PreferenceHelper.isEnabledOfNotification(context)) {
            cancelNotification(context, NEW_MESSAGE_NOTIFICATION_ID);
            return;
        }
        // Newest first, so the first row is the latest unread message, while getCount still gives
        // all unread ones.
        Cursor cursor = SqliteWrapper.query(context, Telephony.Sms.Inbox.CONTENT_URI,
                SMS_PROJECTION, "read = 0", null, "date DESC");
        // A failed query leaves the current notification as it is.
        if (cursor == null) {
            return;
        }
        int count;
        long id;
        String address;
        String body;
        long date;
        try {
            count = cursor.getCount();
            // No unread message is left, so the notice and the LED state are both cleared.
            if (!cursor.moveToFirst()) {
                cancelNotification(context, NEW_MESSAGE_NOTIFICATION_ID);
                LedColor.reset();
                return;
            }
            id = cursor.getLong(0);
            address = cursor.getString(1);
            body = cursor.getString(2);
            date = cursor.getLong(3);
        } finally {
            // The values are copied out first so the cursor is closed before the contact lookup
            // and notification work.
            cursor.close();
        }
        Uri uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id);
        String from = Contact.get(address, true).getName();
        String title;
        String text;
        // The privacy test comes first, so it hides sender and text whatever the count; the click
        // target below still depends on the count.
        if (PreferenceHelper.getDefPref(context).getBoolean("pref_key_privacy_notifications", false)) {
            // Privacy: neither the sender nor the text is shown.
            title = context.getString(R.string.app_name);
            text = context.getString(R.string.you_have_new_message);
        } else if (count > 1) {
            // Example: three unread messages give the multiple-message title filled with 3, and
            // the text shows only the newest sender and body.
            title = context.getString(R.string.notification_multiple_title, count);
            text = from + ": " + body;
        } else {
            title = from;
            text = body;
        }
        // Per-contact settings apply only to a contact the user customised.
        String customAddress = (Plugin.sHasCustomNotify
                && CustomNotifyUtils.isContactCustomed(address, context)) ? address : null;
        int icon = PreferenceHelper.getNotificationResId(context, customAddress);
        if (icon == 0) {
            icon = R.drawable.stat_notify;
        }
        // Ticker text is given only for a new arrival, so a quiet refresh updates the notice
        // without scrolling the message again; the time shown is the newest message's date.
        Notification notification = new Notification(icon, isNew ? text : null, date);
        Intent clickIntent;
        // One unread message opens that message directly; two or more open the conversation list.
        if (count == 1) {
            clickIntent = new Intent(context, ViewSmsActivity.class);
            clickIntent.setData(uri);
            clickIntent.putExtra("com.caltelix.msg.LABEL_ID", 1L);
        } else {
            clickIntent = new Intent(context, ConversationList.class);
        }
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT makes a later update replace the extras of a matching pending intent
        // instead of keeping those from its first creation.
        PendingIntent pending = PendingIntent.getActivity(context, 0, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(context, title, text, pending);
        // The number badge is set only for more than one message.
        if (count > 1) {
            notification.number = count;
        }
        // Sound and vibration only on a new arrival, so refreshes stay silent; the LED below is
        // set on every update.
        if (isNew) {
            setNoises(context, notification, "pref_key_ringtone",
                    PreferenceHelper.needVibrating(context, customAddress),
                    "pref_key_vibrate_freq", customAddress);
        }
        if (PreferenceHelper.isOpenLED(context, customAddress)) {
            int color = PreferenceHelper.getLEDColor(context, customAddress);
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.ledARGB = color;
            notification.ledOnMS = PreferenceHelper.getLEDOnMS(context, customAddress);
            notification.ledOffMS = PreferenceHelper.getLEDOffMS(context, customAddress);
            // Phones whose LEDs the framework does not drive are lit through sysfs.
            LedColorRed.getInstance().setOn(Color.red(color) > 0x7f);
            // Each channel, red above included, is switched on when its component is above 0x7f:
            // 0xFF00FF00 turns only green on, 0xFFFF8000 turns red and green on.
            LedColorGreen.getInstance().setOn(Color.green(color) > 0x7f);
            LedColorBlue.getInstance().setOn(Color.blue(color) > 0x7f);
        }
        // Posting under the same id replaces the previous new-message notice.
        getNotificationManager(context).notify(NEW_MESSAGE_NOTIFICATION_ID, notification);
    }

    /**
     * Refreshes both notices quietly, with no ticker, sound or vibration; the download-failed
     * notice is left untouched.
     */
    public static void blockingUpdateAllNotifications(Context context) {
        blockingUpdateNewMessageIndicator(context, false, false);
        updateSendFailedNotification(context);
    }

    /**
     * Shows how many messages failed to send; noisy: with the failed-send ringtone and vibration.
     */
    public static void notifySendFailed(Context context, boolean noisy) {
        // Counts failed rows across all SMS, not only the inbox; with none left the notice is
        // cancelled instead of showing zero.
        int failed = getFailedMessageCount(context);
        if (failed < 1) {
            cancelNotification(context, MESSAGE_FAILED_NOTIFICATION_ID);
            return;
        }
        String title = context.getString(R.string.message_send_failed_title);
        // The count both picks the plural form and fills it in, so 2 selects the form for two with
        // 2 in the text.
        String text = context.getResources().getQuantityString(R.plurals.message_failed_count,
                failed, failed);
        // A quiet refresh passes no ticker text.
        Notification notification = new Notification(R.drawable.stat_notify_sms_failed,
                noisy ? title : null, System.currentTimeMillis());
        Intent intent = new Intent(context, UndeliverListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(context, title, text, pending);
        // Tapping the notice removes it; a later failure posts it again.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        if (noisy) {
            // Failed sends use their own ringtone and vibration keys and pass no contact address,
            // so no per-contact setting applies.
            setNoises(context, notification, "pref_key_failed_ringtone",
                    PreferenceHelper.needFailedVibrating(context), "pref_key_vibrate_failed_freq",
                    null);
        }
        getNotificationManager(context).notify(MESSAGE_FAILED_NOTIFICATION_ID, notification);
    }

    /**
     * Cancels the failed-send notification once no failed message is left, else refreshes it
     * quietly.
     */
    public static void updateSendFailedNotification(Context context) {
        // notifySendFailed counts again and also cancels at zero; this path is always quiet, so it
        // never rings or vibrates.
        if (getFailedMessageCount(context) < 1) {
            cancelNotification(context, MESSAGE_FAILED_NOTIFICATION_ID);
        } else {
            notifySendFailed(context, false);
        }
    }

    /**
     * Tells that an MMS could not be downloaded; it leads to the inbox, where the download can be
     * started again.
     */
    public static void notifyDownloadFailed(Context context) {
        // Always given ticker text, but no sound or vibration is set.
        String title = context.getString(R.string.dl_failure_notification);
        Notification notification = new Notification(R.drawable.stat_notify_sms_failed, title,
                System.currentTimeMillis());
        Intent intent = new Intent(context, LabelMessageListActivity.class);
        // Label 1, the same label the single-message click intent passes.
        intent.putExtra("com.caltelix.msg.LABEL_ID", 1L);
        intent.putExtra(EXTRA_FAILED_DOWNLOAD, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(context, context.getString(R.string.app_name), title,
                pending);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Every failure posts under the same id, so several failures show as one notice.
        getNotificationManager(context).notify(DOWNLOAD_FAILED_NOTIFICATION_ID, notification);
    }

    /** True for an intent that a download-failed notification started. */
    public static boolean isFailedToDownload(Intent intent) {
        // A null intent counts as not started from that notification.
        return intent != null && intent.getBooleanExtra(EXTRA_FAILED_DOWNLOAD, false);
    }

    public static void cancelNotification(Context context, int notificationId) {
        getNotificationManager(context).cancel(notificationId);
    }

    private static int getFailedMessageCount(Context context) {
        Cursor cursor = SqliteWrapper.query(context, Telephony.Sms.CONTENT_URI,
                new String[] { Telephony.Sms._ID }, "type = ?",
                new String[] { String.valueOf(Telephony.Sms.MESSAGE_TYPE_FAILED) }, null);
        // A failed query counts as zero, which makes the callers cancel the failed-send notice.
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * Ringtone and vibration, each left out while a call is on unless its "when on the phone"
     * setting is on.
     */
    private static void setNoises(Context context, Notification notification, String ringtoneKey,
            boolean vibrate, String vibrateFreqKey, String address) {
        // The call state is read once, so sound and vibration are decided on the same state.
        boolean engaged = MessageUtils.isPhoneEngaged(context);
        if (!engaged || PreferenceHelper.isRingtoneWhenPhone(context, address)) {
            Uri ringtone = PreferenceHelper.getRingtoneUri(context, ringtoneKey, address);
            // With no ringtone stored, sound stays unset and the notice is silent.
            if (ringtone != null) {
                notification.sound = ringtone;
            }
        }
        // vibrate is the caller's setting check; during a call it also needs the matching
        // when-on-the-phone setting.
        if (vibrate && (!engaged || PreferenceHelper.isVibrateWhenPhone(context, address))) {
            long[] pattern = PreferenceHelper.getVirbratFreq(context, vibrateFreqKey, address);
            if (pattern != null) {
                notification.vibrate = pattern;
            } else {
                // No stored pattern, so the system default vibration is used.
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
        }
        Log.v(TAG, "setNoises: sound=" + notification.sound + " vibrate=" + vibrate);
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
