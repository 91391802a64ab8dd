/*
 * Describes a plugin by package name and build id, plus display and download details, and is the
 * base for the theme and language descriptors. Identity rests on the package name alone. equals
 * and hashCode ignore the build id, so two builds of one package count as equal in hash sets and
 * maps.
 */
package com.caltelix.msg.cloud.data;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class CaltelixPluginMetaInfo {
	private String mPackageName = "";
	private int mBuildId = 0;
	private String mDisplayName = null;
	private String mAuthor = "Caltelix";
	private String mVersion = null;
	private String mPreViewGridUrl = null;
	private Drawable mPreViewGrid = null;
	private String mDownloasUrl = null;

	public CaltelixPluginMetaInfo() {

	}

	public CaltelixPluginMetaInfo(String id, int buildId) {
		mPackageName = id;
		mBuildId = buildId;
	}

	public int getBuildId() {
		return mBuildId;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public void setBuildId(int buildId) {
		this.mBuildId = buildId;
	}

	public void setPackageName(String packageName) {
		this.mPackageName = packageName;
	}

	public void setDisplayName(String displayName) {
		this.mDisplayName = displayName;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	@Override
	public int hashCode() {
		int result;
		// Gives 31 plus the name's hash, or 31 for a null name, matching equals.
		result = 31 + ((mPackageName == null) ? 0 : mPackageName.hashCode());

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// The exact class check keeps a ThemeMetaInfo from equalling a LanguageMetaInfo that has
		// the same package name.
		if (getClass() != obj.getClass()) {
			return false;
		}
		CaltelixPluginMetaInfo other = (CaltelixPluginMetaInfo) obj;
		if (mPackageName == null) {
			if (other.mPackageName != null) {
				return false;
			}
		} else if (!mPackageName.equals(other.mPackageName)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Package "x" with build 3 prints as <plugin id="x" buildId="3"/>.
		return String.format("<plugin id=\"%s\" buildId=\"%d\"/>", mPackageName, mBuildId);
	}

	public void setPreviewImageGrid(Drawable drawableGrid, Context context) {
		mPreViewGrid = drawableGrid;
	}

	public String getDownloadUrl() {
		return mDownloasUrl;
	}

	public void setDownloadUrl(String downloasUrl) {
		mDownloasUrl = downloasUrl;
	}
}
