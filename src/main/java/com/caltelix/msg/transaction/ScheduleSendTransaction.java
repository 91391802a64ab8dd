/*
 * Sends a scheduled message when its time comes, unless it is more than five minutes late. When on
 * time, send copies the row into the SMS outbox with the signature appended and hands the copy to
 * ScheduleMessageSender. A successful hand-off then starts ScheduleService's cycle action with the
 * scheduled time. A late message goes to ScheduleService's overdue action instead, and observers,
 * including the constructor's context, are notified after each pass.
 */
package com.caltelix.msg.transaction;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Log;

import com.caltelix.google.android.mms.MmsException;
import com.caltelix.msg.common.Common;
import com.caltelix.msg.ui.MessageUtils;
import com.caltelix.msg.util.SqliteWrapper;

public class ScheduleSendTransaction extends TimeTransaction {
    private static final String[] COPY_PROJECTION = new String[] {
        "address",
        "body",
        "send_date",
        "recipients",
    };

	public ScheduleSendTransaction(Context context, int serviceId, Uri aUri,
			long aTime) {
		super(context, serviceId, aUri, aTime);
		// The context must implement Observer, or this cast throws ClassCastException.
		attach((Observer)context);
	}


	@Override
	public boolean process() {
        Context context = mContext;
		Uri uri = mUri;

		// With mSendTime ten minutes in the past this test fails and the overdue path runs; a
		// message two minutes late is still sent.
		if (mSendTime > System.currentTimeMillis() - (5 * 60 * 1000)) {
	        // When send returns false, for example because the outbox copy could not be made, the
	        // cycle action is not started.
	        if (send(context, uri, mSendTime)) {
                Intent intent = new Intent(mContext, ScheduleService.class);
                intent.setAction("com.caltelix.msg.timing.PROCESS_CYCLE_ACTION");
                intent.setData(uri);
                intent.putExtra("com.caltelix.msg.schedule.SEND_TIME", mSendTime);
                mContext.startService(intent);
	        }
		} else {
		    Intent intent = new Intent(mContext, ScheduleService.class);
		    intent.setAction("com.caltelix.msg.timing.PROCESS_OVERDUE_ACTION");
		    intent.setData(uri);
		    intent.putExtra("com.caltelix.msg.schedule.SEND_TIME", mSendTime);
		    mContext.startService(intent);
		}

		notifyObservers();
		return true;
	}

    /**
     * Copies the scheduled row into the outbox and sends that copy. Returns true only when
     * sendMessage did not throw; when it throws, the copy is moved to failed.
     */
    public static boolean send(Context context, Uri sendingUri, long time) {
        Log.v("ScheduleSendTransaction", "SendingTransaction->send()");

        boolean started = false;

        if (sendingUri != null) {
            Uri uri = copyMessageToOutBox(context, sendingUri);
            if (uri != null) {

                try {
                    (new ScheduleMessageSender(context, uri)).sendMessage(time);
                    Log.i("ScheduleSendTransaction", "send uri:" + uri + "send time:" + time
                            + " current time:" + System.currentTimeMillis());
                    started = true;
                } catch (MmsException e) {
                    e.printStackTrace();
                    // The outbox copy was not handed off, so it goes to failed, as a failed send
                    // result does.
                    Common.moveMessageToFolder(context, uri, Telephony.Sms.MESSAGE_TYPE_FAILED, 0);
                    MessagingNotification.notifySendFailed(context, true);
                }
            }
        }

        return started;
    }

    /**
     * Returns the uri of the new outbox row, or null when the source row is missing or reading it
     * throws. The schedule row itself is not changed here.
     */
    private static Uri copyMessageToOutBox(Context context, Uri uri) {
        if (uri == null) {
            return null;
        } else {
            Cursor cursor = SqliteWrapper.query(context, uri, COPY_PROJECTION, null, null, null);

            if (cursor == null) {
                return null;
            } else {
                try {
                    if (cursor.moveToFirst()) {
                        String address = cursor.getString(Copy.ADDRESS);
                        // The signature becomes part of the stored outbox text, which
                        // ScheduleMessageSender later reads back as the body.
                        String body = cursor.getString(Copy.BODY) + MessageUtils.getSignature(context, false);
                        // The thread is resolved from the address so that the outbox copy is filed
                        // under that thread id.
                        long threadId = MessageUtils.getOrCreateThreadId(context, address);

                        Log.v("ScheduleSendTransaction",
                                "SendingTransaction->moveMessageToOutBox() uri:" + uri + " address:"
                                        + address + " body:" + body);

                        return Common.addMessageToUri(context.getContentResolver(),
                                Telephony.Sms.Outbox.CONTENT_URI, address, body, null,
                                null, true, false, threadId);
                    } else {
                        return null;
                    }
                } catch (Exception e) {
                    Log.e("ScheduleSendTransaction", "copyMessageToOutBox failed uri:" + uri, e);
                    return null;
                } finally {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Positions into COPY_PROJECTION.
     */
    private static final class Copy {
        static int ADDRESS = 0;
        static int BODY = 1;
        static int SEND_DATE = 2;
        static int RECIPIENTS = 3;
    }
}
