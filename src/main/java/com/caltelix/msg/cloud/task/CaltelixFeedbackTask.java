/*
 * Sends the Feedback given at construction through XmppClient and returns the resulting event; the
 * feedback is passed on exactly as given, including null.
 */
package com.caltelix.msg.cloud.task;

import client.core.model.Event;
import client.core.model.Task;

import com.caltelix.msg.cloud.XmppClient;
import com.caltelix.msg.cloud.data.Feedback;

public class CaltelixFeedbackTask extends Task {
	Feedback mFeedback = null;

	public CaltelixFeedbackTask(Feedback feedback) {
		mFeedback = feedback;
	}

	@Override
	protected Event process() {
		return XmppClient.getInstance().sendFeedback(mFeedback);
	}
}
