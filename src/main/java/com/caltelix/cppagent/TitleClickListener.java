package com.caltelix.cppagent;

import android.app.Activity;
import android.view.View;

/**
 * A tap on the test screen's title opens the agent over that screen.
 */
public class TitleClickListener implements View.OnClickListener {
	private Activity mActivity;

	public TitleClickListener(Activity activity) {
		mActivity = activity;
	}

	public void onClick(View v) {
		// Only logs while the agent is disabled or not initialized.
		AgentManager.open(mActivity);
	}
}
