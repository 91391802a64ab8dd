/*
 * Logging contract with a single method that takes a tag and a message.
 */
package client.core;

public interface ILogger {
    public void d(String tag, String msg);
}
