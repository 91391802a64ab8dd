/*
 * Runs a background thread that reads ActivityManager lines from logcat and launches
 * ConfirmLockPattern to ask for the lock pattern. It does so when an activity start line names a
 * watched messaging component and the front package has changed. onCreate reads a preference that
 * decides whether several system messaging packages join the app's own package in the watched
 * list, then starts the thread. onDestroy ends the logcat process so the read loop finishes. The
 * thread keeps the previous front package across lines, so repeated start lines for the same
 * package are skipped.
 */
package com.caltelix.msg.security;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.caltelix.msg.util.PreferenceHelper;
import com.caltelix.msg.util.ProcessKiller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class IntentWatcherService extends Service {

	private static final String TAG = "IntentWatcherService";

	private LogTracingThread mLogTracingThread;

	/**
	 * Any log line containing one of these markers counts as an activity start line.
	 */
	public static ArrayList<String> sStartLines = new ArrayList<String>();
	static {
		sStartLines.add("Starting: Intent {");
		sStartLines.add("Starting activity: Intent {");
		sStartLines.add("START {");
	}

	public static final SimpleDateFormat LOG_TIME_STAMP_FORMAT = new SimpleDateFormat(
			"MM-dd HH:mm:ss.SSS");

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// set the component names to be traced
		boolean isSysAppTraced = PreferenceHelper.getDefPref(this).getBoolean(
				"pref_key_lock_pattern_system_mms_enable", false);
		Log.v(TAG, "is system app to be traced? :" + isSysAppTraced);
		// Filled only when the preference is on; the thread adds the app's own package by itself
		// either way.
		ArrayList<String> tractedComponent = new ArrayList<String>();
		if (isSysAppTraced) {
			tractedComponent.add("com.android.mms");// default sms app
			tractedComponent.add("com.motorola.blur.conversations");// motorola
			tractedComponent.add("oms.mms.conversations");
			tractedComponent.add("com.sonyericsson.conversations");// sony
		}

		mLogTracingThread = new LogTracingThread(getApplicationContext(),
				tractedComponent, isSysAppTraced);
		mLogTracingThread.start();
		Log.v(TAG, "mLogTracingThread started!!");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, which reruns
		// onCreate and starts a new watcher thread.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy");
		super.onDestroy();

		// Destroying the logcat process closes its output, so the thread's blocking readLine
		// returns null or throws and run ends.
		mLogTracingThread.killLogcatProcess();
	}

	public static void startIntentWatcherService(Context ctx) {
		Log.v(TAG, "service started!");
		Intent startIntent = new Intent(ctx, IntentWatcherService.class);
		ctx.startService(startIntent);
	}

	public static void stopIntentWatcherService(Context context) {
		Log.v(TAG, "service stopped!");
		Intent stopIntent = new Intent(context, IntentWatcherService.class);
		context.stopService(stopIntent);

	}

	/**
	 * get the component of the running app
	 * 
	 * @param context
	 */
	public static ComponentName getTopComponentName(Context context) {
		android.app.ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		// Precondition: at least one running task, since get(0) on an empty list throws.
		android.app.ActivityManager.RunningTaskInfo task = am.getRunningTasks(1).get(0);

		ComponentName componentName = task.topActivity;

		String sName = componentName.getClassName();
		Log.v("getTopAppName", sName.toString());

		return componentName;
	}

	private static Date parseLogTimeStamp(String sTimeStamp,
			Date defaultDateForYear) {

		// Log stamps carry no year, so the parsed date takes the year of the reference date; on a
		// parse failure null is returned.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"MM-dd HH:mm:ss.SSS");
		Date date = null;

		try {
			date = simpleDateFormat.parse(sTimeStamp);
			date.setYear(defaultDateForYear.getYear());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * True when the stamp is under 0.9 s before now, or after now. Stamp 12:00:00.200 with now
	 * 12:00:00.900 gives 0.7 s and true; with now 12:00:01.300 it gives 1.1 s and false.
	 */
	private static boolean isWithinTimeInterval(Date now, String stimStamp) {
		Date dateFrom = parseLogTimeStamp(stimStamp, now);

		long millisecondsFrom = dateFrom.getTime();
		long millisecondsNow = now.getTime();

		long timeInterval = (millisecondsNow - millisecondsFrom);
		double timeInterval_m = timeInterval / 1000.0;

		if (timeInterval_m < 0.9f) {
			return true;
		} else {
			return false;
		}
	}

	public class LogTracingThread extends Thread {

		/**
		 * Front package seen on the previous relevant line, compared against each start line to
		 * detect a switch.
		 */
		private String mPreviousRunningPackage;
		private ArrayList<String> mTracedComponetName = new ArrayList<String>();
		private boolean mIsSysAppTraced;
		private Context mContext;

		private Process mProcess;

		/**
		 * The list starts empty, so the app's own package is always its first entry.
		 */
		public LogTracingThread(Context context, boolean isSysAppTraced) {

			try {
				this.mContext = context;
				this.mIsSysAppTraced = isSysAppTraced;

				if (mTracedComponetName == null || mTracedComponetName.isEmpty()) {
					mTracedComponetName
							.add("com.caltelix.msg");
				}
				
			} catch (Exception e) {
				Log.e(TAG, "failed to initialize the BufferedReader!!");
				e.printStackTrace();
			}

		}

		public LogTracingThread(Context context,
				ArrayList<String> tracedCompnet, boolean isSysAppTraced) {
			this(context, isSysAppTraced);

			// Extra components are appended after the app's own package.
			if (tracedCompnet != null && !tracedCompnet.isEmpty()) {
				mTracedComponetName.addAll(tracedCompnet);
			}
			Log.v(TAG, mTracedComponetName.toString());
		}

		@Override
		public void run() {
			Log.v(TAG, "mLogTracingThread is running!!");
			try {
				ProcessKiller processKiller = new ProcessKiller();
				processKiller.killProcess("logcat");

				try {
					// -v time prefixes each line with an 18-character MM-dd HH:mm:ss.SSS stamp,
					// which the scan cuts off below. The filter keeps ActivityManager info lines
					// and silences every other tag.
					mProcess = Runtime.getRuntime()
							.exec("logcat -v time ActivityManager:I *:S");

				} catch (Exception e1) {
					processKiller.killProcess("logcat");
					e1.printStackTrace();
					// If logcat cannot be started, the service stops itself and the thread ends
					// without reading.
					stopSelf();
					return;
				}

				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
						mProcess.getInputStream()));

				String line = null;
				while ((line = bufferedReader.readLine()) != null) {
					Log.d(TAG, "line: " + line);

					/**
					 * exclude the scenario when back from the ConfirmLockPattern
					 */
					if (line.contains("com.caltelix.msg/.security.ConfirmLockPattern")) {
						continue;
					}

					Date now = new Date();

					// get the package name of the top activity
					ComponentName componentName = IntentWatcherService
							.getTopComponentName(mContext);
					String packageName = componentName.getPackageName();
					String className = componentName.getClassName();

					Log.v(TAG, "packageName=" + packageName + "  className ="
							+ className);

					// While the lock screen itself is in front, lines are ignored and the previous
					// package is left unchanged.
					if (className
							.equalsIgnoreCase("com.caltelix.msg.security.ConfirmLockPattern")) {
						continue;
					}

					if (!isStartLine(line)) {
						// Non-start lines only refresh the previous package, so the next start
						// line is compared with the package in front just before it.
						mPreviousRunningPackage = packageName;
						continue;
					}

					// Gives the comparison below a non-null value on the first start line.
					if (TextUtils.isEmpty(mPreviousRunningPackage)) {
						mPreviousRunningPackage = packageName;
					}
					/**
					 * patches for the mms traces of the system applications
					 * by different vendors. these special system app
					 * traces should be traced prior to the scanning of normal
					 * traces
					 */
					if (mIsSysAppTraced) {
						/**
						 * for the google android sms reader
						 */
						if (line.contains("cmp=com.android.mms/.ui.ConversationList")) {
							// Each system-app branch launches the lock on a matching start line
							// with no time or package-change check, then records that package as
							// previous.
							Log.v(TAG,
									"ConfirmLockPattern started caused by: patch default\n");
							Log.v(TAG, "[line = " + line
									+ "]   mPreviousRunningPackage ="
									+ mPreviousRunningPackage + "className="
									+ className);
							mPreviousRunningPackage = "com.android.mms";
							ConfirmLockPattern.startNotDefault(mContext);
							continue;
						} else if (line
								.contains("cmp=com.android.mms/.ui.ConversationComposer")) {
							mPreviousRunningPackage = "com.android.mms";
							ConfirmLockPattern.startNotDefault(mContext);
							continue;
						} else /* patch mms traces for sony */
						if (line.contains("com.sonyericsson.conversations")) {
							Log.v(TAG,
									"ConfirmLockPattern started caused by: patch\n");
							Log.v(TAG, "[line = " + line
									+ "]   mPreviousRunningPackage ="
									+ mPreviousRunningPackage);
							mPreviousRunningPackage = "com.sonyericsson.conversations";
							ConfirmLockPattern.startNotDefault(mContext);
							continue;
						} else if (line/* patch mms traces for motorola */
								.contains("com.motorola.blur.conversations")) {
							Log.v(TAG,
									"ConfirmLockPattern started caused by: patch\n");
							Log.v(TAG, "[line = " + line
									+ "]   mPreviousRunningPackage ="
									+ mPreviousRunningPackage);
							mPreviousRunningPackage = "com.motorola.blur.conversations";
							ConfirmLockPattern.startNotDefault(mContext);
							continue;
						} else if (line
								.contains("oms.mms.conversations")) {
							Log.v(TAG,
									"ConfirmLockPattern started caused by: patch\n");
							Log.v(TAG, "[line = " + line
									+ "]   mPreviousRunningPackage ="
									+ mPreviousRunningPackage);
							mPreviousRunningPackage = "oms.mms.conversations";
							ConfirmLockPattern.startNotDefault(mContext);
							continue;
						}
					}
					/**
					 * alleviate the false positives of the scans situation
					 */
					if (mPreviousRunningPackage
							.equalsIgnoreCase(packageName)) {
						// The same front package as before means no switch happened, so the line
						// is skipped. For example, previous com.android.mms with com.android.mms
						// still in front is skipped.
						continue;
					} else {
						mPreviousRunningPackage = packageName;
					}

					/**
					 * scanning all the tracedComponentNames to find the target
					 * trace
					 */
					try {
						// The first watched name found in a recent line triggers the lock once. A
						// match older than 0.9 s does not trigger it, and the loop keeps checking
						// the other names.
						for (String tracedComponet : mTracedComponetName) {
							if (line.contains(tracedComponet)) {
								// A line shorter than 18 characters throws here and is handled by
								// the catch below.
								String stimStamp = line.substring(
										0,
										18);

								if (isWithinTimeInterval(now, stimStamp)) {
									Log.v(TAG,
											"ConfirmLockPattern started caused by: scan\n "
													+ line);
									Log.v(TAG, "[line = " + line
											+ "]   mPreviousRunningPackage ="
											+ mPreviousRunningPackage);

									ConfirmLockPattern
											.startNotDefault(getApplicationContext());
									break;
								}
							}

						}

					} catch (Exception e) {
						// A short line or an unparsable stamp, which gives a null date, ends up
						// here, and only that line is dropped.
						e.printStackTrace();
					}

				}

			} catch (IOException e) {
				// A read failure ends the loop and the thread, while the service keeps running.
				e.printStackTrace();
			}
		}

		private boolean isStartLine(String line) {
			// Checks each marker in turn and stops at the first one the line contains.
			Boolean isStartLine = false;

			for (String sStartlines : sStartLines) {
				if (line.contains(sStartlines)) {
					isStartLine = true;
					break;
				}
			}

			return isStartLine;
		}

		public void killLogcatProcess() {
			// Null until run has started logcat, so calling this earlier does nothing.
			if (mProcess != null) {
				mProcess.destroy();
			}
		}
	}
}
