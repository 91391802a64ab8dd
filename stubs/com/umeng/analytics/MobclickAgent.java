package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Umeng analytics SDK's MobclickAgent (not to be had here): with the members the
 * app calls, it logs each page view and event on this device and sends nothing anywhere.
 */
public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onEvent(Context context, String eventId) {
		Log.d(TAG, "event " + eventId);
	}

	public static void onEvent(Context context, String eventId, String label) {
		Log.d(TAG, "event " + eventId + " label " + label);
	}

	public static void onEvent(Context context, String eventId, String label, int count) {
		Log.d(TAG, "event " + eventId + " label " + label + " count " + count);
	}

	public static void onResume(Context context) {
		Log.d(TAG, "resume " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "pause " + context.getClass().getName());
	}

	public static void onError(Context context) {
		Log.d(TAG, "error reporting on for " + context.getPackageName());
	}

	public static void updateOnlineConfig(Context context) {
		Log.d(TAG, "no online config to update");
	}
}
