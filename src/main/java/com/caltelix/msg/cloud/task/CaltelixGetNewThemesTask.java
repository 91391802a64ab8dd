/*
 * Fetches the available themes through XmppClient and returns that event as the task result.
 */
package com.caltelix.msg.cloud.task;

import client.core.model.Event;
import client.core.model.Task;

import com.caltelix.msg.cloud.XmppClient;

public class CaltelixGetNewThemesTask extends Task {
	@Override
	protected Event process() {
		return XmppClient.getInstance().getThemes();
	}
}
