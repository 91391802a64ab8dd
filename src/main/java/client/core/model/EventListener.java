package client.core.model;

/**
 * Receives the events that Core delivers to the uri it is registered on.
 */
public interface EventListener {
	/**
	 * Registered per uri with Core.addListener; one listener may be added under several uris.
	 */
	public void onEvent(Event event);
}
