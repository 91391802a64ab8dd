/*
 * Copies a MrBeanMsg's content into a new Feedback whose email is LocalStorage's default account
 * name, then sends it through XmppClient as a feedback message.
 */
package com.caltelix.msg.cloud.task;

import client.core.model.Event;
import client.core.model.Task;

import com.caltelix.msg.cloud.XmppClient;
import com.caltelix.msg.cloud.data.Feedback;
import com.caltelix.msg.cloud.data.MrBeanMsg;
import com.caltelix.storage.LocalStorage;

public class CaltelixSendMrBeanMsgTask extends Task {
	private Feedback mFeedbackMsg = null;

	public CaltelixSendMrBeanMsgTask(MrBeanMsg mrBeanMsg) {
		mFeedbackMsg = new Feedback();
		mFeedbackMsg.setContent(mrBeanMsg.getContent());
		// The account name is read when the task is constructed, not when it runs.
		mFeedbackMsg.setEmail(LocalStorage.getInstance().getDefaultAccountName());
	}

	@Override
	protected Event process() {
		return XmppClient.getInstance().sendFeedbackMessage(mFeedbackMsg);
	}
}
