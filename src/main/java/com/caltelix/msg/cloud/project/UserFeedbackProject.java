/*
 * Sends the user's feedback after login. On success it clears the stored feedback message; on
 * failure it leaves the message in storage and just ends.
 */
package com.caltelix.msg.cloud.project;

import client.core.model.Event;
import client.core.model.EventHandler;
import client.core.model.Task;
import client.core.model.project.Launcher;

import com.caltelix.msg.cloud.data.Feedback;
import com.caltelix.msg.cloud.event.EeFeedback;
import com.caltelix.msg.cloud.event.EsFeedback;
import com.caltelix.msg.cloud.event.EsReportDeviceStatus;
import com.caltelix.msg.cloud.task.CaltelixFeedbackTask;
import com.caltelix.storage.LocalStorage;

public class UserFeedbackProject extends UserLoginProject {

	/**
	 * Null until setFeedback is called; the task launched on the device status report takes
	 * whatever value is here at that moment.
	 */
	private Feedback mFeedback = null;
	
	public UserFeedbackProject() {
		setId("user-feedback");
		setDesc("意见反馈");
		
		disableAutoFinish();
		
		addLauncher(new Launcher(EsReportDeviceStatus.class) {
			@Override
			public Task tryLaunch(Event event) {
				return new CaltelixFeedbackTask(mFeedback);
			}
		});
		
		addEventHandler(EsFeedback.class, new EventHandler() {
			@Override
			public void onHandleEvent(Event event) {
				// Cleared before finish, so the stored copy is gone by the time the project ends.
				LocalStorage.getInstance().removeUserFeedbackMsg();
				finish();
			}
		});

		addEventHandler(EeFeedback.class, new EventHandler() {
			@Override
			public void onHandleEvent(Event event) {
				finish();
			}
		});
	}
	
	public void setFeedback(Feedback fb) {
		mFeedback = fb;
	}
	
}
