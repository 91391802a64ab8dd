package com.caltelix.msg.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.caltelix.msg.R;
import com.caltelix.msg.widget.dialog.AlertDialog;

/**
 * A time-of-day setting (the do-not-disturb start and end): shows the time as its summary and,
 * on a click, a dialog with a time picker; the time confirmed goes to the listener, which stores
 * it and calls initTime.
 */
public class TimePickerPreference extends Preference {

	public interface onTimeChangedListener {
		void onTimeChange(int hourOfDay, int minute);
	}

	private int mHour;
	private int mMinute;
	private onTimeChangedListener mListener;

	public TimePickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(int hourOfDay, int minute, onTimeChangedListener listener, String title) {
		mListener = listener;
		setTitle(title);
		initTime(hourOfDay, minute);
	}

	public void initTime(int hourOfDay, int minute) {
		mHour = hourOfDay;
		mMinute = minute;
		// The summary is always 24-hour and zero-padded: 7 and 5 show "07:05".
		setSummary(String.format("%02d:%02d", hourOfDay, minute));
	}

	@Override
	protected void onClick() {
		// There is no parent here, since the dialog adds the view itself.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.mrbean_time_picker, null);
		final TimePicker picker = (TimePicker) view.findViewById(R.id.timepicker_input);
		// This is set before init, so init's updatePickers fills the 0 to 23 wheel.
		picker.setIs24HourView(true);
		picker.init(mHour, mMinute, null);
		new AlertDialog.Builder(getContext())
				.setTitle(getTitle())
				.setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mListener != null) {
							// The preference keeps its old time. The listener must store the new
							// one and call initTime, or the summary and the next dialog still show
							// the old time.
							mListener.onTimeChange(picker.getCurrentHour(), picker.getCurrentMinute());
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
