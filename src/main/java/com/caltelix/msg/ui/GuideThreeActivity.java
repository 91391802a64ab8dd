package com.caltelix.msg.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.caltelix.msg.R;
import com.caltelix.msg.util.PreferenceHelper;

/**
 * Last guide step, where the user picks how messages are shown: page 0 as bubbles, page 1 as a
 * list. Going on from here ends the guide as the skip does: the database copy on first run,
 * else the conversation list.
 */
public class GuideThreeActivity extends GuideBaseActivity {

	/**
	 * VIEW_NAMES and VIEW_DESCS run in parallel by page index, so they must have the same length.
	 */
	private static final int[] VIEW_NAMES = { R.string.bubble_mode, R.string.guide_view_list };
	private static final int[] VIEW_DESCS = { R.string.guide_view_bubble_desc, R.string.guide_view_list_desc };

	/** The page on screen; starts at the stored choice, before the layout reports any page. */
	private int mSelected = 0;

	public static Intent getLaunchIntent(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, GuideThreeActivity.class);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPreActivityIntent(GuideTwoActivity.getLaunchIntent(this));
		setShowAnimationFlag(true);
		setTitleStepText(getString(R.string.guide_step, Integer.valueOf(3)));
		// Pages are added in index order, so a page's index is its choice: 0 for bubbles, 1 for
		// the list.
		for (int i = 0; i < VIEW_NAMES.length; i++) {
			TextView page = (TextView) getLayoutInflater().inflate(R.layout.guide_compose, null);
			page.setText(VIEW_DESCS[i]);
			addScrollView(page);
		}
		int current = MessageUtils.isBubbleView(this) ? 0 : 1;
		// This is called directly so that mSelected and the title match the stored choice even
		// before any scroll reports a page.
		onScrollViewChanged(current);
		snapToScreenView(current);
	}

	@Override
	protected void onScrollViewChanged(int which) {
		// An out-of-range page is ignored, and the last valid choice is kept.
		if (which < 0 || which >= VIEW_NAMES.length) return;
		mSelected = which;
		setTitleStepDescText(getString(R.string.guide_msg_view_pref) + getString(VIEW_NAMES[which]));
	}

	@Override
	protected void saveCurrentSettings() {
		// The value is true only when page 0, the bubbles, is selected.
		PreferenceHelper.putDefPrefSetting(this, "pref_key_bubble_view", mSelected == 0);
	}

	/**
	 * There is no further step: the guide ends here.
	 */
	@Override
	protected void slipToNext() {
		// The intent comes from getLastStepJumpIntent, not setNextActivityIntent, because this
		// step has no next page.
		slipToNext(getLastStepJumpIntent(this));
		saveAndQuitAllGuide();
	}
}
