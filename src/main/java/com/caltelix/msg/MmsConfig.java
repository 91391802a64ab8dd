package com.caltelix.msg;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Carrier and size settings of the messaging code: the email gateway (none on this carrier, so
 * email addresses are not routed through SMS) and the MMS size limit chosen in the advanced
 * settings (pref_key_mms_size, in KB).
 */
public class MmsConfig {
    private static final String TAG = "MmsConfig";

    /**
     * 300 KB, which is 307200 bytes.
     */
    private static final int DEFAULT_MAX_MESSAGE_SIZE = 300 * 1024;

    private static String sEmailGateway = null;
    private static int sMaxMessageSize = DEFAULT_MAX_MESSAGE_SIZE;

    public static void init(Context context) {
        String size = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "pref_key_mms_size", null);
        // Reset first, so a removed or unparsable value falls back to the default instead of
        // keeping the previous one.
        sMaxMessageSize = DEFAULT_MAX_MESSAGE_SIZE;
        if (size != null) {
            try {
                // Converts KB to bytes: "600" gives 614400. Surrounding spaces are trimmed.
                sMaxMessageSize = Integer.parseInt(size.trim()) * 1024;
            } catch (NumberFormatException e) {
                Log.w(TAG, "bad pref_key_mms_size: " + size);
            }
        }
    }

    /** The SMS number that forwards to email addresses, or null when there is none. */
    public static String getEmailGateway() {
        return sEmailGateway;
    }

    /** Largest MMS, in bytes, that is sent or retrieved. */
    public static int getMaxMessageSize() {
        return sMaxMessageSize;
    }
}
