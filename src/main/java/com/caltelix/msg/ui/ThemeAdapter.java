package com.caltelix.msg.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltelix.msg.R;
import com.caltelix.msg.cloud.data.OnlineThemeMetaInfo;
import com.caltelix.msg.cloud.data.ThemeMetaInfo;
import com.caltelix.msg.util.ThemeUtils;

import java.util.ArrayList;

/**
 * Thumbnails of themes for the theme galleries: the built-in themes, installed theme packages and
 * online themes (whose thumbnails the cloud client downloaded). The theme in use is framed.
 */
public class ThemeAdapter extends BaseAdapter {
	protected Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<ThemeMetaInfo> mThemes;

	public ThemeAdapter(Context context, ArrayList<ThemeMetaInfo> themes) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		// A null list acts as an empty one.
		mThemes = themes != null ? themes : new ArrayList<ThemeMetaInfo>();
	}

	@Override
	public int getCount() {
		return mThemes.size();
	}

	@Override
	public Object getItem(int position) {
		return mThemes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The position of the theme with this package name, or -1.
	 */
	public int getWithId(String packageName) {
		for (int i = 0; i < mThemes.size(); i++) {
			// equals is called on the listed name, so a null argument gives -1 instead of
			// throwing.
			if (mThemes.get(i).getPackageName().equals(packageName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Subclasses may swap the layout. It must hold theme_icon, while theme_name is optional.
	 */
	protected int getItemLayout() {
		return R.layout.theme_thumb_item;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(getItemLayout(), parent, false);
		}
		ThemeMetaInfo theme = mThemes.get(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.theme_icon);
		icon.setImageDrawable(getThumbnail(mContext, theme));
		boolean inUse = theme.getPackageName().equals(ThemeUtils.getShowingTheme(mContext));
		// 0 clears the frame, so a recycled view does not keep it for a theme not in use.
		icon.setBackgroundResource(inUse ? R.drawable.frame_gallery_thumb_selected : 0);
		TextView name = (TextView) convertView.findViewById(R.id.theme_name);
		if (name != null) {
			name.setText(theme.getDisplayName());
		}
		return convertView;
	}

	/**
	 * The built-in themes' own previews, an installed package's preview_dg, or the thumbnail
	 * downloaded for an online theme; the app's own preview when none exists.
	 */
	static Drawable getThumbnail(Context context, ThemeMetaInfo theme) {
		String pkg = theme.getPackageName();
		Drawable drawable = null;
		// The two built-in names are checked before the type, so they always use their bundled
		// previews.
		if ("theme_default".equals(pkg)) {
			drawable = context.getResources().getDrawable(R.drawable.preview_df_dg);
		} else if ("theme_black".equals(pkg)) {
			drawable = context.getResources().getDrawable(R.drawable.preview_db_dg);
		} else if (theme instanceof OnlineThemeMetaInfo) {
			drawable = ThemeUtils.getThemeThumbnail(context, pkg);
		} else {
			drawable = ThemeUtils.getExternalDrawableById(context, pkg, R.drawable.preview_dg);
		}
		// When no preview is found, this app's own preview is shown, so a cell never shows as
		// blank.
		if (drawable == null) {
			drawable = context.getResources().getDrawable(R.drawable.preview_dg);
		}
		return drawable;
	}
}
