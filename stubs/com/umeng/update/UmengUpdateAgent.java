package com.umeng.update;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Umeng update SDK's UmengUpdateAgent (not to be had here): there is no update
 * service, so update() finds no new version; the settings are kept and logged.
 */
public class UmengUpdateAgent {
	private static final String TAG = "UmengUpdateAgent";

	private static boolean sUpdateOnlyWifi = true;

	private static UmengDownloadListener sDownloadListener;

	public static void update(Context context) {
		Log.d(TAG, "no update service: " + context.getPackageName() + " stays as it is"
				+ (sUpdateOnlyWifi ? " (wifi only)" : ""));
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		sUpdateOnlyWifi = onlyWifi;
	}

	public static void setOnDownloadListener(UmengDownloadListener listener) {
		sDownloadListener = listener;
	}
}
