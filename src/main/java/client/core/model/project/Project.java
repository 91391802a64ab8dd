/*
 * Runs a job as a chain of tasks wired through Core under one private uri. start() registers
 * mListener on that uri, and exec addresses every task to it, so each task's event comes back into
 * handle() on the worker thread that ran the task. The mRunning flag, guarded like the lists by
 * the object lock, decides which lists new launchers and handlers go to.
 */
package client.core.model.project;

import client.core.Core;
import client.core.model.Event;
import client.core.model.EventHandler;
import client.core.model.EventListener;
import client.core.model.Notifiers;
import client.core.model.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A job made of tasks: start() calls onStart; each event of its tasks runs the handlers of its
 * class, execs the tasks its launchers give, and goes on to the uris added with addTo; finish()
 * calls onStop. Launchers and handlers added while running (in onStart) last for that run only,
 * so a reused project does not pile them up.
 */
public class Project {
	private static final AtomicInteger sCount = new AtomicInteger();

	private String mId;

	private String mDesc = "";

	/**
	 * Unique within the process, so each instance gets its own ListenerGroup in Core; for example,
	 * the third Project created gets project#3.
	 */
	private final String mUri = "project#" + sCount.incrementAndGet();

	private final Notifiers mTo = new Notifiers();

	private final ArrayList<Launcher> mLaunchers = new ArrayList<Launcher>();

	private final ArrayList<Launcher> mRunLaunchers = new ArrayList<Launcher>();

	private final HashMap<Class<? extends Event>, ArrayList<EventHandler>> mHandlers = new HashMap<Class<? extends Event>, ArrayList<EventHandler>>();

	private final HashMap<Class<? extends Event>, ArrayList<EventHandler>> mRunHandlers = new HashMap<Class<? extends Event>, ArrayList<EventHandler>>();

	/**
	 * Read by handle to stop launching follow-up tasks once finish() has cleared it.
	 */
	private boolean mRunning = false;

	private final EventListener mListener = new EventListener() {
		public void onEvent(Event event) {
			handle(event);
		}
	};

	public Project(String id) {
		mId = id;
	}

	public void setId(String id) {
		mId = id;
	}

	public void setDesc(String desc) {
		mDesc = desc;
	}

	public void addTo(String uri) {
		mTo.addNotifyUri(uri);
	}

	public synchronized void addLauncher(Launcher launcher) {
		(mRunning ? mRunLaunchers : mLaunchers).add(launcher);
	}

	public synchronized void addEventHandler(Class<? extends Event> eventClass, EventHandler handler) {
		HashMap<Class<? extends Event>, ArrayList<EventHandler>> handlers = mRunning ? mRunHandlers : mHandlers;
		ArrayList<EventHandler> list = handlers.get(eventClass);
		if (list == null) {
			list = new ArrayList<EventHandler>();
			handlers.put(eventClass, list);
		}
		list.add(handler);
	}

	public void exec(Task task) {
		task.addTo(mUri);
		Core.getInstance().exec(task);
	}

	public synchronized void start() {
		Core.LOG.d("Project", "start " + this);
		mRunLaunchers.clear();
		mRunHandlers.clear();
		// Set only after the per-run lists are cleared, so launchers and handlers added from
		// onStart land in those lists and not the permanent ones.
		mRunning = true;
		Core.getInstance().addListener(mUri, mListener);
		onStart();
	}

	public synchronized void finish() {
		Core.LOG.d("Project", "finish " + this);
		mRunning = false;
		Core.getInstance().removeListener(mUri, mListener);
		onStop();
	}

	protected void onStart() {
	}

	protected void onStop() {
	}

	private synchronized void handle(Event event) {
		// Copied first so a handler that adds another handler during the loop does not change the
		// list being iterated.
		ArrayList<EventHandler> handlers = new ArrayList<EventHandler>();
		addAll(handlers, mHandlers.get(event.getClass()));
		addAll(handlers, mRunHandlers.get(event.getClass()));
		for (EventHandler h : handlers) {
			h.onHandleEvent(event);
		}
		ArrayList<Launcher> launchers = new ArrayList<Launcher>(mLaunchers);
		launchers.addAll(mRunLaunchers);
		// mRunning is checked again before each launcher, so a launcher that calls finish() stops
		// the ones after it.
		for (int i = 0; mRunning && i < launchers.size(); i++) {
			Launcher l = launchers.get(i);
			Task next = l.launch(event);
			if (next != null) {
				exec(next);
			}
		}
		// Readdresses the event to the uris added with addTo before pushing it on the calling
		// thread.
		event.setTo(mTo);
		Core.getInstance().push(event);
	}

	private static void addAll(ArrayList<EventHandler> to, ArrayList<EventHandler> from) {
		if (from != null) {
			to.addAll(from);
		}
	}

	@Override
	public String toString() {
		return String.format("(%s :id '%s' :desc '%s')", getClass().getSimpleName(), mId, mDesc);
	}
}
