/*
 * A Preference whose attribute-based constructors pass the attributes, a style and this preference
 * to MessageUtils.resetPreferenceText after the superclass is built. The Context-only constructor
 * does not make that call.
 */
package com.caltelix.msg.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.caltelix.msg.ui.MessageUtils;

public class BasePreference extends Preference {

	public BasePreference(Context context) {
		super(context);
	}

	public BasePreference(Context context, AttributeSet attrs) {
		// The two-argument form uses 0 as the style for both the superclass and the reset call.
		super(context, attrs, 0);
		MessageUtils.resetPreferenceText(context, attrs, 0, this);
	}

	public BasePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		MessageUtils.resetPreferenceText(context, attrs, defStyle, this);
	}
}
