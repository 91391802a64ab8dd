package com.caltelix.msg.plugin.custom_notify;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.caltelix.msg.R;
import com.caltelix.msg.plugin.Plugin;
import com.caltelix.msg.util.PreferenceHelper;

import java.util.Map;

/**
 * Per-contact notification settings (ringtone, vibration, LED, ...): stored in the prefs file
 * "custom_notify" under "<number>|<pref key>", used while the custom-notify plugin is present.
 * A contact without its own value gets the global setting.
 */
public class CustomNotifyUtils {
    private static final String PREFS_NAME = "custom_notify";
    private static final String SEPARATOR = "|";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * stripSeparators drops formatting such as spaces and dashes, so "555-1234" and "555 1234"
     * share one key. An address with nothing dialable in it is used as it stands.
     */
    private static String normalize(String address) {
        String number = PhoneNumberUtils.stripSeparators(address);
        return TextUtils.isEmpty(number) ? address : number;
    }

    /**
     * True when any key of this contact exists, whatever the pref; an empty address is never
     * customised. This scans every key in the file.
     */
    public static boolean isContactCustomed(String address, Context context) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        // The separator keeps "123" from matching the keys of "1234".
        String prefix = normalize(address) + SEPARATOR;
        for (String key : getPrefs(context).getAll().keySet()) {
            if (key.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** The contact's own value of prefKey as text, else the global value, else its default. */
    public static String getCustomValue(String prefKey, String address, Context context) {
        // A contact's own value counts only while the plugin is present; otherwise the global
        // value applies.
        if (Plugin.sHasCustomNotify && !TextUtils.isEmpty(address)) {
            String custom = getPrefs(context).getString(normalize(address) + SEPARATOR + prefKey,
                    null);
            if (custom != null) {
                return custom;
            }
        }
        Map<String, ?> all = PreferenceHelper.getDefPref(context).getAll();
        Object value = all.get(prefKey);
        if (value != null) {
            return String.valueOf(value);
        }
        // Only vibrateWhen falls back to a resource default; any other key with no global value
        // gives null.
        if ("pref_key_vibrateWhen".equals(prefKey)) {
            return context.getString(R.string.prefDefault_vibrateWhen);
        }
        return null;
    }
}
