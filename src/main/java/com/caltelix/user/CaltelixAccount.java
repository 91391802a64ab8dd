package com.caltelix.user;

/**
 * The account on the caltelix cloud: the uid the server issued, with the device's auth key as its
 * password.
 */
public class CaltelixAccount extends Account {

	public CaltelixAccount(String uid, String password) {
		// The uid is stored as the user name, so getUsername returns it.
		super(uid, password);
	}
}
