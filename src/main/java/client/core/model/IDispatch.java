package client.core.model;

/**
 * Turns one element into the event that a DispatchTask returns.
 */
public interface IDispatch<T> {
	/**
	 * Generic in T, so each dispatcher is bound to one element type.
	 */
	public Event onDispatch(T elem);
}
