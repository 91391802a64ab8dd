/*
 * Lets the user pick the start and finish times of a do-not-disturb window using two time picker
 * entries from preferences_mrbean_disturb. Each time is stored in the default shared preferences
 * as separate hour and minute ints. onCreate reads these back to seed the pickers, using 21:00 for
 * the start and 9:00 for the finish when nothing is saved. When a picker reports a new time, its
 * listener commits both ints and passes the time back to that picker.
 */
package com.caltelix.msg.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.caltelix.msg.R;
import com.caltelix.msg.util.PreferenceHelper;
import com.caltelix.msg.widget.TimePickerPreference;

public class PreferenceMrBeanDisturbSetting extends BasePreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener{

    private TimePickerPreference mStartTimepicker;
    private TimePickerPreference mFinishTimepicker;

    /**
     * No FLAG_ACTIVITY_NEW_TASK is set, so the context passed in should be an Activity.
     */
    public static void launchActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, PreferenceMrBeanDisturbSetting.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_mrbean_disturb);

        mStartTimepicker = (TimePickerPreference) findPreference("pref_key_disturb_start_time");
        mFinishTimepicker = (TimePickerPreference) findPreference("pref_key_disturb_finish_time");
        // The pickers are found under the pref_key_disturb_* keys, but the times are read from and
        // written to the separate pref_key_no_disturb_*_hour and *_minute int keys.
        int start_time_hour = PreferenceHelper.getDefPref(this).getInt(
                "pref_key_no_disturb_start_time_hour", 21);
        int start_time_minute = PreferenceHelper.getDefPref(this).getInt(
                "pref_key_no_disturb_start_time_minute", 0);
        int finish_time_hour = PreferenceHelper.getDefPref(this).getInt(
                "pref_key_no_disturb_finish_time_hour", 9);
        int finish_time_minute = PreferenceHelper.getDefPref(this).getInt(
                "pref_key_no_disturb_finish_time_minute", 0);

        // The listener fields are set by instance initializers, which run before onCreate, so they
        // are non-null when passed here.
        mStartTimepicker.init(start_time_hour, start_time_minute, mStartListenter,
                getString(R.string.pre_title_mrben_do_not_disturb_start_time));
        mFinishTimepicker.init(finish_time_hour, finish_time_minute, mFinishListenter,
                getString(R.string.pre_title_mrben_do_not_disturb_finish_time));
    }

    private TimePickerPreference.onTimeChangedListener mStartListenter = new TimePickerPreference.onTimeChangedListener() {
        public void onTimeChange(int hourOfDay, int minute) {
            // Hour and minute are written in two separate synchronous commits, and each result is
            // ignored. onCreate reads the same keys, so picking 22:30 reopens the screen at 22:30.
            PreferenceHelper.getDefPref(PreferenceMrBeanDisturbSetting.this).edit()
                    .putInt("pref_key_no_disturb_start_time_hour", hourOfDay)
                    .commit();
            PreferenceHelper.getDefPref(PreferenceMrBeanDisturbSetting.this).edit()
                    .putInt("pref_key_no_disturb_start_time_minute", minute)
                    .commit();
            mStartTimepicker.initTime(hourOfDay, minute);
        }
    };

    private TimePickerPreference.onTimeChangedListener mFinishListenter = new TimePickerPreference.onTimeChangedListener() {
        public void onTimeChange(int hourOfDay, int minute) {
            // This follows the same write order as the start listener, using the finish keys.
            PreferenceHelper.getDefPref(PreferenceMrBeanDisturbSetting.this).edit()
                    .putInt("pref_key_no_disturb_finish_time_hour", hourOfDay)
                    .commit();
            PreferenceHelper.getDefPref(PreferenceMrBeanDisturbSetting.this).edit()
                    .putInt("pref_key_no_disturb_finish_time_minute", minute)
                    .commit();
            mFinishTimepicker.initTime(hourOfDay, minute);
        }
    };

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }
}
