/*
 * Exposes the LangResources singleton as Resources for language-specific lookups.
 */
package com.caltelix.msg.language;

import android.content.res.Resources;

import com.caltelix.msg.LangResources;

public class LanguageManager {

	public static Resources getLangResources() {
		return LangResources.getInstance();
	}
}
