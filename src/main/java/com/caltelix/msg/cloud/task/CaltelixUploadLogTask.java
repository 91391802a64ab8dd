/*
 * Uploads a list of CaltelixLog entries through XmppClient and returns the resulting event.
 */
package com.caltelix.msg.cloud.task;

import client.core.model.Event;
import client.core.model.Task;

import com.caltelix.msg.cloud.XmppClient;
import com.caltelix.msg.cloud.data.CaltelixLog;

import java.util.ArrayList;

public class CaltelixUploadLogTask extends Task {
	/**
	 * The constructor always replaces this empty list with its argument, so a null argument leaves
	 * mLogs null.
	 */
	private ArrayList<CaltelixLog> mLogs = new ArrayList<CaltelixLog>();

	public CaltelixUploadLogTask(ArrayList<CaltelixLog> logs) {
		mLogs = logs;
	}

	@Override
	protected Event process() {
		return XmppClient.getInstance().sendLog(mLogs);
	}
}
