/*
 * Drives the lock-pattern screens and LockPatternUtils under Robolectric: drawing a pattern twice
 * on ChooseLockPattern saves it, and ConfirmLockPattern then accepts only that pattern. The draw
 * helper finds the grid's nine cell Buttons by walking the view tree, clicks them in the pattern's
 * digit order and presses OK. One test follows the whole path: switching the lock on in the
 * settings starts the choice screen, and IntentWatcherService, which reads lines appended to the
 * file named by the LOGCAT_BUFFER environment variable, starts the confirm screen once the log
 * shows the app being launched. Preferences are reset before and after each test, so a saved
 * pattern never carries over.
 */
package com.caltelix.msg.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.R;
import com.caltelix.msg.provider.ProviderTests;
import com.caltelix.msg.ui.ComposeTests;
import com.caltelix.msg.ui.PreferenceAdvancedActivity;
import com.caltelix.msg.util.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

@RunWith(AppTestRunner.class)
public class LockPatternTest {
	private Context mContext;

	@Before
	public void setUp() throws Exception {
		mContext = RuntimeEnvironment.getApplication();
		// Clears any saved pattern and lock flag, so each test starts with no lock.
		ProviderTests.resetPreferences();
	}

	/** PreferenceHelper keeps one instance for the whole test process: no lock for later tests. */
	@After
	public void tearDown() throws Exception {
		ProviderTests.resetPreferences();
	}

	/** Draws the pattern on the screen's grid of nine cells, then presses OK. */
	private static void draw(Activity screen, String pattern) {
		// The cells are listed in view-tree order, and each pattern character is a digit used as
		// an index into that list.
		ArrayList<Button> cells = new ArrayList<Button>();
		collect((ViewGroup) screen.findViewById(R.id.pattern_grid), cells);
		// collect keeps only Buttons, so any other Button inside the grid would break this count
		// of nine and shift the indexes.
		assertEquals(9, cells.size());
		for (int i = 0; i < pattern.length(); i++) {
			// Example: "0125" clicks cells 0, 1, 2 and 5 in that order. A character outside '0' to
			// '8' indexes past the list and throws.
			cells.get(pattern.charAt(i) - '0').performClick();
		}
		screen.findViewById(R.id.btn_ok).performClick();
	}

	/**
	 * Depth-first, in child order, so a cell's index follows its place in the layout. Views that
	 * are neither Buttons nor groups are skipped.
	 */
	private static void collect(ViewGroup group, ArrayList<Button> cells) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof Button) {
				cells.add((Button) child);
			} else if (child instanceof ViewGroup) {
				collect((ViewGroup) child, cells);
			}
		}
	}

	/** The settings' lock: a pattern drawn twice is saved, and the lock then opens only on it. */
	@Test
	public void chosenPatternIsAskedFor() {
		ChooseLockPattern choose = Robolectric.buildActivity(ChooseLockPattern.class).setup().get();
		// The first drawing is only kept as a candidate. The second, identical one saves it and
		// finishes the screen with RESULT_OK.
		draw(choose, "0125");
		draw(choose, "0125");
		assertTrue(choose.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(choose).getResultCode());

		ConfirmLockPattern confirm = Robolectric.buildActivity(ConfirmLockPattern.class).setup().get();
		// A wrong pattern leaves the confirm screen open and shows the wrong-pattern text, and a
		// later right one still finishes it.
		draw(confirm, "0124");
		assertFalse(confirm.isFinishing());
		assertEquals(mContext.getString(R.string.lockpattern_wrong),
				((TextView) confirm.findViewById(R.id.top_text)).getText().toString());
		draw(confirm, "0125");
		assertTrue(confirm.isFinishing());
	}

	/**
	 * The lock switched on in the settings: its pattern is chosen, and when the launcher then
	 * starts the app, the watcher reads the start in the device's log and asks for the pattern.
	 */
	@Test
	public void chosenPatternIsAskedForOnStart() throws Exception {
		PreferenceAdvancedActivity settings = Robolectric.buildActivity(PreferenceAdvancedActivity.class)
				.setup().get();
		((CheckBoxPreference) settings.findPreference("pref_key_lock_pattern_enable"))
				.performClick(settings.getPreferenceScreen());
		Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The intent that the checkbox click started is reused, so the choice screen receives
		// whatever the settings put in it.
		ChooseLockPattern choose = Robolectric.buildActivity(ChooseLockPattern.class, started).setup().get();
		draw(choose, "0125");
		draw(choose, "0125");

		// LOGCAT_BUFFER must be set, or new File(null) throws. Deleting the file leaves only the
		// lines this test writes for the watcher to read.
		File log = new File(System.getenv("LOGCAT_BUFFER"));
		log.getParentFile().mkdirs();
		log.delete();
		// The launcher is reported as the top task before the watcher is created.
		showTop("com.android.launcher", "com.android.launcher2.Launcher");
		// A service start must already be queued here, and it must be the watcher.
		Intent service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(IntentWatcherService.class.getName(), service.getComponent().getClassName());
		ServiceController<IntentWatcherService> watcher =
				Robolectric.buildService(IntentWatcherService.class, service).create();
		try {
			// The watcher first has to read the launcher's line. The trailing space in the match
			// keeps it from matching a longer package name that begins the same way.
			deviceLog(log, "Displayed com.android.launcher/com.android.launcher2.Launcher");
			waitForLog("packageName=com.android.launcher ");
			// The app becomes the top task and its launcher start is logged, which is what makes
			// the watcher ask for the pattern.
			showTop("com.caltelix.msg", "com.caltelix.msg.ui.ConversationList");
			deviceLog(log, "START {act=android.intent.action.MAIN cat=[android.intent.category.LAUNCHER] "
					+ "flg=0x10200000 cmp=com.caltelix.msg/.ui.ConversationList} from pid 1234");
			Intent lock = ComposeTests.nextStarted();
			assertNotNull(lock);
			ConfirmLockPattern confirm = Robolectric.buildActivity(ConfirmLockPattern.class, lock).setup().get();
			assertEquals(mContext.getString(R.string.lockpattern_confirm_header),
					((TextView) confirm.findViewById(R.id.top_text)).getText().toString());
			draw(confirm, "0125");
			assertTrue(confirm.isFinishing());
		} finally {
			// Destroyed in finally, so a failed assert does not leave the watcher running.
			watcher.destroy();
		}
	}

	/** What the device's activity manager reports as its top task. */
	private void showTop(String pkg, String cls) {
		// setTasks replaces the whole task list with this one entry.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, cls);
		Shadows.shadowOf((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	/** A line the activity manager writes to the device's log now, in logcat's time form. */
	private static void deviceLog(File log, String text) throws Exception {
		// Opened in append mode, so earlier lines stay in the file, and closed after each line, so
		// the line is written out before the watcher reads on. The stamp uses the watcher's own
		// LOG_TIME_STAMP_FORMAT.
		FileWriter out = new FileWriter(log, true);
		out.write(IntentWatcherService.LOG_TIME_STAMP_FORMAT.format(new Date())
				+ " I/ActivityManager(  321): " + text + "\n");
		out.close();
	}

	/**
	 * Polls the watcher's own log output up to 100 times, 50 ms apart (about five seconds), and
	 * fails if the text never shows up.
	 */
	private static void waitForLog(String text) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IntentWatcherService")) {
				if (item.msg.contains(text)) {
					return;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the watcher never read: " + text);
	}

	/** Two different drawings are not saved; the user starts over. */
	@Test
	public void mismatchedConfirmationSavesNothing() {
		ChooseLockPattern choose = Robolectric.buildActivity(ChooseLockPattern.class).setup().get();
		draw(choose, "0125");
		// The second drawing differs from the first, so the screen stays open for a new attempt
		// and nothing is saved.
		draw(choose, "0126");
		assertFalse(choose.isFinishing());
		assertFalse(LockPatternUtils.savedPatternExists(mContext));
	}

	/** Fewer than four cells, or a cell twice, is refused and the saved pattern kept. */
	@Test
	public void shortOrRepeatedPatternIsRefused() {
		// "012" has three cells, "01210" repeats cells, and "0129" names a cell 9 that the grid of
		// nine (0 to 8) does not have. Each is refused and "3476" stays saved, while its prefix
		// "347" does not match.
		assertTrue(LockPatternUtils.saveLockPattern(mContext, "3476"));
		assertFalse(LockPatternUtils.saveLockPattern(mContext, "012"));
		assertFalse(LockPatternUtils.saveLockPattern(mContext, "01210"));
		assertFalse(LockPatternUtils.saveLockPattern(mContext, "0129"));
		assertTrue(LockPatternUtils.checkPattern(mContext, "3476"));
		assertFalse(LockPatternUtils.checkPattern(mContext, "347"));
	}

	/** Leaving the choice without a pattern switches the lock off again. */
	@Test
	public void cancelledChoiceTurnsLockOff() {
		// The flag is switched on first, so that the cancel is what turns it off. The read uses a
		// default of true, so a removed key would fail the assert as well.
		PreferenceHelper.getDefPref(mContext).edit().putBoolean("pref_key_lock_pattern_enable", true).commit();
		ChooseLockPattern choose = Robolectric.buildActivity(ChooseLockPattern.class).setup().get();
		choose.findViewById(R.id.btn_cancel).performClick();
		assertTrue(choose.isFinishing());
		assertFalse(PreferenceHelper.getDefPref(mContext).getBoolean("pref_key_lock_pattern_enable", true));
	}

	/** A flushed pattern (lock switched off) is not asked for. */
	@Test
	public void flushedPatternIsNotAskedFor() {
		LockPatternUtils.saveLockPattern(mContext, "0125");
		// Once the pattern is flushed, checking it fails and the confirm screen finishes at once,
		// having nothing to ask for.
		LockPatternUtils.flushPattern();
		assertFalse(LockPatternUtils.checkPattern(mContext, "0125"));
		ConfirmLockPattern confirm = Robolectric.buildActivity(ConfirmLockPattern.class).setup().get();
		assertTrue(confirm.isFinishing());
	}
}
