/*
 * Builds the base preference screen from preferences_base, then resets titles, summaries, entries
 * and dialog titles from string resources so they follow the current language. The vibrate list
 * keeps its summary in step with the chosen entry through a change listener. When LocalStorage
 * reports no config file, the config server entry is removed from the screen. When the file
 * exists, the config server and ads entries show the stored debug values as summaries. A
 * placeholder options item lets the menu key reach onMenuOpened.
 */
package com.caltelix.msg.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.Gravity;
import android.view.Menu;

import com.caltelix.msg.R;
import com.caltelix.msg.widget.EditTextPreference;
import com.caltelix.msg.widget.ListPreference;
import com.caltelix.msg.widget.RingtonePreference;
import com.caltelix.msg.widget.TabMenu;
import com.caltelix.storage.LocalStorage;

/**
 * With this class, we can set differen preference for
 * SMS/MMS and other effect.
 */
public class PreferenceBaseActivity extends BasePreferenceActivity
{
	private TabMenu mTabMenu;
	@Override
	protected void onCreate(Bundle icicle)
	{
	    super.onCreate(icicle);
	    setTitle(R.string.preferences_title);
	    addPreferencesFromResource(R.xml.preferences_base);
	    // initPreferences runs before resetPreferenceString. Both cast each looked-up entry to the
	    // type declared in preferences_base, so a key missing from that XML, or declared with
	    // another type, fails here with an exception.
	    initPreferences();
	    resetPreferenceString();
	    // Only the pref_config_server entry is removed. resetPreferenceString has already run by
	    // now, and it reads the config_server and config_ads keys only when the config file
	    // exists.
	    if (!LocalStorage.getInstance().isConfigFileExist()) 
	    {
	    	PreferenceScreen ps = getPreferenceScreen();
	    	Preference preference = findPreference("pref_config_server");
	    	ps.removePreference(preference);
		}
	}
	
	private void initPreferences()
	{
		// The summary starts as the label for the stored value, that is, the text of the selected
		// item rather than its raw value string.
		final ListPreference vibratWhen = (ListPreference)findPreference("pref_key_vibrateWhen");
		vibratWhen.setSummary(vibratWhen.getEntry());
		vibratWhen.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// The value is set before the summary is read, so getEntry returns the label for
				// newValue instead of the previous one. Returning true lets the change be accepted
				// as well.
				vibratWhen.setValue(newValue.toString());
				vibratWhen.setSummary(vibratWhen.getEntry());
				return true;
			}
		} );
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
	    return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
         // A menu with no visible items is not shown, so this single placeholder item lets the
         // menu key trigger onMenuOpened.
         menu.add("menu");
         return super.onCreateOptionsMenu(menu);
    }
	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		// When mTabMenu is set, each menu key press switches it between shown at the bottom of the
		// list and dismissed.
		if (null != mTabMenu)
		{
			if (mTabMenu.isShowing()) 
			{
				mTabMenu.dismiss();
			}
			else 
			{
				mTabMenu.showAtLocation(getListView(), Gravity.BOTTOM, 0, 0);
			}
		}
		// Returning false stops the system options menu from opening, so the placeholder item is
		// never shown as a normal menu.
		return false;
	}
	
	//add for different language
	private void resetPreferenceString()
	{
		//enable & disable bubble for mms & sms
		CheckBoxPreference pref_key_bubble_view = (CheckBoxPreference)findPreference("pref_key_bubble_view");
		// The bubble checkbox shows the bubble summary when checked and the list summary when
		// unchecked.
		pref_key_bubble_view.setTitle(getString(R.string.pref_title_bubble));
		pref_key_bubble_view.setSummaryOn(getString(R.string.pref_summary_bubble));
		pref_key_bubble_view.setSummaryOff(getString(R.string.pref_summary_list));	
		
		//transaction effect
		ListPreference pref_key_trans_effect_setting = (ListPreference)findPreference("pref_key_trans_effect_setting");
		pref_key_trans_effect_setting.setTitle(getString(R.string.pref_title_pref_trans_effect));
		pref_key_trans_effect_setting.setSummary(getString(R.string.pref_summary_choose_trans_effect));
		// Only the entry labels are replaced; the entry values stay as loaded from the XML, so the
		// new array needs the same length and order. The vibrate list below follows the same rule.
		pref_key_trans_effect_setting.setEntries(getResources().getStringArray(R.array.pref_entries_trans_effect));
		pref_key_trans_effect_setting.setDialogTitle(getString(R.string.prefDialogTitle_trans_effect));
		
		//Edit SMS Phrases
		PreferenceScreen pref_key_phrase = (PreferenceScreen)findPreference("pref_key_phrase");
		pref_key_phrase.setTitle(getString(R.string.menu_insert_phrases));
		pref_key_phrase.setSummary(getString(R.string.menu_insert_phrases));
		
		//enable & disable SMS notification
		CheckBoxPreference pref_key_enable_notifications = (CheckBoxPreference)findPreference("pref_key_enable_notifications");
		pref_key_enable_notifications.setTitle(getString(R.string.pref_title_notification_enabled));
		pref_key_enable_notifications.setSummaryOn(getString(R.string.pref_summary_notification_enabled));
		pref_key_enable_notifications.setSummaryOff(getString(R.string.pref_summary_notification_disabled));
		
		//enable & disable SMS notification - ringtone
		RingtonePreference pref_key_ringtone = (RingtonePreference)findPreference("pref_key_ringtone");
		pref_key_ringtone.setTitle(getString(R.string.pref_title_notification_ringtone));
				
		//vibrate when received a new sms message
		ListPreference pref_key_vibrateWhen = (ListPreference)findPreference("pref_key_vibrateWhen");
		pref_key_vibrateWhen.setTitle(getString(R.string.pref_title_vibrate_mode));
		pref_key_vibrateWhen.setEntries(getResources().getStringArray(R.array.prefEntries_vibrateWhen));
		pref_key_vibrateWhen.setDialogTitle(getString(R.string.pref_title_vibrate_mode));
		
		//popup message box after received a new sms message
		CheckBoxPreference pref_key_popup_activity = (CheckBoxPreference)findPreference("pref_key_popup_activity");
		pref_key_popup_activity.setTitle(getString(R.string.pref_title_sms_popup_activity));
		pref_key_popup_activity.setSummaryOn(getString(R.string.pref_summary_sms_popup_enabled));
		pref_key_popup_activity.setSummaryOff(getString(R.string.pref_summary_sms_popup_disabled));
		
		//set summary for config_server & config_ads
		LocalStorage ls = LocalStorage.getInstance();
		if (ls.isConfigFileExist()) 
		{
			EditTextPreference pref_config_server = (EditTextPreference)findPreference("config_server");
			// The summary is built as host:port from LocalStorage; for example, host devhost and
			// port 8080 give devhost:8080.
			pref_config_server.setSummary(ls.getDebugServerHost() + ":" + ls.getDebugServerPort());
			EditTextPreference pref_config_ads = (EditTextPreference)findPreference("config_ads");
			pref_config_ads.setSummary(ls.getDebugAdsIpConfig());
		}
		
		
	}
	
    /**
     * Returns an explicit intent for this screen; the caller starts it and adds any flags it
     * needs.
     */
    public static Intent getLanchIntent(Context context) 
    {
        return new Intent(context, PreferenceBaseActivity.class);
    }	
}
