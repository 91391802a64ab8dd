/*
 * Stand-in for the platform MMS library's com.google.android.mms.util.PduCache (android-all) under
 * the package com.caltelix.google.android.mms.util: hands on to the framework's cache, which
 * PduPersister fills (the framework's class is final).
 */
package com.caltelix.google.android.mms.util;

import android.net.Uri;

public final class PduCache {
    private static PduCache sInstance;

    private PduCache() {
    }

    public static synchronized PduCache getInstance() {
        if (sInstance == null) {
            sInstance = new PduCache();
        }
        return sInstance;
    }

    /**
     * Returns nothing, unlike the framework's purge, which returns the removed entry.
     */
    public void purge(Uri uri) {
        com.google.android.mms.util.PduCache.getInstance().purge(uri);
    }
}
