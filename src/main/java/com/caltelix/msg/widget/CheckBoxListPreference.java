/*
 * Each time the dialog is built, the checked boxes are restored from the stored joined value.
 * mChecked follows every click, and on OK the checked entry values are joined back into one
 * string. mChecked only exists once the dialog has been prepared.
 */
package com.caltelix.msg.widget;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * A list preference where several entries can be checked at once. The value is the checked entry
 * values joined with SEPARATOR (e.g. "Czech,Polish"); readers test it with contains().
 */
public class CheckBoxListPreference extends ListPreference {

	static final String SEPARATOR = ",";

	private boolean[] mChecked;

	public CheckBoxListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(Builder builder) {
		CharSequence[] values = getEntryValues();
		mChecked = new boolean[values.length];
		String current = getValue();
		if (current != null) {
			// Parts that match no entry value get index -1 and are dropped, so the next save
			// leaves them out.
			for (String value : current.split(SEPARATOR)) {
				int index = findIndexOfValue(value);
				if (index >= 0) {
					mChecked[index] = true;
				}
			}
		}
		builder.setMultiChoiceItems(getEntries(), mChecked,
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						mChecked[which] = isChecked;
					}
				});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult && mChecked != null) {
			String value = joinChecked();
			// The change listener may veto the value, and the old one then stays.
			if (callChangeListener(value)) {
				setValue(value);
			}
		}
	}

	private String joinChecked() {
		CharSequence[] values = getEntryValues();
		StringBuilder joined = new StringBuilder();
		// Joins in entry order, not click order: entries 0 and 2 of Czech, Polish, Slovak give
		// "Czech,Slovak". With none checked the result is "".
		for (int i = 0; i < values.length; i++) {
			if (mChecked[i]) {
				if (joined.length() > 0) {
					joined.append(SEPARATOR);
				}
				joined.append(values[i]);
			}
		}
		return joined.toString();
	}
}
