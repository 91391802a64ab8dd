/*
 * Chooses and applies the app's display language from installed language-pack packages. Packs are
 * found as activities answering a list-languages intent, and their locale and display data come
 * from application meta-data. getLangValue matches the system locale against that list to pick a
 * pack's package name. The name is saved under pref_key_language and handed to PackageResources,
 * and updateAppLocale maps it back to a Locale to set as the default and apply to resources.
 * setAppLocaleAsync runs this pick, store and apply sequence on a new thread.
 */
package com.caltelix.msg.language;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.caltelix.msg.MmsApp;
import com.caltelix.msg.PackageResources;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.ui.LangListAdapter;
import com.caltelix.msg.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class LanguageUtils {

	/**
	 * The stored value is a language-pack package name, or empty when nothing was saved.
	 */
	public static String getCurrentLang(final Context context) {
		return PreferenceHelper.getDefPref(context).getString("pref_key_language", "");
	}

	public static void setCurrentLang(final Context context, final String lang) {
		PreferenceHelper.putDefPrefSetting(context, "pref_key_language", lang);
		// The value is saved to preferences before PackageResources gets it, and an empty value is
		// saved as well.
		PackageResources.getInstance().setPackageResources(lang, 1);
		Log.d("LanguageUtils", "Locale set langValue: " + lang);
	}

	/**
	 * Only zh_CN counts as pre-installed; the whole toString form is compared ignoring case, so a
	 * locale carrying a variant does not match.
	 */
	public static boolean isPreInstalledLang(Locale locale) {
		if(locale != null && locale.toString().equalsIgnoreCase("zh_cn")) {
			return true;
		}
		return false;
	}

	public final static void setAppLocaleAsync(final Context context) {
		if(context != null) {
			CommonLib.runInNewThread(new Runnable() {
				@Override
				public void run() {
					// Each run overwrites any stored choice with the value derived from the system
					// locale, even an empty one; updateAppLocale is then skipped for an empty
					// value.
					final String langValue = LanguageUtils.getLangValue(context);
					setCurrentLang(context, langValue);
					Log.d("LanguageUtils", "setAppLocale: " + getCurrentLang(context));
					if(!TextUtils.isEmpty(langValue)) {
						updateAppLocale(context);
					}
				}
			});
		}
	}
	/**
	 * Takes the configuration from the application's resources but applies it to the given
	 * context's resources. When the stored value is empty or maps to no locale, the configuration
	 * is reapplied with its locale untouched.
	 */
	public final static void updateAppLocale(Context context) {
		if(context != null) {
			Log.d("LanguageUtils", "updateAppLocale: " + getCurrentLang(context));

			Resources defauResources = MmsApp.getApplication().getApplicationContext().getResources();
			Configuration appConfig = defauResources.getConfiguration();

			String lang = getCurrentLang(context);
			if(!TextUtils.isEmpty(lang)) {
				Locale appLoc = getLocaleByLangValue(context, lang);
				if(appLoc != null) {
					Locale.setDefault(appLoc);
					appConfig.locale = appLoc;
				}
			}
			context.getResources().updateConfiguration(appConfig, defauResources.getDisplayMetrics());
		}
	}

	/**
	 * langValue is treated as a package name. The result has language and country when both
	 * meta-data keys exist, language only when just the language key exists, and is null when the
	 * meta-data lacks the language key or the package is not found.
	 */
	private static Locale getLocaleByLangValue(Context context, String langValue) {
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = packageManager.getApplicationInfo(langValue, PackageManager.GET_META_DATA);
			if(applicationInfo != null) {
				Bundle metaData = applicationInfo.metaData;
				if(metaData != null && metaData.containsKey("com.caltelix.msg.lang.locale_language")){
					if(metaData.containsKey("com.caltelix.msg.lang.locale_country")) {
						return new Locale(metaData.getString("com.caltelix.msg.lang.locale_language"), metaData.getString("com.caltelix.msg.lang.locale_country"));
					} else {
						return new Locale(metaData.getString("com.caltelix.msg.lang.locale_language"));
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String getLangValue(Context context) {
		Locale systemLocale = context.getApplicationContext().getResources().getConfiguration().locale;
		// For zh_CN no pack is chosen and the empty value is returned.
		if(!isPreInstalledLang(systemLocale)) {
			ArrayList<LangListAdapter.Item> items = getData(context);
			String tempLangValue = "";
			// With system locale pt_BR and items pt/PT then pt/BR, the first sets the fallback and
			// the second matches the country and returns at once. With only pt/PT, that pack is
			// returned after the loop, and with several language-only matches the last one wins.
			for (LangListAdapter.Item item : items) {
				Log.d("LanguageUtils", item.toString());
				if(systemLocale.getLanguage().equalsIgnoreCase(item.getItemLang())) {
					tempLangValue = item.getItemValue();
					if(systemLocale.getCountry().equalsIgnoreCase(item.getItemCountry())) {
						return tempLangValue;
					}
				}
			}
			Log.d("LanguageUtils", "tempLangValue:" + tempLangValue);
			return tempLangValue;
		}
		return "";
	}

	public static ArrayList<LangListAdapter.Item> getData(Context context) {
		PackageManager packageManager = context.getPackageManager();
		ArrayList<LangListAdapter.Item> itemList = new ArrayList<LangListAdapter.Item>();
		ArrayList<LangListAdapter.Item> pkgLangList = new ArrayList<LangListAdapter.Item>();
		try {
			Intent intent = new Intent("com.caltelix.msg.action.list_languages");
			List<ResolveInfo> list=packageManager.queryIntentActivities(intent,PackageManager.GET_META_DATA);
			if(list != null && list.size() > 0) {
				for (ResolveInfo resolveInfo : list) {
					if(resolveInfo != null && resolveInfo.activityInfo != null) {
						// The item's label comes from the resolved activity, and the activity's
						// package name becomes its value.
						LangListAdapter.Item item = new LangListAdapter.Item(resolveInfo.loadLabel(packageManager).toString(), resolveInfo.activityInfo.packageName, true, true, null, null);
						if(resolveInfo.activityInfo.applicationInfo != null && resolveInfo.activityInfo.applicationInfo.metaData != null) {
							Bundle metaData = resolveInfo.activityInfo.applicationInfo.metaData;
							if(metaData != null) {
								// getString returns null for a missing key, so a pack without
								// these keys leaves null fields.
								item.setItemLang(metaData.getString("com.caltelix.msg.lang.locale_language"));
								item.setItemCountry(metaData.getString("com.caltelix.msg.lang.locale_country"));
								String itemName = metaData.getString("com.caltelix.msg.display_name");
								String itemUpdateTime = metaData.getString("com.caltelix.msg.update_version");
								String itemTranslator = metaData.getString("com.caltelix.msg.author");
								item.setItemName(itemName);
								item.setItemUpdateTime(itemUpdateTime);
								item.setItemTranslator(itemTranslator);
							}
						}
						if(!itemList.contains(item)) {
							pkgLangList.add(item);
						}else {
							itemList.get(itemList.indexOf(item)).setIsInstalled(true);
						}
					}
				}
			}
		} catch (Exception e) {
			// Items collected before an exception are still sorted and returned.
			e.printStackTrace();
		}
		if(pkgLangList.size() > 0){
			// Sorting uses the natural ordering of LangListAdapter.Item.
			Collections.sort(pkgLangList);
			itemList.addAll(pkgLangList);
		}
		return itemList;
	}
}
