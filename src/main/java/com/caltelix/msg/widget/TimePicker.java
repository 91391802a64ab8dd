/*
 * Keeps the chosen time in mHourOfDay and mMinute and mirrors it onto NumberPicker wheels inflated
 * from R.layout.time_picker. updatePickers writes the stored time onto the wheels after init or a
 * mode change. readPickers runs from every wheel's value-change listener, reads the wheels back
 * into the fields and tells the listener. In 12-hour mode the hour wheel runs 1 to 12 and the
 * AM/PM wheel gives the half of the day, so both methods convert between that and the 0 to 23 hour
 * kept in the fields.
 */
package com.caltelix.msg.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.caltelix.msg.R;

import java.text.DateFormatSymbols;

/**
 * The schedule screen's time picker: hour and minute wheels (and AM/PM unless set to 24 hours),
 * telling its listener each time the time changes. Hours are always given and reported 0 to 23.
 */
public class TimePicker extends FrameLayout {

	public interface OnTimeChangedListener {
		void onTimeChanged(TimePicker view, int hourOfDay, int minute);
	}

	private NumberPicker mHourPicker;
	private NumberPicker mMinutePicker;
	private NumberPicker mAmPmPicker;
	private boolean mIs24HourView;
	private int mHourOfDay;
	private int mMinute;
	private OnTimeChangedListener mOnTimeChangedListener;

	public TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.time_picker, this, true);
		mHourPicker = (NumberPicker) findViewById(R.id.hour);
		mMinutePicker = (NumberPicker) findViewById(R.id.minute);
		mAmPmPicker = (NumberPicker) findViewById(R.id.amPm);
		mMinutePicker.setMinValue(0);
		mMinutePicker.setMaxValue(59);
		// Pads minutes to two digits, so 5 shows as 05.
		mMinutePicker.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return String.format("%02d", value);
			}
		});
		mAmPmPicker.setMinValue(0);
		mAmPmPicker.setMaxValue(1);
		// Index 0 holds the first AM/PM string and index 1 the second, matching the mHourOfDay <
		// 12 test in updatePickers and the == 1 test in readPickers.
		mAmPmPicker.setDisplayedValues(new DateFormatSymbols().getAmPmStrings());
		NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				readPickers();
			}
		};
		mHourPicker.setOnValueChangedListener(listener);
		mMinutePicker.setOnValueChangedListener(listener);
		mAmPmPicker.setOnValueChangedListener(listener);
		// Until init runs, the fields are 0:00, and the default 12-hour mode shows this as 12, 00
		// and the AM entry.
		updatePickers();
	}

	public void setIs24HourView(boolean is24HourView) {
		mIs24HourView = is24HourView;
		updatePickers();
	}

	/**
	 * Works before or after setIs24HourView, since each call redraws the wheels from the fields.
	 */
	public void init(int hourOfDay, int minute, OnTimeChangedListener listener) {
		mHourOfDay = hourOfDay;
		mMinute = minute;
		mOnTimeChangedListener = listener;
		updatePickers();
	}

	public int getCurrentHour() {
		return mHourOfDay;
	}

	public int getCurrentMinute() {
		return mMinute;
	}

	private void updatePickers() {
		if (mIs24HourView) {
			// The range is set before the value so that the value falls inside the new range.
			mHourPicker.setMinValue(0);
			mHourPicker.setMaxValue(23);
			mHourPicker.setValue(mHourOfDay);
			mAmPmPicker.setVisibility(GONE);
		} else {
			mHourPicker.setMinValue(1);
			mHourPicker.setMaxValue(12);
			// Maps 0 to 23 onto 1 to 12: 0 gives 12 AM, 12 gives 12 PM, 13 gives 1 PM.
			int hour = mHourOfDay % 12;
			mHourPicker.setValue(hour == 0 ? 12 : hour);
			mAmPmPicker.setValue(mHourOfDay < 12 ? 0 : 1);
			mAmPmPicker.setVisibility(VISIBLE);
		}
		mMinutePicker.setValue(mMinute);
	}

	private void readPickers() {
		int hour = mHourPicker.getValue();
		if (!mIs24HourView) {
			// The inverse of updatePickers: 12 AM gives 12 % 12 + 0 = 0, 12 PM gives 0 + 12 = 12,
			// and 1 PM gives 13.
			hour = hour % 12 + (mAmPmPicker.getValue() == 1 ? 12 : 0);
		}
		mHourOfDay = hour;
		mMinute = mMinutePicker.getValue();
		if (mOnTimeChangedListener != null) {
			mOnTimeChangedListener.onTimeChanged(this, mHourOfDay, mMinute);
		}
	}
}
