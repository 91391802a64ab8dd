/*
 * Requests a release type for an email through XmppClient; the only constructor replaces both
 * field defaults (stable release, empty email) with its arguments.
 */
package com.caltelix.msg.cloud.task;

import client.core.model.Event;
import client.core.model.Task;

import com.caltelix.msg.cloud.XmppClient;

public class CaltelixRequestVersionTypeTask extends Task {
	int mReleaseType = XmppClient.RELEASE_TYPE_STABLE;
	String mEmail = "";

	public CaltelixRequestVersionTypeTask(int rrType, String eemail) {
		mReleaseType = rrType;
		mEmail = eemail;
	}

	@Override
	protected Event process() {
		return XmppClient.getInstance().requestVersionType(mReleaseType, mEmail);
	}
}
