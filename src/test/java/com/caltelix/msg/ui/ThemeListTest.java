/*
 * Checks that picking a theme in ThemeList applies it and closes the list, then resets the stored
 * theme for later tests.
 */
package com.caltelix.msg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.R;
import com.caltelix.msg.cache.Cache;
import com.caltelix.msg.provider.ProviderTests;
import com.caltelix.msg.util.PreferenceHelper;
import com.caltelix.msg.util.ThemeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class ThemeListTest {

	/** PreferenceHelper and Cache keep their values for the whole test process: no theme after. */
	@After
	public void tearDown() throws Exception {
		// The theme is removed from the preferences and then reloaded into Cache; otherwise Cache
		// would still hold the black theme in the next test.
		Context context = RuntimeEnvironment.getApplication();
		PreferenceHelper.getDefPref(context).edit().remove("pref_key_theme").commit();
		Cache.getInstance().reloadCurrentThemeName(context);
		ProviderTests.resetPreferences();
	}

	/** The advanced settings' theme list: choosing the black theme applies it and closes the list. */
	@Test
	public void choosingThemeAppliesIt() {
		Context context = RuntimeEnvironment.getApplication();
		// need_init_db is set false before the screen is built, since this test runs no
		// ScreenTests.setUp of its own.
		PreferenceHelper.getDefPref(context).edit().putBoolean("need_init_db", false).commit();
		// setup() drives the activity through create, start, resume and visible.
		ThemeList screen = Robolectric.buildActivity(ThemeList.class).setup().get();
		ListAdapter adapter = screen.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			ThemeListAdapter.ThemeItem item = (ThemeListAdapter.ThemeItem) adapter.getItem(i);
			if ("theme_black".equals(item.mThemeValue)) {
				// Each row is built with getView and a null convertView, as the list would, so its
				// radio button is the one the user taps.
				View row = adapter.getView(i, null, screen.getListView());
				row.findViewById(R.id.btn_radio).performClick();
			}
		}
		assertEquals("theme_black", ThemeUtils.getCurrentTheme(context));
		assertTrue(screen.isFinishing());
	}
}
