/*
 * Carries one language pack release: display name, package, version, build id, release date,
 * download url and release note.
 */
package com.caltelix.msg.cloud.data;

public class LanguageRelease {
	String mName = "";
	String mVersion = "";
	String mUrl = "";
	String mReleaseNote = "";
	String mPackageName = "";
	long mReleaseDate = 0;
	int mBuildId = 0;

	public String getName() {
		return mName;
	}

	public void setName(String languageName) {
		this.mName = languageName;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public void setPackageName(String packagename) {
		this.mPackageName = packagename;
	}

	public String getVersion() {
		return mVersion;
	}

	public void setVersion(String latestReversion) {
		this.mVersion = latestReversion;
	}

	public long getReleaseDate() {
		return mReleaseDate;
	}

	public void setReleaseDate(long date) {
		this.mReleaseDate = date;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public String getReleaseNote() {
		// A null note reads as empty and carriage returns are removed, so "a\r\nb" becomes "a\nb";
		// toString shows the stored text unchanged.
		return mReleaseNote == null ? "" : mReleaseNote.replace("\r", "");
	}

	public void setBuildId(int id) {
		this.mBuildId = id;
	}

	public int getBuildId() {
		return this.mBuildId;
	}

	public void setReleaseNote(String releaseNote) {
		this.mReleaseNote = releaseNote;
	}

	@Override
	public String toString() {
		// Prints super.toString, which is Object's class name and hash, before the fields.
		return String
				.format("(%s :name %s :id %d :version %s :relase-note '%s' :url '%s')",
						super.toString(), mName, mBuildId, mVersion,
						mReleaseNote, mUrl);
	}
}
