/*
 * Forwards activity lifecycle events, errors and an online-config refresh to the MobclickAgent
 * analytics library. Each lifecycle wrapper catches any exception and only prints its stack trace.
 */
package com.caltelix.msg.util;

import android.app.Activity;
import android.content.Context;

import com.caltelix.msg.common.CommonLib;
import com.umeng.analytics.MobclickAgent;

public class Analysis {
	private static boolean sUserEnabled = true;
	
	/**
	 * Returns false as written, so the three lifecycle wrappers skip their MobclickAgent calls;
	 * setupPolicy does not consult it.
	 */
	private static boolean getEnabled(){
		return false;
	}
	
	public static void umengOnResume(Activity context) {
		if(getEnabled()){
			try {
				MobclickAgent.onResume(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void umengOnPause(Activity context) {
		if(getEnabled()){
			try {
				MobclickAgent.onPause(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void umengOnError(Activity context){
		if(getEnabled()){
			try {
				MobclickAgent.onError(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void setupPolicy(final Context context) {
		CommonLib.runInNewThread(new Runnable() {
			@Override
			public void run() {
				MobclickAgent.updateOnlineConfig(context);
			}
		});
	}
}
