/*
 * Extends the theme descriptor for themes listed online. It adds thumbnail and snapshot url lists
 * and a version name, and keeps its own download url and display name fields. Its overrides read
 * and write those fields, not the base class's.
 */
package com.caltelix.msg.cloud.data;

import java.util.ArrayList;

public class OnlineThemeMetaInfo extends ThemeMetaInfo {
	ArrayList<String> mThubnailUrl = new ArrayList<String>();
	ArrayList<String> mSnapshotUrl = new ArrayList<String>();
	String mDownloadUrl = null;
	String mDisplayName = null;
	String mVersionName = "";

	public void setVersionName(String name) {
		mVersionName = name;
	}

	public String getFirstSnapshotUrl() {
		// Returns "" rather than null when no snapshot was added, so callers can use the first
		// entry directly.
		return mSnapshotUrl.isEmpty() ? "" : mSnapshotUrl.get(0);
	}

	public String getFirstThubnailUrl() {
		return mThubnailUrl.isEmpty() ? "" : mThubnailUrl.get(0);
	}

	public void addThubnailUrl(String url) {
		mThubnailUrl.add(url);
	}

	public void addSnapshotUrl(String url) {
		mSnapshotUrl.add(url);
	}

	@Override
	public void setDownloadUrl(String url) {
		mDownloadUrl = url;
	}

	@Override
	public void setDisplayName(String name) {
		mDisplayName = name;
	}

	@Override
	public String getDisplayName() {
		return mDisplayName;
	}

	public ArrayList<String> getThumbnailUrl() {
		// Returns the backing list itself, so changes the caller makes show up in this object.
		return mThubnailUrl;
	}

	public String getVersionName() {
		return mVersionName;
	}

	@Override
	public String getDownloadUrl() {
		return mDownloadUrl;
	}

	public int getSnapshotCount() {
		return mSnapshotUrl.size();
	}

	public ArrayList<String> getSnapshotUrl() {
		return mSnapshotUrl;
	}

	@Override
	public String toString() {
		return String
				.format("(:id %s :name '%s' :download '%s' :thumb %s :snapshot '%s')",
						getPackageName(), getDisplayName(), getDownloadUrl(),
						getThumbnailUrl(), getSnapshotUrl());
	}
}
