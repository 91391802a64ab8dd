package client.core;

import client.core.model.Event;
import client.core.model.EventListener;
import client.core.model.ListenerGroup;
import client.core.model.Notifiers;
import client.core.model.Task;

import java.util.LinkedHashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps one ListenerGroup per uri, runs tasks on worker threads and delivers events to the uris
 * they are addressed to.
 */
public class Core {
	private static final String TAG = "Core";

	public static ILogger LOG = new AndroidLogger();

	private static final Core sInstance = new Core();

	private final ConcurrentHashMap<String, ListenerGroup> mGroups = new ConcurrentHashMap<String, ListenerGroup>();

	private final ExecutorService mWorkers = Executors.newCachedThreadPool(new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger();

		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "Core-" + mCount.incrementAndGet());
			// Daemon workers do not keep the process alive when it exits.
			t.setDaemon(true);
			return t;
		}
	});

	public static Core getInstance() {
		return sInstance;
	}

	public void addListener(String uri, EventListener listener) {
		ListenerGroup group = mGroups.get(uri);
		if (group == null) {
			// putIfAbsent and then get: when two threads add the first listener for a uri at once,
			// both end up in the one group that won, so neither listener is lost.
			mGroups.putIfAbsent(uri, new ListenerGroup(uri));
			group = mGroups.get(uri);
		}
		group.addListener(listener);
	}

	public void removeListener(String uri, EventListener listener) {
		ListenerGroup group = mGroups.get(uri);
		if (group != null) {
			group.removeListener(listener);
		}
	}

	/**
	 * Delivers the event on the calling thread to every uri that Event.getNotifiers() names.
	 */
	public void push(Event event) {
		deliver(event, null);
	}

	/**
	 * Runs the task on a worker thread, then delivers its event to the uris that the event and
	 * the task name.
	 */
	public void exec(final Task task) {
		mWorkers.execute(new Runnable() {
			public void run() {
				Event event;
				try {
					event = task.call();
				} catch (Exception e) {
					LOG.d(TAG, "task " + task + " failed: " + e);
					return;
				}
				if (event != null) {
					deliver(event, task.getNotifiers());
				}
			}
		});
	}

	private void deliver(Event event, Notifiers more) {
		// The set keeps the uris in order and drops duplicates, so a uri named by both the event
		// and the task hears the event once.
		LinkedHashSet<String> uris = new LinkedHashSet<String>();
		if (event.getNotifiers() != null) {
			for (String uri : event.getNotifiers()) {
				uris.add(uri);
			}
		}
		if (more != null) {
			for (String uri : more) {
				uris.add(uri);
			}
		}
		for (String uri : uris) {
			// A uri with no group has no listener, and the event is simply not delivered there.
			ListenerGroup group = mGroups.get(uri);
			if (group != null) {
				group.fireEvent(event);
			}
		}
	}
}
