package com.caltelix.msg.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.caltelix.msg.R;
import com.caltelix.msg.util.PreferenceHelper;

/**
 * Chooses the app lock pattern: the user draws it, then draws it again to confirm, and it is
 * saved. Leaving without a saved pattern switches the lock off again, since a lock with no
 * pattern could not be opened.
 */
public class ChooseLockPattern extends Activity {
	private static final String TAG = "ChooseLockPattern";

	private LockPatternGrid mGrid;
	private TextView mHeader;
	private Button mConfirmButton;
	/** The first drawing, kept while the user draws it again; null in the first step. */
	private String mFirstPattern;

	/**
	 * Opens the screen from any context (the settings start it from the application context).
	 */
	public static void startDefault(Context context) {
		Intent intent = new Intent(context, ChooseLockPattern.class);
		// The settings call this with the application context, which has no task, so the flag is
		// needed. It is added for an activity context too.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_lock_pattern);
		mHeader = (TextView) findViewById(R.id.top_text);
		mGrid = new LockPatternGrid((ViewGroup) findViewById(R.id.pattern_grid),
				LockPatternUtils.isVisiblePatternEnabled(this),
				LockPatternUtils.isTactileFeedbackEnabled(this));
		mConfirmButton = (Button) findViewById(R.id.btn_ok);
		mConfirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPatternEntered(mGrid.getPattern());
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		restart(R.string.lockpattern_choose_header);
	}

	/**
	 * Goes back to the first step. The first drawing is forgotten and the grid cleared. headerId
	 * says why: the start, a too-short drawing or a mismatch.
	 */
	private void restart(int headerId) {
		mFirstPattern = null;
		mGrid.clear();
		mHeader.setText(headerId);
		mConfirmButton.setText(R.string.lockpattern_continue);
	}

	private void onPatternEntered(String pattern) {
		// First step. A drawing that fails isValidPattern starts over instead of being kept.
		if (mFirstPattern == null) {
			if (!LockPatternUtils.isValidPattern(pattern)) {
				restart(R.string.lockpattern_too_short);
				return;
			}
			mFirstPattern = pattern;
			mGrid.clear();
			mHeader.setText(R.string.lockpattern_draw_again);
			mConfirmButton.setText(R.string.lockpattern_confirm);
		} else if (mFirstPattern.equals(pattern)) {
			// Second step. Only an exact repeat of the first drawing is saved, and that drawing
			// already passed isValidPattern. Any other drawing falls through to the mismatch
			// restart below.
			LockPatternUtils.saveLockPattern(this, pattern);
			Log.d(TAG, "pattern saved");
			Toast.makeText(this, R.string.lockpattern_saved, Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
		} else {
			restart(R.string.lockpattern_mismatch);
		}
	}

	private void cancel() {
		// The lock is switched off only when no pattern exists. Cancelling a change of pattern
		// keeps the old pattern and leaves the lock on.
		if (!LockPatternUtils.savedPatternExists(this)) {
			PreferenceHelper.putDefPrefSetting(this, "pref_key_lock_pattern_enable", false);
			IntentWatcherService.stopIntentWatcherService(this);
		}
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackPressed() {
		cancel();
	}
}
