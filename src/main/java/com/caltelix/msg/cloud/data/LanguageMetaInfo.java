/*
 * Language-pack descriptor that keeps the base identity by package name; its toString prints the
 * package name as the name attribute.
 */
package com.caltelix.msg.cloud.data;

public class LanguageMetaInfo extends CaltelixPluginMetaInfo {

	public LanguageMetaInfo() {
		super();
	}

	public LanguageMetaInfo(String id, int buildId) {
		super(id, buildId);
	}

	@Override
	public String toString() {
		return String.format("<plugin buildId=\"%d\" name=\"%s\"/>",
				getBuildId(), getPackageName());
	}
}
