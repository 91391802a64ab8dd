/*
 * Adds a custom-timing step to an LED frequency list preference. Choosing the value "0" is held
 * back and opens a dialog for on and off times; on OK the value is stored along with both times as
 * strings, and Cancel keeps the old choice. Only the two-argument constructor installs this
 * behaviour.
 */
package com.caltelix.msg.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.caltelix.msg.R;
import com.caltelix.msg.util.PreferenceHelper;
import com.caltelix.msg.widget.dialog.AlertDialog;

public class LedFreqPreference extends ListPreference {

	public LedFreqPreference(Context context) {
		super(context);
	}

	
	public LedFreqPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// The value must be a decimal string, since it is parsed before the check.
				int index = Integer.valueOf((String) newValue);
				// value 0 means custom timing: ask for on/off times before accepting it
				if (index == 0) {
					showSetLEDFlashDialog(newValue);
					// Returning false keeps the old value for now; the dialog's OK button stores
					// it later through setValue.
					return false;
				}
				return true;
			}
		});
	}

	private void showSetLEDFlashDialog(final Object newValue) {
		final View view = LayoutInflater.from(getContext()).inflate(R.layout.set_led_flash_view, null);
		final EditText on = (EditText) view.findViewById(R.id.on_time);
		final EditText off = (EditText) view.findViewById(R.id.off_time);
		try {
			// Both times default to 250 when nothing is stored; they are kept as strings.
			String onTime = PreferenceHelper.getDefPref(getContext()).getString("pref_key_led_on_time", "250");
			String offTime = PreferenceHelper.getDefPref(getContext()).getString("pref_key_led_off_time", "250");
			on.setText(onTime);
			off.setText(offTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(R.string.pref_title_led_color);
		builder.setView(view);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// setValue runs before the two times are written, so the list value and
						// the timings are saved together in one tap; no range check is made on the
						// typed times.
						setValue((String) newValue);
						PreferenceHelper.putDefPrefSetting(getContext(), "pref_key_led_on_time", on
								.getText().toString());
						PreferenceHelper.putDefPrefSetting(getContext(), "pref_key_led_off_time", off
								.getText().toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}
}
