/*
 * A list preference that, when the user picks the custom entry, opens a dialog for typing a
 * vibration pattern. The typed text is saved through PreferenceHelper, while the list value itself
 * is always accepted.
 */
package com.caltelix.msg.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.caltelix.msg.R;
import com.caltelix.msg.util.PreferenceHelper;

public class VibrateFreqPreference extends ListPreference {

	public VibrateFreqPreference(Context context) {
		super(context);
	}

	/**
	 * Only this constructor installs the listener; a preference built with the one-argument
	 * constructor opens no dialog when custom is chosen.
	 */
	public VibrateFreqPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Compares against the custom entry's string resource, so the list's entry value
				// must equal that string exactly.
				if(newValue.equals(getContext().getString(R.string.vibrate_freq_custom))) {
			
					final View view = inflater.inflate(R.layout.vibrate_pattern_dialog, null);
					final EditText editText = (EditText)view.findViewById(R.id.vibrate_edit_text);

					// Prefills the field with the previously saved pattern from the default
					// preferences; an empty saved value leaves the field blank.
					final String old = PreferenceHelper.getDefPref(context).getString("pref_key_custom_vibrate_freq", "");
					if(!"".equals(old)) {
						editText.setText(old);
					}
					
					AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
					dialog.setTitle(R.string.pref_vibrate_custom_title);
					dialog.setIcon(android.R.drawable.ic_dialog_info);
					dialog.setCancelable(true);
					dialog.setView(view);
					dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PreferenceHelper.setCustomVibrateFreq(getContext(), editText.getText().toString());
						}
					});
					dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					dialog.show();
				}
				// Returning true keeps the new list value even when the dialog is cancelled.
				return true;
			}
		});
	}
}
