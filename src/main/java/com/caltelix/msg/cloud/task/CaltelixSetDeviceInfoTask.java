/*
 * Sends the list of changed client-info entries to the server through XmppClient.setClientInfo and
 * returns the resulting event.
 */
package com.caltelix.msg.cloud.task;

import client.core.model.Event;
import client.core.model.Task;

import com.caltelix.msg.cloud.XmppClient;

import java.util.ArrayList;

public class CaltelixSetDeviceInfoTask extends Task {
	ArrayList<String> mChanged = null;

	public CaltelixSetDeviceInfoTask(ArrayList<String> changed) {
		mChanged = changed;
	}

	@Override
	protected Event process() {
		return XmppClient.getInstance().setClientInfo(mChanged);
	}
}
