/*
 * Shows the other preferences from preferences_other. The theme and language entries get their
 * titles and summaries from string resources at creation. Clicks on those two entries open
 * ThemeShop and LangList; any other click goes to the default handling.
 */
package com.caltelix.msg.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.caltelix.msg.R;

public class PreferenceOtherActivity extends BasePreferenceActivity {
    private Preference mLangPref;
    private Preference mThemePref;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setTitle(R.string.preferences_title);
        addPreferencesFromResource(R.xml.preferences_other);

        // These are kept so onPreferenceTreeClick can match clicks by identity. They must be
        // looked up after addPreferencesFromResource, or they would be null.
        mThemePref = findPreference("pref_key_theme");
        mLangPref = findPreference("pref_key_language");
        resetPreferenceString();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        boolean handled = false;
        // Returning true marks the click handled, so the default handling does not also run for
        // it.
        if (preference == mThemePref) {
            startActivity(new Intent(this, ThemeShop.class));
            handled = true;
        } else if (preference == mLangPref) {
            startActivity(new Intent(this, LangList.class));
            handled = true;
        } else {
            handled = super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        return handled;
    }

    private void resetPreferenceString() {
        // Theme Shop
        Preference pref_key_theme = findPreference("pref_key_theme");
        pref_key_theme.setTitle(getString(R.string.pref_title_pref_theme));
        pref_key_theme.setSummary(getString(R.string.pref_summary_theme));

        // Language List
        Preference pref_key_language = findPreference("pref_key_language");
        pref_key_language.setTitle(getString(R.string.pref_title_lang));
        pref_key_language.setSummary(getString(R.string.pref_summary_lang));
    }
}
