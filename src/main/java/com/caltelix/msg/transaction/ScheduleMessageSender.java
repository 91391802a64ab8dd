/*
 * Sends one stored SMS row as a multipart text through SmsManager. The constructor reads body and
 * address from the row at the given uri, resolves the thread id, and picks a service center from
 * that thread's newest SMS. sendMessage then splits the text, builds one sent callback per part
 * (plus delivery callbacks when enabled) and passes everything to sendMultipartTextMessage.
 * Results arrive later at SentScheduleReceiver, tagged with the row uri and the time given to
 * sendMessage.
 */
package com.caltelix.msg.transaction;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.util.Log;

import com.caltelix.google.android.mms.MmsException;
import com.caltelix.msg.MmsConfig;
import com.caltelix.msg.ui.MessageUtils;
import com.caltelix.msg.util.PreferenceHelper;
import com.caltelix.msg.util.SqliteWrapper;

import java.util.ArrayList;

public class ScheduleMessageSender {

	private static final String[] SERVICE_CENTER_PROJECTION = new String[] {
        Telephony.Sms.REPLY_PATH_PRESENT,
        Telephony.Sms.SERVICE_CENTER,
    };

	private final Context mContext;
    private final Uri mUri;
    private final long mThreadId;
    /**
     * These stay null when the row cannot be read, which makes sendMessage throw.
     */
    private String mMessageText;
    private String mDest;
    private String mServiceCenter;

    public ScheduleMessageSender(Context context, Uri uri) {
		mContext = context;
		mUri = uri;

		long threadId = 0;

		Cursor cursor = SqliteWrapper.query(context, mUri, null, null, null, null);

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					mMessageText = cursor.getString(cursor.getColumnIndex("body"));
					mDest = cursor.getString(cursor.getColumnIndex("address"));
					// threadId stays 0 if no row is found, and the service-center lookup still
					// runs with that value.
					threadId = MessageUtils.getOrCreateThreadId(context, mDest);
				}
			} catch (Exception e) {
				Log.e("Timing/TimingMessageSender", "the time message cursor is invalid.");
			}finally {
				cursor.close();
			}
		}else {
			Log.e("Timing/TimingMessageSender", "the time message cursor is null.");
		}

		mThreadId = threadId;
		mServiceCenter = getOutgoingServiceCenter(mThreadId);
	}

	public boolean sendMessage(long time) throws MmsException {

		// Don't send a null body or to a null destination.
        if (mMessageText == null || mDest == null) {
            throw new MmsException("Null message body or dest.");
        }

        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> messages = null;
        // Email or alias destinations go through the configured gateway. Destination D with body T
        // becomes the text "D T", sent to the gateway address, and mDest is overwritten with that
        // gateway.
        if (MmsConfig.getEmailGateway() != null &&
				(Telephony.Mms.isEmailAddress(mDest) || MessageUtils.isAlias(mDest))){
        	String body = mDest + " " + mMessageText;
            mDest = MmsConfig.getEmailGateway();
            messages = smsManager.divideMessage(body);
        } else {
            messages = smsManager.divideMessage(mMessageText);
        }
        int messageCount = messages.size();

        if (messageCount == 0) {
            // Don't try to send an empty message.
            throw new MmsException("SmsMessageSender.sendMessage: divideMessage returned " +
                    "empty messages. Original message is \"" + mMessageText + "\"");
        }

        ArrayList<PendingIntent> deliveryIntents =  new ArrayList<PendingIntent>(messageCount);
        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(messageCount);

        SharedPreferences pref = PreferenceHelper.getDefPref(mContext);
		boolean requestDeliveryReport = pref.getBoolean(
				"pref_key_sms_delivery_reports", false);

		// Delivery intents are added only when the delivery-report preference is on; otherwise an
		// empty list is passed.
		for (int i = 0; i < messageCount; i++) {
			if (requestDeliveryReport) {
			    Intent intent = new Intent(
						 "com.android.mms.transaction.MessageStatusReceiver.MESSAGE_STATUS_RECEIVED",
						 mUri,
                         mContext,
						 MessageStatusReceiver.class);

				deliveryIntents.add(PendingIntent.getBroadcast(
                        mContext, 0, intent, 0));
            }

            // Every part gets an equal intent with request code 0, so PendingIntent.getBroadcast
            // returns the same callback for each part.
            Intent intent = new Intent(mContext, SentScheduleReceiver.class);
            intent.setAction("com.caltelix.msg.timing.TIMING_MESSAGE_SEND_COMPLETED_ACTION");
            intent.setData(mUri);
            intent.putExtra("com.caltelix.msg.schedule.SEND_TIME", time);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        mContext, 0, intent, 0);

            sentIntents.add(pendingIntent);
		}

        Log.v("Timing/TimingMessageSender", "sendMessage: address=" + mDest + ", threadId=" + mThreadId +
                ", uri=" + mUri + ", msgs.count=" + messageCount);

        try {
                smsManager.sendMultipartTextMessage(mDest, mServiceCenter, messages, sentIntents,
                        deliveryIntents);
        } catch (Exception ex) {
            throw new MmsException("SmsMessageSender.sendMessage: caught " + ex +
                    " from SmsManager.sendMultipartTextMessage()");
        }

		return false;
	}

	/**
	 * Returns the service center of the thread's most recent SMS only when its reply-path flag is
	 * 1. Otherwise it returns null, and SmsManager then uses its default center.
	 */
	private String getOutgoingServiceCenter(long threadId) {
        final Cursor cursor = SqliteWrapper.query(mContext,
        		Telephony.Sms.CONTENT_URI,
                SERVICE_CENTER_PROJECTION,
                "thread_id = " + threadId,
                null,
                "date DESC");

        try {
            if (cursor != null && cursor.moveToFirst()) {
                return 1 == cursor.getInt(0) ? cursor.getString(1) : null;
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
