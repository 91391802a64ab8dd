/*
 * Shows one theme, chosen by package name, with the action that suits where the theme lives.
 * launchActivity puts the package name and a local flag into the intent, and onCreate reads them
 * back. That flag decides both where the metadata comes from (the cache's local themes or its
 * online entry) and where the snapshot comes from. The button applies the theme and closes for a
 * local theme; for an online one it opens the package's app detail page.
 */
package com.caltelix.msg.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltelix.msg.R;
import com.caltelix.msg.cache.Cache;
import com.caltelix.msg.cloud.data.ThemeMetaInfo;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.util.ThemeUtils;

/**
 * One theme of the theme showcase (ThemeShowActivity): its name and snapshot, with "apply" for a
 * theme on the phone (built in or installed) and "download" for an online one.
 */
public class SingleThemeActivity extends BaseThemeActivity {
	/**
	 * Extra keys shared by launchActivity and onCreate.
	 */
	private static final String EXTRA_PACKAGE = "com.caltelix.msg.extra.THEME_PACKAGE";
	private static final String EXTRA_IS_LOCAL = "com.caltelix.msg.extra.THEME_IS_LOCAL";

	private String mPackageName;

	public static void launchActivity(Context context, String packageName, boolean isLocal) {
		Intent intent = new Intent(context, SingleThemeActivity.class);
		intent.putExtra(EXTRA_PACKAGE, packageName);
		intent.putExtra(EXTRA_IS_LOCAL, isLocal);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_theme_layout);
		mPackageName = getIntent().getStringExtra(EXTRA_PACKAGE);
		// A missing extra defaults to true, so the theme is treated as local.
		final boolean isLocal = getIntent().getBooleanExtra(EXTRA_IS_LOCAL, true);

		ThemeMetaInfo theme = isLocal ? findLocalTheme() : Cache.getInstance().getOnlineTheme(mPackageName);
		TextView name = (TextView) findViewById(R.id.theme_name);
		// Falls back to the package name when there is no metadata or it has no display name.
		name.setText(theme != null && theme.getDisplayName() != null ? theme.getDisplayName() : mPackageName);

		Drawable snapshot = isLocal ? ThemeUtils.getExternalSnapshotDrawable(this, mPackageName)
				: ThemeUtils.getThemeSnapshot(this, mPackageName);
		// A null snapshot leaves whatever image the layout already has.
		if (snapshot != null) {
			((ImageView) findViewById(R.id.wv_snapshot)).setImageDrawable(snapshot);
		}

		Button button = (Button) findViewById(R.id.theme_button);
		button.setText(isLocal ? R.string.theme_apply : R.string.download);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isLocal) {
					// The local path applies and finishes; the online path leaves this screen open
					// underneath the detail page.
					ThemeUtils.setCurrentTheme(SingleThemeActivity.this, mPackageName);
					finish();
				} else {
					CommonLib.startViewAppDetail(SingleThemeActivity.this, mPackageName);
				}
			}
		});
	}

	private ThemeMetaInfo findLocalTheme() {
		for (ThemeMetaInfo theme : Cache.getInstance().getLocalThemes(this)) {
			// A linear scan where the first match wins; null is returned when no local theme has
			// this package name.
			if (theme.getPackageName().equals(mPackageName)) {
				return theme;
			}
		}
		return null;
	}
}
