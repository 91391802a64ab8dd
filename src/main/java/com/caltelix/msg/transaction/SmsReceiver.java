/*
 * Routes two broadcasts by action. MESSAGE_SENT goes to handleSmsSent, which uses the broadcast
 * result code to choose the folder for the row named in the intent's data. SMS_RECEIVED goes to
 * handleSmsReceived, which joins the PDU parts into one inbox row and then starts
 * SmsObserverService. onReceive always passes privileged as false, so only a subclass calling
 * onReceiveWithPrivilege with true stores incoming messages. Other actions fall through both
 * branches and are ignored.
 */
package com.caltelix.msg.transaction;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.caltelix.msg.R;
import com.caltelix.msg.common.Common;
import com.caltelix.msg.common.SmsObserverService;
import com.caltelix.msg.util.SqliteWrapper;

/**
 * Handles the results of sent SMS (MESSAGE_SENT from SmsSingleRecipientSender: the message moves
 * to sent, queued or failed) and, when privileged (PrivilegedSmsReceiver), incoming SMS, which are
 * stored in the inbox; SmsObserverService then posts the new-message notification and popup.
 */
public class SmsReceiver extends BroadcastReceiver {
    /**
     * Must equal the action of the sent intents, or their results never reach handleSmsSent.
     */
    public static final String MESSAGE_SENT_ACTION = "com.caltelix.msg.transaction.MESSAGE_SENT";

    private static final String TAG = "SmsReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        onReceiveWithPrivilege(context, intent, false);
    }

    protected void onReceiveWithPrivilege(Context context, Intent intent, boolean privileged) {
        String action = intent.getAction();
        Log.v(TAG, "onReceiveWithPrivilege: " + action + " privileged=" + privileged);
        if (MESSAGE_SENT_ACTION.equals(action)) {
            // The result code is the one SmsManager attached when it fired the sent intent.
            handleSmsSent(context, intent, getResultCode());
        } else if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action)) {
            // Only the privileged receiver stores incoming messages, so each is stored once.
            if (privileged) {
                handleSmsReceived(context, intent);
            }
        }
    }

    private void handleSmsSent(Context context, Intent intent, int resultCode) {
        Uri uri = intent.getData();
        // Earlier parts of a multipart message carry no uri; the last part decides.
        if (uri == null) {
            if (resultCode != Activity.RESULT_OK) {
                Log.w(TAG, "a part failed to send, result " + resultCode);
            }
            return;
        }
        // An absent errorCode extra gives 0; the value is stored with whichever folder the row
        // moves to.
        int error = intent.getIntExtra("errorCode", 0);
        if (resultCode == Activity.RESULT_OK) {
            if (!Common.moveMessageToFolder(context, uri, Telephony.Sms.MESSAGE_TYPE_SENT, error)) {
                Log.e(TAG, "handleSmsSent: failed to move message " + uri + " to sent folder");
            }
            // Update the notification for failed messages since they may be deleted.
            MessagingNotification.updateSendFailedNotification(context);
        } else if (resultCode == SmsManager.RESULT_ERROR_RADIO_OFF
                || resultCode == SmsManager.RESULT_ERROR_NO_SERVICE) {
            // Radio off and no service are treated as temporary, so the row waits in the queued
            // folder instead of being marked failed.
            Common.moveMessageToFolder(context, uri, Telephony.Sms.MESSAGE_TYPE_QUEUED, error);
            Toast.makeText(context, R.string.message_queued, Toast.LENGTH_SHORT).show();
        } else {
            // Every other code, such as a generic failure, marks the row failed and raises the
            // send-failed notification.
            Common.moveMessageToFolder(context, uri, Telephony.Sms.MESSAGE_TYPE_FAILED, error);
            MessagingNotification.notifySendFailed(context, true);
        }
    }

    private void handleSmsReceived(Context context, Intent intent) {
        // A multipart message arrives as several SmsMessage parts in one intent.
        SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (msgs == null || msgs.length == 0 || msgs[0] == null) {
            Log.w(TAG, "handleSmsReceived: no message in " + intent);
            return;
        }
        Uri uri = storeMessage(context, msgs);
        Log.v(TAG, "handleSmsReceived: stored " + uri);
        if (uri != null) {
            // Its first check finds the new unread row and notifies.
            context.startService(new Intent(context, SmsObserverService.class));
        }
    }

    private Uri storeMessage(Context context, SmsMessage[] msgs) {
        // The first part alone supplies the address, protocol, subject, reply path and service
        // centre.
        SmsMessage sms = msgs[0];
        // Part bodies are joined in array order, and null parts or null bodies are skipped; parts
        // "Hel" and "lo" give "Hello".
        StringBuilder body = new StringBuilder();
        for (SmsMessage part : msgs) {
            if (part != null && part.getDisplayMessageBody() != null) {
                body.append(part.getDisplayMessageBody());
            }
        }
        String address = sms.getDisplayOriginatingAddress();
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, address);
        // The date is the device's time of receipt, not the timestamp carried in the PDU.
        values.put(Telephony.Sms.DATE, Long.valueOf(System.currentTimeMillis()));
        values.put(Telephony.Sms.PROTOCOL, sms.getProtocolIdentifier());
        // Both read and seen start at 0, so the observer's check sees the row as new and unread.
        values.put(Telephony.Sms.READ, 0);
        values.put(Telephony.Sms.SEEN, 0);
        if (!TextUtils.isEmpty(sms.getPseudoSubject())) {
            values.put(Telephony.Sms.SUBJECT, sms.getPseudoSubject());
        }
        // Stored as 1 or 0 in the column SmsMessageSender later reads to choose the outgoing
        // service centre.
        values.put(Telephony.Sms.REPLY_PATH_PRESENT, sms.isReplyPathPresent() ? 1 : 0);
        values.put(Telephony.Sms.SERVICE_CENTER, sms.getServiceCenterAddress());
        values.put(Telephony.Sms.BODY, body.toString());
        // An empty originating address leaves the row without a thread id.
        if (!TextUtils.isEmpty(address)) {
            values.put(Telephony.Sms.THREAD_ID, Telephony.Threads.getOrCreateThreadId(context, address));
        }
        return SqliteWrapper.insert(context, Telephony.Sms.Inbox.CONTENT_URI, values);
    }
}
