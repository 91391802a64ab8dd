/*
 * Shows the service preferences from preferences_caltelix_services. Its text comes from
 * LanguageManager's resources, because getResources is overridden and getString goes through it.
 * On creation it builds a TabMenu, choosing the pro menu layout when MmsApp.IS_PRO_KEY_INSTALLED
 * is set, and sends item clicks to the int overload of onOptionsItemSelected. Shared preference
 * changes are listened for only between onResume and onPause. A confirm dialog with id 3 clears
 * the app's recent search suggestions.
 */
package com.caltelix.msg.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;

import com.caltelix.msg.MmsApp;
import com.caltelix.msg.R;
import com.caltelix.msg.language.LanguageManager;
import com.caltelix.msg.widget.TabMenu;

public class PreferenceCaltelixServiceActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener{
    private Preference mClearHistoryPref;
    private TabMenu mTabMenu;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setTitle(R.string.pref_caltelix_services);
        addPreferencesFromResource(R.xml.preferences_caltelix_services);
        
        resetPreferenceString();
        if (MmsApp.IS_PRO_KEY_INSTALLED)
        {
    		mTabMenu = new TabMenu(this, R.menu.tabmenu_message_preference_pro);
        }
        else 
        {
    		mTabMenu = new TabMenu(this, R.menu.tabmenu_message_preference);
		}
		// Clicks arrive as menu ids, not MenuItem objects, which is why the int overload below
		// receives them.
		mTabMenu.setOnMenuItemClickListener(new TabMenu.OnMenuItemClickListener() {
			
			@Override
			public void onMenuItemClick(int menuId)
			{
				onOptionsItemSelected(menuId);
			}
		});
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
         // One placeholder item keeps the menu non-empty so the menu key reaches onMenuOpened.
         menu.add("menu");
         return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) 
	{
		// Each menu key press switches the TabMenu between shown at the bottom of the list and
		// dismissed. Returning false keeps the system menu closed.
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
		return false;
	}
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Resources are taken from the language manager so the chosen
     * language applies to this screen.
     */
    @Override
    public Resources getResources() {
        return LanguageManager.getLangResources();
    }
    
	@Override
    protected void onResume() {
        super.onResume();
        // The listener is registered in onResume and removed in onPause, so
        // onSharedPreferenceChanged runs only while the screen is in the foreground. The two calls
        // must stay paired, or this activity stays registered after it leaves the screen.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }
    
    /**
     * Returns true for menu_to_back_default, which does nothing further, and false for every other
     * id; for example, an unknown id 42 yields false.
     */
    public boolean onOptionsItemSelected(int item)
    {
    	boolean result = true;
    	switch (item) 
    	{
		case R.id.menu_to_back_default:
		{
			break;
		}
		default:
			result = false;
			break;
		}
    	return result;		
    }
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        boolean handled = false;
        // Matching is by identity. A click on mClearHistoryPref opens the confirm dialog and
        // counts as handled; any other preference goes to the default handling.
        if (preference == mClearHistoryPref) {
            showDialog(DIALOG_CONFIRM_CLEAR_SEARCH_HISTORY_ID);
            handled = true;
        } else {
            handled = super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        return handled;
    }
    
    private final int DIALOG_CONFIRM_CLEAR_SEARCH_HISTORY_ID = 3;
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog calls this once per id and reuses the returned dialog on later calls, so this
        // builder and its listener are created only once.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_CONFIRM_CLEAR_SEARCH_HISTORY_ID:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.confirm_clear_search_title)
                        .setMessage(R.string.confirm_clear_search_text)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        SearchRecentSuggestions recent = 
                                            ((MmsApp)getApplication()).getRecentSuggestions();
                                        // getRecentSuggestions may return null, and then OK does
                                        // nothing. Cancel has no listener and only closes the
                                        // dialog.
                                        if (recent != null) {
                                            recent.clearHistory();
                                        }
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .create();
                break;
            default:
                // Other ids go to the superclass, which returns null for ids it does not know.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.e("PreferenceCaltelixServiceActivity", "onSharedPreferenceChanged() KEY:" + key);
        findPreference(key);
    }
    
    //add for different language
	private void resetPreferenceString()
	{
		// The backup entry gets the same string as its title and its summary.
		Preference pref_key_sms_backup = findPreference("pref_key_sms_backup");
		pref_key_sms_backup.setTitle(getString(R.string.sms_backup));
		pref_key_sms_backup.setSummary(getString(R.string.sms_backup));
	}
    
}
