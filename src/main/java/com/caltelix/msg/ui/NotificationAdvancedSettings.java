/*
 * Builds the advanced notification settings screen from an XML preference resource, then sets the
 * preferences' titles, summaries, list entries and dialog text from string resources at runtime.
 * After that, each list preference with a stored value shows its chosen entry as its summary.
 * Those summaries stay current because the screen listens to the default shared preferences. The
 * vibrate frequency item is handled on its own: tapping it opens a separate dialog activity, and
 * its summary comes from MessageUtils rather than from a list entry. Each change to it also
 * triggers PreferenceHelper.checkVirbratFreqValid.
 */
package com.caltelix.msg.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.caltelix.msg.R;
import com.caltelix.msg.language.LanguageUtils;
import com.caltelix.msg.util.PreferenceHelper;
import com.caltelix.msg.widget.EditTextPreference;
import com.caltelix.msg.widget.LedColorPreference;
import com.caltelix.msg.widget.LedFreqPreference;
import com.caltelix.msg.widget.ListPreference;
import com.caltelix.msg.widget.RingtonePreference;
import com.caltelix.msg.widget.TestNotificationPreference;

import java.util.Map;

public class NotificationAdvancedSettings extends BasePreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Vibrate frequency preference, found once in initPreference; initListSummary and
     * updateListPrefSummary write its summary, so it must be set before either of them runs.
     */
    private Preference mVibrateMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called ahead of super.onCreate and ahead of every getString lookup below, so those
        // strings are resolved only after the locale update.
        LanguageUtils.updateAppLocale(this);
        super.onCreate(savedInstanceState);
        setTitle(R.string.pref_title_notification_settings);

        addPreferencesFromResource(R.xml.notification_advanced_preferences);
        // The activity itself is the listener, so every later change in the default shared
        // preferences comes back through onSharedPreferenceChanged.
        PreferenceHelper.getDefPref(this).registerOnSharedPreferenceChangeListener(this);

        // Order matters: this sets fixed summaries first, initPreference must fill mVibrateMode
        // before initListSummary uses it, and initListSummary then replaces the summaries of
        // stored list preferences with their selected entry.
        resetPreferenceString();
        initPreference();
        initListSummary();
    }

    private void initPreference() {
        mVibrateMode = findPreference("pref_key_vibrate_freq");
    }

    /**
     * For the vibrate frequency key this launches VibrateFreqDialog with that key before the
     * default handling; other taps go straight to the superclass, whose result is returned in both
     * cases.
     */
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

        if ("pref_key_vibrate_freq".equals(preference.getKey()))  {
            VibrateFreqDialog.launchActivity(this, preference.getKey());
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Each preference is found by key and cast to the widget type expected here, so a key missing
     * from notification_advanced_preferences gives a NullPointerException and a type mismatch
     * gives a ClassCastException; keys and casts must stay in step with that XML.
     */
    private void resetPreferenceString() {
        TestNotificationPreference pref_test = (TestNotificationPreference) findPreference(
                "pref_key_notification_test");
        pref_test.setTitle(getString(R.string.pref_title_notification_test));
        pref_test.setSummary(getString(R.string.pref_summary_notification_test));
        pref_test.setDialogTitle(getString(R.string.pref_title_notification_test));
        pref_test.setDialogMessage(getString(R.string.pref_summary_notification_test));

        RingtonePreference pref_ringtone = (RingtonePreference) findPreference(
                "pref_key_ringtone");
        pref_ringtone.setTitle(getString(R.string.pref_title_notification_ringtone));

        PreferenceCategory pref_vibrate = (PreferenceCategory) findPreference(
                "pref_key_notification_vibrate");
        pref_vibrate.setTitle(getString(R.string.pref_title_notification_vibrate));
        pref_vibrate.setSummary(getString(R.string.pref_summary_notification_vibrate));

        ListPreference pref_vibrateWhen  = (ListPreference) findPreference(
                "pref_key_vibrateWhen");
        pref_vibrateWhen.setTitle(getString(R.string.pref_title_vibrate_mode));
        // This summary can be temporary: if the key has a stored value, initListSummary replaces
        // it with the selected entry label.
        pref_vibrateWhen.setSummary(getString(R.string.pref_summary_notification_vibrateWhen));
        // Only the displayed labels are set here; the entry values are not touched by this code.
        pref_vibrateWhen.setEntries(
                getResources().getStringArray(R.array.prefEntries_vibrateWhen));
        pref_vibrateWhen.setDialogTitle(getString(R.string.pref_title_vibrate_mode));

        Preference pref_vibrateFreq = findPreference("pref_key_vibrate_freq");
        pref_vibrateFreq.setTitle(getString(R.string.pref_title_vibrate_freq));

        PreferenceCategory pref_screen = (PreferenceCategory) findPreference(
                "pref_key_notification_screen");
        pref_screen.setTitle(getString(R.string.pref_title_notification_screen));
        pref_screen.setSummary(getString(R.string.pref_summary_notification_screen));
        CheckBoxPreference pref_auto_light_screen = (CheckBoxPreference) findPreference(
                "pref_key_auto_light_screen");
        pref_auto_light_screen.setTitle(getString(R.string.pref_title_auto_light_screen));
        pref_auto_light_screen.setSummary(getString(R.string.pref_summary_auto_light_screen));
        CheckBoxPreference pref_auto_unlock_screen = (CheckBoxPreference) findPreference(
                "pref_key_auto_unlock_screen");
        pref_auto_unlock_screen.setTitle(getString(R.string.pref_title_auto_unlock_screen));
        pref_auto_unlock_screen.setSummary(getString(R.string.pref_summary_auto_unlock_screen));

        PreferenceCategory pref_bar = (PreferenceCategory) findPreference(
                "pref_key_notification_bar");
        pref_bar.setTitle(getString(R.string.pref_title_notification_bar));
        pref_bar.setSummary(getString(R.string.pref_summary_notification_bar));
        CheckBoxPreference pref_privacy_notifications = (CheckBoxPreference) findPreference(
                "pref_key_privacy_notifications");
        pref_privacy_notifications.setTitle(getString(R.string.pref_title_safe_notifications));
        // The checkbox shows one text when checked and the other when unchecked, so its summary
        // follows the value without any work in the change listener.
        pref_privacy_notifications.setSummaryOn(
                getString(R.string.pref_summary_safe_notifications));
        pref_privacy_notifications.setSummaryOff(
                getString(R.string.pref_summary_safe_notifications_disable));

        ListPreference pref_notification_icon  = (ListPreference) findPreference(
                "pref_key_notification_icon");
        pref_notification_icon.setTitle(getString(R.string.pref_title_notification_icon));
        pref_notification_icon.setSummary(getString(R.string.pref_summary_notification_icon));
        pref_notification_icon.setEntries(getResources().getStringArray(R.array.stat_notify_names));
        pref_notification_icon.setDialogTitle(getString(R.string.pref_title_notification_icon));

        PreferenceCategory pref_led = (PreferenceCategory) findPreference(
                "pref_key_notification_led");
        pref_led.setTitle(getString(R.string.pref_title_notification_led));

        CheckBoxPreference pref_open_led = (CheckBoxPreference) findPreference(
                "pref_key_open_led");
        pref_open_led.setTitle(getString(R.string.pref_title_open_led));
        pref_open_led.setSummary(getString(R.string.pref_summary_open_led));

        LedColorPreference pref_led_color = (LedColorPreference) findPreference(
                "pref_key_led_color");
        pref_led_color.setTitle(getString(R.string.pref_title_led_color));
        pref_led_color.setSummary(getString(R.string.pref_summary_led_color));
        pref_led_color.setEntries(getResources().getStringArray(R.array.pref_entries_led_color));
        pref_led_color.setDialogTitle(getString(R.string.pref_title_led_color));

        LedFreqPreference pref_led_flash = (LedFreqPreference) findPreference(
                "pref_key_led_flash_count");
        pref_led_flash.setTitle(getString(R.string.pref_title_led_flash));
        pref_led_flash.setSummary(getString(R.string.pref_summary_led_flash));
        pref_led_flash.setEntries(getResources().getStringArray(R.array.prefEntries_led_flash));
        pref_led_flash.setDialogTitle(getString(R.string.pref_title_led_flash));

        PreferenceCategory pref_notification_unread = (PreferenceCategory) findPreference(
                "pref_key_notification_unread");
        pref_notification_unread.setTitle(getString(R.string.pref_title_notification_unread));
        pref_notification_unread.setSummary(getString(R.string.pref_summary_notification_unread));
        Preference pref_delay_notify = findPreference("pref_key_delay_notify");
        pref_delay_notify.setTitle(getString(R.string.pref_title_delay_notify));
        pref_delay_notify.setSummary(getString(R.string.pref_summary_delay_notify));

        EditTextPreference pref_delay_interval = (EditTextPreference) findPreference(
                "pref_key_delay_interval");
        pref_delay_interval.setTitle(getString(R.string.pref_title_delay_interval));
        pref_delay_interval.setSummary(getString(R.string.pref_summary_delay_interval));
        pref_delay_interval.setDialogTitle(getString(R.string.pref_summary_delay_interval));

        PreferenceCategory pref_when_phone = (PreferenceCategory) findPreference(
                "pref_key_notification_when_phone");
        pref_when_phone.setTitle(getString(R.string.pref_title_notification_when_phone));

        CheckBoxPreference pref_ring_when_phone = (CheckBoxPreference) findPreference(
                "pref_key_notification_ringtone_when_phone");
        pref_ring_when_phone.setTitle(getString(R.string.pref_title_notification_ringtone_when_phone));
        pref_ring_when_phone.setSummary(getString(R.string.pref_summary_notification_ringtone_when_phone));

        CheckBoxPreference pref_vibrate_when_phone = (CheckBoxPreference) findPreference(
                "pref_key_notification_vibrate_when_phone");
        pref_vibrate_when_phone.setTitle(getString(R.string.pref_title_notification_vibrate_when_phone));
        pref_vibrate_when_phone.setSummary(getString(R.string.pref_summary_notification_vibrate_when_phone));
    }

    /**
     * Walks only keys that have a stored value, not every preference on the screen, so a list
     * preference that was never saved keeps the fixed summary from resetPreferenceString. For
     * example, if only pref_key_notification_icon is stored, its summary becomes the selected icon
     * name while pref_key_vibrateWhen keeps its descriptive text.
     */
    private void initListSummary() {
        Map<String, ?> prefs = getPreferenceScreen().getSharedPreferences().getAll();
        for (Map.Entry<String, ?> entry : prefs.entrySet()) {
            // Keys that belong to no preference on this screen give null here, which fails the
            // instanceof test and is skipped.
            Preference pref = findPreference(entry.getKey());
            if (pref instanceof ListPreference) {
                ListPreference listPref = (ListPreference) pref;
                pref.setSummary(listPref.getEntry());
            }
        }

        // handle freqPreference
        String prefFreq = PreferenceHelper.getDefPref(getApplicationContext())
                .getString("pref_key_vibrate_freq", "");
        // The loop above handles only ListPreference, so the vibrate frequency gets its summary
        // here: the stored string, or an empty string when nothing is saved, is turned into
        // display text by MessageUtils.
        String summary = MessageUtils.getVibrateModeSelectedItem(this, prefFreq);
        mVibrateMode.setSummary(summary);
    }

    /**
     * Refreshes a single summary after a change. List preferences show their current entry, and
     * the vibrate frequency is re-read from storage and converted in the same way as in
     * initListSummary. A null preference does nothing. The vibrate branch is an else, so it runs
     * only when that preference is not a ListPreference.
     */
    private void updateListPrefSummary(Preference pref, String key) {
        if (pref != null) {
            if (pref instanceof ListPreference) {
                ListPreference listPref = (ListPreference) pref;
                pref.setSummary(listPref.getEntry());
            } else if ("pref_key_vibrate_freq".equals(key)) {
                String prefFreq = PreferenceHelper.getDefPref(getApplicationContext())
                        .getString("pref_key_vibrate_freq", "");
                String summary = MessageUtils.getVibrateModeSelectedItem(this, prefFreq);
                mVibrateMode.setSummary(summary);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Null for keys not shown on this screen, which updateListPrefSummary then ignores.
        Preference pref = findPreference(key);
        updateListPrefSummary(pref, key);

        // The summary is refreshed first, from the value as saved, and only then is
        // PreferenceHelper.checkVirbratFreqValid called; if that call writes a different value to
        // the key, this listener runs again for it.
        if ("pref_key_vibrate_freq".equals(key)) {
            PreferenceHelper.checkVirbratFreqValid(this);
        }
    }

}
