package client.core.model;

import java.util.concurrent.Callable;

/**
 * One unit of work that Core runs on a worker thread; the event that process() returns goes to
 * the uris that the event names and to those added here with addTo.
 */
public abstract class Task implements Callable<Event> {
	/**
	 * Set at construction, so the life time counts from creation until START_TIME is touched.
	 */
	protected TimeStamp mTimeStamp = new TimeStamp();

	private Notifiers mTo = new Notifiers();

	public Task() {
	}

	protected abstract Event process();

	public void addTo(String uri) {
		mTo.addNotifyUri(uri);
	}

	/**
	 * This is the live set, not a copy; Core reads it after process() returns.
	 */
	public Notifiers getNotifiers() {
		return mTo;
	}

	public Event call() {
		return process();
	}
}
