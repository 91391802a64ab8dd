/*
 * Shows an advanced settings screen that is inflated from XML, then cleared and refilled in code;
 * the activity closes itself on resume if the screen holds no preferences. Resources come from
 * LanguageManager, and the app locale is refreshed before super.onCreate and on every
 * configuration change, so titles follow the app's chosen language. SettingItem is a sortable
 * value holder of title, summary and action.
 */
package com.caltelix.msg.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.caltelix.msg.R;
import com.caltelix.msg.language.LanguageManager;
import com.caltelix.msg.language.LanguageUtils;
import com.caltelix.msg.plugin.PluginUtils;

import java.util.ArrayList;

public class AdvancedSettingsList extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate so the locale is in place before any preference text is
		// inflated.
		LanguageUtils.updateAppLocale(this);

		super.onCreate(savedInstanceState);
		Log.v("AdvancedSettingsList", "onCreate()");

		addPreferencesFromResource(R.xml.advanced_setting_preferences);

		// Removes everything the XML just added and refills the screen in code.
		freshStatus();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// An empty screen would show nothing, so the activity finishes instead.
		if (getPreferenceScreen().getPreferenceCount() < 1) {
			this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Resources getResources() {
		// Every resource lookup, including the getString calls below, goes through
		// LanguageManager's resources rather than the default ones.
		return LanguageManager.getLangResources();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LanguageUtils.updateAppLocale(this);
	}

	private void freshStatus() {
		PreferenceScreen ps = getPreferenceScreen();
		ps.removeAll();

		ArrayList<SettingItem> addedList = PluginUtils
				.getAdvancedSettingDatas(this);
		bindPreference(ps, addedList);
	}

	private void bindPreference(PreferenceScreen ps,
			ArrayList<SettingItem> addedList) {

		Preference item;
		item = new Preference(this);
		item.setTitle(getString(R.string.pref_title_notification_settings));
		item.setSummary(getString(R.string.pref_summary_notification_settings));
		item.setIntent(new Intent(this, NotificationAdvancedSettings.class));

		item = new Preference(this);
		item.setTitle(R.string.custom_setting_manage);
		item.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				return true;
			}
		});
		// addItemFromInflater appends the preference to the screen directly, without XML
		// inflation.
		ps.addItemFromInflater(item);
	}

	/**
	 * Ordering uses the title alone, while equals and hashCode use all three fields. Two items
	 * with the same title but different actions therefore sort as equal yet are not equal.
	 * compareTo needs non-null titles on both sides.
	 */
	public static class SettingItem implements Comparable<SettingItem> {
		public String mTitle;
		public String mSummary;
		public String mAction;

		public SettingItem(String title, String summary, String action) {
			mTitle = title;
			mSummary = summary;
			mAction = action;
		}

		@Override
		public int compareTo(SettingItem another) {
			return this.mTitle.compareTo(another.mTitle);
		}

		/**
		 * A 31-based hash over action, summary and title, with null counting as 0, consistent with
		 * equals.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((mAction == null) ? 0 : mAction.hashCode());
			result = prime * result
					+ ((mSummary == null) ? 0 : mSummary.hashCode());
			result = prime * result + ((mTitle == null) ? 0 : mTitle.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SettingItem other = (SettingItem) obj;
			if (mAction == null) {
				if (other.mAction != null)
					return false;
			} else if (!mAction.equals(other.mAction))
				return false;
			if (mSummary == null) {
				if (other.mSummary != null)
					return false;
			} else if (!mSummary.equals(other.mSummary))
				return false;
			if (mTitle == null) {
				if (other.mTitle != null)
					return false;
			} else if (!mTitle.equals(other.mTitle))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "SettingItem [mTitle=" + mTitle + ", mSummary=" + mSummary
					+ ", mAction=" + mAction + "]";
		}

	}
}
