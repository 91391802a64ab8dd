/*
 * Keeps the distinct listeners registered under one URI and delivers each event to them in the
 * order they were added. The concurrent queue lets fireEvent iterate while other threads add or
 * remove listeners. An exception from one listener is caught and printed, so the listeners after
 * it still run.
 */
package client.core.model;

import client.core.Core;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ListenerGroup{
	private String mUri = "";
	
	private volatile boolean mIsDeaf = false;

	private ConcurrentLinkedQueue<EventListener> mListener = new ConcurrentLinkedQueue<EventListener>();

	public ListenerGroup(String uri){
		mUri = uri;
	}

	public void fireEvent(Event event) {

		if (isDeaf() || mListener.isEmpty()) {
			return;
		}
		// Iteration is weakly consistent: a listener added or removed during this loop may or may
		// not receive this event.
		for (EventListener l : mListener) {
			try {
				l.onEvent(event);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean isDeaf(){
		return mIsDeaf;
	} 
	
	/**
	 * Synchronized, so that two threads adding the same listener at once insert it once.
	 */
	public synchronized void addListener(EventListener listener) {
		if (!mListener.contains(listener)) {
			mListener.add(listener);
			Core.LOG.d("LG.+", String.format(
					"[:uri '%s' :size %d :listener+ '%s']", getUri(), mListener
							.size(), listener));
		}
	}

	public void removeListener(EventListener listener) {
		if (mListener.remove(listener)) {
			Core.LOG.d("LG.-", String.format(
					"[:uri '%s' :size %d :listener- '%s']", getUri(), mListener
							.size(), listener));
		}
	}

	public String getUri(){
		return mUri;
	}
}
