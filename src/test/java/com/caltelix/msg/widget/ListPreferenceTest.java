/*
 * Checks that a ListPreference reads its entries from the entryRes attribute, and that a picked
 * value both shows its entry and is stored in the default preferences.
 */
package com.caltelix.msg.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.R;

@RunWith(AppTestRunner.class)
public class ListPreferenceTest {

    @Test
    public void entriesComeFromEntryResAndThePickedEntryIsShown() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The constructor is called through reflection with the activity as its context; the
        // screen made from this manager gives the preference somewhere to persist.
        PreferenceManager manager = ReflectionHelpers.callConstructor(PreferenceManager.class,
                ClassParameter.from(Context.class, activity));
        PreferenceScreen screen = manager.createPreferenceScreen(activity);
        // No entries are set directly, so getEntry can only find them through the entryRes array.
        ListPreference pref = new ListPreference(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.entryRes, "@array/custom_font_type_list_ch").build());
        pref.setKey("pref_key_test_list");
        // Four values line up by index with the array, so "2" maps to entries[2].
        pref.setEntryValues(new CharSequence[] { "0", "1", "2", "3" });
        screen.addPreference(pref);

        // What the settings screens do once a value is picked: show its entry as the summary.
        pref.setValue("2");
        pref.setSummary(pref.getEntry());

        String[] entries = activity.getResources().getStringArray(R.array.custom_font_type_list_ch);
        assertEquals(entries[2], pref.getSummary());
        // The value is stored under the key because the preference was added to the screen first.
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("pref_key_test_list", null));
    }
}
