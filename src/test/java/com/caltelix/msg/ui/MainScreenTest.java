/*
 * Drives the main screen's user paths end to end under Robolectric: the first-start guide leading
 * to the thread list, the folders page, the menu key's TabMenu, a settings change, backup and
 * restore, and applying a theme. setUp prepares the app through ScreenTests, adds two inbox SMS
 * from different numbers, and takes the package's launch intent. Assertions read on-screen text
 * through ScreenTests.texts and provider rows through ProviderTests.dump. tearDown hands cleanup
 * back to ScreenTests.
 */
package com.caltelix.msg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.provider.Telephony;
import android.view.View;
import android.view.Window;
import android.view.WindowManagerGlobal;
import android.widget.Gallery;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.PackageResources;
import com.caltelix.msg.R;
import com.caltelix.msg.backup.BackupActivity;
import com.caltelix.msg.cloud.data.ThemeMetaInfo;
import com.caltelix.msg.provider.MessageSummary;
import com.caltelix.msg.provider.ProviderTests;
import com.caltelix.msg.util.PreferenceHelper;
import com.caltelix.msg.util.ThemeUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The main screen's jobs, from the app's start as a user goes. */
@RunWith(AppTestRunner.class)
public class MainScreenTest {
	/**
	 * The app context returned by ScreenTests.setUp, used for provider, package and preference
	 * calls.
	 */
	private Context mContext;
	/**
	 * The package's own launch intent, so tests start the app as the launcher would instead of
	 * naming the first activity.
	 */
	private Intent mLaunch;

	@Before
	public void setUp() throws Exception {
		mContext = ScreenTests.setUp();
		// One clock read gives the two messages a fixed order: the one 2000 ms back is older than
		// the one 1000 ms back.
		long now = System.currentTimeMillis();
		ProviderTests.addSms(Telephony.Sms.Inbox.CONTENT_URI, "5551234", "Hello there", now - 2000, 0);
		ProviderTests.addSms(Telephony.Sms.Inbox.CONTENT_URI, "5559876", "See you", now - 1000, 1);
		mLaunch = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
	}

	@After
	public void tearDown() throws Exception {
		ScreenTests.tearDown();
	}

	/**
	 * First start: the guide's three steps, the copy of the phone's messages, then the main
	 * screen lists the phone's threads; a later start goes straight there.
	 */
	@Test
	public void firstStartGoesThroughGuideAndCopyToThreads() throws Exception {
		// On a fresh start, ScreenTests.show lands on the first guide step, not the thread list.
		Activity shown = ScreenTests.show(mLaunch);
		for (Class<?> step : new Class<?>[] { GuideOneActivity.class, GuideTwoActivity.class,
				GuideThreeActivity.class }) {
			assertEquals(step, shown.getClass());
			shadowOf(shown).clickMenuItem(1); // "next"
			// ScreenTests.next returns the activity that the click started, so after three steps
			// shown is whatever follows the third guide screen.
			shown = ScreenTests.next();
		}
		// The reached activity is the failure message, so a wrong turn names the screen actually
		// shown.
		assertTrue(String.valueOf(shown), shown instanceof ConversationList);
		String texts = ScreenTests.texts(shown);
		assertTrue(texts, texts.contains("5551234") && texts.contains("Hello there"));
		assertTrue(texts, texts.contains("5559876") && texts.contains("See you"));

		// A second launch from the same intent skips the guide and goes straight to the threads.
		assertTrue(ScreenTests.show(mLaunch) instanceof ConversationList);
	}

	/** The folders page: tapping the inbox opens its messages. */
	@Test
	public void folderOpensWithItsMessages() throws Exception {
		// Index 1 of the folders page is the inbox, as the test's doc says; both seeded messages
		// must show there.
		Activity folder = ScreenTests.openFolder(ScreenTests.start(), 1);
		assertTrue(String.valueOf(folder), folder instanceof LabelMessageListActivity);
		String texts = ScreenTests.texts(folder);
		assertTrue(texts, texts.contains("Hello there") && texts.contains("See you"));
	}

	/** The menu key's TabMenu: its settings item opens the settings. */
	@Test
	public void tabMenuItemOpensItsScreen() throws Exception {
		ConversationList main = ScreenTests.start();
		// The TabMenu is searched among every root view WindowManagerGlobal knows, by its settings
		// item's id; if several roots hold that id, the last one found wins.
		main.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, null);
		View menu = null;
		for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
			View root = WindowManagerGlobal.getInstance().getRootView(name);
			if (root.findViewById(R.id.menu_preference) != null) {
				menu = root;
			}
		}
		menu.findViewById(R.id.menu_preference).performClick();
		Activity settings = ScreenTests.next();
		assertTrue(String.valueOf(settings), settings instanceof MessagingPreferenceActivity);
	}

	/** A setting changed on the advanced settings is stored and mirrored into the backup blob. */
	@Test
	public void changedSettingIsStoredAndMirroredForBackup() throws Exception {
		PreferenceAdvancedActivity settings = Robolectric.buildActivity(PreferenceAdvancedActivity.class)
				.setup().get();
		CheckBoxPreference counter = (CheckBoxPreference) settings.findPreference(
				"pref_key_show_message_counter");
		// The start state is read, not assumed, so the check holds whichever way the counter
		// starts; the click flips it.
		boolean before = counter.isChecked();
		counter.performClick(settings.getPreferenceScreen());
		assertEquals(!before, PreferenceHelper.isShowMessageCounter(mContext));
		JSONObject blob = new JSONObject(PreferenceHelper.getBackupSettingsData(mContext));
		// The backup blob stores the flag as an int: if it started on (before true), the click
		// turns it off and 0 is expected, otherwise 1.
		assertEquals(before ? 0 : 1, blob.getInt("pref_key_show_message_counter"));
	}

	/** A backup on the SD card, the messages lost, then its restore brings them back. */
	@Test
	public void backupThenRestoreBringsMessagesBack() throws Exception {
		ScreenTests.start();
		// Marks external storage mounted before the backup screen opens, since the backup goes to
		// the SD card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		BackupActivity backup = (BackupActivity) ScreenTests.show(new Intent(mContext, BackupActivity.class));
		backup.findViewById(R.id.btn_backup).performClick();
		// The backup asks for confirmation; its positive button starts the work, and settle waits
		// for it before the backups list is counted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ScreenTests.settle();
		assertEquals(1, backup.getListAdapter().getCount());

		// Both stores are emptied: the system SMS table, and the app's summary rows apart from
		// those whose type is 3.
		mContext.getContentResolver().delete(Telephony.Sms.CONTENT_URI, null, null);
		mContext.getContentResolver().delete(MessageSummary.CONTENT_URI, "type != 3", null);
		ScreenTests.settle();
		// An empty dump shows no body left in the system SMS table before the restore.
		assertEquals("", ProviderTests.dump(Telephony.Sms.CONTENT_URI, new String[] { "body" }, null));
		// Row 0 is the backup made above; tapping it asks to restore, and the positive button
		// confirms.
		backup.getListView().performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ScreenTests.settle();
		// The restore is checked on both sides: the app's summary rows and the system SMS table.
		String rows = ProviderTests.dump(MessageSummary.CONTENT_URI, new String[] { "text_body" }, null);
		assertTrue(rows, rows.contains("Hello there") && rows.contains("See you"));
		rows = ProviderTests.dump(Telephony.Sms.CONTENT_URI, new String[] { "body" }, null);
		assertTrue(rows, rows.contains("Hello there") && rows.contains("See you"));
	}

	/** Applying the black theme on the local themes screen changes what PackageResources serves. */
	@Test
	public void applyingBlackThemeChangesServedResources() throws Exception {
		// Read before the theme screen opens, so the later check proves a change rather than a
		// color that was already served.
		int before = PackageResources.getInstance().getColor(R.color.item_title);
		LocalThemeActivity themes = (LocalThemeActivity) ScreenTests.show(
				LocalThemeActivity.getLaunchIntent(mContext));
		Gallery gallery = (Gallery) themes.findViewById(R.id.gallery);
		// Selects by package name rather than position, so gallery order does not matter; if
		// nothing matches, the selection stays where it was.
		for (int i = 0; i < gallery.getCount(); i++) {
			if ("theme_black".equals(((ThemeMetaInfo) gallery.getItemAtPosition(i)).getPackageName())) {
				gallery.setSelection(i);
			}
		}
		themes.findViewById(R.id.btn_apply).performClick();
		assertEquals("theme_black", ThemeUtils.getCurrentTheme(mContext));
		// After applying, PackageResources serves the black theme's color for the same resource
		// id.
		assertEquals(0xFFF0F0F0, PackageResources.getInstance().getColor(R.color.item_title));
		assertTrue(before != 0xFFF0F0F0);
	}
}
