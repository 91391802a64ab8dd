/*
 * Lets the user choose app widget display settings on a preference screen, and keeps a separate
 * private store of placed widget ids. When launched without the user-request flag, onCreate
 * reports RESULT_OK for the widget id and records that id before building the screen. List
 * summaries are refreshed on creation and on every change to the default preferences. On destroy,
 * the widget service is started with a settings-changed action. The static helpers let other code
 * save, delete, clear, test for and load the stored ids.
 */
package com.caltelix.msg.ui;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.caltelix.msg.R;
import com.caltelix.msg.language.LanguageManager;
import com.caltelix.msg.transaction.SmsAppWidgetService;
import com.caltelix.msg.util.PreferenceHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SmsAppWidgetConfigure extends PreferenceActivity {
	
	/**
	 * Registered in onCreate and unregistered in onDestroy; it is kept in a field so that the same
	 * instance can be removed.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceListener;
	/**
	 * Stays INVALID_APPWIDGET_ID when the intent carries no extras or no widget id.
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        final Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        boolean isUserRequestWidgetSetting = false;
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // Only an explicit true takes the user-opened path; a missing flag is treated as a
            // placement by the host.
            isUserRequestWidgetSetting = extras.getBoolean("key_is_user_request", false);
        }
        if (isUserRequestWidgetSetting==false)
        {
	        // Widget placement by the host: report success and close the configuration screen.
	        Intent resultValue = new Intent();
	        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
	        setResult(RESULT_OK, resultValue);
	        
	        //add app widget id to preference
	        saveAppWidgetId(SmsAppWidgetConfigure.this, mAppWidgetId);	        
	        
	        // finish() only schedules the close, so the rest of onCreate still runs and the
	        // preference screen is still built.
	        finish();

        }

        addPreferencesFromResource(R.xml.appwidget_preferences);
        // Runs after inflation so the show-mode list takes its entries and titles from the
        // resources returned by getResources.
        resetString();
        setTitle(R.string.widget_configure_title);
        initListSummary();
        
        mSharedPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener()       
        {
			@Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	    		initListSummary();
            }
        };
        // Each change to the default preferences reruns initListSummary, so a newly chosen list
        // entry shows as its summary.
        PreferenceHelper.getDefPref(this).registerOnSharedPreferenceChangeListener(mSharedPreferenceListener);

    }
    
    private void resetString() {
    	ListPreference showModePref = (ListPreference)findPreference("pref_key_appwidget_show_mode");
    	showModePref.setEntries(getResources().getStringArray(R.array.pref_entries_appwidget_show_what));
    	showModePref.setTitle(R.string.pref_title_appwidget_show_what);
    	showModePref.setDialogTitle(R.string.pref_title_appwidget_show_what);
	}
    
	@Override
	public Resources getResources() {
    	// Every resource lookup made through this activity goes to the LanguageManager resources
    	// instead of the default ones.
    	return LanguageManager.getLangResources();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sends the settings-changed action every time the screen is destroyed, whether or not any
		// value changed.
		Intent intent = new Intent(SmsAppWidgetConfigure.this, SmsAppWidgetService.class);
		intent.setAction("com.caltelix.msg.transaction.SmsAppWidgetService.SETTINGS_CHANGED");
        startService(intent);
        PreferenceHelper.getDefPref(this).unregisterOnSharedPreferenceChangeListener(mSharedPreferenceListener);
	}
        
    private void initListSummary()
    {
        // Walks every stored key, not just the keys on this screen; a key with no matching
        // preference gives null, which the instanceof test skips.
        Map<String, ?> prefs = getPreferenceScreen().getSharedPreferences().getAll();
        for (Map.Entry<String, ?> prefEntrie : prefs.entrySet()) {
            Preference pref = findPreference(prefEntrie.getKey());
            if (pref instanceof ListPreference) { //only list preferences show their selected entry as summary
                ListPreference listPref = (ListPreference) pref;
                pref.setSummary(listPref.getEntry());
            }
        }
        
    }
    
	/**
	 * Widget ids live in their own private file, apart from the default preferences that hold the
	 * display settings.
	 */
	public static synchronized SharedPreferences getIdsSharedPresInstance(Context context) {
		 return context.getSharedPreferences("com.caltelix.msg.ui.IDS_PREFS"
	                , Context.MODE_PRIVATE);
	}
    
    public static String getWidgetMode(Context context) {
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "1" when no show mode has been stored yet.
        String showPref = sharedPreferences.getString(
                "pref_key_appwidget_show_mode",
                "1");
        
        return showPref;		
	}
    
	static public void saveAppWidgetId(Context context, int id) {
        SharedPreferences prefs = getIdsSharedPresInstance(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // The key is the id's decimal text and the value is the id itself, so id 42 is stored as
        // "42" -> 42, and saving it again overwrites the same entry.
        prefsEditor.putInt(id+"", id);
        prefsEditor.commit();
    }
    
	public static void deleteAppWidgetIds(Context context, int[] appWidgetIds) {
        // A null array changes nothing, and removing an id that is not stored has no effect.
        if (appWidgetIds != null) {
            SharedPreferences prefs = getIdsSharedPresInstance(context);
            SharedPreferences.Editor prefsEditor = prefs.edit();
	        for (int i=0; i<appWidgetIds.length; i++) {
                prefsEditor.remove(appWidgetIds[i]+"");
            }
            prefsEditor.commit();           
        }	    
	}
	
	public static void clearAppWidgetIds(Context context) {
        SharedPreferences prefs = getIdsSharedPresInstance(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.clear();
        prefsEditor.commit();	    
	}
	
	public static boolean hasAppWidgetIds(Context context) {
        SharedPreferences prefs = getIdsSharedPresInstance(context);
        // True as soon as the id file holds any entry at all.
        if (prefs.getAll().isEmpty()) {
        	return false;   
        } else {
        	return true;
        }
	}	
	
	public static int[] loadAllAppWidgetIds(Context context) {
		SharedPreferences prefs = getIdsSharedPresInstance(context);
		@SuppressWarnings("unchecked")
    	HashMap<String, Integer> prefsContains = null;
		try {
			// If the map from getAll cannot be cast, the whole id store is wiped and an empty
			// array is returned.
			prefsContains = (HashMap<String, Integer>)prefs.getAll();
		} catch (Exception e) {
			prefs.edit().clear().commit();
			return new int[]{};
		}
	    Set<Map.Entry<String, Integer>> entries = prefsContains.entrySet();
	    int i=0;
	    int len = entries.size();
	    int[] appWidgetIds = new int[len];
        for (Map.Entry<String, Integer> entry : entries) {
        	appWidgetIds[i] = entry.getValue();
        	// Stops once the array is full so the loop cannot write past its length; the order
        	// follows the map's iteration, not the id values.
        	if (++i>=len) {
        		break;
        	}
        }
        return appWidgetIds;
	}	

}
