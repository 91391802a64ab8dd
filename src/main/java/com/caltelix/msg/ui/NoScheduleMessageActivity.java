/*
 * Shows an empty-state screen for scheduled messages, with a title button that creates a new
 * scheduled message. On each resume it checks for scheduled messages and, if any exist, opens
 * their list and finishes, so this screen stays up only while there are none.
 */
package com.caltelix.msg.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltelix.msg.MmsApp;
import com.caltelix.msg.R;
import com.caltelix.msg.util.ScheduleUtils;

public class NoScheduleMessageActivity extends BaseTitleActivity{
	private LinearLayout mNoSchedulAdLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.no_scheduled_message);
		TextView tv = (TextView)findViewById(R.id.no_scheduled_message);
		tv.setText(MessageUtils.getSmileText(getString(R.string.no_scheduled_message)));
		
		View composeView = MessageUtils.getTitleMenuNew(this, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ScheduleUtils.createScheduleMessage(NoScheduleMessageActivity.this);
			}
		});
		setLeftTitleView(composeView);
		View rightView = MessageUtils.getTitleMenuEmpty(this);
		addRightTitleView(rightView, false);
		
		setTitle(getString(R.string.time_message_title), Gravity.CENTER, 20);

		mNoSchedulAdLayout = (LinearLayout) findViewById(R.id.no_schedule_ad_layout);
		// The extra layout is hidden only when the pro key flag is set.
		if (MmsApp.IS_PRO_KEY_INSTALLED) {
			mNoSchedulAdLayout.setVisibility(View.GONE);
		} else {
			mNoSchedulAdLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(ScheduleUtils.hasScheduleMessage(this)){
			ScheduleUtils.toScheduleMessagesList(this, 1);
			// Finishing keeps this empty screen off the back stack once the list is shown.
			finish();
		}
	}
	
	
}
