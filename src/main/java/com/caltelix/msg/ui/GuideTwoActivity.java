package com.caltelix.msg.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.caltelix.msg.R;

/**
 * Second guide step, where the user picks how the main screen opens: page 0 the conversations,
 * page 1 the folders (the page index is MessageUtils' view id).
 */
public class GuideTwoActivity extends GuideBaseActivity {

	/**
	 * MODE_NAMES and MODE_DESCS run in parallel by page index, so they must have the same length.
	 */
	private static final int[] MODE_NAMES = { R.string.conversation_mode, R.string.box_mode };
	private static final int[] MODE_DESCS = { R.string.guide_mode_conversation_desc,
			R.string.guide_mode_box_desc };

	/** The page on screen; starts at the stored choice, before the layout reports any page. */
	private int mSelected = 0;

	public static Intent getLaunchIntent(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, GuideTwoActivity.class);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPreActivityIntent(GuideOneActivity.getLaunchIntent(this));
		// Unlike step three, this step has a following activity.
		setNextActivityIntent(GuideThreeActivity.getLaunchIntent(this));
		setShowAnimationFlag(true);
		setTitleStepText(getString(R.string.guide_step, Integer.valueOf(2)));
		for (int i = 0; i < MODE_NAMES.length; i++) {
			TextView page = (TextView) getLayoutInflater().inflate(R.layout.guide_folder, null);
			page.setText(MODE_DESCS[i]);
			addScrollView(page);
		}
		// The stored view id is used directly as the page index. A value outside 0..1 is ignored
		// by onScrollViewChanged, so mSelected stays 0.
		int current = MessageUtils.getCurentViewId(this);
		onScrollViewChanged(current);
		snapToScreenView(current);
	}

	@Override
	protected void onScrollViewChanged(int which) {
		if (which < 0 || which >= MODE_NAMES.length) return;
		mSelected = which;
		setTitleStepDescText(getString(R.string.guide_view_mode_pref) + getString(MODE_NAMES[which]));
	}

	@Override
	protected void saveCurrentSettings() {
		// The page index is stored as the view id, so page order must match MessageUtils' ids.
		MessageUtils.setCurentViewId(this, mSelected);
	}
}
