package com.caltelix.msg.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.caltelix.msg.R;

/**
 * The app lock: asks for the saved pattern before the messages are shown. IntentWatcherService
 * starts it when the app (or a watched messaging app) comes to the front. Back does not pass the
 * lock: it goes to the home screen.
 */
public class ConfirmLockPattern extends Activity {
	private LockPatternGrid mGrid;
	private TextView mHeader;

	/**
	 * Starts the lock from a context outside any task (the watcher service).
	 */
	public static void startNotDefault(Context context) {
		Intent intent = new Intent(context, ConfirmLockPattern.class);
		// The watcher service has no task, so the activity needs a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Nothing to ask for when no pattern was ever chosen.
		if (!LockPatternUtils.savedPatternExists(this)) {
			finish();
			return;
		}
		setContentView(R.layout.confirm_lock_pattern);
		mHeader = (TextView) findViewById(R.id.top_text);
		mHeader.setText(R.string.lockpattern_confirm_header);
		mGrid = new LockPatternGrid((ViewGroup) findViewById(R.id.pattern_grid),
				LockPatternUtils.isVisiblePatternEnabled(this),
				LockPatternUtils.isTactileFeedbackEnabled(this));
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a drawing matching the saved hash passes. A wrong one clears the grid so
				// the user can draw again at once.
				if (LockPatternUtils.checkPattern(ConfirmLockPattern.this, mGrid.getPattern())) {
					setResult(RESULT_OK);
					finish();
				} else {
					mGrid.clear();
					mHeader.setText(R.string.lockpattern_wrong);
				}
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel only wipes the drawing. It does not leave the lock screen.
				mGrid.clear();
				mHeader.setText(R.string.lockpattern_confirm_header);
			}
		});
	}

	@Override
	public void onBackPressed() {
		Toast.makeText(this, R.string.confirm_lock_pattern_on_back_press_promt, Toast.LENGTH_SHORT).show();
		// Back opens the home screen instead of the screen underneath, so the messages stay
		// covered.
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(home);
		// Finishing drops this lock screen. The watcher service starts the lock again the next
		// time the app comes to the front.
		finish();
	}
}
