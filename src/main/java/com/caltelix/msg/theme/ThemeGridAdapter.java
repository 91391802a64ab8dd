package com.caltelix.msg.theme;

import android.content.Context;

import com.caltelix.msg.R;
import com.caltelix.msg.cloud.data.ThemeMetaInfo;
import com.caltelix.msg.ui.ThemeAdapter;

import java.util.ArrayList;

/**
 * The theme grids of ThemeShowActivity (local and online): the gallery's thumbnails, each cell
 * with the theme's name under it.
 */
public class ThemeGridAdapter extends ThemeAdapter {

	public ThemeGridAdapter(Context context, ArrayList<ThemeMetaInfo> themes) {
		super(context, themes);
	}

	/**
	 * Only the item layout differs from ThemeAdapter. grid_theme_item puts the name under the
	 * thumbnail.
	 */
	@Override
	protected int getItemLayout() {
		return R.layout.grid_theme_item;
	}
}
