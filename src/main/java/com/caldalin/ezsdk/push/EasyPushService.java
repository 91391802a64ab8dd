/*
 * Bound and started service that fetches recommendation lists over HTTP or through the AppFlood
 * SDK on worker threads, caches the raw JSON on external storage, parses it with EasyPush's
 * parsers and broadcasts each result under BROADCAST_PERMISSION. Clients reach it through
 * ServiceStub, which forwards binder calls to the check methods. Each check method first
 * rebroadcasts any list already held in memory and then starts a new fetch. The lists are instance
 * fields that worker threads replace; the check methods hold the service lock only while starting
 * a fetch, not while it runs.
 */
package com.caldalin.ezsdk.push;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.appflood.AppFlood;
import com.caldalin.ezsdk.push.EasyPush.ApplicationItem;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class EasyPushService extends Service implements EasyConstants {
	/**
	 * Each list is replaced by a worker thread once its fetch is parsed; the two HTTP lists are
	 * also emptied when an HTTP fetch starts.
	 */
	private List<ApplicationItem> mDisplayMainstay = new ArrayList<ApplicationItem>();
	private List<ApplicationItem> mAllApplicationList = new ArrayList<ApplicationItem>();
	private List<ApplicationItem> mAppFloodList = new ArrayList<ApplicationItem>();

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * packageList is searched as a plain string with contains, so a name inside a longer entry
	 * also matches: "com.a.b" is found in "com.a.bc". Returns true as soon as a listed package
	 * occurs in it, but ServiceStub discards the result.
	 */
	public boolean checkApplistUpdate(String packageName, String packageList) {
		Log.e("EasyPushService", "enter into EasyPushService from package : "
				+ packageName);
		synchronized (this) {
			if (mAllApplicationList.size() > 0) {
				Intent intent = new Intent(
						"com.caldalin.ezsdk.applist_finished");
				intent.putExtra("easylist", (Serializable) mAllApplicationList);
				sendBroadcast(intent, BROADCAST_PERMISSION);
				for(ApplicationItem item : mAllApplicationList) {
					if(packageList != null && packageList.contains(item.getPackageName())) {
						return true;
					}
				}
			} 
			// Starts a thread and returns immediately, so the loop below scans whatever the list
			// holds at that moment, not the downloaded result.
			getEasyLatestApplicationList(
					EasyPushService.this,
					"http://www.recommend-host.example/recommanded/recommand_app_list.php",
					packageName);
			if (mAllApplicationList.size() > 0) {
				for (ApplicationItem item : mAllApplicationList) {
					if (packageList != null && packageList.contains(item.getPackageName())) {
						return true;
					}
				}
			}
			return false;
		}
	}

	public boolean checkAppFloodlistUpdate(String PAPAYA_KEY, String PAPAYA_SECRET_KEY, String packageName, String packageList,
			String type) {
		Log.e("EasyPushService", "enter into EasyPushService from package : " + packageName);
		synchronized (this) {
			if (mAppFloodList.size() > 0) {
				// The action is built from type, so "app" gives the same papayaapplist_finished
				// action that EasyPush uses, and the extra key is the type string itself.
				Intent intent = new Intent("com.caldalin.ezsdk.papaya" + type + "list_finished");
				intent.putExtra(type, (Serializable) mAppFloodList);
				sendBroadcast(intent, BROADCAST_PERMISSION);
				for (ApplicationItem item : mAppFloodList) {
					if (packageList != null && packageList.contains(item.getPackageName())) {
						return true;
					}
				}
			}
			// Returns before the AppFlood callback runs, so the check below sees the list as it
			// was before this fetch.
			getAppFloodList(EasyPushService.this, PAPAYA_KEY, PAPAYA_SECRET_KEY, type);
			if (mAppFloodList.size() > 0) {
				for (ApplicationItem item : mAppFloodList) {
					if (packageList != null && packageList.contains(item.getPackageName())) {
						return true;
					}
				}
			}
			return false;
		}
	}

	/**
	 * Starts the mainstay fetch; the dialog uses the first title only if the list is already
	 * non-empty when the check runs.
	 */
	public void updateMainStay() {
		Log.e("EasyPushService", "enter into updateMainStay------");
		synchronized (this) {
			String mainstayUrl = "http://www.recommend-host.example/recommanded/recommand_app.php";
			getEasyLatestApplicationList(EasyPushService.this, mainstayUrl,
					null);
			if (mDisplayMainstay.size() > 0) {
				new AlertDialog.Builder(this).setTitle(mDisplayMainstay.get(0).getTitle())
						.create().show();
			}

		}
	}

	private void getEasyLatestApplicationList(final Context context,
			final String serverUrl, final String packagename) {
		Log.e("EasyPushService", "enter into getEasyLatestApplicationList : "
				+ serverUrl + ", pkg : " + packagename);
		Thread thread = new Thread() {
			public void run() {
				Log.e("EasyPushService",
						"enter into thread of getEasyLatestApplicationList");
				// Gives the worker thread a Looper so that Handler-based code called from this
				// thread can be constructed.
				Looper.prepare();
				HttpPost httpRequest = new HttpPost(serverUrl);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				boolean isListFile = false;
				// Posts the service's own package name; the packagename argument is used only to
				// filter the parsed items.
				params.add(new BasicNameValuePair("package", getPackageName()));
				// A URL containing "_list" selects the list cache file, the mAllApplicationList
				// field and the applist_finished action; any other URL selects the mainstay file,
				// field and action.
				if (serverUrl.contains("_list")) {
					isListFile = true;
				}
				List<ApplicationItem> easyitemList = new ArrayList<ApplicationItem>();
				HttpClient hc = new DefaultHttpClient();
				// Both lists are emptied whichever endpoint is being fetched.
				mAllApplicationList.clear();
				mDisplayMainstay.clear();
				String fileName;
				if (isListFile) {
					fileName = CALDALIN_APP_LIST_CACHE_PATH;
				} else {
					fileName = CALDALIN_MAINSTAY_FILE_CACHE_PATH;
				}
				try {
					httpRequest.setEntity(new UrlEncodedFormEntity(params,
							"UTF-8"));
					HttpResponse response = hc.execute(httpRequest);
					// Any non-200 status leaves the lists empty and sends no broadcast.
					if (response.getStatusLine().getStatusCode() == 200) {
						Log.e("EasyPushService", "will begin to get items");
						easyitemList.clear();
						HttpResponse httpResponse = response;
						StringBuilder builder = new StringBuilder();
						BufferedReader bufferedReader2 = new BufferedReader(
								new InputStreamReader(
										httpResponse.getEntity().getContent()));
						for (String s = bufferedReader2.readLine(); s != null; s = bufferedReader2
								.readLine()) {
							builder.append(s);
						}
						// The body is cached before it is parsed, so a body that fails to parse
						// still replaces the cache file.
						if (Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED)) {
							EasyPush.writeToSdcardFile(fileName,
									builder.toString());
						}
						JSONObject jsonObj = new JSONObject(builder.toString());
						if (isListFile) {
							// In list mode the item matching the caller's package name is left out
							// of the list.
							mAllApplicationList = EasyPush.parseEasyData(
									jsonObj, serverUrl, packagename, isListFile);
							Intent intent = new Intent(
									"com.caldalin.ezsdk.applist_finished");
							intent.putExtra("easylist",
									(Serializable) mAllApplicationList);
							context.sendBroadcast(intent, BROADCAST_PERMISSION);
						} else {
							mDisplayMainstay = EasyPush.parseEasyData(jsonObj,
									serverUrl, packagename, isListFile);
							Intent intent = new Intent(
									"com.caldalin.ezsdk.mainstay_finished");
							intent.putExtra("easylist",
									(Serializable) mDisplayMainstay);
							context.sendBroadcast(intent, BROADCAST_PERMISSION);
						}
					}
				} catch (Exception e) {
					Log.e("EasyPushService",
							"EasyPushService Exception : " + e.toString());
				}
			}
		};
		thread.start();
	}
	
	private void getAppFloodList(final Context context, final String PAPAYA_KEY, final String PAPAYA_SECRET_KEY, final String type) {
		Thread thread = new Thread() {
			public void run() {
				Looper.prepare();
				AppFlood.initialize(EasyPushService.this, PAPAYA_KEY, PAPAYA_SECRET_KEY, 127);
				AppFlood.getADData(new AppFlood.AFRequestDelegate() {

					@Override
					public void onFinish(JSONObject jsonObj) {
						// Only non-game responses are cached. That single file serves both "app"
						// and "all", and EasyPush filters it by type when reading it back.
						if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) 
								&& jsonObj.toString() != null && !type.equals("game")) {
							EasyPush.writeToSdcardFile(PAPAYA_APP_LIST_CACHE_PATH, jsonObj.toString());
						}
						// Can be null when the response's success field is not "true", and that
						// null is broadcast as the extra.
						mAppFloodList = EasyPush.parsePapayaData(jsonObj, type);
						// Type "all" is parsed and cached, but no broadcast is sent for it.
						if (type.equals("game")) {
							Intent intent = new Intent("com.caldalin.ezsdk.papayagamelist_finished");
							intent.putExtra("game", (Serializable) mAppFloodList);
							Log.d("AppFloodRecommends", "send PAPAYA_GAMELIST_FINISHED");
							context.sendBroadcast(intent, BROADCAST_PERMISSION);
						} else if (type.equals("app")) {
							Intent intent = new Intent("com.caldalin.ezsdk.papayaapplist_finished");
							intent.putExtra("app", (Serializable) mAppFloodList);
							Log.d("EasyRecommends", "send PAPAYA_APPLIST_FINISHED");
							context.sendBroadcast(intent, BROADCAST_PERMISSION);
						}
					}
				});
			}
		};
		thread.start();
	}

	private final IBinder mBinder = new ServiceStub(this);

	public IBinder onBind(Intent paramIntent) {
		return this.mBinder;
	}

	/**
	 * Holds the service weakly, so the binder that clients keep does not keep the service object
	 * alive; get() returns null once the service has been collected. The boolean results of the
	 * check methods are discarded here.
	 */
	static class ServiceStub extends IEasyPushService.Stub {
		WeakReference<EasyPushService> mService;

		ServiceStub(EasyPushService service) {
			mService = new WeakReference<EasyPushService>(service);

		}

		@Override
		public void checkUpdate(String packageName, String packageList)
				throws RemoteException {
			mService.get().checkApplistUpdate(packageName, packageList);
		}

		@Override
		public void updateMainStay() throws RemoteException {
			mService.get().updateMainStay();
		}

		@Override
		public void checkAppFloodUpdate(String PAPAYA_KEY, String PAPAYA_SECRET_KEY, String packageName, String packageList, String type)
				throws RemoteException {
			mService.get().checkAppFloodlistUpdate(PAPAYA_KEY, PAPAYA_SECRET_KEY, packageName, packageList, type);
		}

	}

	/**
	 * Every message falls through to the default case and is ignored.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			default:
				break;
			}
		}
	};
}
