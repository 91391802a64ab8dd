package com.caltelix.msg.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.caltelix.msg.R;

/**
 * The grid of the settings' third tab: language and theme entries, then one cell per installed
 * plugin (a package with an activity for the action com.caltelix.msg.plugin.action.LIST_PLUGINS).
 */
public class PluginGridAdapter extends BaseAdapter {
	private static final String TAG = "PluginGridAdapter";
	private static final String ACTION_LIST_PLUGINS = "com.caltelix.msg.plugin.action.LIST_PLUGINS";

	private LayoutInflater mInflater;
	private ArrayList<PluginItem> mItems;

	public PluginGridAdapter(Context context, ArrayList<PluginItem> items) {
		mInflater = LayoutInflater.from(context);
		mItems = items;
	}

	/**
	 * One item per installed plugin package, labelled and drawn as its plugin activity.
	 */
	public static ArrayList<PluginItem> getPluginDatas(Context context) {
		ArrayList<PluginItem> items = new ArrayList<PluginItem>();
		PackageManager pm = context.getPackageManager();
		// Every matching activity comes back, so a package with several plugin activities yields
		// several entries here.
		List<ResolveInfo> list = pm.queryIntentActivities(new Intent(ACTION_LIST_PLUGINS), 0);
		if (list != null) {
			for (ResolveInfo info : list) {
				String pkg = info.activityInfo.packageName;
				// getIconResource gives 0 when the activity has no icon resource, and loadIcon
				// then returns null.
				PluginItem item = new PluginItem(context, pkg, info.loadLabel(pm).toString(),
						info.getIconResource());
				// Entries of one package with the same label collapse into one cell. Same package
				// with different labels stays separate, because equality is package plus title.
				if (!items.contains(item)) {
					items.add(item);
				}
			}
		}
		return items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled cells are refilled in full below. A null icon clears the old image, so no stale
		// cell shows through.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.plugin_list_item, parent, false);
		}
		PluginItem item = mItems.get(position);
		((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(item.mIcon);
		((TextView) convertView.findViewById(R.id.name)).setText(item.mTitle);
		return convertView;
	}

	/**
	 * A grid cell: the package it opens, its title and icon. The icon id belongs to the plugin's
	 * package, or to this app for its own entries. Two items are the same when package and title
	 * are (the language and theme entries share this app's package).
	 */
	public static class PluginItem {
		public String mPackageName;
		public String mTitle;
		public Drawable mIcon;

		public PluginItem(Context context, String packageName, String title, int icon) {
			mPackageName = packageName;
			mTitle = title;
			mIcon = loadIcon(context, packageName, icon);
		}

		private static Drawable loadIcon(Context context, String packageName, int icon) {
			// 0 is no resource id, so there is nothing to look up.
			if (icon == 0) {
				return null;
			}
			try {
				// Resource ids are per package, so the id is resolved in the plugin package's own
				// resources first.
				return context.getPackageManager().getResourcesForApplication(packageName).getDrawable(icon);
			} catch (PackageManager.NameNotFoundException e) {
				// Not a package of its own: one of this app's entries.
			} catch (RuntimeException e) {
				// After logging, this falls through to this app's resources.
				Log.w(TAG, "no icon " + icon + " in " + packageName);
			}
			// This app's resources are the fallback. An id missing here too gives a cell without
			// an icon.
			try {
				return context.getResources().getDrawable(icon);
			} catch (RuntimeException e) {
				return null;
			}
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof PluginItem)) {
				return false;
			}
			PluginItem other = (PluginItem) o;
			// mPackageName must not be null; both here and in hashCode it is dereferenced without
			// a check.
			return mPackageName.equals(other.mPackageName)
					&& (mTitle == null ? other.mTitle == null : mTitle.equals(other.mTitle));
		}

		@Override
		public int hashCode() {
			// Uses the same two fields as equals, so equal items hash alike for contains and for
			// hashed collections.
			return mPackageName.hashCode() * 31 + (mTitle == null ? 0 : mTitle.hashCode());
		}

		@Override
		public String toString() {
			return "PluginItem [" + mPackageName + ", " + mTitle + "]";
		}
	}
}
