/*
 * Implements ILogger by passing the tag and message of each d call straight to Log.logError.
 */
package client.core;

import com.caltelix.msg.cloud.Log;

public class AndroidLogger implements ILogger {
    private static String LOGFORMAT = "[%s] -- %s";

    @Override
    public void d(String tag, String msg) {
        Log.logError(tag, msg);
    }
}
