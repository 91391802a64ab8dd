/*
 * Previews the themes installed on the device in the base class's gallery. onCreate loads the
 * local theme list from Cache on a background thread. Then, on the main thread, it sets a
 * ThemeAdapter on mGalThemems and selects the theme currently showing. Selecting a theme shows its
 * preview either as an image in mSnapshot or as a live thumbnail view in mSnapshot2, and the seal
 * over the visible container marks the showing theme. Applying a theme shows the seal on whichever
 * container is visible.
 */
package com.caltelix.msg.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.caltelix.msg.R;
import com.caltelix.msg.cache.Cache;
import com.caltelix.msg.cloud.data.ThemeMetaInfo;
import com.caltelix.msg.util.ThemeUtils;

import java.util.ArrayList;

public class LocalThemeActivity extends BaseThemePreviewActivity {
	ImageView mSeal=null;
	ImageView mSeal2=null;
	int mCurrent = 0;

	public static Intent getLaunchIntent(Context context) {
		return new Intent(context, LocalThemeActivity.class);
	}

	@Override
	protected ThemeAdapter getThemeAdapter() {
		// Returns no adapter; this activity sets its ThemeAdapter on mGalThemems after the
		// background load in onCreate.
		return null;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSeal=(ImageView) findViewById(R.id.theme_seal);
		mSeal2 = (ImageView) findViewById(R.id.theme_seal2);
		new AsyncTask<Void, Void, ArrayList<ThemeMetaInfo>>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected ArrayList<ThemeMetaInfo> doInBackground(Void... args) {
				// Runs off the main thread; the list is handed to onPostExecute, which touches
				// views on the main thread.
				ArrayList<ThemeMetaInfo> installed = Cache.getInstance()
						.getLocalThemes(getApplicationContext());
				return installed;
			}

			@Override
			protected void onPostExecute(ArrayList<ThemeMetaInfo> installed) {
				mGalThemems.setAdapter(new ThemeAdapter(
						LocalThemeActivity.this, installed));
				String current = ThemeUtils.getShowingTheme(LocalThemeActivity.this);
				mCurrent = getAdapter().getWithId(current);
				// Only a positive index is applied, so index 0 and any non-positive result leave
				// the gallery's selection unchanged.
				if(mCurrent > 0){
					mGalThemems.setSelection(mCurrent);
				}
			}
		}.execute();
	}

	@Override
	protected void onThemeSelected(ThemeMetaInfo oinfo) {
		super.onThemeSelected(oinfo);
		Drawable drawable = ThemeUtils.getExternalSnapshotDrawable(this,
				oinfo.getPackageName());
		// A package whose name contains "com.caltelix" and has no external snapshot shows a live
		// thumbnail in mSnapshot2. Every other case shows the drawable in mSnapshot. Each seal
		// matches its own container.
		if (oinfo.getPackageName().contains("com.caltelix")) {
			// With no snapshot image, a live thumbnail view is built, disabled and unfocusable so
			// it acts only as a preview.
			if (null == drawable) {
				View themeThumbnail = ThemeUtils.getThemeThumbnail(this,
						oinfo.getPackageName(), false);
				themeThumbnail.setFocusable(false);
				themeThumbnail.setEnabled(false);
				mSnapshot.setVisibility(View.GONE);
				mSeal.setVisibility(View.GONE);
				// Clearing first keeps thumbnails from earlier selections from piling up in
				// mSnapshot2.
				mSnapshot2.removeAllViews();
				mSnapshot2.addView(themeThumbnail);
				addSwitchAnimation(mSnapshot2);
				mSnapshot2.setVisibility(View.VISIBLE);
				if (oinfo.getPackageName().equals(
						ThemeUtils.getShowingTheme(this))) {
					mSeal2.setVisibility(View.VISIBLE);
				} else {
					mSeal2.setVisibility(View.GONE);
				}
			} else {
				mSeal2.setVisibility(View.GONE);
				mSnapshot2.removeAllViews();
				mSnapshot2.setVisibility(View.GONE);
				mSnapshot.setVisibility(View.VISIBLE);
				mSnapshot.setImageDrawable(drawable);
				if(oinfo.getPackageName().equals(ThemeUtils.getShowingTheme(this))){
					mSeal.setVisibility(View.VISIBLE);
				}else{
					mSeal.setVisibility(View.GONE);
				}
			}
		} else {
			mSeal2.setVisibility(View.GONE);
			mSnapshot2.removeAllViews();
			mSnapshot2.setVisibility(View.GONE);
			mSnapshot.setVisibility(View.VISIBLE);
			mSnapshot.setImageDrawable(drawable);
			addSwitchAnimation(mSnapshot);
			if(oinfo.getPackageName().equals(ThemeUtils.getShowingTheme(this))){
				mSeal.setVisibility(View.VISIBLE);
			}else{
				mSeal.setVisibility(View.GONE);
			}
		}	
	}

	@Override
	protected void onClickApplyTheme(ThemeMetaInfo oinfo) {
		super.onClickApplyTheme(oinfo);
		// In this class mSnapshot is hidden only in the live-thumbnail case, so this picks the
		// seal of the container on screen.
		if(mSnapshot.getVisibility() == View.GONE){
			mSeal2.setVisibility(View.VISIBLE);
		}else{
			mSeal.setVisibility(View.VISIBLE);
		}
	}
}
