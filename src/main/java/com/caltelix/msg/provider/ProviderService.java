/*
 * Keeps a local message summary table (MessageSummary.CONTENT_URI) in step with the platform SMS
 * and MMS providers, doing all the work on one background HandlerThread. A content observer on the
 * combined MmsSms URI debounces changes and posts a full sync. Each full sync waits while the
 * app's journal file is non-empty, then adds summary rows for new provider ids, deletes rows whose
 * ids are gone, and patches fields that changed. onStartCommand queues the intent, and an intent
 * whose data URI names one SMS or MMS gets only that message re-diffed. Summary rows use type=1
 * for SMS and type=2 for MMS, keyed to the provider _id through the mid column.
 */
package com.caltelix.msg.provider;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.BaseColumns;
import android.provider.Telephony.Mms;
import android.provider.Telephony.MmsSms;
import android.provider.Telephony.Sms;
import android.util.Log;

import com.caltelix.msg.backup.BackupActivity;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.ui.MessageUtils;
import com.caltelix.msg.util.SqliteWrapper;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

public class ProviderService extends Service {
	/**
	 * Each change drops any pending what=3 message and sends a new one 500 ms later, so a burst of
	 * provider changes collapses into one sync that runs 500 ms after the last change. The
	 * observer's own Handler is built when the service object is constructed, on the thread
	 * constructing it; only the sync itself goes to mServiceHandler.
	 */
	private final ContentObserver mMmsSmsObserver = new ContentObserver(new Handler()) {
		public void onChange(boolean selfChange) {
			Log.d(TAG, "mMmsSmsObserver onChange...");
			Message msg = mServiceHandler.obtainMessage();
			msg.what = 3;
			mServiceHandler.removeMessages(3);
			mServiceHandler.sendMessageDelayed(msg, 500);
		}
	};

	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	private static final String TAG = "ProviderService";

	/**
	 * Projections for provider rows that are diffed against summary rows; the diff methods read
	 * their columns by name, so any column they use must stay listed here.
	 */
	private static final String[] SMS_DIFF_PROJ = new String[] { "_id", "thread_id", "status", "date", "read", "locked", "type" };
	private static final String[] THREAD_DIFF_PROJ = new String[] { "_id", "read" };
	private static final String[] MMS_DIFF_PROJ = new String[] { "_id", "date", "thread_id", "msg_box", "read", "locked", "st", "m_type",
			"resp_st" };

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
		// All syncs run serially on this background looper, off the main thread. registerObservers
		// must run after mServiceHandler is set, because both the observer and the first
		// synchSmsMms post to it.
		HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);

		registerObservers();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "RECV: SID=" + startId + " I=" + intent);

		// The message keeps the default what of 0 and carries the intent in obj, so handleMessage
		// takes its intent branch. With START_STICKY the system may restart the service with a
		// null intent; obj is then null and what is 0, which falls to the default case and does
		// nothing.
		Message msg = mServiceHandler.obtainMessage();
		msg.obj = intent;
		msg.arg1 = startId;
		mServiceHandler.sendMessage(msg);

		return START_STICKY;
	}

	/**
	 * The Runnable runs on the service looper as a callback, so handleMessage never sees it. It
	 * locks the service instance, the same monitor that synchronized synchSmsDb takes; the lock is
	 * re-entrant, so that nested call does not block. SMS is synced before MMS.
	 */
	private void synchSmsMms() {
		mServiceHandler.post(new Runnable() {
			public void run() {
				Log.d(TAG, "run ... ");
				synchronized (ProviderService.this) {
					blockWaitIfDBBusy();

					synchSmsDb();
					synchMmsDb();

					// Reflection guards the call, so on a platform without resetCompiledSqlCache
					// it is skipped. Any failure inside resetCompiledSqlCacheCompat is printed and
					// swallowed.
					if (CommonLib.isSupportSuchMethod(SQLiteDatabase.class, "resetCompiledSqlCache", null)) {
						resetCompiledSqlCacheCompat(MsgDatabaseHelper.getInstance(ProviderService.this).getReadableDatabase());
					}
					System.gc();

				}
			}
		});
	}

	void resetCompiledSqlCacheCompat(SQLiteDatabase db){
		try {
			Method method = SQLiteDatabase.class.getDeclaredMethod("resetCompiledSqlCache");
			method.invoke(db);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The database counts as busy while a file ending in "caltelix.db-journal" exists and is not
	 * empty; only the first match is checked.
	 */
	protected boolean isDBBusy() {
		boolean busy = false;
		// The path is fixed rather than taken from the context. If the directory is missing, or
		// list() returns null, the database counts as not busy.
		File dbDir = new File("/data/data/com.caltelix.msg/databases");
		if (dbDir.exists() && dbDir.isDirectory()) {
			String[] temp = dbDir.list(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					return filename.endsWith("caltelix.db-journal");
				}
			});
			if (temp != null && temp.length > 0 && new File(dbDir, temp[0]).length() > 0) {
				busy = true;
			}
		}

		Log.d(TAG, "isDBBusy:" + busy);
		return busy;
	}

	/**
	 * block current thread while DB operation is busy.
	 */
	private void blockWaitIfDBBusy() {
		// Sleeps 300 ms per round and gives up after 100 rounds, so the wait is at most about 30
		// s. For example, after round i=100, sum=30000 is no longer below timeout, and the caller
		// goes ahead even though the database is still busy.
		int delay = 300;
		int timeout = delay * 100;
		int sum = 0, i = 0;
		while (isDBBusy() && sum < timeout) {
			sum = (++i) * delay;
			CommonLib.sleepCurrentThread(delay);
		}
	}

	/**
	 * The order is add, then delete, then update. An exception from any step skips the steps after
	 * it for this round.
	 */
	protected void synchMmsDb() {
		Log.d(TAG, "synchMmsDb...");
		try {
			syncAddMms();
			syncDeleteMms();
			syncUpdateMms();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void syncUpdateMms() {
		Log.d(TAG, "syncUpdateMms...");
		// If the highest MMS id in the provider and in the summary differ, an extra delete pass
		// drops summary rows whose mid has left the provider. Rows were already added earlier in
		// the same round, so a mismatch here mostly comes from deletions.
		int mmsId = getMaxIdForMms();
		int mmsIdSummary = getMaxIdForMmsSummary();
		if (mmsId != mmsIdSummary) {
			syncDeleteMms();
		}

		Cursor c = null;
		Cursor statusCursor = null;
		try {

			c = getMmsReadCursor();
			Log.d(TAG, "syncUpdateMmsCursor READ");
			syncUpdateMmsCursor(c);

			// The sort string carries a LIMIT, so the three newest MMS by _id are always
			// re-diffed. This catches status or box changes on recent messages that the read-count
			// check in getMmsReadCursor cannot see.
			statusCursor = SqliteWrapper.query(this, Mms.CONTENT_URI, MMS_DIFF_PROJ, null, null, "_id DESC LIMIT 3");
			Log.d(TAG, "syncUpdateMmsCursor STATUS");
			syncUpdateMmsCursor(statusCursor);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			if (statusCursor != null) {
				statusCursor.close();
			} 
		}
	}

	/**
	 * For each provider row, finds the summary rows with the same mid and type=2. It puts only the
	 * fields that differ into ContentValues and updates by summary _id, so an unchanged message
	 * writes nothing.
	 */
	private void syncUpdateMmsCursor(Cursor c) {
		if (c != null) {
			while (c.moveToNext()) {
				int mid = c.getInt(c.getColumnIndex(BaseColumns._ID));
				Cursor subCursor = SqliteWrapper.query(this, MessageSummary.CONTENT_URI, new String[] { "_id",
						"dr_stat", "read", "date",
						"thread_id", "locked", "msg_box",
						"address", "label_id", "sr_stat" }, "mid="
						+ mid + " AND type=2", null, null);
				if (subCursor != null) {
					try {
						while (subCursor.moveToNext()) {
							// 1.look at READ
							int read = c.getInt(c.getColumnIndex(Mms.READ));
							int oRead = subCursor.getInt(subCursor.getColumnIndex("read"));

							// 2.look at DATE
							long date = c.getLong(c.getColumnIndex(Mms.DATE)) * 1000;
							long oDate = subCursor.getLong(subCursor.getColumnIndex("date"));

							// 3. look at ADDRESS
							String address = MessageSummary.getAddress(this, c.getInt(c.getColumnIndex(BaseColumns._ID)),
									c.getInt(c.getColumnIndex(Mms.MESSAGE_TYPE)));
							String oAddress = subCursor.getString(subCursor.getColumnIndex("address"));
							if (address == null) {
								address = "";
							}
							if (oAddress == null) {
								oAddress = "";
							}

							// 4.look at message box
							int mType = c.getInt(c.getColumnIndex(Mms.MESSAGE_BOX));
							int oMessageType = subCursor.getInt(subCursor.getColumnIndex("msg_box"));

							// 5.look at response status
							int respStatus = c.getInt(c.getColumnIndex(Mms.RESPONSE_STATUS));
							int oSrStatus = subCursor.getInt(subCursor.getColumnIndex("sr_stat"));

							// 6.look at LabelId
							int mLabelId = Label.getLabelIdForGoogleMms(mType);
							String oLabelIdStr = subCursor.getString(subCursor.getColumnIndex("label_id"));
							ArrayList<Integer> oLableIds = MessageSummary.getLabelIdsByString(oLabelIdStr);

							ContentValues values = new ContentValues();
							if (!address.equalsIgnoreCase(oAddress)) {
								values.put("address", address);
							}

							int threadId = c.getInt(c.getColumnIndex(Mms.THREAD_ID));
							int oThreadId = subCursor.getInt(subCursor.getColumnIndex("thread_id"));
							// thread_id is only filled when the summary row still has 0 and the
							// provider row has a real thread and is not a draft. A thread id that
							// is already set is never changed here.
							if (mType != Mms.MESSAGE_BOX_DRAFTS && threadId != 0 && oThreadId == 0) {
								values.put("thread_id", ThreadSummary.getOrCreateThreadId(this, threadId));
							}

							if (respStatus != oSrStatus) {
								values.put("sr_stat", respStatus);
							}

							// If the label for the current box is missing, every system label
							// (keys of Label.sSystemLabels) is dropped and the new one is
							// appended, while user labels stay. The list prints as "[3, 7]", and
							// stripping the brackets stores "3, 7".
							if (!oLableIds.contains(mLabelId)) {
								removeSystemLabels(oLableIds);

								oLableIds.add(mLabelId);
								String labelIdStr = oLableIds.toString();
								labelIdStr = labelIdStr.substring(1, labelIdStr.length() - 1);
								values.put("label_id", labelIdStr);
							}

							if (read != oRead) {
								values.put("read", read);
							}
							if (date != oDate) {
								values.put("date", date);
							}
							if (mType != oMessageType) {
								values.put("msg_box", mType);
							}
							if (values.size() > 0) {
								int _id = subCursor.getInt(subCursor.getColumnIndex("_id"));
								SqliteWrapper.update(this, MessageSummary.CONTENT_URI, values, "_id=" + _id, null);
							}
						}
					} finally {
						subCursor.close();
					}
				}
			}
		}
	}

	/**
	 * Builds a comma list of every provider MMS id and deletes type=2 summary rows whose mid is
	 * not in it. With no MMS in the provider, all type=2 rows are deleted.
	 */
	private void syncDeleteMms() {
		Log.d(TAG, "syncDeleteMms...");
		int result = 0;
		ArrayList<String> mmsIds = getMmsIds();
		if (mmsIds.size() > 0) {
			String tmp = mmsIds.toString();
			String ids = tmp.substring(1, tmp.length() - 1);
			result = SqliteWrapper.delete(this, MessageSummary.CONTENT_URI, "type=2 and "
					+ "mid not in (" + ids + ")", null);
		} else {
			result = SqliteWrapper.delete(this, MessageSummary.CONTENT_URI, "type=2", null);
		}
		Log.d(TAG, "syncDeleteMms result:" + result);
	}

	/**
	 * Selects provider MMS whose _id is not yet a summary mid, in ascending id order. Rows for
	 * which getSummaryValuesForMms returns null are skipped, the rest are marked unseen, and all
	 * are inserted with one bulkInsert call.
	 */
	private void syncAddMms() {
		Log.i(TAG, "syncAddMms...");
		Cursor cursor = null;
		ArrayList<String> mmsSummaryIds = getMmsSummaryIds();
		if (mmsSummaryIds.size() > 0) {
			String tmp = mmsSummaryIds.toString();
			String ids = tmp.substring(1, tmp.length() - 1);
			Log.d(TAG, "ids:" + ids);
			cursor = SqliteWrapper.query(this, Mms.CONTENT_URI, MessageSummary.mMmsSummaryProj, Mms._ID + " not in (" + ids + ")", null,
					Mms._ID + " ASC");
		} else {
			cursor = SqliteWrapper.query(this, Mms.CONTENT_URI, MessageSummary.mMmsSummaryProj, null, null, Mms._ID + " ASC");
		}
		try {
			if (cursor != null && cursor.moveToFirst()) {
				ArrayList<ContentValues> valueslist = new ArrayList<ContentValues>();
				do {
					ContentValues values = MessageSummary.getSummaryValuesForMms(this, cursor);
					if (values != null) {
						values.put("seen", 0);
						valueslist.add(values);
					}
				} while (cursor.moveToNext());

				if (valueslist.size() > 0) {
					ContentValues[] contentArray = new ContentValues[valueslist.size()];
					contentArray = valueslist.toArray(contentArray);
					int result = getContentResolver().bulkInsert(MessageSummary.CONTENT_URI, contentArray);
					Log.i(TAG, "syncAddMms result:" + result);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Shared by the instance sync and the static addSmsToMessageSummary. Both read the existing
	 * mids and then insert the rest, so holding one lock keeps them from inserting the same SMS
	 * twice.
	 */
	private static final Object sAddSmsLock = new Object();

	/**
	 * Only the add step holds sAddSmsLock; delete and update run under the instance monitor alone.
	 * The first exception skips the remaining steps.
	 */
	protected synchronized void synchSmsDb() {
		Log.d(TAG, "synchSmsDb...");
		try {
			synchronized (sAddSmsLock) {
				syncAddSms();
			}
			syncDeleteSms();
			syncUpdateSms();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int syncAddSms() {
		Log.i(TAG, "syncAddSms...");
		ArrayList<String> smsSummaryIds = getSmsSummaryIds();
		Cursor cursor = null;

		int result = 0;
		if (smsSummaryIds.size() > 0) {
			String tmp = smsSummaryIds.toString();
			String ids = tmp.substring(1, tmp.length() - 1);
			// Type 3 is the SMS draft box, so drafts never get summary rows through this path.
			cursor = SqliteWrapper.query(this, Sms.CONTENT_URI, MessageSummary.mSmsSummaryProj, Sms._ID + " not in (" + ids + ") and type != 3",
					null, Sms._ID + " ASC");
		} else {
			cursor = SqliteWrapper.query(this, Sms.CONTENT_URI, MessageSummary.mSmsSummaryProj, Sms.TYPE + " != 3", null, Sms._ID + " ASC");
		}
		try {
			if (cursor != null && cursor.moveToFirst()) {
				ArrayList<ContentValues> valueslist = new ArrayList<ContentValues>();
				do {
					ContentValues values = MessageSummary.getSummaryValuesForSms(this, cursor);
					// When the timestamp fix is on, the stored date becomes the time of syncing,
					// not the message's own date.
					if (values != null) {
						// The date put here overwrites the one from getSummaryValuesForSms for
						// every row added in this call.
						if (MessageUtils.isTimeStampFixEnabled(this)) {
							values.put("date", System.currentTimeMillis());
						}
						values.put("seen", 0);
						valueslist.add(values);
					}
				} while (cursor.moveToNext());

				if (valueslist.size() > 0) {
					ContentValues[] contentArray = new ContentValues[valueslist.size()];
					contentArray = valueslist.toArray(contentArray);
					// The returned result is bulkInsert's count, or 0 when nothing was new or the
					// query failed.
					result = getContentResolver().bulkInsert(MessageSummary.CONTENT_URI, contentArray);
					Log.i(TAG, "syncAddSms result:" + result);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Removes from the caller's list every id that already has a type=1 summary row, so the list
	 * is changed in place. It then queries the provider for the remaining ids and inserts a
	 * summary row built from the cursor's first row only.
	 */
	public static void addSmsToMessageSummary(Context context, ArrayList<String> ids) {
		synchronized (sAddSmsLock) {
			if (ids != null && ids.size() > 0) {
				Log.i(TAG, "addSmsToMessageSummary...");
				String tmp = ids.toString();
				String idsStr = tmp.substring(1, tmp.length() - 1);
				Cursor existCursor = SqliteWrapper.query(context, MessageSummary.CONTENT_URI, new String[] { "mid" },
						"type=1 AND mid in (" + idsStr
								+ ")", null, null);
				if (existCursor != null) {
					try {
						while (existCursor.moveToNext()) {
							ids.remove(existCursor.getString(0));
						}
					} finally {
						existCursor.close();
					}
				}

				tmp = ids.toString();
				idsStr = tmp.substring(1, tmp.length() - 1);
				Cursor addCursor = SqliteWrapper.query(context, Sms.CONTENT_URI, MessageSummary.mSmsSummaryProj, Sms._ID + " in (" + idsStr + ")",
						null, null);
				if (addCursor != null) {
					try {
						if (addCursor.moveToFirst()) {
							ContentValues values = MessageSummary.getSummaryValuesForSms(context, addCursor);
							if (values != null) {
								values.put("seen", 0);
								Uri result = context.getContentResolver().insert(MessageSummary.CONTENT_URI, values);
								Log.i(TAG, "addSmsToMessageSummary result:" + result);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						addCursor.close();
					}
				}
			}
		}
	}

	private void syncUpdateMessage(Uri uri) {
		// Sends the URI to the SMS or MMS diff depending on its kind; a URI that is neither does
		// nothing.
		if (MessageUtils.isSmsUri(uri)) {
			Cursor smsCursor = SqliteWrapper.query(this, uri, SMS_DIFF_PROJ, null, null, null);
			syncUpdateSmsCursor(smsCursor);
		} else if (MessageUtils.isMmsUri(uri)) {
			Cursor mmsCursor = SqliteWrapper.query(this, uri, MMS_DIFF_PROJ, null, null, null);
			syncUpdateMmsCursor(mmsCursor);
		}
	}

	private int syncUpdateSms() {
		Log.d(TAG, "syncUpdateSms...");

		int result = 0;
		// Same max-id check as for MMS: a mismatch adds a delete pass before the field diffs run.
		int sid = getMaxIdForSms();
		int sidSummary = getMaxIdForSmsSummary();
		if (sid != sidSummary) {
			syncDeleteSms();
		}

		Cursor readCursor = null;
		Cursor statusCursor = null;
		Cursor typeCursor = null;

		try {
			// The three passes run in order read, box type, delivery status. As soon as one pass
			// reports an update, the method returns and the later passes wait for the next sync.
			readCursor = getSmsReadCursor();
			Log.d(TAG, "syncUpdateSmsCursor READ");
			result = syncUpdateSmsCursor(readCursor);
			if (result > 0) {
				return result;
			}

			typeCursor = getSmsTypeCursor();
			Log.d(TAG, "syncUpdateSmsCursor SmsType");
			result = syncUpdateSmsCursor(typeCursor);
			if (result > 0) {
				return result;
			}

			statusCursor = getSmsStatusCursor();
			Log.d(TAG, "syncUpdateSmsCursor STATUS");
			result = syncUpdateSmsCursor(statusCursor);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (readCursor != null) {
				readCursor.close();
			}
			if (statusCursor != null) {
				statusCursor.close();
			}
			if (typeCursor != null) {
				typeCursor.close();
			}
		}
		return result;
	}

	/**
	 * Counts unread SMS in the provider and unread type=1 rows in the summary. If the counts
	 * match, it returns null and there is nothing to do, and the finally block still closes the
	 * summary cursor. Otherwise it returns the provider rows that are now read=1 among the
	 * summary's unread mids. For example, summary unread mids 5, 8 and 9 against 2 provider
	 * unread, with 8 read, yield row 8. A message that turned back to unread is not found here.
	 */
	private Cursor getSmsReadCursor() {
		Cursor sUnReadCursor = SqliteWrapper.query(this, Sms.CONTENT_URI, new String[] { "_id" }, "read= 0 ", null, null);
		Cursor mUnReadCursor = SqliteWrapper.query(this, MessageSummary.CONTENT_URI, new String[] { "mid" },
				"read= 0 AND type=1", null, null);

		Cursor cursor = null;

		int sCount = 0;
		if (sUnReadCursor != null) {
			sCount = sUnReadCursor.getCount();
			sUnReadCursor.close();
		}

		ArrayList<String> smsIds = new ArrayList<String>();
		if (mUnReadCursor != null) {
			try {
				int mCount = mUnReadCursor.getCount();
				if (sCount != mCount) {
					while (mUnReadCursor.moveToNext()) {
						smsIds.add(mUnReadCursor.getString(0));
					}
				} else {
					return null; 
				}

				if (smsIds.size() > 0) {
					String tmp = smsIds.toString();
					String ids = tmp.substring(1, tmp.length() - 1);
					cursor = SqliteWrapper.query(this, Sms.CONTENT_URI, SMS_DIFF_PROJ, Sms.READ + "= 1 AND " + Sms._ID + "  in (" + ids + ")",
							null, null);
				} else {
					Log.d(TAG, "smsIds:" + smsIds);
				}
			} finally {
				mUnReadCursor.close();
			}
		}

		return cursor;
	}
	
	/**
	 * Compares queued-or-outbox counts between the provider and the summary. If the provider has
	 * at least as many, it returns provider queued/outbox rows whose id the summary does not list
	 * in those boxes, which are messages that newly entered them. If the provider has fewer, it
	 * returns rows among the summary's listed mids that have left both boxes. Equal counts return
	 * null.
	 */
	private Cursor getSmsTypeCursor() {
		String summaryTypeConstrain = "msg_box = " + Sms.MESSAGE_TYPE_QUEUED + " OR msg_box = " + Sms.MESSAGE_TYPE_OUTBOX;
		String smsTypeConstrain = Sms.TYPE + "= " + Sms.MESSAGE_TYPE_QUEUED + " OR " + Sms.TYPE + " = " + Sms.MESSAGE_TYPE_OUTBOX;
		Cursor sQueuedCursor = SqliteWrapper.query(this, Sms.CONTENT_URI, new String[] { "_id" }, smsTypeConstrain, null, null);
		Cursor mQueuedCursor = SqliteWrapper.query(this, MessageSummary.CONTENT_URI, new String[] { "mid" },
				"type=1 AND (" + summaryTypeConstrain + " )", null, null);

		int sCount = 0;
		if (sQueuedCursor != null) {
			sCount = sQueuedCursor.getCount();
			sQueuedCursor.close();
		}

		ArrayList<String> smsIds = new ArrayList<String>();
		if (mQueuedCursor != null) {
			try {
				int mCount = mQueuedCursor.getCount();
				if (sCount != mCount) {
					while (mQueuedCursor.moveToNext()) {
						smsIds.add(mQueuedCursor.getString(0));
					}
				} else {
					return null; 
				}

				String ids = "";
				if (smsIds.size() > 0) {
					String tmp = smsIds.toString();
					ids = tmp.substring(1, tmp.length() - 1);
				}

				if (sCount >= mCount) {
					return SqliteWrapper.query(this, Sms.CONTENT_URI, SMS_DIFF_PROJ, "(" + Sms.TYPE + " = " + Sms.MESSAGE_TYPE_QUEUED + " OR "
							+ Sms.TYPE + " = " + Sms.MESSAGE_TYPE_OUTBOX + ") AND " + Sms._ID + " not in (" + ids + ")", null, null);
				} else {
					if (smsIds.size() > 0) {
						return SqliteWrapper.query(this, Sms.CONTENT_URI, SMS_DIFF_PROJ, Sms.TYPE + " != " + Sms.MESSAGE_TYPE_QUEUED
								+ " AND " + Sms.TYPE + " != " + Sms.MESSAGE_TYPE_OUTBOX + " AND " + Sms._ID + " in (" + ids + ")", null, null);
					} else {
						Log.d(TAG, "smsIds:" + smsIds);
					}
				}
			} finally {
				mQueuedCursor.close();
			}
		}
		return null;
	}

	/**
	 * Counts provider SMS with status above 0 against summary rows with dr_stat above 0. When they
	 * differ, it returns provider rows among those summary mids whose status is now 0.
	 */
	private Cursor getSmsStatusCursor() {
		Cursor sStatusCursor = SqliteWrapper.query(this, Sms.CONTENT_URI, new String[] { "_id" }, Sms.STATUS + " > 0", null, null);
		Cursor mStatusCursor = SqliteWrapper.query(this, MessageSummary.CONTENT_URI, new String[] { "mid" },
				"dr_stat > 0 AND type=1", null, null);

		Cursor cursor = null;

		int sCount = 0;
		if (sStatusCursor != null) {
			sCount = sStatusCursor.getCount();
			sStatusCursor.close();
		}

		ArrayList<String> smsIds = new ArrayList<String>();
		if (mStatusCursor != null) {
			try {
				int mCount = mStatusCursor.getCount();
				if (sCount != mCount) {
					while (mStatusCursor.moveToNext()) {
						smsIds.add(mStatusCursor.getString(0));
					}
				} else {
					return null; 
				}

				if (smsIds.size() > 0) {
					String tmp = smsIds.toString();
					String ids = tmp.substring(1, tmp.length() - 1);

					cursor = SqliteWrapper.query(this, Sms.CONTENT_URI, SMS_DIFF_PROJ, Sms.STATUS + " = 0 AND " + Sms._ID + " in (" + ids + ")",
							null, null);
				} else {
					Log.d(TAG, "smsIds:" + smsIds);
				}
			} finally {
				mStatusCursor.close();
			}
		}

		return cursor;
	}

	/**
	 * Same approach as getSmsReadCursor for MMS: equal unread counts return null. Otherwise it
	 * returns provider MMS now read among the summary's unread type=2 mids.
	 */
	private Cursor getMmsReadCursor() {
		Cursor unReadCursor = SqliteWrapper.query(this, Mms.CONTENT_URI, new String[] { "_id" }, "read= 0 ", null, null);
		Cursor mmsCursor = SqliteWrapper.query(this, MessageSummary.CONTENT_URI, new String[] { "mid" },
				"read= 0 AND type=2", null, null);
		int unReadCount = 0;
		Cursor cursor = null;
		if (unReadCursor != null) {
			unReadCount = unReadCursor.getCount();
			unReadCursor.close();
		}

		ArrayList<String> mmsIds = new ArrayList<String>();
		if (mmsCursor != null) {
			try {
				int count = mmsCursor.getCount();
				if (unReadCount != count) {
					while (mmsCursor.moveToNext()) {
						mmsIds.add(mmsCursor.getString(0));
					}
				} else {
					return null; 
				}

				if (mmsIds.size() > 0) {
					String tmp = mmsIds.toString();
					String ids = tmp.substring(1, tmp.length() - 1);
					cursor = SqliteWrapper.query(this, Mms.CONTENT_URI, MMS_DIFF_PROJ, Mms.READ + "=1 AND " + Mms._ID + "  in (" + ids + ")",
							null, null);
				}
			} finally {
				mmsCursor.close();
			}
		}

		return cursor;
	}

	/**
	 * Diffs delivery status, labels, date, read and box for each SMS row against its type=1
	 * summary rows. The return value is the count from the last update performed, not a total, and
	 * 0 means no row was written.
	 */
	private int syncUpdateSmsCursor(Cursor cursor) {
		int result = 0;
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int sId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
				Cursor subCursor = SqliteWrapper.query(this, MessageSummary.CONTENT_URI,
						new String[] { "_id", "dr_stat", "read",
								"date", "locked", "msg_box",
								"label_id" }, "mid=" + sId + " AND type=1", null, null);
				if (subCursor != null) {
					try {
						while (subCursor.moveToNext()) {
							int status = cursor.getInt(cursor.getColumnIndex(Sms.STATUS));
							int oStatus = subCursor.getInt(subCursor.getColumnIndex("dr_stat"));

							int read = cursor.getInt(cursor.getColumnIndex(Sms.READ));
							int oRead = subCursor.getInt(subCursor.getColumnIndex("read"));

							long date = cursor.getLong(cursor.getColumnIndex(Sms.DATE));
							long oDate = subCursor.getLong(subCursor.getColumnIndex("date"));					

							int type = cursor.getInt(cursor.getColumnIndex(Sms.TYPE));
							int oType = subCursor.getInt(subCursor.getColumnIndex("msg_box"));

							// LabelId
							int mLabelId = Label.getLabelIdForGoogleSms(type);
							String oLabelIdStr = subCursor.getString(subCursor.getColumnIndex("label_id"));
							ArrayList<Integer> oLableIds = MessageSummary.getLabelIdsByString(oLabelIdStr);

							ContentValues values = new ContentValues();

							if (status != oStatus) {
								values.put("dr_stat", status);
							}

							if (!oLableIds.contains(mLabelId)) {
								removeSystemLabels(oLableIds);

								oLableIds.add(mLabelId);
								String labelIdStr = oLableIds.toString();
								labelIdStr = labelIdStr.substring(1, labelIdStr.length() - 1);
								values.put("label_id", labelIdStr);
							}

							if (date != oDate) {
								values.put("date", date);
							}
							if (read != oRead) {
								values.put("read", read);
							}
							if (type != oType) {
								values.put("msg_box", type);
							}

							if (values.size() > 0) {
								int _id = subCursor.getInt(subCursor.getColumnIndex("_id"));
								result = SqliteWrapper.update(this, MessageSummary.CONTENT_URI, values, "_id=" + _id,
										null);
							}
						}
					} finally {
						subCursor.close();
					}
				}
			}
		}
		return result;
	}

	private void removeSystemLabels(ArrayList<Integer> labelIds) {
		// Removes in place through the iterator, so the list can shrink while it is being walked
		// without a ConcurrentModificationException.
		Iterator<Integer> iterator = labelIds.iterator();
		while (iterator.hasNext()) {
			Integer id = iterator.next();
			if (Label.sSystemLabels.containsKey(id)) {
				iterator.remove();
			}
		}
	}

	/**
	 * Returns the highest SMS mid in the summary, or 0 when the cursor is null or has no row.
	 */
	private int getMaxIdForSmsSummary() {
		Cursor cursor = SqliteWrapper.query(this, MessageSummary.CONTENT_URI, new String[] { "max(mid)" },
				"type=1", null, null);
		int max = 0;
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					max = cursor.getInt(0);
				}
			} finally {
				cursor.close();
			}
		}
		return max;
	}

	private int getMaxIdForMmsSummary() {
		Cursor cursor = SqliteWrapper.query(this, MessageSummary.CONTENT_URI, new String[] { "max(mid)" },
				"type=2", null, null);
		int max = 0;
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					max = cursor.getInt(0);
				}
			} finally {
				cursor.close();
			}
		}
		return max;
	}

	/**
	 * Provider-side counterpart of getMaxIdForSmsSummary, compared against it in syncUpdateSms.
	 */
	private int getMaxIdForSms() {
		Cursor cursor = SqliteWrapper.query(this, Sms.CONTENT_URI, new String[] { "max(" + Sms._ID + ")" }, null, null, null);
		int max = 0;
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					max = cursor.getInt(0);
				}
			} finally {
				cursor.close();
			}
		}
		return max;
	}

	private int getMaxIdForMms() {
		Cursor cursor = SqliteWrapper.query(this, Mms.CONTENT_URI, new String[] { "max(" + Mms._ID + ")" }, null, null, null);
		int max = 0;
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					max = cursor.getInt(0);
				}
			} finally {
				cursor.close();
			}
		}
		return max;
	}

	/**
	 * Uses every provider SMS id, drafts included, as the keep list. Type=1 summary rows whose mid
	 * is not in it are deleted, and all type=1 rows go when the provider has no SMS. The return
	 * value is the delete count.
	 */
	private int syncDeleteSms() {
		Log.d(TAG, "syncDeleteSms...");
		int result = 0;
		ArrayList<String> smsIds = getSmsIds();
		if (smsIds.size() > 0) {
			String tmp = smsIds.toString();
			String ids = tmp.substring(1, tmp.length() - 1);
			result = SqliteWrapper.delete(this, MessageSummary.CONTENT_URI, "type=1 and "
					+ "mid not in (" + ids + ")", null);
		} else {
			result = SqliteWrapper.delete(this, MessageSummary.CONTENT_URI, "type=1", null);
		}
		Log.d(TAG, "syncDeleteSms result:" + result);
		return result;
	}

	private void registerObservers() {
		Log.d(TAG, "registerObservers...");
		// notifyForDescendants is true, so changes reported on child SMS and MMS URIs also trigger
		// onChange. A full sync is then queued right away so the summary catches up on start.
		getContentResolver().registerContentObserver(MmsSms.CONTENT_URI, true, mMmsSmsObserver);
		synchSmsMms();
	}

	private void unregisterObservers() {
		Log.d(TAG, "unregisterObservers...");
		getContentResolver().unregisterContentObserver(mMmsSmsObserver);
	}

	/**
	 * Handles incoming intents and sync events.
	 */
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// An intent is acted on only when it has the service action and a data URI. A bare
			// start intent, such as the one from startProviderService, reaches here and does
			// nothing. Messages without an intent are chosen by what: 1 syncs SMS, 2 syncs MMS,
			// and 3 queues a full sync.
			Intent intent = (Intent) msg.obj;
			if (intent != null) {
				String action = intent.getAction();
				Uri uri = intent.getData();
				if ("com.caltelix.msg.start_provider_service".equals(action) && uri != null) {
					syncUpdateMessage(uri);
				}
			} else {
				switch (msg.what) {
				case 1:
					synchSmsDb();
					break;
				case 2:
					synchMmsDb();
					break;
				case 3:
					synchSmsMms();
					break;
				default:
					break;
				}
			}
		}
	}	

	private ArrayList<String> getSmsSummaryIds() {
		// Waits for the journal to empty before reading the summary mids; the other id readers do
		// not wait.
		if (isDBBusy()) {
			blockWaitIfDBBusy();
		}
		Cursor cursor = SqliteWrapper.query(this, MessageSummary.CONTENT_URI, new String[] { "mid" },
				"type=1", null, null);
		ArrayList<String> smsIds = new ArrayList<String>();
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					smsIds.add(cursor.getString(0));
				}
			} finally {
				cursor.close();
			}
		}
		Log.d(TAG, "summarySmsIds.size():" + smsIds.size());
		return smsIds;
	}

	private ArrayList<String> getMmsSummaryIds() {
		Cursor cursor = SqliteWrapper.query(this, MessageSummary.CONTENT_URI, new String[] { "mid" },
				"type=2", null, null);
		ArrayList<String> mmsIds = new ArrayList<String>();
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					mmsIds.add(cursor.getString(0));
				}
			} finally {
				cursor.close();
			}
		}
		return mmsIds;
	}

	/**
	 * Ids are kept as strings, so the list's printed form can be used directly as an SQL IN list
	 * once its brackets are stripped.
	 */
	private ArrayList<String> getMmsIds() {
		Cursor cursor = SqliteWrapper.query(this, Mms.CONTENT_URI, new String[] { Mms._ID }, null, null, null);
		ArrayList<String> mmsIds = new ArrayList<String>();
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					mmsIds.add(cursor.getString(0));
				}
			} finally {
				cursor.close();
			}
		}
		return mmsIds;
	}

	private ArrayList<String> getSmsIds() {
		Cursor cursor = SqliteWrapper.query(this, Sms.CONTENT_URI, new String[] { Sms._ID }, null, null, null);
		ArrayList<String> smsIds = new ArrayList<String>();
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					smsIds.add(cursor.getString(0));
				}
			} finally {
				cursor.close();
			}
		}
		return smsIds;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy...");
		// The observer is removed before the looper quits, so no new sync is posted to a dead
		// queue. Quitting drops any messages still queued.
		unregisterObservers();
		mServiceLooper.quit();
	}

	public static void startProviderService(Context context) {
		// The service is not started while the database still needs initialising or a backup is
		// being restored. The intent has no data URI, so starting only brings up the service;
		// onCreate then registers the observer and runs the first full sync.
		if (!MessageUtils.needInitDb(context) && !BackupActivity.sIsRecovering) {
			Intent intent = new Intent(context, ProviderService.class);
			intent.setAction("com.caltelix.msg.start_provider_service");
			context.startService(intent);
		}
	}

	/**
	 * The intent names the service and its action, as the one startProviderService sends.
	 */
	public static void stopProviderService(Context context) {
		Intent intent = new Intent(context, ProviderService.class);
		intent.setAction("com.caltelix.msg.start_provider_service");
		// stopService stops the service component whatever action the intent carries. onDestroy
		// then unregisters the observer and quits the looper.
		context.stopService(intent);
	}
}
