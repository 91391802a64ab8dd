/*
 * Base preference screen that forwards each shared-preference change to
 * PreferenceHelper.setSyncSettingsData and takes its resources from LanguageManager. The listener
 * is created and registered in onCreate and unregistered in onDestroy, so each instance holds one
 * registration for its lifetime. A change to config_server or config_ads first clears the stored
 * uid through LocalStorage.
 */
package com.caltelix.msg.ui;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.caltelix.msg.language.LanguageManager;
import com.caltelix.msg.language.LanguageUtils;
import com.caltelix.msg.util.PreferenceHelper;
import com.caltelix.storage.LocalStorage;

public class BasePreferenceActivity extends PreferenceActivity{
	/**
	 * Kept in a field so onDestroy unregisters the same object that onCreate registered.
	 * SharedPreferences holds its listeners weakly, so this reference is also what keeps the
	 * listener alive.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mListener = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				Log.e("person","key:"+key);
				// The match ignores case, so "Config_Ads" also clears the uid before the sync call
				// below.
				if (key.equalsIgnoreCase("config_server") || key.equalsIgnoreCase("config_ads")) {
					LocalStorage.getInstance().removeUid();
				}
				PreferenceHelper.setSyncSettingsData(BasePreferenceActivity.this,key);
			}
			
		};
		PreferenceHelper.getDefPref(BasePreferenceActivity.this).registerOnSharedPreferenceChangeListener(mListener);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		PreferenceHelper.getDefPref(BasePreferenceActivity.this).unregisterOnSharedPreferenceChangeListener(mListener);
	}

	/** Override getResources method, lead override java basic class of getResources method. */
	@Override
	public Resources getResources() {
	    return LanguageManager.getLangResources();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LanguageUtils.updateAppLocale(BasePreferenceActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
