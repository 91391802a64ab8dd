/*
 * Registers a new account through XmppClient, sending the given password with the client's
 * essential attributes plus a "source" entry of "1", and returns the resulting event.
 */
package com.caltelix.msg.cloud.task;

import client.core.model.Event;
import client.core.model.Task;

import com.caltelix.msg.cloud.Log;
import com.caltelix.msg.cloud.XmppClient;
import com.caltelix.msg.phone.ClientInfo;

import java.util.HashMap;

public class CaltelixCreateUserTask extends Task {
	String mPassword = null;

	public CaltelixCreateUserTask(String password) {
		mPassword = password;
	}

	@Override
	protected Event process() {
		Log.e("CreateUserTask", "REGISTER");
		HashMap<String, String> attrs = ClientInfo.getInstance().getEssentialAttrs();
		// Any existing "source" entry in the map returned by ClientInfo is overwritten.
		attrs.put("source", "1");
		return XmppClient.getInstance().createAccount("1", mPassword, attrs);
	}
}
