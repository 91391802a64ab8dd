package com.caltelix.msg.cloud.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;

/**
 * Base of the cloud services: each start hands its intent to onHandleIntent with its start id,
 * which the subclass passes to stopSelf(int) when it is done with it.
 */
public class CoreService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start without an intent has nothing to hand on, so its id is released at once.
		// stopSelf(startId) stops the service only when this is the latest start.
		if (intent != null) {
			onHandleIntent(intent, startId);
		} else {
			stopSelf(startId);
		}
		// Not sticky: a killed process is not restarted for these starts.
		return START_NOT_STICKY;
	}

	/**
	 * Called on the main thread for every start.
	 */
	protected void onHandleIntent(Intent intent, int startId) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The file the app's shared preferences of that name are kept in.
	 */
	public File getSharedPrefsFile(String name) {
		return getSharedPreferencesPath(name);
	}
}
