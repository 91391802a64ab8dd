/*
 * Carries one release's details: version, download url and title, release note, package and build
 * id. It also holds a release type, whose default and stable check both use
 * XmppClient.RELEASE_TYPE_STABLE.
 */
package com.caltelix.msg.cloud.data;

import com.caltelix.msg.cloud.XmppClient;

public class CaltelixRelease {
	String mVersion = "";
	String mUrl = "";
	String mReleaseNote = "";
	String mDownloadTitle = "";
	String mPackageName = "";
	int mBuildId = 0;
	int mReleaseType = XmppClient.RELEASE_TYPE_STABLE;

	public String getPackageName() {
		return mPackageName;
	}

	public void setPackageName(String packageName) {
		mPackageName = packageName;
	}

	public String getDownloadTitle() {
		return mDownloadTitle;
	}

	public void setDownloadTitle(String downloadTitle) {
		mDownloadTitle = downloadTitle;
	}

	public String getVersion() {
		return mVersion;
	}

	public void setVersion(String latestReversion) {
		this.mVersion = latestReversion;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public String getReleaseNote() {
		// Strips carriage returns so CRLF breaks become plain newlines, and maps a null note to an
		// empty string; toString prints the raw stored note.
		return mReleaseNote == null ? "" : mReleaseNote.replace("\r", "");
	}

	public void setBuildId(int id) {
		this.mBuildId = id;
	}

	public int getBuildId() {
		return this.mBuildId;
	}

	public void setType(int type) {
		this.mReleaseType = type;
	}

	public int getType() {
		return this.mReleaseType;
	}

	public boolean isStableRelease() {
		return this.mReleaseType == XmppClient.RELEASE_TYPE_STABLE;
	}
	public void setReleaseNote(String releaseNote) {
		this.mReleaseNote = releaseNote;
	}

	@Override
	public String toString() {
		// super.toString supplies Object's class name and hash as the first item.
		return String
				.format("(%s :id %d :version %s :relase-note '%s' :url '%s' :type %d)",
						super.toString(), mBuildId, mVersion, mReleaseNote,
						mUrl, mReleaseType);
	}
}
