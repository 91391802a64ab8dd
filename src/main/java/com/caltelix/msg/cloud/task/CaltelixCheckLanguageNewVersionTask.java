/*
 * Asks XmppClient for a newer language version and returns its event unchanged as the task result.
 */
package com.caltelix.msg.cloud.task;

import client.core.model.Event;
import client.core.model.Task;

import com.caltelix.msg.cloud.XmppClient;

public class CaltelixCheckLanguageNewVersionTask extends Task {
	@Override
	protected Event process() {
		return XmppClient.getInstance().checkLanguageNewVersion();
	}
}
