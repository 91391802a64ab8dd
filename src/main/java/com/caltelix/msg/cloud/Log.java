package com.caltelix.msg.cloud;

/**
 * All output goes under the single tag "caltelix", with the caller's tag in the message.
 */
public class Log {

    public static final void e(String tag, String message) {
        // Logs at error level.
        android.util.Log.e("caltelix", "[" + tag + "] ┣ " + message);
    }

    public static void logError(String tag, String message) {
        e(tag, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i("caltelix", "[" + tag + "] ┣ " + message);
    }
}
