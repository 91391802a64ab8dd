/*
 * Pairs an id with a settings string. isEmpty is true when that string is null or has length zero,
 * checked with TextUtils.
 */
package com.caltelix.msg.cloud.data;

import android.text.TextUtils;

public class Settings {
	private String mId = null;
	private String mSettings = null;

	public void setId(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}

	public void setSettingsData(String settings) {
		mSettings = settings;
	}

	public String getSettings() {
		return mSettings;
	}

	public boolean isEmpty() {
		return TextUtils.isEmpty(getSettings());
	}

	@Override
	public String toString() {
		return String.format("(:id %s :settings '%s')", mId, mSettings);
	}
}
