package com.caltelix.msg.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The LED colour list (pref_key_led_color): its entry values are the colours as "#RRGGBB", which
 * the notification reads back with Color.parseColor.
 */
public class LedColorPreference extends ListPreference {

	/**
	 * Behaves as ListPreference, including app:entryRes.
	 */
	public LedColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
