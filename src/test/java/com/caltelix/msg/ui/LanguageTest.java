/*
 * Checks that a language pack added to Robolectric's package manager appears on LangList and, once
 * tapped, becomes the stored language whose package and locale the language resources then serve.
 * installPack registers the package, its activity and the activity's intent filter before LangList
 * is built. tearDown puts back the default locale captured when the test instance was made and
 * resets the kept preferences, so later tests start from the same state.
 */
package com.caltelix.msg.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.ListView;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.PackageResources;
import com.caltelix.msg.language.LanguageManager;
import com.caltelix.msg.language.LanguageUtils;
import com.caltelix.msg.provider.ProviderTests;
import com.caltelix.msg.util.PreferenceHelper;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(AppTestRunner.class)
public class LanguageTest {
	private static final String PACK = "com.caltelix.msg.lang.fr";
	/**
	 * Read when the test instance is made, before the test body can switch the process-wide
	 * locale, so tearDown has the original to restore.
	 */
	private final Locale mDefault = Locale.getDefault();

	/** The chosen locale is process-wide (Locale.setDefault), as are the kept preferences. */
	@After
	public void tearDown() throws Exception {
		Locale.setDefault(mDefault);
		ProviderTests.resetPreferences();
	}

	/** An installed language pack is listed; choosing it stores it and the app serves its locale. */
	@Test
	public void choosingLanguagePackAppliesIt() throws Exception {
		Context context = ProviderTests.setUp();
		// Written with commit, which writes at once, so the flag is in place before LangList is
		// built below.
		PreferenceHelper.getDefPref(context).edit().putBoolean("need_init_db", false).commit();
		installPack();
		LangList screen = Robolectric.buildActivity(LangList.class).setup().get();
		ListView list = screen.getListView();
		// row 0 is the header tip, row 1 the pack
		assertEquals(3, list.getCount());
		// Tapping the pack's row is what stores the choice, which is read back through
		// LanguageUtils on the next line.
		shadowOf(list).performItemClick(1);
		assertEquals(PACK, LanguageUtils.getCurrentLang(context));
		// The served resources come from the pack itself: its own package context, and a
		// configuration whose locale is the fr given in the pack's meta-data.
		PackageResources res = (PackageResources) LanguageManager.getLangResources();
		assertEquals(PACK, res.getLangContext().getPackageName());
		assertEquals("fr", res.getConfiguration().locale.getLanguage());
	}

	/** A pack is a package with an activity for the list-languages action and locale meta-data. */
	private static void installPack() {
		// The two meta-data keys carry the pack's locale language and the name it is shown under.
		Bundle meta = new Bundle();
		meta.putString("com.caltelix.msg.lang.locale_language", "fr");
		meta.putString("com.caltelix.msg.display_name", "Français");
		PackageInfo pack = new PackageInfo();
		pack.packageName = PACK;
		pack.applicationInfo = new ApplicationInfo();
		pack.applicationInfo.packageName = PACK;
		pack.applicationInfo.metaData = meta;
		ActivityInfo activity = new ActivityInfo();
		activity.packageName = PACK;
		activity.name = PACK + ".LangActivity";
		activity.applicationInfo = pack.applicationInfo;
		// Installing the package alone is not enough: the activity and its filter for the
		// list-languages action are added too, since a pack is defined by that activity.
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(pack);
		pm.addOrUpdateActivity(activity);
		pm.addIntentFilterForActivity(new ComponentName(PACK, activity.name),
				new IntentFilter("com.caltelix.msg.action.list_languages"));
	}
}
