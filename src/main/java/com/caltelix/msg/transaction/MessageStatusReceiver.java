/*
 * Writes the status from an SMS delivery report into the sent message's row. The broadcast carries
 * the message uri as data and the report as the "pdu" extra; a report missing either value, or one
 * that cannot be parsed, is logged and dropped with no change.
 */
package com.caltelix.msg.transaction;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import com.caltelix.msg.util.SqliteWrapper;

/**
 * Receives the delivery report of a sent SMS (data = the message's uri, extras "pdu" and "format"
 * as SmsManager's delivery intent carries them) and stores its status in the message.
 */
public class MessageStatusReceiver extends BroadcastReceiver {
    public static final String MESSAGE_STATUS_RECEIVED_ACTION =
            "com.android.mms.transaction.MessageStatusReceiver.MESSAGE_STATUS_RECEIVED";

    private static final String TAG = "MessageStatusReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (!MESSAGE_STATUS_RECEIVED_ACTION.equals(intent.getAction())) {
            return;
        }
        Uri messageUri = intent.getData();
        byte[] pdu = intent.getByteArrayExtra("pdu");
        if (messageUri == null || pdu == null) {
            Log.w(TAG, "status report without message uri or pdu: " + intent);
            return;
        }
        // The format extra tells the parser which encoding the pdu uses; a pdu that cannot be
        // parsed gives null here.
        SmsMessage message = SmsMessage.createFromPdu(pdu, intent.getStringExtra("format"));
        if (message == null) {
            Log.w(TAG, "unreadable status report for " + messageUri);
            return;
        }
        ContentValues values = new ContentValues(1);
        values.put(Telephony.Sms.STATUS, message.getStatus());
        // The uri names the single message row, so no selection is needed; only the status column
        // changes.
        SqliteWrapper.update(context, messageUri, values, null, null);
        Log.v(TAG, "status of " + messageUri + " = " + message.getStatus());
    }
}
