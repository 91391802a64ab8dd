/*
 * Applies the result of a scheduled SMS send to its outbox row. Success moves the row to sent and
 * refreshes the sent notification. Radio-off or no-service moves it to queued and shows a toast.
 * Any other result moves it to failed and raises a failure notification. setCode must be called
 * before process, because process reads the stored codes.
 */
package com.caltelix.msg.transaction;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import com.caltelix.msg.R;
import com.caltelix.msg.common.Common;
import com.caltelix.msg.language.LanguageManager;
import com.caltelix.msg.util.ScheduleUtils;

public class ScheduleSentTransaction extends TimeTransaction {

	/**
	 * Defaults to 0, which is not Activity.RESULT_OK (-1), so processing without setCode takes the
	 * failure branch.
	 */
	private int mResultCode = 0;
	private int mErrorCode = 0;
	private Handler mHandler;

	public ScheduleSentTransaction(Context context, int serviceId, Uri uri,
			long sendingTime) {
		super(context, serviceId, uri, sendingTime);
		attach((Observer)context);

		// The Handler binds to the constructing thread's Looper, so the queued toast runs there.
		// The constructor must therefore run on a thread that has a Looper.
		mHandler = new Handler();
	}

	@Override
	public boolean process() {
		processSent();
		notifyObservers();
		return true;
	}

	public void setCode(int result, int errorCode) {
		mResultCode = result;
		mErrorCode = errorCode;
	}

	public void processSent() {
		Log.v("ScheduleSentTransaction", "SentTransaction->processSent() result:" + mResultCode
				+ " error:" + mErrorCode);

		handleSmsSent();
	}

	private void handleSmsSent() {
		if (mResultCode == Activity.RESULT_OK) {
			if ( !Common.moveMessageToFolder(mContext, mUri, Telephony.Sms.MESSAGE_TYPE_SENT, mErrorCode) ) {
				Log.e("ScheduleSentTransaction", "handleSmsSent: failed to move message " + mUri
						+ " to sent folder");
			}else {
				ScheduleUtils.updateSentNotification(mContext);
			}

			// Update the notification for failed messages since they may be deleted.
			MessagingNotification.updateSendFailedNotification(mContext);
		}else if ((mResultCode == SmsManager.RESULT_ERROR_RADIO_OFF)
				|| (mResultCode == SmsManager.RESULT_ERROR_NO_SERVICE)) {
			// No service or no radio: move the message to the queued folder.
	        Common.moveMessageToFolder(mContext, mUri, Telephony.Sms.MESSAGE_TYPE_QUEUED, mErrorCode);

	        // Queued messages are only reported with a toast.
	        mHandler.post(new Runnable() {
                public void run() {
	        	Toast.makeText(mContext, LanguageManager.getLangResources().getString(R.string.message_queued),
	        	        Toast.LENGTH_SHORT).show();
	                }
	        });

		} else {
			messageFailedToSend(mUri, mErrorCode);
		}
	}

	/**
	 * On this failure path the row goes to the failed folder with its error code, then the
	 * failed-send notification is raised.
	 */
	private void messageFailedToSend(Uri uri, int error) {
        if (Log.isLoggable("Mms:transaction", Log.VERBOSE)) {
            Log.v("ScheduleSentTransaction", "messageFailedToSend msg failed uri: " +uri);
        }
        Common.moveMessageToFolder(mContext, uri, Telephony.Sms.MESSAGE_TYPE_FAILED, error);
        MessagingNotification.notifySendFailed(mContext, true);
    }
}
