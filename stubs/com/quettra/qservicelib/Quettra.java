package com.quettra.qservicelib;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Quettra service library (not to be had here): one service object that is
 * initialized with the app's package and reports nothing anywhere.
 */
public class Quettra {
	private static final String TAG = "Quettra";

	private static final Quettra sService = new Quettra();

	private String mPackageName;

	public static Quettra getQService() {
		return sService;
	}

	public void initialize(Context context, String packageName) {
		mPackageName = packageName;
		Log.d(TAG, "initialized for " + mPackageName);
	}
}
