package com.caltelix.msg.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.preference.Preference;

/**
 * A ringtone setting: a click opens the app's ringtone list (ui.RingtoneList) for this
 * preference's key, and the list stores the chosen ringtone's Uri string under that key.
 */
public class RingtonePreference extends Preference {

	/** The extra naming the preference key that RingtoneList reads and writes. */
	static final String EXTRA_PREFERENCE_KEY = "com.caltelix.msg.EXTRA_PREFERENCE_KEY";

	public RingtonePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onClick() {
		Intent intent = new Intent();
		// By class name, so this package does not reference the ui class.
		intent.setClassName(getContext(), "com.caltelix.msg.ui.RingtoneList");
		intent.putExtra(EXTRA_PREFERENCE_KEY, getKey());
		// Starting an activity from a context that is not an Activity requires
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(getContext() instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		getContext().startActivity(intent);
	}
}
