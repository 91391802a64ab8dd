package com.caltelix.msg.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.caltelix.cloudstub.CloudServer;
import com.caltelix.msg.R;
import com.caltelix.msg.cloud.XmppClient;
import com.caltelix.msg.provider.ProviderTests;
import com.caltelix.msg.util.PreferenceHelper;
import com.caltelix.msg.widget.SlipView;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test support for the start and the main screen's jobs: the phone stand-ins, a fresh database
 * and settings (first run), the cloud stand-in as the app's server (its own config_server
 * setting and the marker file LocalStorage checks), and screens run as Android runs them: an
 * activity that finishes in onCreate goes no further, the screen it started comes next, and
 * the services the app starts and its background tasks run.
 */
public final class ScreenTests {
	/**
	 * Started in setUp and stopped in tearDown; cloud() returns null before the first setUp.
	 */
	private static CloudServer sCloud;
	/** The services running in sApp, by class name, and the last start id each was given. */
	private static Application sApp;
	private static final Map<String, ServiceController<? extends Service>> sRunning =
			new HashMap<String, ServiceController<? extends Service>>();
	private static final Map<String, Integer> sLastStartId = new HashMap<String, Integer>();
	/**
	 * The app's AsyncTasks that have not ended. They run as they do without the count, on
	 * AsyncTask's serial executor (the app starts all of them with execute()).
	 */
	private static final AtomicInteger sTasks = new AtomicInteger();
	/**
	 * The count goes up before the task is queued, so settle sees a task that waits behind another
	 * one on the serial executor and does not count as idle.
	 */
	private static final Executor COUNTED = new Executor() {
		public void execute(final Runnable task) {
			sTasks.incrementAndGet();
			AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
				public void run() {
					try {
						task.run();
					} finally {
						// In finally, so a task that throws still leaves the count and settle can
						// end.
						sTasks.decrementAndGet();
					}
				}
			});
		}
	};

	private ScreenTests() {
	}

	public static Context setUp() throws Exception {
		Context context = ProviderTests.setUp();
		// Installed before anything the app does here, so no task it starts escapes the count.
		ShadowPausedAsyncTask.overrideExecutor(COUNTED);
		sCloud = new CloudServer();
		sCloud.start();
		File marker = new File(Environment.getExternalStorageDirectory(), "caltelix_config_ip");
		// The external storage directory may not exist yet; createNewFile only returns false when
		// the marker is already there.
		marker.getParentFile().mkdirs();
		marker.createNewFile();
		PreferenceHelper.getDefPref(context).edit().putString("config_server", sCloud.getAddress()).commit();
		return context;
	}

	public static CloudServer cloud() {
		return sCloud;
	}

	public static void tearDown() throws Exception {
		destroyServices();
		// the server goes first: Smack 3.2.1's disconnect can miss its writer's wake-up and then
		// waits for the server to close the stream
		sCloud.stop();
		XmppClient.release();
		ProviderTests.resetPreferences();
	}

	/** Starts the intent's activity and follows the screens it starts while it finishes. */
	public static Activity show(Intent intent) throws Exception {
		Activity activity = null;
		// Eight hops bound a chain of screens that finish and start others; after the eighth, the
		// last one is returned even if it finishes.
		for (int hop = 0; intent != null && hop < 8; hop++) {
			activity = launch(intent);
			intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
		}
		return activity;
	}

	/** The main screen after a first start (the manifest's launcher) whose guide the user skips. */
	public static ConversationList start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Activity guide = show(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		shadowOf(guide).clickMenuItem(2); // the guide's "skip"
		return (ConversationList) next();
	}

	/** The main screen's folders page, and the folder at that row tapped: its screen. */
	public static Activity openFolder(ConversationList main, int position) throws Exception {
		SlipView pages = (SlipView) main.findViewById(R.id.slipview);
		pages.switchToPage(1); // the user swipes to the folders
		settle();
		ListView list = (ListView) pages.getChildAt(1).findViewById(android.R.id.list);
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		return next();
	}

	/** The search key on the screen, the text typed in Android's search dialog: the screen it opens. */
	public static Activity search(Activity screen, String text) throws Exception {
		screen.onSearchRequested();
		((SearchView) ShadowDialog.getLatestDialog().findViewById(
				Resources.getSystem().getIdentifier("search_view", "id", "android"))).setQuery(text, true);
		return next();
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
		// An activity that finishes in onCreate is neither started nor resumed, as on a device.
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
		}
		settle();
		return controller.get();
	}

	/**
	 * Runs the services the app started, its background tasks and its main looper (its clock
	 * going on 10 ms when all else is idle) until they are idle. As on Android, a service that
	 * runs gets each further start intent through onStartCommand on the same instance, and is
	 * destroyed when the app stops it (stopService, or stopSelf with its last start id).
	 */
	public static void settle() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Set again on each settle, so the app's tasks run through the count whenever settle waits
		// on it.
		ShadowPausedAsyncTask.overrideExecutor(COUNTED);
		// At most 500 rounds, each sleeping 20 ms when not idle: about 10 s, after which settle
		// returns without failing.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null) {
				startService(service);
				// The looper runs again first, so what the service's start posted is handled
				// before the idle check.
				continue;
			}
			if (sTasks.get() == 0) {
				// the app's short delays (e.g. a list's query posted 10 ms later) pass as on a device
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
				// idle when no task is left, nor a result that one posted to the main thread
				if (sTasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
					destroyStopped(app);
					return;
				}
			}
			// Gives the serial executor's thread time to end its tasks.
			Thread.sleep(20);
		}
	}

	/**
	 * Hands a start intent to its service as Android does: to the instance that runs, or to a new
	 * one when none runs (the app stopped it, or it stopped itself).
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T startService(Intent service) throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		// A new Application per test: the previous test's services and start ids are dropped.
		if (app != sApp) {
			sApp = app;
			sRunning.clear();
			sLastStartId.clear();
		}
		// Done before the lookup, so a service that was stopped gets a new instance and a new
		// onCreate.
		destroyStopped(app);
		String name = service.getComponent().getClassName();
		ServiceController<? extends Service> running = sRunning.get(name);
		if (running == null) {
			running = Robolectric.buildService((Class<? extends Service>) Class.forName(name), service).create();
			sRunning.put(name, running);
		}
		// Start ids begin at 1 per class and go on counting when a new instance starts in the same
		// Application: a third start gets 3.
		int startId = sLastStartId.containsKey(name) ? sLastStartId.get(name) + 1 : 1;
		sLastStartId.put(name, startId);
		running.withIntent(service).startCommand(0, startId);
		return (T) running.get();
	}

	/** Destroys the services that still run, as the end of the app's process does. */
	public static void destroyServices() {
		// sLastStartId is kept, so ids continue after this.
		for (ServiceController<? extends Service> running : sRunning.values()) {
			running.destroy();
		}
		sRunning.clear();
	}

	/** Destroys the running services that the app stopped, or that stopped themselves. */
	private static void destroyStopped(Application app) {
		for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
			ServiceController<? extends Service> running = sRunning.remove(stopped.getComponent().getClassName());
			if (running != null) {
				running.destroy();
			}
		}
		for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = sRunning.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
			ShadowService shadow = shadowOf(entry.getValue().get());
			if (!shadow.isStoppedBySelf()) {
				continue;
			}
			// stopSelf(id) stops only with the last start id; stopSelf() leaves the id at 0
			int id = shadow.getStopSelfId();
			// For example, after starts 1 and 2, stopSelf(1) leaves the service running.
			if (id == 0 || id == sLastStartId.get(entry.getKey())) {
				it.remove();
				entry.getValue().destroy();
			} else {
				// Clears Robolectric's stopped-by-self flag, so the next pass does not act on this
				// old stopSelf.
				ReflectionHelpers.setField(shadow, "selfStopped", false);
			}
		}
	}

	/** The title and the texts of the visible views, a line each. */
	public static String texts(Activity activity) {
		StringBuilder sb = new StringBuilder(String.valueOf(activity.getTitle())).append('\n');
		texts(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View view, StringBuilder sb) {
		// isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
		// whole.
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
