/*
 * A background Service that hands each start intent to a HandlerThread, whose handler reads the
 * action but takes no action for any value. Two ContentObservers each requery their own cursor on
 * change; once it has rows, the observer unregisters itself, waits a second, refreshes the
 * new-message indicator through MessagingNotification and stops the service. onDestroy closes
 * whichever cursors are set, unregisters both observers and quits the looper.
 */
package com.caltelix.msg.common;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.caltelix.msg.transaction.MessagingNotification;

public class NotificationService extends Service {
	private ServiceHandler mServiceHandler;

	private Looper mServiceLooper;

	private Cursor mMmsNotificationCursor;
	/**
	 * The Handler is bound to the thread that constructs the service, so onChange is delivered on
	 * that thread's looper.
	 */
	private final ContentObserver mMmsNotificationObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			Log.d("NotificationService", "mMmsNotificationObserver onChange...");
			if (null != mMmsNotificationCursor) {
				// requery() refreshes the rows before counting; while the cursor is null a change
				// does nothing.
				mMmsNotificationCursor.requery();
				int count = mMmsNotificationCursor.getCount();
				if (count > 0) {

					Log.d("NotificationService", "unregisterObservers mMmsNotificationObserver");
					// Unregistering first keeps later changes from repeating the refresh and stop.
					unregisterObservers(mMmsNotificationObserver);
					CommonLib.sleepCurrentThread(1000);
					MessagingNotification.blockingUpdateNewMessageIndicator(NotificationService.this, true, false);
					stopSelf();
				}
			}
		}
	};

	private Cursor mMrBeanMsgNotificationCursor;
	private final ContentObserver mMrBeanMsgNotificationObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			Log.d("NotificationService", "mMrBeanMsgNotificationObserver onChange...");
			if (null != mMrBeanMsgNotificationCursor) {
				// Same steps as the MMS observer, applied to the MrBean cursor.
				mMrBeanMsgNotificationCursor.requery();
				int count = mMrBeanMsgNotificationCursor.getCount();
				if (count > 0) {
					Log.d("NotificationService", "unregisterObservers mMrBeanMsgNotificationObserver");
					unregisterObservers(mMrBeanMsgNotificationObserver);
					CommonLib.sleepCurrentThread(1000);
					MessagingNotification.blockingUpdateNewMessageIndicator(NotificationService.this, true, false);
					stopSelf();
				}
			}
		}
	};

	@Override
	public void onCreate() {
		Log.i("NotificationService", "onCreate");

		// Intents are handled on this background-priority thread instead of the main thread.
		HandlerThread thread = new HandlerThread("NotificationService", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("NotificationService", "RECV: SID=" + startId + " I=" + intent);

		// Each start is queued with its intent in obj and its start id in arg1.
		Message msg = mServiceHandler.obtainMessage();
		msg.obj = intent;
		msg.arg1 = startId;
		mServiceHandler.sendMessage(msg);
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Intent intent = (Intent) msg.obj;
			// A sticky restart delivers a null intent, which skips the action checks.
			if (null != intent) {
				String action = intent.getAction();
				if ("com.caltelix.msg.start_mms_notification_service".equals(action)) {

				} else if ("com.caltelix.msg.start_mr_bean_msg_notification_service".equals(action)) {

				} else {

				}
			}
		}
	}

	private void unregisterObservers(ContentObserver contentObserver) {
		Log.d("NotificationService", "unregisterObservers...");
		getContentResolver().unregisterContentObserver(contentObserver);
	}

	@Override
	public void onDestroy() {
		Log.i("NotificationService", "onDestroy...");
		if (null != mMmsNotificationCursor) {
			mMmsNotificationCursor.close();
		}
		Log.d("NotificationService", "onDestroy() unregisterObservers mMmsNotificationObserver");
		// Both observers are unregistered unconditionally, including one that already unregistered
		// itself in onChange.
		unregisterObservers(mMmsNotificationObserver);
		if (null != mMrBeanMsgNotificationCursor) {
			mMrBeanMsgNotificationCursor.close();
		}
		Log.d("NotificationService", "onDestroy() unregisterObservers mMrBeanMsgNotificationObserver");
		unregisterObservers(mMrBeanMsgNotificationObserver);
		// Quitting the looper ends the HandlerThread started in onCreate.
		mServiceLooper.quit();
	}
}
