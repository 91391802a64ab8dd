/*
 * Shows the automatic backup settings: an on/off checkbox, a backup cycle list, and a footer under
 * the list giving the time of the next backup. The screen listens on the default shared
 * preferences, so a change to either preference reschedules or cancels the backup alarm and
 * refreshes the footer. Titles, summaries and list entries are taken from the overridden
 * getResources, which returns LanguageManager's resources.
 */
package com.caltelix.msg.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.caltelix.msg.R;
import com.caltelix.msg.backup.BackupRestoreUtils;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.language.LanguageManager;
import com.caltelix.msg.transaction.MmsSystemEventReceiver;
import com.caltelix.msg.util.PreferenceHelper;
import com.caltelix.msg.widget.ListPreference;

public class PreferenceBackupSetting extends BasePreferenceActivity
implements SharedPreferences.OnSharedPreferenceChangeListener{

    private ListView mListView;
    private TextView mNextText;

    /**
     * The intent has no new-task flag, so callers should pass an Activity context.
     */
    public static void launchActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, PreferenceBackupSetting.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_backup_setting);
        PreferenceHelper.getDefPref(this).registerOnSharedPreferenceChangeListener(this);
        initPreferences();
        // Runs after initPreferences and overwrites the XML titles, summaries and cycle entries
        // with strings from the language resources.
        resetPreferenceString();
    }

    private void resetPreferenceString() {
        CheckBoxPreference pref_key_auto_backup = (CheckBoxPreference) findPreference("pref_key_enable_auto_backup");
        pref_key_auto_backup.setTitle(getResources().getString(R.string.pref_title_auto_backup));
        pref_key_auto_backup.setSummaryOn(getResources().getString(R.string.pref_summary_on_auto_backup));
        pref_key_auto_backup.setSummaryOff(getResources().getString(R.string.pref_summary_off_auto_backup));

        ListPreference pref_key_auto_backup_cycle = (ListPreference) findPreference("pref_key_auto_backup_cycle");
        pref_key_auto_backup_cycle.setTitle(getResources().getString(R.string.pref_title_backup_cycle));
        pref_key_auto_backup_cycle.setEntries(getResources().getStringArray(R.array.auto_backup_cycle_list));
        pref_key_auto_backup_cycle.setDialogTitle(getResources().getString(R.string.pref_title_backup_cycle));
    }

    private void initPreferences() {
        final ListPreference autoBackupCycle  =  (ListPreference) findPreference("pref_key_auto_backup_cycle");

        // Footer showing when the next automatic backup is due
        long l = PreferenceHelper.getNextIncreaseBackupDate(this);
        // The footer shows both the date and the time of the next backup.
        final int format_flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
        String s = DateUtils.formatDateTime(this, l, format_flags);

        mNextText = new TextView(this);
        mNextText.setBackgroundResource(R.drawable.back_auto_next_time);
        mNextText.setText(getResources().getString(R.string.sms_auto_backup_next_time)+s);
        mNextText.setTextSize(15.0F);
        mNextText.setPadding(CommonLib.getPixByDip(30F), 0, 0, 0);
        mNextText.setFocusable(false);
        mNextText.setClickable(false);
        mNextText.setGravity(Gravity.CENTER);

        mListView = getListView();
        mListView.addFooterView(mNextText);
        mListView.setFooterDividersEnabled(false);
        // The footer is always attached to the list. When auto backup is off, it is hidden, given
        // a height of 1 pixel and no background, so it takes almost no space and can be shown
        // again later.
        if (PreferenceHelper.getDefPref(this).getBoolean("pref_key_enable_auto_backup", false)) {
            mNextText.setVisibility(View.VISIBLE);
            mNextText.setHeight(CommonLib.getPixByDip(30F));
            mNextText.setBackgroundResource(R.drawable.back_auto_next_time);
        } else {
            mNextText.setVisibility(View.GONE);
            mNextText.setHeight(1);
            mNextText.setBackgroundResource(0);
        }
        // The summary shows the label of the selected cycle, not its stored value.
        autoBackupCycle.setSummary(autoBackupCycle.getEntry());
        autoBackupCycle.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Stores the value itself so that getEntry reflects the new choice at once for the
                // summary. Returning true lets the framework save it as well.
                autoBackupCycle.setValue(newValue.toString());
                autoBackupCycle.setSummary(autoBackupCycle.getEntry());
                return true;
            }
        });
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // findPreference returns null for keys that are not on this screen, so such changes fall
        // through both branches and do nothing.
        Preference preference  =  findPreference(key);
        // A list change is the backup cycle: the alarm is rescheduled, and the next date is read
        // again for the footer.
        if (preference instanceof ListPreference) {
            MessageUtils.sendSelectedCount("EV_pref_key_enable_auto_backup", getApplicationContext());
            BackupRestoreUtils.setAlarmToAutoIncrease(this);
            long l = PreferenceHelper.getNextIncreaseBackupDate(this);
            final int format_flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
            String s = DateUtils.formatDateTime(this, l, format_flags);
            mNextText.setText(getString(R.string.sms_auto_backup_next_time)+s);
        } else  if (preference instanceof CheckBoxPreference){
            CheckBoxPreference checkBoxPref = (CheckBoxPreference) preference;
            MessageUtils.sendSelectedCount("EV_pref_key_auto_backup_cycle", getApplicationContext());

            // Turning auto backup on schedules the alarm and shows the footer; turning it off
            // cancels the alarm and collapses the footer the same way initPreferences does.
            if (checkBoxPref.isChecked()) {
                BackupRestoreUtils.setAlarmToAutoIncrease(this);
                long l = PreferenceHelper.getNextIncreaseBackupDate(this);
                final int format_flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
                String s = DateUtils.formatDateTime(this, l, format_flags);
                mNextText.setVisibility(View.VISIBLE);
                mNextText.setBackgroundResource(R.drawable.back_auto_next_time);
                mNextText.setHeight(CommonLib.getPixByDip(30F));
                mNextText.setText(getString(R.string.sms_auto_backup_next_time)+s);
            } else {
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                Intent intent = new Intent();
                intent.setClass(this, MmsSystemEventReceiver.class);
                intent.setAction("com.caltelix.msg.action.AUTO_BACKUP");
                // AlarmManager cancels alarms set with an equal PendingIntent, which means the
                // same receiver class, action and request code 0.
                am.cancel(PendingIntent.getBroadcast(this, 0, intent, 4));
                mNextText.setVisibility(View.GONE);
                mNextText.setHeight(1);
                mNextText.setBackgroundResource(0);
            }
        }
    }

    @Override
    public Resources getResources() {
        // Context.getString goes through getResources, so every string lookup in this activity
        // also comes from LanguageManager.
        return LanguageManager.getLangResources();
    }
}
