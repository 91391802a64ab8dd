/*
 * Keeps the summary in step with the stored text: onBindView refreshes it whenever the row is
 * bound, and callChangeListener shows the proposed value before the normal change listeners run.
 */
package com.caltelix.msg.widget;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;

/* Shows the current text as the summary. */
public class UEditTextPreference extends EditTextPreference {
	
	public UEditTextPreference(Context context) {
		super(context);
	}

	public UEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public UEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onBindView(View view) {
	    super.onBindView(view);

	    setSummary(getText());
	}
	
	/**
	 * The summary changes before the listeners are asked, so it shows the new text even if a
	 * listener rejects it.
	 */
	@Override
	protected boolean callChangeListener(Object newValue) {
	    setSummary(newValue.toString());
		
	    return super.callChangeListener(newValue);
	}
}
