package com.appflood;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the AppFlood ad SDK (not to be had here): there is no ad service, so getADData
 * answers a successful reply with an empty list ({"success":"true","data":[]}), and a click has
 * no ad to open.
 */
public class AppFlood {
	private static final String TAG = "AppFlood";

	public interface AFRequestDelegate {
		public void onFinish(JSONObject jsonObj);
	}

	public static void initialize(Context context, String appId, String secretKey, int adType) {
		Log.d(TAG, "initialized " + appId + " for ad types " + adType);
	}

	public static void getADData(AFRequestDelegate delegate) {
		JSONObject reply = new JSONObject();
		try {
			reply.put("success", "true");
			reply.put("data", new JSONArray());
		} catch (JSONException e) {
			Log.e(TAG, "reply not built", e);
		}
		delegate.onFinish(reply);
	}

	public static void handleAFClick(Context context, String backUrl, String clickUrl) {
		Log.d(TAG, "no ad to open for " + clickUrl);
	}
}
