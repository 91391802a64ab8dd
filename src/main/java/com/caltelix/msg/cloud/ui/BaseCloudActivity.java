package com.caltelix.msg.cloud.ui;

import android.app.Activity;

import client.core.Core;
import client.core.model.Event;
import client.core.model.EventListener;

/**
 * A screen that, while shown, hears the cloud's events: the projects' results (uri "ui") and the
 * theme downloads (uri "ThemeGridScreen"). Core delivers them on its own threads; they are handed
 * to onEventInUiThread on the UI thread.
 */
public class BaseCloudActivity extends Activity implements EventListener {
	private static final String[] URIS = { "ui", "ThemeGridScreen" };

	@Override
	protected void onResume() {
		// Listening runs only from onResume to onPause. Events pushed while the screen is paused
		// are lost for it, not queued.
		super.onResume();
		for (String uri : URIS) {
			Core.getInstance().addListener(uri, this);
		}
	}

	@Override
	protected void onPause() {
		for (String uri : URIS) {
			Core.getInstance().removeListener(uri, this);
		}
		super.onPause();
	}

	public void onEvent(final Event event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An event that arrives as the screen finishes is dropped.
				if (!isFinishing()) {
					onEventInUiThread(event);
				}
			}
		});
	}

	protected void onEventInUiThread(Event event) {
	}
}
