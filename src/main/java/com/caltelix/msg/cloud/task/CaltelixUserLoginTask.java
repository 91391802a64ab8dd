/*
 * Logs the given user's account in through the shared XmppClient: credentials are set first, then
 * login() runs. A true result yields EsLogin, a false result disconnects and yields EeLogin, and
 * an XMPPException yields EeSASLAuth without disconnecting.
 */
package com.caltelix.msg.cloud.task;

import client.core.model.Event;
import client.core.model.Task;

import com.caltelix.msg.cloud.Log;
import com.caltelix.msg.cloud.XmppClient;
import com.caltelix.msg.cloud.event.EeLogin;
import com.caltelix.msg.cloud.event.EeSASLAuth;
import com.caltelix.msg.cloud.event.EsLogin;
import com.caltelix.user.Account;
import com.caltelix.user.CaltelixUser;

import org.jivesoftware.smack.XMPPException;

public class CaltelixUserLoginTask extends Task {
	private CaltelixUser mCaltelixUser = null;

	public CaltelixUserLoginTask(CaltelixUser caltelixUser) {
		mCaltelixUser = caltelixUser;
	}

	@Override
	protected Event process() {
		Account account = mCaltelixUser.getCaltelixAccount();
		Log.e("UserLoginTask", "LOGIN ACCOUNT: " + account);
		// Credentials are stored on the shared client before login() is called.
		XmppClient.getInstance().setLoginInfo(account.getUsername(), account.getPassword());
		Event evt = null;
		try {
			// Only XMPPException is caught here; other runtime exceptions propagate out of
			// process().
			if (XmppClient.getInstance().login()) {
				evt = new EsLogin();
			} else {
				XmppClient.getInstance().disconnect();
				evt = new EeLogin("login failed");
			}
		} catch (XMPPException e) {
			e.printStackTrace();
			return new EeSASLAuth();
		}

		return evt;
	}
}
