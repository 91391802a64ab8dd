/*
 * Checks that a BaseCloudActivity subclass gets events addressed to "ui" only while resumed, and
 * only through the main looper. A worker thread pushes each event to Core and is joined, so the
 * push is complete before the looper runs. The screen records every event and the thread it
 * arrived on.
 */
package com.caltelix.msg.cloud.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import client.core.Core;
import client.core.model.Event;
import client.core.model.Notifiers;

import com.caltelix.msg.AppTestRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * A cloud screen hears the events sent to "ui" while it is shown, on the UI thread, whatever
 * thread Core delivers them on.
 */
@RunWith(AppTestRunner.class)
public class BaseCloudActivityTest {

	/**
	 * Records what onEventInUiThread receives; mThread holds the thread of the latest call.
	 */
	public static class Screen extends BaseCloudActivity {
		final List<Event> mEvents = new ArrayList<Event>();
		Thread mThread = null;

		@Override
		protected void onEventInUiThread(Event event) {
			mEvents.add(event);
			mThread = Thread.currentThread();
		}
	}

	private static void pushFromWorker(final Event event) throws InterruptedException {
		Thread worker = new Thread() {
			public void run() {
				Core.getInstance().push(event);
			}
		};
		worker.start();
		// join makes the push finish before the test checks anything. An empty list then means the
		// delivery is still queued, not late.
		worker.join();
	}

	@Test
	public void eventsReachTheShownScreenOnTheUiThread() throws Exception {
		ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
		Screen screen = controller.get();

		Event shown = new Event();
		shown.setTo(new Notifiers("ui"));
		pushFromWorker(shown);
		// Nothing arrives until the main looper runs, which shows the delivery is posted rather
		// than made on the worker.
		assertTrue(screen.mEvents.isEmpty());
		ShadowLooper.idleMainLooper();
		assertEquals(1, screen.mEvents.size());
		assertSame(shown, screen.mEvents.get(0));
		assertSame(Looper.getMainLooper().getThread(), screen.mThread);

		// After pause the screen no longer hears "ui": the second event, pushed and idled the same
		// way, leaves the count at 1.
		controller.pause();
		Event hidden = new Event();
		hidden.setTo(new Notifiers("ui"));
		pushFromWorker(hidden);
		ShadowLooper.idleMainLooper();
		assertEquals(1, screen.mEvents.size());
	}
}
