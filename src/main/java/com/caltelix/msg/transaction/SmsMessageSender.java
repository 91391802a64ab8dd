/*
 * Stores and dispatches one outgoing text per recipient. The constructor looks up the service
 * centre once, from the thread's newest SMS, and keeps it in mServiceCenter. sendMessage then
 * validates its input before writing anything, reads the delivery-report preference, and writes
 * each copy to the outbox. It passes that row's uri to the single-recipient sender, so the later
 * sent result can move the same row.
 */
package com.caltelix.msg.transaction;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Log;

import com.caltelix.google.android.mms.MmsException;
import com.caltelix.msg.common.Common;
import com.caltelix.msg.util.PreferenceHelper;
import com.caltelix.msg.util.SqliteWrapper;

/**
 * Sends one text to one or more recipients: each copy is stored in the SMS outbox and handed to a
 * SmsSingleRecipientSender, whose sent intents reach SmsReceiver.
 */
public class SmsMessageSender implements MessageSender {
    private static final String TAG = "SmsMessageSender";

    /**
     * Column order matters: getOutgoingServiceCenter reads the reply-path flag as index 0 and the
     * centre address as index 1.
     */
    private static final String[] SERVICE_CENTER_PROJECTION = new String[] {
        Telephony.Sms.REPLY_PATH_PRESENT,
        Telephony.Sms.SERVICE_CENTER,
    };

    protected final Context mContext;
    protected final String[] mDests;
    protected final String mMessageText;
    protected final long mThreadId;
    /**
     * Null means the default service centre; it is filled once in the constructor.
     */
    protected String mServiceCenter;

    public SmsMessageSender(Context context, String[] dests, String msgText, long threadId) {
        mContext = context;
        mDests = dests;
        mMessageText = msgText;
        mThreadId = threadId;
        mServiceCenter = getOutgoingServiceCenter(threadId);
    }

    public boolean sendMessage(long token) throws MmsException {
        // Null text, or a null or empty recipient list, throws before any outbox row is written.
        if (mMessageText == null || mDests == null || mDests.length == 0) {
            throw new MmsException("Null message body or no destination.");
        }
        // Read once, so every recipient of this send shares the same delivery-report choice.
        boolean requestDeliveryReport = PreferenceHelper.getDefPref(mContext).getBoolean(
                "pref_key_sms_delivery_reports", false);
        for (String dest : mDests) {
            Uri uri = Common.addMessageToUri(mContext.getContentResolver(),
                    Telephony.Sms.Outbox.CONTENT_URI, dest, mMessageText, null,
                    System.currentTimeMillis(), true, requestDeliveryReport, mThreadId);
            // A failed store stops the loop. With three recipients and a failure on the second,
            // the first is already stored and sent, and the third is never tried.
            if (uri == null) {
                throw new MmsException("SmsMessageSender.sendMessage: couldn't store message to "
                        + dest);
            }
            new SmsSingleRecipientSender(mContext, dest, mMessageText, mThreadId,
                    requestDeliveryReport, uri).sendMessage(token);
        }
        // The result is false whatever happened; callers learn of failure only through
        // MmsException.
        return false;
    }

    /**
     * The service centre of the thread's newest SMS when it asked for replies through it (reply
     * path); otherwise null, the default centre.
     */
    private String getOutgoingServiceCenter(long threadId) {
        // A thread id of 0 or below has no earlier messages to take a reply path from.
        if (threadId <= 0) {
            return null;
        }
        Cursor cursor = SqliteWrapper.query(mContext, Telephony.Sms.CONTENT_URI,
                SERVICE_CENTER_PROJECTION, "thread_id = ?",
                new String[] { String.valueOf(threadId) }, "date DESC");
        if (cursor == null) {
            return null;
        }
        try {
            // The query sorts by date DESC, so the first row is the newest. Its centre is used
            // only when reply_path_present is exactly 1.
            if (cursor.moveToFirst() && cursor.getInt(0) == 1) {
                return cursor.getString(1);
            }
            return null;
        } catch (Exception e) {
            Log.w(TAG, "getOutgoingServiceCenter: " + e);
            return null;
        } finally {
            cursor.close();
        }
    }
}
