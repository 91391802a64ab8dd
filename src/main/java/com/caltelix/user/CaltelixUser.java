package com.caltelix.user;

import java.util.ArrayList;

/**
 * The app's user with the cloud accounts it holds.
 */
public class CaltelixUser {
	private ArrayList<CaltelixAccount> mAccounts = new ArrayList<CaltelixAccount>();

	public void addAccount(CaltelixAccount account) {
		mAccounts.add(account);
	}

	/**
	 * The account added last (a new registration replaces an older uid), or null when the user
	 * has not registered.
	 */
	public Account getCaltelixAccount() {
		// Older accounts stay in the list but are never returned; with no accounts this gives
		// null.
		return mAccounts.isEmpty() ? null : mAccounts.get(mAccounts.size() - 1);
	}
}
