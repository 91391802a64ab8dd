package com.caltelix.user;

/**
 * A user name with its password, as one service knows the user.
 */
public class Account {
	private String mUsername = null;
	private String mPassword = null;

	public Account(String username, String password) {
		mUsername = username;
		mPassword = password;
	}

	public String getUsername() {
		return mUsername;
	}

	public String getPassword() {
		return mPassword;
	}

	@Override
	public String toString() {
		// Only the class name and user name are printed; the password is left out.
		return String.format("(%s :username %s)", getClass().getSimpleName(), mUsername);
	}
}
