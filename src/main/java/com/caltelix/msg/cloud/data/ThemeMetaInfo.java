/*
 * Theme descriptor that prints as a theme element. isThemePackage tests the package name prefix
 * and throws on a null name.
 */
package com.caltelix.msg.cloud.data;

public class ThemeMetaInfo extends CaltelixPluginMetaInfo {
	public ThemeMetaInfo() {
		super();
	}

	public ThemeMetaInfo(String id, int buildId) {
		super(id, buildId);
	}

	@Override
	public String toString() {
		return String.format("<theme id=\"%s\" buildId=\"%d\"/>", getPackageName(),
				getBuildId());
	}

	public boolean isThemePackage() {
		return getPackageName().startsWith("com.caltelix.");
	}
}
