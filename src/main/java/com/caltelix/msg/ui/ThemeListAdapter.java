/*
 * Builds the rows of a theme picker and binds each row either to a radio button for selecting the
 * theme or to a download icon. getData first turns two parallel resource string arrays into items.
 * It then queries the activities that answer a theme-listing intent: a package whose name matches
 * an existing item's value updates that item, and every other package is sorted by label and
 * appended. The list is rebuilt in the constructor and again on each notifyDataSetChanged. Tapping
 * a radio button stores the theme, reloads the UI config and finishes the hosting screen, so the
 * Context passed in must be an Activity.
 */
package com.caltelix.msg.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.caltelix.msg.R;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.customui.UIConfig;
import com.caltelix.msg.util.ThemeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThemeListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context mContext;
    private PackageManager mPackageManager;
    /**
     * Replaced as a whole by getData in the constructor and in notifyDataSetChanged; list
     * positions index straight into it.
     */
    private ArrayList<ThemeItem> mData;
    
    public ThemeListAdapter(Context context) {
        super();
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        mPackageManager = mContext.getPackageManager();
        mData = getData();
    }

    /**
     * Caches a row's child views and is stored as the row's tag, so a recycled convertView skips
     * the findViewById lookups.
     */
    static class ViewHolder {
        ImageView iconView;
        ImageView downLoadView;
        TextView nameView;
        RadioButton radioButton;
        TextView versionView;
        TextView studioView;
    }

    private ArrayList<ThemeItem> getData() {
        ArrayList<ThemeItem> themeList = new ArrayList<ThemeItem>();
        String[] themeNames = mContext.getResources().getStringArray(R.array.pref_entries_theme);
        // The two arrays are read in parallel: names[i] labels values[i], so values must be at
        // least as long as names or the loop throws ArrayIndexOutOfBoundsException.
        String[] themeValues = mContext.getResources().getStringArray(R.array.pref_values_theme);
        for (int i = 0; i < themeNames.length; i++) {
            String themeName = themeNames[i];
            String themeValue = themeValues[i];
            // Preinstalled themes are built in, so they count as installed and not as packages.
            // Any other resource entry is taken to be a package theme that is not installed yet,
            // and it shows a download icon unless the query below finds its package.
            if (ThemeUtils.isPreInstalledTheme(themeValue)) {
                themeList.add(new ThemeItem(themeName, themeValue, false, true, null, null));
            } else {
                themeList.add(new ThemeItem(themeName, themeValue, true, false, null, null));
            }
        }

        ArrayList<ThemeItem> pkgThemeList = new ArrayList<ThemeItem>();
        try {
            Intent intent = new Intent("com.caltelix.msg.action.list_themes");
            // GET_META_DATA is needed so that applicationInfo.metaData is filled in for the
            // version and author keys read below.
            List<ResolveInfo> list = mPackageManager.queryIntentActivities(intent,
                    PackageManager.GET_META_DATA);
            if (list != null && list.size() > 0) {
                for (ResolveInfo resolveInfo : list) {
                    if (resolveInfo != null) {
                        Bundle metaData = resolveInfo.activityInfo.applicationInfo.metaData;
                        String themeVersion = "";
                        String themeAuthor = "";
                        // With no meta-data bundle, version and author stay empty strings; a
                        // missing key makes getString return null. getView treats both cases alike
                        // through TextUtils.isEmpty.
                        if (metaData != null) {
                            themeVersion = metaData.getString("com.caltelix.msg.update_version");
                            themeAuthor = metaData.getString("com.caltelix.msg.author");
                        }
                        ThemeItem tempItem = new ThemeItem(resolveInfo.loadLabel(mPackageManager).toString(), resolveInfo.activityInfo.packageName, true, true, themeVersion, themeAuthor);
                        // contains and indexOf use ThemeItem.equals, which compares only
                        // mThemeValue. A package named like a resource value therefore updates
                        // that resource item in place, keeping the resource name, rather than
                        // adding a second row. For example, value "a.b" plus installed package
                        // "a.b" gives one installed row.
                        if (themeList.contains(tempItem)) {
                            ThemeItem item = themeList.get(themeList.indexOf(tempItem));
                            item.setThemeVersion(themeVersion);
                            item.setThemeAuthor(themeAuthor);
                            item.mIsInstalled = true;
                        } else {
                            pkgThemeList.add(tempItem);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if (pkgThemeList.size() > 0) {
            // Package-only themes are ordered by label through compareTo and placed after all
            // resource items, which keep the array order.
            Collections.sort(pkgThemeList);
            themeList.addAll(pkgThemeList);
        }
        return themeList;
    }
    
    @Override
    public synchronized int getCount() {
        return mData.size();
    }

    @Override
    public synchronized Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public synchronized long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.themelist_item, null);
            holder = new ViewHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.downLoadView = (ImageView) convertView.findViewById(R.id.download_tip);
            holder.radioButton = (RadioButton) convertView.findViewById(R.id.btn_radio);
            holder.versionView = (TextView) convertView.findViewById(R.id.update_version);
            holder.studioView = (TextView) convertView.findViewById(R.id.caltelix_studio);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final ThemeItem themeItem = mData.get(position);
        // An uninstalled theme shows the download icon instead of the radio button. The version is
        // made INVISIBLE so it keeps its space, and the author line is GONE.
        if (!themeItem.mIsInstalled) {
            holder.nameView.setText(themeItem.mThemeName);
            // A theme that is not installed has no icon of its own: the app's icon stands in.
            try {
                holder.iconView.setImageDrawable(mPackageManager.getApplicationIcon(mContext.getPackageName()));
            } catch (PackageManager.NameNotFoundException e) {
                Log.d("ThemeListAdapter", e.toString());
            }
            holder.downLoadView.setVisibility(View.VISIBLE);
            holder.radioButton.setVisibility(View.GONE);
            holder.versionView.setVisibility(View.INVISIBLE);
            holder.studioView.setVisibility(View.GONE);
        } else {
            holder.nameView.setText(themeItem.mThemeName);
            try {
                // A package theme's value is its package name, so its own icon is loaded; a
                // built-in theme uses this app's icon.
                if (themeItem.mIsPackageTheme) {
                    holder.iconView.setImageDrawable(mPackageManager.getApplicationIcon(themeItem.mThemeValue));
                } else {
                    holder.iconView.setImageDrawable(mPackageManager.getApplicationIcon(mContext.getPackageName()));
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            holder.downLoadView.setVisibility(View.GONE);
            holder.radioButton.setVisibility(View.VISIBLE);
            // Version and author appear only when non-empty; otherwise they are hidden, so a
            // recycled row shows no stale text.
            if (!TextUtils.isEmpty(themeItem.mThemeVersion)) {
                holder.versionView.setText(themeItem.mThemeVersion);
                holder.versionView.setVisibility(View.VISIBLE);
            } else {
                holder.versionView.setVisibility(View.INVISIBLE);
            }
            if (!TextUtils.isEmpty(themeItem.mThemeAuthor)) {
                holder.studioView.setText(mContext.getString(R.string.made_by) + " " + themeItem.mThemeAuthor);
                holder.studioView.setVisibility(View.VISIBLE);
            } else {
                holder.studioView.setVisibility(View.GONE);
            }
            // Preinstalled themes override the version and author set above. The version becomes
            // "V" plus this app's version name, and the author line is built by setting each of
            // two string resources on studioView, reading it back, and joining the two with a
            // space.
            if (ThemeUtils.isPreInstalledTheme(themeItem.mThemeValue)) {
                holder.versionView.setVisibility(View.VISIBLE);
                holder.studioView.setVisibility(View.VISIBLE);
                holder.versionView.setText("V" + CommonLib.getVersionName(mContext));
                holder.studioView.setText(R.string.made_by);
                String made_by = (String) holder.studioView.getText();
                holder.studioView.setText(R.string.caltelix_studio);
                String author = (String) holder.studioView.getText();
                holder.studioView.setText(made_by + " " + author);
            }
        }

        // Only the row whose value equals the stored current theme is checked. The explicit false
        // is needed because a recycled row keeps its previous checked state.
        if (ThemeUtils.getCurrentTheme(mContext).equals(themeItem.mThemeValue)) {
            holder.radioButton.setChecked(true);
        } else {
            holder.radioButton.setChecked(false);
        }

        // Both listeners are reattached on every bind so that a recycled row acts on its current
        // item.
        holder.radioButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("ThemeListAdapter", "on click themeItem:" + themeItem);
                // The choice is stored first so that loadThemeConfig reads the new theme, and the
                // screen closes only after that.
                ThemeUtils.setCurrentTheme(mContext, themeItem.mThemeValue);
                UIConfig.loadThemeConfig(mContext);
                ((Activity) mContext).finish();
            }
        });
        holder.downLoadView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passes the theme value to CommonLib.startSearchApp.
                CommonLib.startSearchApp(mContext, themeItem.mThemeValue);
            }
        });
        return convertView;
    }
    
    @Override
    public synchronized void notifyDataSetChanged() {
        // Queries resources and installed packages again before the redraw, so a newly installed
        // theme package shows up without callers changing mData.
        mData = getData();
        super.notifyDataSetChanged();
        
    }

    /**
     * An item's identity is its mThemeValue within one adapter, while its sort order comes from
     * mThemeName.
     */
    class ThemeItem implements Comparable<ThemeItem>{
        String mThemeName;
        String mThemeValue;
        String mThemeVersion;
        String mThemeAuthor;
        boolean mIsPackageTheme;
        boolean mIsInstalled;
        
        public ThemeItem(String themeName, String themeValue, boolean isPackage, boolean isInstalled,
                String themeVersion, String themeCaltelix) {
            this.mThemeName = themeName;
            this.mThemeValue = themeValue;
            this.mIsPackageTheme = isPackage;
            this.mIsInstalled = isInstalled;
            this.mThemeVersion = themeVersion;
            this.mThemeAuthor = themeCaltelix;
        }

        public void setThemeVersion(String themeVersion) {
            this.mThemeVersion = themeVersion;
        }

        public void setThemeAuthor(String themeAuthor) {
            this.mThemeAuthor = themeAuthor;
        }

        @Override
        public int compareTo(ThemeItem another) {
            // Plain String ordering by display name; it throws NullPointerException if either name
            // is null.
            return mThemeName.compareTo(another.mThemeName);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Mixes the outer adapter's hash with mThemeValue, matching the fields that equals
            // compares.
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((mThemeValue == null) ? 0 : mThemeValue.hashCode());
            return result;
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ThemeItem other = (ThemeItem) obj;
            // Items that belong to different adapter instances are never equal, even when their
            // values match.
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (mThemeValue == null) {
                if (other.mThemeValue != null)
                    return false;
            } else if (!mThemeValue.equals(other.mThemeValue))
                return false;
            return true;
        }
        private ThemeListAdapter getOuterType() {
            return ThemeListAdapter.this;
        }

        @Override
        public String toString() {
            return "ThemeItem [mThemeName=" + mThemeName + ", mThemeValue=" + mThemeValue
                    + ", mThemeVersion=" + mThemeVersion + ", mThemeCaltelix=" + mThemeAuthor
                    + ", mIsPackageTheme=" + mIsPackageTheme + ", mIsInstalled=" + mIsInstalled + "]";
        }
        
    }
}
