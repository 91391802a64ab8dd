package com.caltelix.msg.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.caltelix.msg.R;

/**
 * The settings screens' list preference. Besides android:entries it takes app:entryRes, a string
 * array read through the context's resources when the preference is inflated, so the entries
 * follow the language the screen shows; the screens also set them again with setEntries.
 */
public class ListPreference extends android.preference.ListPreference {

	/**
	 * This constructor reads no attributes, so app:entryRes is not applied.
	 */
	public ListPreference(Context context) {
		super(context);
	}

	public ListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListPreference);
		// The result is 0 when app:entryRes is absent; the entries from android:entries then stay.
		int entryRes = a.getResourceId(R.styleable.ListPreference_entryRes, 0);
		a.recycle();
		if (entryRes != 0) {
			setEntries(context.getResources().getTextArray(entryRes));
		}
	}
}
