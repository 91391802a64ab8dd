package com.caltelix.msg.cloud.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import client.core.Core;
import client.core.model.Event;
import client.core.model.EventListener;

import com.caltelix.cloudstub.CloudHttpServer;
import com.caltelix.cloudstub.CloudServer;
import com.caltelix.msg.cloud.XmppClient;
import com.caltelix.msg.provider.ProviderTests;
import com.caltelix.msg.ui.ScreenTests;
import com.caltelix.msg.util.PreferenceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * The cloud stand-ins (XMPP and HTTP) with the app pointed at them through its own setting
 * (default pref config_server and the marker file LocalStorage checks), the services the app
 * starts, and the events the jobs send to a Core uri.
 */
class CloudRig {
	final CloudServer server = new CloudServer();
	final CloudHttpServer http = new CloudHttpServer();
	final Application app = RuntimeEnvironment.getApplication();
	private final File mMarker = new File(Environment.getExternalStorageDirectory(), "caltelix_config_ip");
	/**
	 * Each entry is {uri, listener}, so stop can remove exactly the listeners this rig added.
	 */
	private final List<Object[]> mListeners = new ArrayList<Object[]>();

	/**
	 * Preferences are reset before anything is written, so the config_server put below is not
	 * dropped by the reset.
	 */
	void start() throws Exception {
		// the settings cached by an earlier test's application are not this one's
		ProviderTests.resetPreferences();
		server.start();
		http.start();
		// createNewFile fails when the directory is missing, so the directories are made first.
		mMarker.getParentFile().mkdirs();
		mMarker.createNewFile();
		PreferenceHelper.getDefPref(app).edit().putString("config_server", server.getAddress()).commit();
	}

	void stop() {
		ScreenTests.destroyServices();
		// Listeners are removed so that events from a later test don't pile up in this test's
		// lists.
		for (Object[] l : mListeners) {
			Core.getInstance().removeListener((String) l[0], (EventListener) l[1]);
		}
		server.stop(); // first, as in ScreenTests.tearDown
		XmppClient.release();
		http.stop();
		mMarker.delete();
		// The setting is removed so the next test does not point at a server that has stopped.
		PreferenceHelper.getDefPref(app).edit().remove("config_server").commit();
	}

	/** What the app sends to the uri from now on; read with await. */
	List<Event> listen(String uri) {
		final List<Event> heard = new ArrayList<Event>();
		EventListener l = new EventListener() {
			public void onEvent(Event event) {
				// Core may deliver on any thread, and await reads the list from the test thread,
				// so both sides lock the list.
				synchronized (heard) {
					heard.add(event);
				}
			}
		};
		Core.getInstance().addListener(uri, l);
		mListeners.add(new Object[] { uri, l });
		return heard;
	}

	/** Waits for an event of one of the classes, takes the first one out and returns it. */
	static Event await(List<Event> heard, Class<?>... classes) throws InterruptedException {
		// The wait gives up after 20 s and polls every 20 ms.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			synchronized (heard) {
				for (Event ev : heard) {
					for (Class<?> c : classes) {
						if (c.isInstance(ev)) {
							// Removing during the loop is fine only because the method returns at
							// once; going on would make the iterator throw.
							heard.remove(ev);
							return ev;
						}
					}
				}
			}
			Thread.sleep(20);
		}
		// The message names only the first of the classes.
		throw new AssertionError("no " + classes[0].getSimpleName() + " arrived");
	}

	/** Hands the start intent the app sent last to its service, as Android does. */
	<T extends Service> T runStartedService(Class<T> cls) throws Exception {
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull("no service started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return ScreenTests.startService(intent);
	}

	/** Runs what the jobs posted to the main thread (toasts). */
	static void idleMain() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
