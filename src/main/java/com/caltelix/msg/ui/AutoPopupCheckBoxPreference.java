package com.caltelix.msg.ui;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import com.caltelix.msg.R;
import com.caltelix.msg.util.PreferenceHelper;

public class AutoPopupCheckBoxPreference extends CheckBoxPreference {
    private final Context mContext;
    private boolean popupEnabled;

    public AutoPopupCheckBoxPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // The summary is fixed here from the stored "pref_key_popup_activity" value, defaulting to
        // on when unset as SmsObserverService reads it, and is not refreshed when the box is toggled.
        popupEnabled = PreferenceHelper.getDefPref(mContext)
                .getBoolean("pref_key_popup_activity", true);
        if (popupEnabled) {
            setSummary(R.string.summary_auto_popup_enabled);
        } else {
            setSummary(R.string.summary_auto_popup_disabled);
        }
    }

    @Override
    protected void onClick() {
        super.onClick();
    }
}
