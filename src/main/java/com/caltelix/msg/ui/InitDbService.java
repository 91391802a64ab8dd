/*
 * Builds the app's own message database from the system Telephony provider in one background pass,
 * run once from onCreate. The pass sizes the work, collects thread, SMS and MMS rows into three
 * in-memory lists of ContentValues, and then writes all three lists in one SQLite transaction.
 * While collecting, it broadcasts progress intents for a waiting screen. When the pass ends it
 * stores sync statistics, clears the need_init_db preference, broadcasts a finished intent,
 * deletes a bin directory and stops itself.
 */
package com.caltelix.msg.ui;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.provider.Telephony;
import android.util.Log;

import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.provider.MessageSummary;
import com.caltelix.msg.provider.MsgDatabaseHelper;
import com.caltelix.msg.provider.SmsDraft;
import com.caltelix.msg.provider.ThreadSummary;
import com.caltelix.msg.util.PreferenceHelper;
import com.caltelix.msg.util.SqliteWrapper;

import java.io.File;
import java.util.ArrayList;

public class InitDbService extends Service {
	
    /**
     * Running step count broadcast to listeners; it rises by 1 per thread and per SMS, and by
     * mMmsProgressUnit per MMS, so at the end it matches mProgressMax.
     */
    private int mProgress = 0;
    private int mProgressMax = 0;
    // Each MMS counts this many steps in the progress total
    private int mMmsProgressUnit = 4;
    
    /**
     * Rows bound for message_summary (SMS that are not drafts, plus every MMS); each list fills
     * during collection and is emptied by saveSqlValuesToDB.
     */
    ArrayList<ContentValues> mSqlValues = new ArrayList<ContentValues>();
    ArrayList<ContentValues> mThreadSqlValues = new ArrayList<ContentValues>();
    ArrayList<ContentValues> mDraftSqlValues = new ArrayList<ContentValues>();
    
    /**
     * Total SMS plus MMS rows seen; threads are not counted. Written to preferences in the finally
     * block even when the pass fails.
     */
    private int mSyncNumbers = 0;
    private long mSyncTime = 0;
    
    public InitDbService() {
	}

    @Override
    public void onCreate() {
        Log.d("InitDbService", "onCreate...");
        // The work runs off the main thread; onPostExecute then runs on the main thread once
        // doInBackground returns.
        new AsyncTask<Void, Void, Void>() {           
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected Void doInBackground(Void... paramVarArgs) {
                try {
                	System.gc();
            		// The total uses the same weights as the per-row increments, e.g. 10 threads,
            		// 100 SMS and 5 MMS give 10 + 100 + 5*4 = 130.
            		mProgressMax = getThreadCount() + getSmsCount() + 
                			getMmsCount() * mMmsProgressUnit;
            		// The timer spans only the three collection steps; the database insert
            		// afterwards is not part of mSyncTime.
            		long start = System.currentTimeMillis();
            		// Threads, then SMS, then MMS; each step appends to its list and adds to
            		// mProgress, and nothing reaches the database until saveSqlValuesToDB.
            		copytThreadToThreadSummary();
                    copySmsToSummary();
                    copyMmsToSummary();
                    long end = System.currentTimeMillis();
                    mSyncTime = end - start;
                    saveSqlValuesToDB();
                    Log.d("InitDbService", "initMessageSummaryTable...end");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                	PreferenceHelper.putGatherSyncInfo(InitDbService.this, "gather_sync_msgs_numbers", ""+mSyncNumbers);
                    PreferenceHelper.putGatherSyncInfo(InitDbService.this, "gather_sync_msgs_time", ""+mSyncTime);
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
            	modifyPreferenceValue();
            	InitDbService.deleteBinDir();
            }  
          
        }.execute();     
    }
    
    /**
     * Writes the three lists through precompiled INSERT statements inside one transaction, so
     * either every row of every table is committed or none is. Each value is bound as a string
     * from the matching PRE_COMPILE field array, so that array's order must match the column list
     * in the SQL. Null entries are skipped. The lists are cleared in finally whether or not the
     * commit happened.
     */
    private void saveSqlValuesToDB() {
    	Log.d("InitDbService", "saveSqlValuesToDB...");
    	SQLiteDatabase db = MsgDatabaseHelper.getInstance(InitDbService.this).getWritableDatabase();
    	db.beginTransaction();       
        try { 
        	SQLiteStatement stat = db.compileStatement("INSERT INTO message_summary(address,text_body,thread_id,date,mid,dr_stat,read,locked,msg_box,sr_stat,label_id,type,subject,sub_cs,mms_type,img_id,att_type,mime_type,name) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");       		
            String[] fieldArray = MessageSummary.PRE_COMPILE_STATE_FIELD;
            for (ContentValues cv : mSqlValues) {
                if (cv != null) {
                    for (int j = 0; j < fieldArray.length; j++) {
                        stat.bindString(j + 1, MessageSummary.getSqlFieldValue(cv.getAsString(fieldArray[j])));
                    }
                    stat.executeInsert();
                }
            }
            
            stat = db.compileStatement("INSERT INTO thread_summary(_id,date,error,has_attachment,message_count,mime_type,address,read,recipient_ids,snippet,snippet_cs,thread_id,thread_type) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?);");
            fieldArray = ThreadSummary.PRE_COMPILE_THREAD_FIELD;
            for (ContentValues cv : mThreadSqlValues) {
                if (cv != null) {
                    for (int j = 0; j < fieldArray.length; j++) {
                        stat.bindString(j + 1, MessageSummary.getSqlFieldValue(cv.getAsString(fieldArray[j])));
                    }
                    stat.executeInsert();
                }
            }
            
            stat = db.compileStatement("INSERT INTO sms_draft(date,body,address,mime_type) VALUES(?,?,?,?);");
            fieldArray = SmsDraft.PRE_COMPILE_FIELD;
            for (ContentValues cv : mDraftSqlValues) {
                if (cv != null) {
                    for (int j = 0; j < fieldArray.length; j++) {
                        stat.bindString(j + 1, MessageSummary.getSqlFieldValue(cv.getAsString(fieldArray[j])));
                    }
                    stat.executeInsert();
                }
            }
            
            // Without this mark, endTransaction rolls back all inserts, for example when an insert
            // throws and control jumps to finally.
            db.setTransactionSuccessful();
        } finally {
        	db.endTransaction();
        	mSqlValues.clear();
        	mThreadSqlValues.clear();
        	mDraftSqlValues.clear();
        }
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service if its process is killed while it is started.
		return Service.START_STICKY;
	}
    
    @Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients that bind receive a LocalBinder, which has no members of its own.
		return mBinder;
	}

    public class LocalBinder extends Binder {
    }
    
    private final IBinder mBinder = new LocalBinder();
    
    /**
     * Reads every SMS in ascending _id order and turns each row into summary values. Drafts are
     * routed to mDraftSqlValues; all other SMS go to mSqlValues. Progress advances and is
     * broadcast once per row, including rows for which no values are produced. Exceptions are
     * printed and end the loop early, and the cursor is always closed.
     */
    private void copySmsToSummary() {
    	Log.d("InitDbService", "copySmsToSummary...");
        Cursor cursor = null;        
        ContentResolver contentResolver = getContentResolver();
        try {
            cursor = contentResolver.query(Telephony.Sms.CONTENT_URI,  
            		MessageSummary.mSmsSummaryProj, null, null, "_id ASC");
        	mSyncNumbers += cursor.getCount();
        	if (cursor != null && cursor.moveToFirst()) {
                do {
                	ContentValues cvSummarys = MessageSummary.getSummaryValuesForSms(this, cursor, true);
                	if (cvSummarys != null) {
                		// Drafts go to the separate draft table
                		if (cvSummarys.getAsInteger("msg_box") == 3 
                				&& cvSummarys.getAsInteger("type") == 1) { 
                				ContentValues cvDraft = SmsDraft.getDraftValues(cvSummarys);
                				if (cvDraft != null) {
                					mDraftSqlValues.add(cvDraft);
                				}
                		} else {
                			mSqlValues.add(cvSummarys);
                		}
                	}
                    mProgress ++;
                    notifyProgressChanged();
                } while (cursor.moveToNext());
            }
        	Log.d("InitDbService", "copySmsToSummary...end");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * Each broadcast carries both the current count and the total, so a receiver can size its bar
     * from any one update.
     */
    private void notifyProgressChanged() {
    	Intent intent = new Intent("com.caltelix.msg.action.PROGRESS");
    	intent.putExtra("com.caltelix.msg.action.PROGRESS", mProgress);   
    	intent.putExtra("com.caltelix.msg.action.PROGRESS_MAX", mProgressMax);
    	sendBroadcast(intent);
	}

    /**
     * Counts only, with an _id-only projection; a null cursor counts as 0 so the progress total
     * can still be formed.
     */
    private int getMmsCount() {
        Cursor c = SqliteWrapper.query(this, Telephony.Mms.CONTENT_URI,
                new String[]{"_id"}, null, null, null);
        try {
            return (c == null) ? 0 : c.getCount();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    
    private int getSmsCount() {
        Cursor c = SqliteWrapper.query(this, Telephony.Sms.CONTENT_URI,
                new String[]{"_id"}, null, null, null);
        try {
            return (c == null) ? 0 : c.getCount();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    
    private int getThreadCount() {
        // Uses the same simple=true thread URI as copytThreadToThreadSummary, so the count matches
        // the rows that step iterates.
        Uri threadUri = Telephony.Threads.CONTENT_URI.buildUpon()
	                 .appendQueryParameter("simple", "true")
	                 .build();
        Cursor c = SqliteWrapper.query(this, threadUri, new String[]{"_id"}, 
                null, null, null);
        try {
            return (c == null) ? 0 : c.getCount();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    
    /**
     * Same flow as copySmsToSummary, but every MMS goes to mSqlValues and each row advances
     * progress by mMmsProgressUnit, matching the weight used in mProgressMax.
     */
    private void copyMmsToSummary() {
    	Log.d("InitDbService", "copyMmsToSummary...");
        Cursor cursor = null;        
        ContentResolver contentResolver = getContentResolver();
        try {
            cursor = contentResolver.query(Telephony.Mms.CONTENT_URI,  
                    MessageSummary.mMmsSummaryProj, null, null, "_id ASC");
        	mSyncNumbers += cursor.getCount();
        	if (cursor != null && cursor.moveToFirst()) {
                do {
                	ContentValues cvSummarys = MessageSummary.getSummaryValuesForMms(this, cursor, true);
                	if (cvSummarys != null) {
                		mSqlValues.add(cvSummarys);
                	}
                	mProgress += mMmsProgressUnit;
                    notifyProgressChanged();
                } while (cursor.moveToNext());
            }
        	Log.d("InitDbService", "copyMmsToSummary...end");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        } 
    }
    
    /**
     * Copies each row of the simple thread list into mThreadSqlValues, one progress step per
     * thread. Rows are added even if the converted values are null; saveSqlValuesToDB skips null
     * entries.
     */
    protected void copytThreadToThreadSummary() {
    	Log.d("InitDbService", "copytThreadToThreadSummary...");
        Cursor cursor = null;        
        ContentResolver contentResolver = getContentResolver();
        try {
        	Uri threadUri = Telephony.Threads.CONTENT_URI.buildUpon()
                    .appendQueryParameter("simple", "true")
                    .build();
	        cursor = contentResolver.query(threadUri, 
	        		ThreadSummary.mThreadSummaryProj, null, null, "_id ASC");
	        if (cursor != null && cursor.moveToFirst()) {
	            do {
	            	ContentValues cvSummarys = ThreadSummary.getSummaryValuesForThreadCopy(cursor);
	            	mThreadSqlValues.add(cvSummarys);
                    mProgress ++;
                    notifyProgressChanged();
	            } while (cursor.moveToNext());
	        }
        	Log.d("InitDbService", "copytThreadToThreadSummary...end " +
        			"mThreadSqlValues :" + mThreadSqlValues);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        } 
    }
    
    /**
     * Clears need_init_db first, so the waiting screen treats the database as ready on its next
     * start, then broadcasts that the work is finished and stops the service.
     */
    private void modifyPreferenceValue() {
    	PreferenceHelper.putDefPrefSetting(this, "need_init_db", false);

        Intent intent = new Intent("com.caltelix.msg.action.INIT_DB_FINISHED");
      	sendBroadcast(intent);
      	
      	stopSelf();
    }
    
    /**
     * Starts the service through an explicit intent; the work begins in onCreate, and
     * onStartCommand does no work of its own.
     */
    public static void startInitDbService(Context context) {
    	Intent intent = new Intent(context, InitDbService.class);
		intent.setAction("com.caltelix.msg.ui.init_db_service");
		context.startService(intent);
	}
    
    /**
     * Removes the directory only if it exists and is a directory; errors are printed and not
     * rethrown.
     */
    public static void deleteBinDir() {
    	File fileDir = new File("/data/data/com.caltelix.msg/bin");
        try {
        	if (fileDir.exists() && fileDir.isDirectory()) {
        		CommonLib.deleteDirectory(fileDir);
			}
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
