/*
 * Runs scheduled-message work on a background handler thread. onStartCommand turns each intent
 * action into a handler message, and the handler builds the matching TimeTransaction subtype from
 * the intent's URI and send-time extra, then runs it through processTransaction. Transactions wait
 * in mPending until processPending takes them, and stay in mProcessing while they run; both lists
 * are guarded by locking mProcessing. When a transaction notifies its observers, update() drops
 * it, queues the next pending one, and stops the service once both lists are empty. A reload
 * rebuilds mPending from the scheduled-message table on its own thread, and while the static
 * reloading flag is set every incoming intent is ignored.
 */
package com.caltelix.msg.transaction;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;

import com.caltelix.msg.provider.ScheduleMessage;
import com.caltelix.msg.util.ScheduleUtils;
import com.caltelix.msg.util.SqliteWrapper;

import java.util.ArrayList;

public class ScheduleService extends Service implements Observer {
	/**
	 * Static, so it is shared between the reload thread, which sets and clears it, and
	 * onStartCommand, which posts nothing while it is true.
	 */
	private static boolean sReloading = false;
    private ServiceHandler mServiceHandler;
    private Looper mServiceLooper;
    /**
     * Created lazily on the first non-null intent and never reference counted, so one release
     * undoes any number of acquires.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * Transactions currently running; this list's monitor is also the lock for mPending, so every
     * read or write of either list happens inside synchronized (mProcessing).
     */
    private final ArrayList<TimeTransaction> mProcessing = new ArrayList<TimeTransaction>();
    /**
     * FIFO queue, filled by reloadTimeTransaction; processPending always takes index 0.
     */
    private final ArrayList<TimeTransaction> mPending = new ArrayList<TimeTransaction>();
    
    public static void setReloading(boolean v) {
    	ScheduleService.sReloading = v;
    }
    
    public static boolean isReloading() {
    	return ScheduleService.sReloading;
    }
    
    @Override
    public void onCreate() {
    	// Every handler event runs serially on this one thread, so two transactions are never
    	// started at the same moment; only the reload work leaves it.
    	HandlerThread thread = new HandlerThread("TimeService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	// Ensures the lock exists before any message reaches handleMessage, which calls
        	// acquireWakeLock without a null check.
        	createWakeLock();
            String action = intent.getAction();
            Log.v("ScheduleService", "onStartCommand->action:" + action + " uri:" + intent.getData());
            // While a reload is running the intent is ignored entirely, including another reload
            // request.
            if (!isReloading()) {
	            // A null action fails this test and falls to the else branch, so it starts a
	            // reload just like the reload action does.
	            if (action != null && !action.equals("com.caltelix.msg.timing.RELOAD_TIMING_MESSAGE_ACTION")) {
		            if (action.equals("com.caltelix.msg.timing.TIMING_ACTION")) {
		            	// Every message carries startId in arg1 and the intent in obj; the handler
		            	// uses arg1 as the transaction's service id, which later goes to stopSelf.
		            	Message msg = mServiceHandler.obtainMessage(ServiceHandler.EVENT_SCHEDULE_REQUEST);
		                msg.arg1 = startId;
		                msg.obj = intent;
		                mServiceHandler.sendMessage(msg);
		            } else if (action.equals("com.caltelix.msg.timing.SEND_TIMING_MESSAGE_ACTION")) {
		            	Message msg = mServiceHandler.obtainMessage(ServiceHandler.EVENT_SEND_REQUEST);
		                msg.arg1 = startId;
		                msg.obj = intent;
		                mServiceHandler.sendMessage(msg);
		            } else if (action.equals("com.caltelix.msg.timing.TIMING_MESSAGE_SEND_COMPLETED_ACTION")) {
                    	Message msg = mServiceHandler.obtainMessage(ServiceHandler.EVENT_SENT_REQUEST);
                        msg.arg1 = startId;
                        msg.obj = intent;
                        mServiceHandler.sendMessage(msg);
                    } else if (action.equals("com.caltelix.msg.timing.PROCESS_CYCLE_ACTION")) {
                    	Message msg = mServiceHandler.obtainMessage(ServiceHandler.EVENT_PROCESS_CYCLE_REQUEST);
                        msg.arg1 = startId;
                        msg.obj = intent;
                        mServiceHandler.sendMessage(msg);
                    } else if (action.equals("com.caltelix.msg.timing.PROCESS_OVERDUE_ACTION")) {
                    	Message msg = mServiceHandler.obtainMessage(ServiceHandler.EVENT_PROCESS_OVERDUE_REQUEST);
                        msg.arg1 = startId;
                        msg.obj = intent;
                        mServiceHandler.sendMessage(msg);
                    } else {
		                Log.w("ScheduleService", "Unknown transaction action");
		                // Since we've received this intent at ScheduleService, we want to close it
		                stopSelfIfIdle(startId);
		            }
                } else {                	
                	Message msg = mServiceHandler.obtainMessage(ServiceHandler.EVENT_RELOAD_REQUEST);
	                msg.arg1 = startId;
	                msg.obj = intent;
	                mServiceHandler.sendMessage(msg);
	            }
            }
        }
        
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to deliver a null intent.
        return START_NOT_STICKY;
    }
    
    /**
     * Releases the wake lock on every call, even when work remains; stopSelf(startId) only stops
     * the service when startId is the most recent start id, so an older id leaves it running.
     */
    private void stopSelfIfIdle(int startId) {
        Log.v("ScheduleService", "stopSelfIfIdle()");
        synchronized (mProcessing) {
            releaseWakeLock();
            if (mProcessing.isEmpty() && mPending.isEmpty()) {
                stopSelf(startId);
            }
        }
    }
    
    @Override
    public void onDestroy() {
        Log.v("ScheduleService", "Destroying TimeService");
        if (!mPending.isEmpty()) {
            Log.w("ScheduleService", "TimingSendServiec exiting with TimingMessage still pending");
        }
        // The quit message is appended to the queue, so messages posted before it are handled
        // first.
        mServiceHandler.sendEmptyMessage(ServiceHandler.EVENT_QUIT);
        releaseWakeLock();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    /**
     * Synchronized on the service so two callers cannot both see a null lock and create two;
     * PARTIAL_WAKE_LOCK keeps only the CPU awake.
     */
    private synchronized void createWakeLock() {
    	if (mWakeLock == null) {
	    	Log.v("ScheduleService", "createWakeLock()");
	        // Create a new wake lock if we haven't made one yet.
	        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
	        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TimeService");
	        mWakeLock.setReferenceCounted(false);
    	}
    }
    
    private void acquireWakeLock() {
    	Log.v("ScheduleService", "acquireWakeLock()");
        // It's okay to double-acquire this because we are not using it
        // in reference-counted mode.
        mWakeLock.acquire();
    }
    
    private void releaseWakeLock() {
    	Log.v("ScheduleService", "releaseWakeLock()");
        // Don't release the wake lock if it hasn't been created and acquired.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }
    
    /**
     * Takes the head of mPending under the lock, then runs it outside the lock. An empty queue
     * runs nothing, and the warning is logged only when no transaction is active either.
     */
    private void processPending() {
    	Log.v("ScheduleService", "processPending()");
        TimeTransaction transaction = null;
        int numProcessTransaction = 0;
        synchronized (mProcessing) {
            if (mPending.size() != 0) {
                // Removed before processTransaction runs, so its duplicate scan of mPending cannot
                // match the transaction against itself.
                transaction = mPending.remove(0);
            }
            numProcessTransaction = mProcessing.size();
        }
        if (transaction != null) {
            int serviceId = transaction.getServiceId();
            Log.v("ScheduleService", "processPending: serviceId>" + serviceId);
            boolean error = true;
            if (processTransaction(transaction)) {
                error = false;
            }
            if (error) {
                stopSelfIfIdle(serviceId);
            }
        } else {
        	if (numProcessTransaction == 0) {
        		Log.w("ScheduleService", "processPending: no more transaction");
        	}
        }
    }

    /**
     * Rejects a transaction equal to one already pending or processing, logging it without running
     * it. Otherwise it records it in mProcessing and calls process(). Returns true on every path,
     * including duplicates and a process() that reports failure.
     */
    private boolean processTransaction(TimeTransaction transaction) {
        Log.v("ScheduleService", "processTransaction(): starting>" + transaction);
        synchronized (mProcessing) {
            for (TimeTransaction pendingTransaction : mPending) {
                if (pendingTransaction.equals(transaction)) {
                    Log.w("ScheduleService", "TimeTransaction already pending: "
                                    + transaction.getServiceId());
                    return true;
                }
            }
            for (TimeTransaction processingTransaction : mProcessing) {
                if (processingTransaction.equals(transaction)) {
                    Log.w("ScheduleService", "Duplicated TimeTransaction: "
                                    + transaction.getServiceId());
                    return true;
                }
            }

            Log.v("ScheduleService", "Adding Transaction to 'mProcessing' list: " + transaction);
            // Must be added before process(): ScheduleTransaction.process notifies observers
            // synchronously, so update() runs and removes it before process() returns; adding it
            // afterwards would leave a finished entry that keeps the service from stopping.
            mProcessing.add(transaction);
        }

        // Called without holding mProcessing, so other threads are not blocked for the length of
        // the work.
        if (!transaction.process()) {
            Log.e("ScheduleService", "processTransaction: failed to process transaction (URI:"
                    + transaction.getUri() + ")");
        }
        return true;
    }
    
    @Override
    public void update(Observable observable) {
    	Log.v("ScheduleService", "update() ->Transaction:" + observable);
        TimeTransaction mTimeTransaction = (TimeTransaction)observable;
        try {
            synchronized (mProcessing) {
                mProcessing.remove(mTimeTransaction);
                if (mPending.size() > 0) {
                	Log.v("ScheduleService", "update: handle next pending transaction...");
                    Message msg = mServiceHandler.obtainMessage(ServiceHandler.EVENT_NEXT_PENDING_REQUEST, null);
                    mServiceHandler.sendMessage(msg);
                }
            }
        } finally {
            // Uses the finished transaction's own service id; every transaction built by one
            // reload shares the reload's start id.
            stopSelfIfIdle(mTimeTransaction.getServiceId());
            mTimeTransaction.detach(this);
        }
    }
    
    /**
     * Runs on the reload thread and holds mProcessing for the whole table scan. Each row's alarm
     * is cancelled; a row whose send_date is already past becomes an OverdueTransaction, and any
     * other row becomes a ScheduleTransaction. A repeating row first has its date recomputed and
     * stored. Every transaction gets the same serviceId.
     */
    private void reloadTimeTransaction(int serviceId) {
		Log.v("ScheduleService", "reloadTimeTransaction(): serviceId:" + serviceId);
		String[] PROJECTIONS = {"_id", "send_date", "cycle_type", 
				"cycle_unit", "cycle_number", "first_date"};
		
		Cursor cursor = SqliteWrapper.query(ScheduleService.this, ScheduleMessage.CONTENT_URI, PROJECTIONS,
				null, null, null);
		synchronized (mProcessing) {
		// With no cursor, the flag is cleared and any earlier queue is resumed as it was.
		if (cursor == null) {
			setReloading(false);
			if (null != cursor) {
				cursor.close();
			}
			
			if(!mPending.isEmpty()) {
				Message msg = mServiceHandler.obtainMessage(ServiceHandler.EVENT_NEXT_PENDING_REQUEST, null);
                mServiceHandler.sendMessage(msg);
			}
			
			stopSelfIfIdle(serviceId);
		} else {
		
		try {       
			// Both lists are wiped, so a transaction still running elsewhere is forgotten; its
			// later update() finds nothing to remove.
			mPending.clear();
			mProcessing.clear();
			while(cursor.moveToNext()) {
				long id = cursor.getLong(cursor
						.getColumnIndex("_id"));
				long date = cursor.getLong(cursor
						.getColumnIndex("send_date"));
				Uri uri = ContentUris.withAppendedId(
						ScheduleMessage.CONTENT_URI, id);
				// Strictly earlier than now: a row due 1000 ms ago is overdue, while one due
				// exactly now takes the scheduling branch.
				if (date < System.currentTimeMillis()) {
					ScheduleUtils.cancelAlarmTimed(ScheduleService.this, uri);
					TimeTransaction timeTransaction = new OverdueTransaction(ScheduleService.this, serviceId
			            				, uri, date);
					mPending.add(timeTransaction);
				} else {
					ScheduleUtils.cancelAlarmTimed(ScheduleService.this, uri);
					int cycleType = cursor.getInt(cursor
							.getColumnIndex("cycle_type"));
					// A cycle type of 1 is a one-time message
					if (cycleType != 1) {
						int cycleUnit = cursor.getInt(cursor
								.getColumnIndex("cycle_unit"));
						int cycleNumber = cursor.getInt(cursor
								.getColumnIndex("cycle_number"));
						long firstDate = cursor.getLong(cursor
								.getColumnIndex("first_date"));
						// Repeating rows get send_date recomputed from first_date, and the
						// transaction below uses it.
						long sendDate = ScheduleUtils.calculateNextSendTime(
								firstDate, cycleUnit, cycleNumber);
						// The table is written only when the recomputed time differs. Either way,
						// date now holds the time the transaction will use.
						if (date != sendDate) {
							ContentValues values = new ContentValues(1);
							values.put("send_date", sendDate);
							// The URI already ends with this id; the selection restricts the
							// update to the same row again.
							SqliteWrapper.update(ScheduleService.this, uri, values,
									"_id=" + id, null);
							date = sendDate;
						}
					}
					TimeTransaction timeTransaction = new ScheduleTransaction(ScheduleService.this, serviceId
							, uri, date);
					// Only queued here; nothing starts until the finally block posts
					// EVENT_NEXT_PENDING_REQUEST.
					mPending.add(timeTransaction);
				}
				Log.v("ScheduleService", "reloadTimeTransaction(): uri>" + uri);
			} 
		} catch (Exception e) {
            // Nothing to do.
        } finally {
        	// Runs after a normal scan, after an exception in the loop, or when the query itself
        	// threw, so intents are accepted again in every case.
        	setReloading(false);
        	if (null != cursor) cursor.close();
        	// Posts a single message; processPending starts one transaction, and each later one is
        	// started by the update() of the transaction before it.
        	if(!mPending.isEmpty()) {
				Message msg = mServiceHandler.obtainMessage(ServiceHandler.EVENT_NEXT_PENDING_REQUEST, null);
                mServiceHandler.sendMessage(msg);
			}
        	stopSelfIfIdle(serviceId);
        }
		}
		}
    }
    
    /**
     * Starts a reload of every scheduled message's alarm.
     */
    public static void reloadSchedules(Context context) {
		// The intent names the service class directly, so it reaches this service no matter what
		// filters are declared.
		Intent intent = new Intent(context, ScheduleService.class);
		intent.setAction("com.caltelix.msg.timing.RELOAD_TIMING_MESSAGE_ACTION");
		context.startService(intent);
	}
    
    /**
     * Bound to the service's background looper; the codes only need to be distinct within this
     * handler.
     */
    private final class ServiceHandler extends Handler {
        private static final int EVENT_SEND_REQUEST					= 					2;
        private static final int EVENT_SCHEDULE_REQUEST			 	= 					1;
        private static final int EVENT_NEXT_PENDING_REQUEST			= 					3;
        private static final int EVENT_SENT_REQUEST					= 					4;
        private static final int EVENT_RELOAD_REQUEST				= 					5;
        private static final int EVENT_PROCESS_CYCLE_REQUEST		= 					6;
        private static final int EVENT_PROCESS_OVERDUE_REQUEST		= 					7;
        
        private static final int EVENT_QUIT							= 					100;

        public ServiceHandler(Looper looper) {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message msg) {
            Log.v("ScheduleService", "ServiceHandler->handleMessage:msg:" + msg);
            // Acquired for every message, including quit. It is not released here but by
            // stopSelfIfIdle or by the quit case.
            acquireWakeLock();

            switch (msg.what) {
            // A missing URI ends the request at once. A missing SEND_TIME extra defaults to now,
            // so the alarm set by the transaction fires immediately.
            case EVENT_SCHEDULE_REQUEST: {
            	Intent intent = (Intent)msg.obj;
            	Uri uri = intent.getData();
            	if(null == uri) {
            		stopSelfIfIdle(msg.arg1);
            		break;
            	}
            	long sendingTime = intent.getLongExtra("com.caltelix.msg.schedule.SEND_TIME", System.currentTimeMillis());
            	ScheduleTransaction timeTransaction = new ScheduleTransaction(
            									ScheduleService.this,
            									msg.arg1, uri, sendingTime);
            	int serviceId = timeTransaction.getServiceId();
            	Log.v("ScheduleService", "ServiceHandler:what>EVENT_SCHEDULE_REQUEST(1) serviceId:" 
            			+ serviceId + " uri:" + uri);
            	boolean success = processTransaction(timeTransaction);
            	if (success) {
            		Log.v("ScheduleService", "Started deferred processing of transaction  " 
            																+ timeTransaction);
            	} else {
            		stopSelfIfIdle(serviceId);
            	}
            	break;
            }
            // This is the action of the alarm intent built in ScheduleTransaction.schedule, so the
            // alarm's firing arrives here.
            case EVENT_SEND_REQUEST: {
            	Log.v("ScheduleService", "ServiceHandler:what>EVENT_SEND_REQUEST(2) serviceId:" 
            			+ msg.arg1);
            	Intent intent = (Intent)msg.obj;
            	Uri uri = intent.getData();
            	if(null == uri) {
            		stopSelfIfIdle(msg.arg1);
            		break;
            	}
            	long sendingTime = intent.getLongExtra("com.caltelix.msg.schedule.SEND_TIME", System.currentTimeMillis());
            	ScheduleSendTransaction timeSendingTransaction = new ScheduleSendTransaction(
            														ScheduleService.this, 
            														msg.arg1, uri, sendingTime);
            	int serviceId = timeSendingTransaction.getServiceId();
                boolean success = processTransaction(timeSendingTransaction);
                if (success) {
            		Log.v("ScheduleService", "Started deferred processing of transaction  " 
            																+ timeSendingTransaction);
            	} else {
            		stopSelfIfIdle(serviceId);
            	}
            	break;
            }
            // Posted by update() and by the reload, with no intent attached.
            case EVENT_NEXT_PENDING_REQUEST: {
            	Log.v("ScheduleService", "ServiceHandler:what>EVENT_NEXT_PENDING_REQUEST(" 
            			+ EVENT_NEXT_PENDING_REQUEST + ") serviceId:" + msg.arg1);
            	processPending();
        		break;
            }
            // Missing result and errorCode extras both default to 0 before they are passed to the
            // transaction.
            case EVENT_SENT_REQUEST: {
            	Intent intent = (Intent)msg.obj;
            	Uri uri = intent.getData();
            	if(null == uri) {
            		stopSelfIfIdle(msg.arg1);
            		break;
            	}
            	
            	long sendingTime = intent.getLongExtra("com.caltelix.msg.schedule.SEND_TIME", System.currentTimeMillis());
            	ScheduleSentTransaction timeSentTransaction = new ScheduleSentTransaction
            								(ScheduleService.this,msg.arg1, uri, sendingTime);
            	int code = intent.getIntExtra("result", 0);
            	int errorCode = intent.getIntExtra("errorCode", 0);
            	timeSentTransaction.setCode(code, errorCode);
            	int serviceId = timeSentTransaction.getServiceId();
            	Log.v("ScheduleService", "ServiceHandler:what>EVENT_SENT_REQUEST(4) serviceId:" 
            			+ serviceId + " uri:" + uri);
            	boolean success = processTransaction(timeSentTransaction);
            	if (success) {
            		Log.v("ScheduleService", "Started deferred processing of transaction  " 
            																+ timeSentTransaction);
            	} else {
            		stopSelfIfIdle(serviceId);
            	}
                break;
            }
            case EVENT_RELOAD_REQUEST: {
            	Log.v("ScheduleService", "ServiceHandler:what>EVENT_RELOAD_REQUEST(" 
            					+ EVENT_RELOAD_REQUEST + ") serviceId:" + msg.arg1);
            	// Copied to a final local so the anonymous Runnable can capture it.
            	final int serviceId = msg.arg1;
            	// Runs on a separate thread; intents that arrive while the reloading flag is set
            	// are dropped.
            	new Thread(new Runnable(){

					public void run() {
						// The flag is set on the new thread, not on the handler thread that posts
						// it.
						setReloading(true);
						reloadTimeTransaction(serviceId);
	            	}
            		
            	}).start();
            	break;
            }
            case EVENT_PROCESS_CYCLE_REQUEST: {
            	Log.v("ScheduleService", "ServiceHandler:what>EVENT_PROCESS_CYCLE_REQUEST(" 
            			+ EVENT_PROCESS_CYCLE_REQUEST + ") serviceId:" + msg.arg1);
            	Intent intent = (Intent)msg.obj;
            	Uri uri = intent.getData();
            	if(null == uri) {
            		stopSelfIfIdle(msg.arg1);
            		break;
            	}
            	
            	long sendingTime = intent.getLongExtra("com.caltelix.msg.schedule.SEND_TIME", System.currentTimeMillis());
            	CycleTransaction cycleTransaction = new CycleTransaction
            								(ScheduleService.this, msg.arg1, uri, sendingTime);
            	int serviceId = cycleTransaction.getServiceId();
            	boolean success = processTransaction(cycleTransaction);
            	if (success) {
            		Log.v("ScheduleService", "Started deferred processing of transaction  " 
            																+ cycleTransaction);
            	} else {
            		stopSelfIfIdle(serviceId);
            	}
            	break;
            }
            // Restarts a single overdue message from an intent, the same kind of transaction the
            // reload creates for past-due rows.
            case EVENT_PROCESS_OVERDUE_REQUEST: {
            	Intent intent = (Intent)msg.obj;
            	Uri uri = intent.getData();
            	if(null == uri) {
            		stopSelfIfIdle(msg.arg1);
            		break;
            	}
            	long sendingTime = intent.getLongExtra("com.caltelix.msg.schedule.SEND_TIME", System.currentTimeMillis());
            	OverdueTransaction overdueTransaction = new OverdueTransaction(
            							ScheduleService.this, 
            							msg.arg1, uri, sendingTime);
            	int serviceId = overdueTransaction.getServiceId();
            	Log.v("ScheduleService", "ServiceHandler:what>EVENT_SENT_REQUEST(4) serviceId:" 
            			+ serviceId + " uri:" + uri);
            	boolean success = processTransaction(overdueTransaction);
            	if (success) {
            		Log.v("ScheduleService", "Started deferred processing of transaction  " 
            																+ overdueTransaction);
            	} else {
            		stopSelfIfIdle(serviceId);
            	}
                break;
            }
            case EVENT_QUIT: {
            	Log.v("ScheduleService", "ServiceHandler:what>EVENT_QUIT(" 
            			+ EVENT_QUIT + ") serviceId:" + msg.arg1);
                // quit() ends the loop without handling messages still queued after this one.
                getLooper().quit();
                releaseWakeLock();
                break;
            }
            default: {
            	Log.w("ScheduleService", "ServiceHandler:what>Unknown(" 
            			+ msg.what + ")");
                break;
            }
            }
        }
    }
}
