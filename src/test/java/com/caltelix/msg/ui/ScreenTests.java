package com.caltelix.msg.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltelix.cloudstub.CloudServer;
import com.caltelix.msg.cloud.XmppClient;
import com.caltelix.msg.provider.ProviderTests;
import com.caltelix.msg.util.PreferenceHelper;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test support for the start and the main screen's jobs: the phone stand-ins, a fresh database
 * and settings (first run), the cloud stand-in as the app's server (its own config_server
 * setting and the marker file LocalStorage checks), and screens run as Android runs them: an
 * activity that finishes in onCreate goes no further, the screen it started comes next, and
 * the services the app starts and its background tasks run.
 */
public final class ScreenTests {
	private static CloudServer sCloud;

	private ScreenTests() {
	}

	public static Context setUp() throws Exception {
		Context context = ProviderTests.setUp();
		sCloud = new CloudServer();
		sCloud.start();
		File marker = new File(Environment.getExternalStorageDirectory(), "caltelix_config_ip");
		marker.getParentFile().mkdirs();
		marker.createNewFile();
		PreferenceHelper.getDefPref(context).edit().putString("config_server", sCloud.getAddress()).commit();
		return context;
	}

	public static CloudServer cloud() {
		return sCloud;
	}

	public static void tearDown() throws Exception {
		XmppClient.release();
		sCloud.stop();
		ProviderTests.resetPreferences();
	}

	/** Starts the intent's activity and follows the screens it starts while it finishes. */
	public static Activity show(Intent intent) throws Exception {
		Activity activity = null;
		for (int hop = 0; intent != null && hop < 8; hop++) {
			activity = launch(intent);
			intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
		}
		return activity;
	}

	/** The next screen the app started (after what it left to do), shown; or null. */
	public static Activity next() throws Exception {
		settle();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent == null ? null : show(intent);
	}

	@SuppressWarnings("unchecked")
	private static Activity launch(Intent intent) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
				intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
		}
		settle();
		return controller.get();
	}

	/**
	 * Runs the services the app started, its background tasks and its main looper (its clock
	 * going on 10 ms when all else is idle) until they are idle.
	 */
	@SuppressWarnings("unchecked")
	public static void settle() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null) {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(
						service.getComponent().getClassName());
				Robolectric.buildService(cls, service).create().startCommand(0, i + 1);
				continue;
			}
			if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) {
				// the app's short delays (e.g. a list's query posted 10 ms later) pass as on a device
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
				if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) {
					return;
				}
			}
			Thread.sleep(20);
		}
	}

	/** The title and the texts of the visible views, a line each. */
	public static String texts(Activity activity) {
		StringBuilder sb = new StringBuilder(String.valueOf(activity.getTitle())).append('\n');
		texts(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View view, StringBuilder sb) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}
}
