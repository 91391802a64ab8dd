/*
 * A Service that watches the SMS provider and reacts to the newest unread inbox message. Each
 * content change, and registration in onCreate, starts a thread that reads the newest inbox row;
 * if it is unread and PreferenceHelper judges its date new, the date is recorded and the message
 * URI is sent as message 1 to the HandlerThread handler. There a partial wake lock is held while
 * the new-message indicator is refreshed and a popup may be shown, then message 2 is rescheduled 5
 * seconds out to stop the service with the latest start id.
 */
package com.caltelix.msg.common;

import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Telephony;
import android.util.Log;

import com.caltelix.msg.transaction.MessagingNotification;
import com.caltelix.msg.ui.MessageUtils;
import com.caltelix.msg.ui.PopupActivity;
import com.caltelix.msg.util.PreferenceHelper;
import com.caltelix.msg.util.SqliteWrapper;

public class SmsObserverService extends Service {
	/**
	 * Updated on every start so the delayed stop passes the newest id to stopSelf(int).
	 */
	private int mStartId;

	private ServiceHandler mServiceHandler;

	private Looper mServiceLooper;
	/**
	 * Built in a field initializer, so its Handler belongs to the thread constructing the service;
	 * onChange only spawns a worker thread and does no query itself.
	 */
	private final ContentObserver mSmsObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			Log.d("SmsObserverService", "mSmsObserver onChange...");
			checkNewSmsAsync();
		}
	};

	@Override
	public void onCreate() {
		Log.i("SmsObserverService", "onCreate");

		HandlerThread thread = new HandlerThread("SmsObserverService", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);

		// Registration also runs an immediate check, so an unread message already present at
		// creation is handled.
		registerObservers();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("SmsObserverService", "RECV: SID=" + startId + " I=" + intent);
		mStartId = startId;
		// Starts only record the id; detection is driven entirely by the observer.
		return START_STICKY;
	}

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1: // new SMS: update the indicator and maybe show the popup
					if (msg.obj instanceof Uri) {
						PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
						PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
								"UpdateNewMessageIndicator");
						// The wake lock keeps the CPU awake during the indicator update and popup,
						// and is released after both.
						wl.acquire();

						MessagingNotification.blockingUpdateNewMessageIndicator(SmsObserverService.this, true, false);

						Uri uri = (Uri) msg.obj;
						handlePopup(uri);

						wl.release();

						Message onMsg = mServiceHandler.obtainMessage();
						onMsg.what = 2;
						// Removing any pending message 2 first means a burst of new messages
						// postpones the stop until 5 seconds after the last one.
						mServiceHandler.removeMessages(2);
						mServiceHandler.sendMessageDelayed(onMsg, 5000);
					}
					break;
				case 2: // delayed self stop
					stopSelf(mStartId);
					break;
				default:
					break;
			}
		}
	}

	private void handlePopup(Uri uri) {
		if (null == uri) {
			return;
		}

		// threadId is 0 when the query returns no row.
		long threadId = getSmsThread(uri);
		long composeThreadId = PreferenceHelper.getComposeThreadId(SmsObserverService.this);

		boolean popupConversations = PreferenceHelper.getDefPref(SmsObserverService.this).getBoolean(
				"pref_key_popup_activity", true);
		Log.d("SmsObserverService", "handlePopup->uri:" + uri + " newThreadId:" + threadId + " autoPopup:"
				+ popupConversations + " cmoposeThreadId:" + composeThreadId);

		// The popup is skipped when the preference is off (default on), when the message's thread
		// equals the compose thread id from PreferenceHelper, or when MessageUtils restricts
		// popups.
		if (popupConversations && composeThreadId != threadId && !MessageUtils.isRestrictPopup(getApplicationContext())) {
			Intent popPopIntent = new Intent(this, PopupActivity.class);
			popPopIntent.setData(uri);
			popPopIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context.
			startActivity(popPopIntent);
		}
	}

	private void registerObservers() {
		Log.d("SmsObserverService", "registerObservers...");
		// notifyForDescendants is true, so changes under any sub-URI of the SMS table fire the
		// observer.
		getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true, mSmsObserver);
		checkNewSmsAsync();
	}

	private void unregisterObservers() {
		Log.d("SmsObserverService", "unregisterObservers...");
		getContentResolver().unregisterContentObserver(mSmsObserver);
	}

	@Override
	public void onDestroy() {
		Log.i("SmsObserverService", "onDestroy...");
		unregisterObservers();
		mServiceLooper.quit();
	}

	protected void checkNewSmsAsync() {
		// The query runs on a new thread; only a non-null result is posted to mServiceHandler as
		// message 1.
		CommonLib.runInNewThread(new Runnable() {
			@Override
			public void run() {
				Uri newSmsUri = getNewSmsUri();
				if (null != newSmsUri) {
					Log.d("SmsObserverService", "newSmsUri:" + newSmsUri.toString());
					Message msg = mServiceHandler.obtainMessage();
					msg.what = 1;
					msg.obj = newSmsUri;
					mServiceHandler.sendMessage(msg);
				}
			}
		});
	}

	protected long getSmsThread(Uri newSmsUri) {
		Cursor cursor = SqliteWrapper.query(this, newSmsUri, new String[] { Telephony.Sms.THREAD_ID }, null, null,
				null);
		try {
			// Only the first row is read, since the URI names a single message.
			if (cursor != null && cursor.moveToNext()) {
				return cursor.getLong(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}

	public Uri getNewSmsUri() {
		// The limit is appended to the sort order, so only the row with the highest _ID is
		// returned.
		Cursor cursor = SqliteWrapper.query(this, Telephony.Sms.Inbox.CONTENT_URI, new String[] { Telephony.Sms._ID,
				Telephony.Sms.Inbox.READ, Telephony.Sms.Inbox.DATE }, null, null, Telephony.Sms._ID
				+ " desc limit 1 ");
		try {
			if (null != cursor && cursor.moveToNext()) {
				int read = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.Inbox.READ));
				// A read newest message means nothing new, even if older inbox rows are unread.
				if (read == 1) {
					return null;
				}

				long date = cursor.getLong(cursor.getColumnIndex(Telephony.Sms.Inbox.DATE));
				// threadId holds the row's _ID, which becomes the id in the returned SMS URI.
				long threadId = cursor.getLong(cursor.getColumnIndex(Telephony.Sms._ID));
				if (!PreferenceHelper.isNewSmsDate(this, date)) {
					return null;
				}
				// The date is saved before returning, so PreferenceHelper's next newness check
				// sees this message's date.
				PreferenceHelper.setLastNewSmsDate(this, date);
				return ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, threadId);
			}
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}

		// Null is also returned when the query yields no cursor or no row.
		return null;
	}
}
