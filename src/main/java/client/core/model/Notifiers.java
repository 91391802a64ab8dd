package client.core.model;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The uris an event or a task is delivered to, each once, in the order added.
 */
public class Notifiers implements Iterable<String> {
	/**
	 * Copy-on-write, so Core can iterate while uris are added without a
	 * ConcurrentModificationException. Adding a uri that is already present does nothing.
	 */
	private CopyOnWriteArraySet<String> mUris = new CopyOnWriteArraySet<String>();

	public Notifiers() {
	}

	public Notifiers(String uri) {
		addNotifyUri(uri);
	}

	public void addNotifyUri(String uri) {
		mUris.add(uri);
	}

	public Iterator<String> iterator() {
		return mUris.iterator();
	}

	@Override
	public String toString() {
		return "(Notifiers " + mUris + ")";
	}
}
