package com.caltelix.msg.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.caltelix.msg.R;

/**
 * The theme list of the advanced settings' theme entry: the built-in themes and the theme
 * packages (ThemeListAdapter); choosing one applies it and closes the list, a theme that is not
 * installed offers its download.
 */
public class ThemeList extends BaseThemeListActivity {
	private ThemeListAdapter mAdapter;

	/**
	 * An explicit intent with no extras.
	 */
	public static Intent getLaunchIntent(Context context) {
		return new Intent(context, ThemeList.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.themelist);
		setTitle(R.string.pref_title_pref_theme);
		// Created once; onResume only asks it to refresh.
		mAdapter = new ThemeListAdapter(this);
		setListAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Theme packages installed or removed meanwhile show up on return.
		mAdapter.notifyDataSetChanged();
	}
}
