package com.caltelix.msg.security;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.caltelix.msg.MmsApp;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.util.PreferenceHelper;

/**
 * Stores and checks the app lock pattern. A pattern is the order of the touched cells of the 3x3
 * grid, cells numbered 0 to 8 row by row, written as a string of digits ("0125"). Only a hash of
 * it is kept in the app's preferences; it is never mirrored into the settings backup.
 */
public class LockPatternUtils {
	private static final String TAG = "LockPatternUtils";

	/** A pattern must touch at least this many different cells. */
	public static final int MIN_PATTERN_SIZE = 4;

	private static final String KEY_LOCK_PATTERN = "pref_key_lock_pattern_hash";
	private static final String KEY_VISIBLE_PATTERN = "pref_key_lock_pattern_visible_pattern_enable";
	private static final String KEY_TACTILE_FEEDBACK = "pref_key_lock_pattern_tactile_feedback_enable";

	/**
	 * A valid pattern has MIN_PATTERN_SIZE or more cells, each 0 to 8, none touched twice.
	 */
	public static boolean isValidPattern(String pattern) {
		// Nine distinct cells exist, so a longer string must repeat one.
		if (pattern == null || pattern.length() < MIN_PATTERN_SIZE || pattern.length() > 9) {
			return false;
		}
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			// indexOf(c) != i means c already appeared earlier. For example, "0120" fails at index
			// 3, because indexOf('0') is 0.
			if (c < '0' || c > '8' || pattern.indexOf(c) != i) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Saves the pattern's hash; an invalid pattern is refused and the stored one kept.
	 */
	public static boolean saveLockPattern(Context context, String pattern) {
		if (!isValidPattern(pattern)) {
			Log.d(TAG, "refused pattern of " + (pattern == null ? 0 : pattern.length()) + " cells");
			return false;
		}
		// Only the MD5 checksum is stored, never the digits. commit() writes before returning, so
		// savedPatternExists right after sees the new hash.
		PreferenceHelper.getDefPref(context).edit()
				.putString(KEY_LOCK_PATTERN, CommonLib.calcMd5Checksum(pattern)).commit();
		return true;
	}

	public static boolean savedPatternExists(Context context) {
		// A missing or empty stored hash both count as no pattern.
		return !TextUtils.isEmpty(PreferenceHelper.getDefPref(context).getString(KEY_LOCK_PATTERN, null));
	}

	/**
	 * True when a pattern is saved and the given one is the same.
	 */
	public static boolean checkPattern(Context context, String pattern) {
		String saved = PreferenceHelper.getDefPref(context).getString(KEY_LOCK_PATTERN, null);
		// With no saved hash nothing can match, and an empty drawing is refused before hashing.
		if (TextUtils.isEmpty(saved) || TextUtils.isEmpty(pattern)) {
			return false;
		}
		// The drawing must be hashed with the same checksum as saveLockPattern. Changing either
		// one makes every saved pattern fail.
		return saved.equals(CommonLib.calcMd5Checksum(pattern));
	}

	/**
	 * Forgets the saved pattern (the lock was switched off).
	 */
	public static void flushPattern() {
		// Uses the application context, so no caller context is needed. Afterwards
		// savedPatternExists is false until a pattern is chosen again.
		PreferenceHelper.getDefPref(MmsApp.getApplication()).edit().remove(KEY_LOCK_PATTERN).commit();
	}

	/** Whether the touched cells are shown while drawing. */
	public static boolean isVisiblePatternEnabled(Context context) {
		// When unset, cells are shown while drawing (true) and feedback is off (false).
		return PreferenceHelper.getDefPref(context).getBoolean(KEY_VISIBLE_PATTERN, true);
	}

	/** Whether each touched cell gives haptic feedback. */
	public static boolean isTactileFeedbackEnabled(Context context) {
		return PreferenceHelper.getDefPref(context).getBoolean(KEY_TACTILE_FEEDBACK, false);
	}
}
