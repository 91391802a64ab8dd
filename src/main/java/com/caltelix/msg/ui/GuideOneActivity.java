/*
 * First guide step, where the user picks a theme by swiping horizontally between theme previews.
 * onCreate starts the database initialisation service when needed and stores that as the first-run
 * flag. It then sets up this step with a next step but no previous one and turns on the idle
 * animation. Built-in themes become pages at once and themes from other installed packages follow
 * 500 ms later, each page starting as an empty View. reflashThemeThumbnail loads previews only for
 * the current page and its neighbours and empties the rest, and the selected theme is applied
 * whenever the user moves to another step or quits the guide.
 */
package com.caltelix.msg.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.caltelix.msg.R;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.customui.UIConfig;
import com.caltelix.msg.util.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class GuideOneActivity extends GuideBaseActivity {

	/**
	 * 默认自带主题个数
	 */
	private static int DEFAULT_SYSTEM_THEME_COUNT = 2;
	
	/**
	 * Kept index-aligned with the layout's pages; addThemeScrollView(DEFAULT_SYSTEM_THEME_COUNT)
	 * relies on exactly that many built-in entries coming first.
	 */
	private ArrayList<ThemeData> mThemeDataList = null;

	public static Intent getLaunchIntent(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, GuideOneActivity.class);
		return intent;
	}

	private class ThemeData {
		String mPackageName;
		String mThemeName;
		/**
		 * Set and cleared only in the async callbacks of reflashThemeThumbnail, so it tells
		 * whether the page currently shows a preview.
		 */
		boolean mHasThumbnail = false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate, so the static first-run flag is already set when the base
		// class and later steps run.
		boolean needInitDb = MessageUtils.needInitDb(this);
		Log.d("GuideOneActivity", "onCreate...");
		Log.d("GuideOneActivity", "needInitDb:" + needInitDb);
		setFirstInCaltelix(needInitDb);
		if (needInitDb) {
			InitDbService.startInitDbService(this);
		}
		super.onCreate(savedInstanceState);
		// With no previous intent, Back skips the whole guide (see GuideBaseActivity.onKeyDown).
		setPreActivityIntent(null);
		setNextActivityIntent(GuideTwoActivity.getLaunchIntent(this));
		setHasPreStepFlag(false);
		// The timer is first armed by onResume, which runs after onCreate.
		setShowAnimationFlag(true);//显示动画
		addThemeThumbnail();
	}

	@Override
	protected void saveCurrentSettings() {
		saveThemeSettings();
	}

	/**
	 * 滑动监听，用于切换主题切换和图片
	 */
	@Override
	protected void onScrollViewChanged(int which) {
		reflashThemeThumbnail(which);
		// which is a valid list index only because each page has a matching entry.
		setTitleStepDescText(getString(R.string.guide_theme_pref) + mThemeDataList.get(which).mThemeName);
	}

	private void saveThemeSettings() {
		// Nothing is applied before any theme has been loaded.
		if (mThemeDataList == null || mThemeDataList.isEmpty()) return;
		// Uses the clamped index, so before any swipe the first theme is saved.
		ThemeUtils.setCurrentTheme(this, mThemeDataList.get(getCurrentScrollViewIndex()).mPackageName);
		UIConfig.loadThemeConfig(this);
	}

	private void addThemeThumbnail() {
		clearThemeData();
		loadPreInstalledTheme();
		
		// The index is 0 here, so the title names the first built-in theme.
		setTitleStepDescText(getString(R.string.guide_theme_pref) + mThemeDataList.get(getCurrentScrollViewIndex()).mThemeName);
		setTitleStepText(getString(R.string.guide_step, Integer.valueOf(1)));
		// One empty placeholder page per theme; previews replace them later from background tasks.
		addThemeScrollView();
		reflashThemeThumbnail(0);
		
		//延时加载外部主题
		Handler handler = new Handler();
		// Runs on the main thread after 500 ms: external themes are appended after the built-in
		// ones, then the layout jumps to the stored current theme.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadExternalInstalledTheme();
				// With 2 built-in and 3 external themes the list holds 5 entries, and this adds
				// pages for indexes 2 to 4.
				addThemeScrollView(DEFAULT_SYSTEM_THEME_COUNT);
				setToCurrentScrollView();
				invalidateGuideScrollLayout();
			}
		}, 500);
		
	}

	private void addThemeScrollView() {
		addThemeScrollView(0);
	}

	private void addThemeScrollView(int start) {
		// A negative start adds nothing.
		if (start < 0) return;
		for (int i=start; i<mThemeDataList.size(); ++i) {
			addScrollView(new View(this));
		}
	}
	private void setToCurrentScrollView() {
		String curDefTheme = ThemeUtils.getCurrentTheme(this);
		// If no theme is stored, or the stored one is not in the list, the layout stays on its
		// present page.
		if (TextUtils.isEmpty(curDefTheme)) return;
		
		for (int i=0; i<mThemeDataList.size(); ++i) {
			if (curDefTheme.equals(mThemeDataList.get(i).mPackageName)) {
				reflashThemeThumbnail(i);
				snapToScreenView(i);
				break;
			}
		}
	}

	private void clearThemeData() {
		if (mThemeDataList == null) {
			mThemeDataList = new ArrayList<ThemeData>();
		}
		mThemeDataList.clear();
	}
	
	/**
	 * 加载预定义主题
	 */
	private void loadPreInstalledTheme() {
		String[] themeNames = getResources().getStringArray(R.array.pref_entries_theme);
		String[] themeValues = getResources().getStringArray(R.array.pref_values_theme);
		// Names and values are parallel arrays read at the same index, so the values array must be
		// at least as long as the names array.
		for (int i=0; i<themeNames.length; ++i) {
			String themeName = themeNames[i];
			String themeValue = themeValues[i];
			if (ThemeUtils.isPreInstalledTheme(themeValue)) {
				Log.d("GuideOneActivity", "themeValue = " + themeValue + "   is PreInstalledTheme");
				ThemeData tempThemeData = new ThemeData();
				if ("theme_default".equals(themeValue)) {
					tempThemeData.mPackageName = themeValue;
					tempThemeData.mThemeName = themeName;
				} else if ("theme_black".equals(themeValue)) {
					tempThemeData.mPackageName = themeValue;
					tempThemeData.mThemeName = themeName;
				}
				mThemeDataList.add(tempThemeData);
			}
		}
	}

	/**
	 * 加载外部主题.
	 */
	private void loadExternalInstalledTheme() {
		try {
			Intent intent = new Intent("com.caltelix.msg.action.list_themes");
			// Each activity that resolves the theme-list action adds one entry keyed by its
			// package, so a package with several such activities is added once for each.
			List<ResolveInfo> apps = getPackageManager().queryIntentActivities(
					intent, PackageManager.GET_META_DATA);
			if (apps != null && apps.size() > 0) {
				for (ResolveInfo info : apps) {
					if(info == null)
						continue;
					
				    Log.d("GuideOneActivity", "themeName = " + info.activityInfo.packageName);
					ThemeData tempThemeData = new ThemeData();
					tempThemeData.mPackageName = info.activityInfo.packageName;
					tempThemeData.mThemeName = CommonLib.getExternalThemeName(this, tempThemeData.mPackageName);
					mThemeDataList.add(tempThemeData);
				}
			}
		} catch (Exception e) {
			// A failure is only logged; entries added before it are kept.
			e.printStackTrace();
		}
	}

	private void reflashThemeThumbnail(final int idx) {
		// Out-of-range indexes are ignored.
		if (idx < 0 || idx >= mThemeDataList.size()) return;
		
		for (int i = mThemeDataList.size() - 1; i >= 0; --i) {
			final int currentIdx = i;
			// With 6 themes and idx 3, pages 2, 3 and 4 get previews, and pages 0, 1 and 5 are
			// emptied if they hold one.
			if (i >= idx-1 && i <= idx+1) {	// 加载当前主题及左右各一个主题的图片
				// Pages that already show a preview are not rebuilt.
				if (mThemeDataList.get(i).mHasThumbnail) continue; 

				new AsyncTask<Void, Void, View>() {

					@Override
					protected void onPreExecute() {}

					@Override
					protected View doInBackground(Void... params) {
						// Asks for the variant with true first and falls back to false when that
						// returns null.
						View thumbnialView = ThemeUtils.getThemeThumbnail(
								GuideOneActivity.this, mThemeDataList.get(currentIdx).mPackageName, true);
						if (thumbnialView == null) {
							thumbnialView = ThemeUtils.getThemeThumbnail(
									GuideOneActivity.this, mThemeDataList.get(currentIdx).mPackageName, false);
						}
						LinearLayout root = new LinearLayout(GuideOneActivity.this);
						root.setOrientation(LinearLayout.HORIZONTAL);
						root.setGravity(Gravity.CENTER_HORIZONTAL);
						root.setPadding(CommonLib.getPixByDip(15), CommonLib.getPixByDip(15),
								CommonLib.getPixByDip(15), CommonLib.getPixByDip(15));
						// ImageView previews are wrapped in a centred horizontal row with 15 dp
						// padding on each side and a background; other views are used as returned.
						if (thumbnialView instanceof ImageView) {
							root.addView(thumbnialView, new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
							((ImageView) thumbnialView).setBackgroundResource(R.drawable.guide_scroll_image_background);
							return root;
						}
						return thumbnialView;
					}

					@Override
					protected void onPostExecute(View result) {
						// onPostExecute runs on the main thread, so the page swap and the flag
						// update happen there.
						mGuideScrollLayout.resetGuideScrollView(currentIdx, result);
						mThemeDataList.get(currentIdx).mHasThumbnail = true;
					}
				}.execute();
			} else {	// 回收其它主题的图片内存
				// Pages that never received a preview are left as they are.
				if (!mThemeDataList.get(i).mHasThumbnail) continue;
				new AsyncTask<Void, Void, View>() {

					@Override
					protected void onPreExecute() {}

					@Override
					protected View doInBackground(Void... params) {
						return new View(GuideOneActivity.this);
					}

					@Override
					protected void onPostExecute(View result) {
						mGuideScrollLayout.resetGuideScrollView(currentIdx, result);
						mThemeDataList.get(currentIdx).mHasThumbnail = false;
					}
				}.execute();
			}
		}
		// Runs straight away, before the background tasks finish; each page swap happens later in
		// onPostExecute.
		invalidateGuideScrollLayout();
	}
}
