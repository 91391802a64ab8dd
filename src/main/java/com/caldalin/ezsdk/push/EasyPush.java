/*
 * Client-side helpers that start and bind the push service, then deliver recommendation lists
 * either from JSON cache files on external storage or by asking the bound service to fetch them.
 * bindToService records one ServiceBinder per ContextWrapper, and that binder's connection
 * callback fills the static mService used by getLatestApplications and getLatestAppFlood, so
 * binding must have completed before those methods take their server path. A cache file counts as
 * fresh when its modification day is today or later; the list is then parsed from the file and
 * broadcast under BROADCAST_PERMISSION with the same action and extra key the service uses. The
 * parsers build Serializable ApplicationItem lists so the lists can travel as intent extras.
 */
package com.caldalin.ezsdk.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EasyPush implements EasyConstants {
	/**
	 * Keyed by the wrapper handed back inside a ServiceToken; unbindFromService clears mService
	 * only when the last entry is removed.
	 */
	private static HashMap<Context, ServiceBinder> mConnectionMap = new HashMap<Context, ServiceBinder>();
	/**
	 * Stays null until ServiceBinder receives a connection. While it is null, the server branch of
	 * the getLatest methods throws a NullPointerException, which is caught and printed, and no
	 * list is sent.
	 */
	public static IEasyPushService mService = null;

	public static ServiceToken bindToService(Activity context,
			ServiceConnection callback) {
		try {
			// An activity embedded in another returns its host from getParent, so the binding is
			// made through the host activity.
			Activity realActivity = context.getParent();
			if (realActivity == null) {
				realActivity = context;
			}
			ContextWrapper cw = new ContextWrapper(realActivity);
			// bindService is called with flags 0, without BIND_AUTO_CREATE, so the binding alone
			// would not create the service; it is started explicitly first and keeps running after
			// unbinding until it is stopped.
			cw.startService(new Intent(cw, EasyPushService.class));
			ServiceBinder sb = new ServiceBinder(callback);
			Intent intent = new Intent(cw, EasyPushService.class);
			// When bindService returns false, nothing is recorded and the method falls through to
			// return null, the same result as an exception.
			if (cw.bindService(intent, sb, 0)) {
				mConnectionMap.put(cw, sb);
				return new ServiceToken(cw);
			}
		} catch (Exception e) {
			Log.e("EzPushDebug", "bindToService exception : " + e.toString());
		}
		return null;
	}

	public static void unbindFromService(ServiceToken token) {
		if (token == null) {
			return;
		}
		ContextWrapper cw = token.mContextWrapper;
		// A token that was already unbound finds no entry, so repeated calls return without
		// unbinding twice.
		ServiceBinder sb = mConnectionMap.remove(cw);
		if (sb == null) {
			return;
		}
		cw.unbindService(sb);
		if (mConnectionMap.isEmpty()) {
			mService = null;
		}
	}

	/**
	 * Converts the binder into an IEasyPushService proxy before forwarding it, so mService is
	 * already set when the caller's onServiceConnected runs. On disconnect the caller is told
	 * first and mService is cleared afterwards.
	 */
	private static class ServiceBinder implements ServiceConnection {
		ServiceConnection mCallback;

		ServiceBinder(ServiceConnection callback) {
			mCallback = callback;
		}

		public void onServiceConnected(ComponentName className,
				android.os.IBinder service) {
			mService = IEasyPushService.Stub.asInterface(service);
			Log.e("EzPushDebug",
					"onServiceConnected, mService is null ? "
							+ String.valueOf(mService == null));
			if (mCallback != null) {
				mCallback.onServiceConnected(className, service);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			if (mCallback != null) {
				mCallback.onServiceDisconnected(className);
			}
			mService = null;
		}
	}

	public static class ServiceToken {
		ContextWrapper mContextWrapper;

		ServiceToken(ContextWrapper context) {
			mContextWrapper = context;
		}
	}

	/**
	 * Returns true only when external storage is mounted writable and the shared folder exists as
	 * a directory or mkdir creates it. A plain file with that name makes mkdir fail, so the result
	 * is false.
	 */
	public static boolean commonFolderAvailable() {
		boolean available = false;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File cacheFile = new File(Environment.getExternalStorageDirectory()
					+ "/caldalin");
			if (cacheFile.exists() && cacheFile.isDirectory()) {
				available = true;
			} else if (cacheFile.mkdir()) {
				available = true;
			}
		}
		return available;
	}

	/**
	 * mStrCachePath is a file name relative to the shared folder, not a full path. An empty or
	 * missing file is never counted as fresh.
	 */
	private static boolean checkUpdatedTodayLocal(Context context,
			String mStrCachePath) {
		String status = Environment.getExternalStorageState();
		boolean isTodaysLocal = false;
		if (status.equals(Environment.MEDIA_MOUNTED)
				|| status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			if (EasyPush.commonFolderAvailable()) {
				File file = new File(Environment.getExternalStorageDirectory()
						+ "/caldalin/" + mStrCachePath);
				if (file.exists() && file.isFile() && file.length() != 0) {
					Date mdate = new Date(file.lastModified());
					Date date = new Date(System.currentTimeMillis());
					// Compares year, then month, then day of month, and passes when the file's day
					// is today or later. Example: a file modified yesterday evening and checked
					// this morning has the same year and month but a day one lower, so the result
					// is false. getYear counts from 1900 for both dates, so the offset cancels
					// out.
					if (mdate.getYear() > date.getYear()
							|| mdate.getYear() == date.getYear()
							&& mdate.getMonth() > date.getMonth()
							|| mdate.getYear() == date.getYear()
							&& mdate.getMonth() == date.getMonth()
							&& mdate.getDate() >= date.getDate()) {
						isTodaysLocal = true;
					}
				}
			}
		}
		return isTodaysLocal;
	}

	public static void getLatestAppFlood(Activity activity,
			String packageName, String packageList, String PAPAYA_KEY,
			String PAPAYA_SECRET_KEY, String type) {
		// check if the AppFlood list was updated today
		if (checkUpdatedTodayLocal(activity, ".papaya_list")) {
			Log.e("EzPushDebug", "return latest appFlood games from local");
			// get appFlood list array
			ArrayList<ApplicationItem> appfloodList = readAppFloodListFromCacheFile(type);
			if (type.equals("app")) {
				Intent intent = new Intent(
						"com.caldalin.ezsdk.papayaapplist_finished");
				intent.putExtra(type, appfloodList);
				activity.sendBroadcast(intent, BROADCAST_PERMISSION);
			} else if (type.equals("game")) {
				Intent intent = new Intent(
						"com.caldalin.ezsdk.papayagamelist_finished");
				intent.putExtra(type, appfloodList);
				activity.sendBroadcast(intent, BROADCAST_PERMISSION);
			}
		} else {
			try {
				Log.e("EzPushDebug", "return latest appFlood from server");
				// The fetch runs inside the service, and its result comes back as a broadcast
				// rather than a return value.
				mService.checkAppFloodUpdate(PAPAYA_KEY, PAPAYA_SECRET_KEY,
						packageName, packageList, type);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void getLatestApplications(Activity activity,
			String packageName, String packageList) {
		if (checkUpdatedTodayLocal(activity, ".latest_list")) {// check if
																// update the
																// applist today
			Log.e("EzPushDebug", "return latest applications from local");
			// Same file that the freshness check looked up by its relative name ".latest_list".
			ArrayList<ApplicationItem> applist = readApplicationsFromCachFile(CALDALIN_APP_LIST_CACHE_PATH);
			if (applist != null) {
				Intent intent = new Intent(
						"com.caldalin.ezsdk.applist_finished");
				intent.putExtra("easylist", applist);
				activity.sendBroadcast(intent, BROADCAST_PERMISSION);
			}
		} else {
			try {
				Log.e("EzPushDebug", "return latest applications from server");
				mService.checkUpdate(packageName, packageList);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private static ArrayList<ApplicationItem> readAppFloodListFromCacheFile(
			String type) {
		Log.e("EzPushDebug", "get AppFlood list from local cache file");
		ArrayList<ApplicationItem> list = new ArrayList<ApplicationItem>();
		// readSdcardFile returns null on failure; new JSONObject(null) then throws, the exception
		// is swallowed, and the empty list is returned.
		String resStr = readSdcardFile(PAPAYA_APP_LIST_CACHE_PATH);
		try {
			JSONObject jsonObj = new JSONObject(resStr);
			list = parsePapayaData(jsonObj, type);
		} catch (Exception e) {
		}
		return list;
	}

	private static ArrayList<ApplicationItem> readApplicationsFromCachFile(
			String filePath) {
		ArrayList<ApplicationItem> list = new ArrayList<ApplicationItem>();
		String resStr = readSdcardFile(filePath);
		String url;
		// Icon file names in the cache are relative, so the endpoint matching the cache file
		// supplies the base directory for them.
		if (filePath.equals(CALDALIN_APP_LIST_CACHE_PATH)) {
			url = "http://www.recommend-host.example/recommanded/recommand_app_list.php";
		} else {
			url = "http://www.recommend-host.example/recommanded/recommand_app.php";
		}
		try {
			JSONObject jsonObj = new JSONObject(resStr);
			// With no exclude name and isListFile false, every parsed package is kept.
			list = parseEasyData(jsonObj, url, null, false);
		} catch (Exception e) {
		}
		return list;
	}

	public static boolean writeToSdcardFile(String fileName, String writeStr) {
		boolean isWriteDone = false;
		if (EasyPush.commonFolderAvailable()) {
			try {
				// fileName is a full path and any existing file is replaced; the folder check only
				// ensures the shared folder exists. getBytes uses the platform default charset,
				// and readSdcardFile decodes the file as UTF-8.
				FileOutputStream fout = new FileOutputStream(fileName);
				byte[] bytes = writeStr.getBytes();
				fout.write(bytes);
				fout.close();
				isWriteDone = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isWriteDone;
	}

	public static String readSdcardFile(String path) {
		String resStr = null;
		try {
			FileInputStream fin = new FileInputStream(path);
			// available() is taken as the whole file length, and the buffer is filled by a single
			// read call.
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			resStr = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resStr;
	}

	/**
	 * Expects a "packages" array whose items carry title, price, rating, packageName, publisher,
	 * version and icon. packageName is stored as both package and class name. The icon is appended
	 * to the URL up to its last slash: "a/b/list.php" with icon "i.png" gives "a/b/i.png". A
	 * missing key throws and ends the loop, and the items parsed before it are still returned.
	 */
	public static ArrayList<ApplicationItem> parseEasyData(JSONObject jsonObj,
			String url, String mExcludePkgName, boolean isListFile) {
		ArrayList<ApplicationItem> mRecommanded = new ArrayList<ApplicationItem>();
		try {
			JSONArray jsonArray = jsonObj.getJSONArray("packages");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				ApplicationItem easyitem = new ApplicationItem();
				easyitem.setValue(jsonObject.getString("title"),
						jsonObject.getString("price"),
						jsonObject.getString("rating"),
						jsonObject.getString("packageName"),
						jsonObject.getString("packageName"),
						jsonObject.getString("publisher"),
						jsonObject.getString("version"),
						url.substring(0, url.lastIndexOf("/") + 1)
								+ jsonObject.getString("icon"), null, null,
						null, null);
				// In list mode the item whose package equals mExcludePkgName is dropped; a null
				// exclude name matches nothing, so every item is kept.
				if (isListFile) {
					if (!easyitem.getPackageName().equals(mExcludePkgName)) {
						mRecommanded.add(easyitem);
					}
				} else {
					mRecommanded.add(easyitem);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mRecommanded;
	}

	/**
	 * Returns null when success is not the string "true". Otherwise "data" is re-parsed from its
	 * text form, and an item is kept when its app_type equals type, or for every item when type is
	 * "all". A non-object element gives null from optJSONObject, so the exception ends the loop
	 * and a partial list is returned.
	 */
	public static ArrayList<ApplicationItem> parsePapayaData(
			JSONObject jsonObj, String type) {// type could be "all"
												// ,"game",or "app";
		ArrayList<ApplicationItem> mRecommanded = new ArrayList<ApplicationItem>();
		try {
			String result = jsonObj.getString("success");
			Log.d("EzJsonDebug", "result = " + result);
			if (result.equals("true")) {
				String data = jsonObj.get("data").toString();
				JSONArray jsonArray = new JSONArray(data);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.optJSONObject(i);
					ApplicationItem easyitem = new ApplicationItem();
					easyitem.setValue(jsonObject.getString("name"), null, null,
							null, null, jsonObject.getString("dev_name"), null,
							jsonObject.getString("icon_url"),
							jsonObject.getString("app_type"),
							jsonObject.getString("click_url"),
							jsonObject.getString("back_url"), null);
					if (jsonObject.getString("app_type").equals(type)) {
						mRecommanded.add(easyitem);
					} else if (type.equals("all")) {
						mRecommanded.add(easyitem);
					}
				}
			} else {
				return null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mRecommanded;
	}

	/**
	 * Serializable so lists can be placed in intent extras. Every shown caller passes null for the
	 * Drawable, so serialization never meets that field's contents.
	 */
	public static class ApplicationItem implements Serializable {
		private String mTitle;
		private String mPrice;
		private String mRate;
		private String mPackageName;
		private String mClassName;
		private String mPublisher;
		private String mVersion;
		private String mIconUrl;

		private String mAppType;
		private String mAppClickUrl;
		private String mAppBackUrl;
		private Drawable mIconfile;

		/**
		 * Arguments are taken in this fixed order. The parsers pass null for fields their JSON
		 * lacks, so the getters can return null.
		 */
		public void setValue(String mTitle, String mPrice, String mRate,
				String mPackageName, String className, String mPublisher,
				String mVersion, String mIconUrl, String mAppType,
				String mAppClickUrl, String mAppBackUrl, Drawable iconfile) {
			this.mTitle = mTitle;
			this.mPrice = mPrice;
			this.mPackageName = mPrice;
			this.mRate = mRate;
			this.mPackageName = mPackageName;
			this.mClassName = className;
			this.mPublisher = mPublisher;
			this.mVersion = mVersion;
			this.mIconUrl = mIconUrl;

			this.mAppType = mAppType;
			this.mAppClickUrl = mAppClickUrl;
			this.mAppBackUrl = mAppBackUrl;
			this.mIconfile = iconfile;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getPackageName() {
			return mPackageName;
		}

		public String getPublisher() {
			return mPublisher;
		}

		public String getIconUrl() {
			return mIconUrl;
		}

		public String getBackUrl() {
			return mAppBackUrl;
		}

		public String getClickUrl() {
			return mAppClickUrl;
		}

		public String toString() {
			return "Application item toString(), " + "title : " + mTitle
					+ ", price : " + mPrice + ", packageName : "
					+ mPackageName + ", version : " + mVersion + ", iconUrl : "
					+ mIconUrl;
		}
	}

	static ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

	};
}
