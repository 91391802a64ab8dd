package com.caltelix.msg.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.caltelix.msg.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * The schedule screen's date picker: year, month and day wheels in a row (ids parent, year,
 * month, day; a screen may remove the wheels it does not need), telling its listener each time
 * the date changes. Months count from 0 as in Calendar; the day wheel follows the month's length.
 */
public class DatePicker extends FrameLayout {

	public interface OnDateChangedListener {
		void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth);
	}

	/**
	 * The year wheel's range.
	 */
	private static final int MIN_YEAR = 1900;
	private static final int MAX_YEAR = 2100;

	private NumberPicker mYearPicker;
	private NumberPicker mMonthPicker;
	private NumberPicker mDayPicker;
	private int mYear;
	private int mMonth;
	private int mDay;
	private OnDateChangedListener mOnDateChangedListener;

	public DatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.date_picker, this, true);
		mYearPicker = (NumberPicker) findViewById(R.id.year);
		mMonthPicker = (NumberPicker) findViewById(R.id.month);
		mDayPicker = (NumberPicker) findViewById(R.id.day);
		mYearPicker.setMinValue(MIN_YEAR);
		mYearPicker.setMaxValue(MAX_YEAR);
		mMonthPicker.setMinValue(0);
		mMonthPicker.setMaxValue(11);
		String[] months = new String[12];
		// getShortMonths has 13 entries, so only the first 12 are copied to match the wheel's
		// 0..11.
		System.arraycopy(new DateFormatSymbols().getShortMonths(), 0, months, 0, 12);
		mMonthPicker.setDisplayedValues(months);
		mDayPicker.setMinValue(1);
		NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// All three wheels are read whichever one moved. updatePickers may then shorten
				// the day before the listener hears the date.
				mYear = mYearPicker.getValue();
				mMonth = mMonthPicker.getValue();
				mDay = mDayPicker.getValue();
				updatePickers();
				if (mOnDateChangedListener != null) {
					mOnDateChangedListener.onDateChanged(DatePicker.this, mYear, mMonth, mDay);
				}
			}
		};
		mYearPicker.setOnValueChangedListener(listener);
		mMonthPicker.setOnValueChangedListener(listener);
		mDayPicker.setOnValueChangedListener(listener);
		Calendar now = Calendar.getInstance();
		// The listener is null here, so the initial date is not reported. Callers pass their
		// listener through init.
		init(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE), null);
	}

	public void init(int year, int monthOfYear, int dayOfMonth, OnDateChangedListener listener) {
		mYear = year;
		mMonth = monthOfYear;
		mDay = dayOfMonth;
		mOnDateChangedListener = listener;
		updatePickers();
	}

	private void updatePickers() {
		Calendar month = Calendar.getInstance();
		month.clear();
		// Day 1 of the chosen month, so getActualMaximum gives that month's length, e.g. 29 for a
		// leap-year February.
		month.set(mYear, mMonth, 1);
		int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		// A day past the month's end (31 when February is chosen) becomes its last day.
		mDay = Math.min(mDay, days);
		mYearPicker.setValue(mYear);
		mMonthPicker.setValue(mMonth);
		// The maximum is set before the value, so a day within the new length is not clamped to
		// the old range.
		mDayPicker.setMaxValue(days);
		mDayPicker.setValue(mDay);
	}
}
