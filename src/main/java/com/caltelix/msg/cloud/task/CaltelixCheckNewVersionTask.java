/*
 * Asks XmppClient whether a newer application version exists and returns that event as the task
 * result.
 */
package com.caltelix.msg.cloud.task;

import client.core.model.Event;
import client.core.model.Task;

import com.caltelix.msg.cloud.XmppClient;

public class CaltelixCheckNewVersionTask extends Task {
	@Override
	protected Event process() {
		return XmppClient.getInstance().checkNewVersion();
	}
}
