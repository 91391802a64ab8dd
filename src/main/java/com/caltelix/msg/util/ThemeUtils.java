/*
 * Manages the messaging app's look: two built-in themes named by the fixed strings "theme_default"
 * and "theme_black", and external theme packages found through an intent action. An external
 * theme's resources are read by creating a context for its package and mapping each local resource
 * id to the package's id through Cache.getConverttedResourceId. A choice is stored and applied by
 * setCurrentTheme; activities call onActivityCreateSetTheme when created and restartIfThemeChanged
 * to relaunch when the stored name differs from the one they started with. Preview helpers return
 * an image or a mock conversation list built from two sample messages, or a placeholder image, and
 * snapshot helpers load saved image files.
 */
package com.caltelix.msg.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltelix.msg.PackageResources;
import com.caltelix.msg.R;
import com.caltelix.msg.cache.Cache;
import com.caltelix.msg.cloud.data.ThemeMetaInfo;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.customui.CustomUIManager;
import com.caltelix.msg.customui.UIConfig;
import com.caltelix.msg.ui.DeleteListView;
import com.caltelix.msg.ui.MessageUtils;
import com.caltelix.storage.LocalStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThemeUtils {
    private static final String TAG = "ThemeUtils";
    /**
     * Last theme name handed to changeToTheme; it is written there and is not read elsewhere in
     * this class.
     */
    private static String sTheme = "";

    private static String mPreviewing = "";
    private static final ArrayList<ThemeMetaInfo> mThemeList = new ArrayList<ThemeMetaInfo>();
    /**
     * Lazily built list of built-in themes, filled by the first getPreInstalledTheme call and
     * returned as the same instance afterwards; nothing in this class clears it.
     */
    static ArrayList<ThemeMetaInfo> mPreInstlled = null;

    private static boolean isFreshThemeList = false;
   
    // Restarts the activity with its original intent so the new theme is applied.
    private static void changeToTheme(Activity act, String theme) {
        // Restarting is the only way the new theme reaches this activity's views. A fresh intent
        // is copied from the current one and pointed at the activity's own class, so the restarted
        // screen gets the same extras and action. finish() only schedules the teardown, so
        // startActivity still runs on a live activity.
        sTheme = theme;
        Intent intentMain = act.getIntent();
        act.finish();
        Intent intent = new Intent(intentMain);
        intent.setClass(act, act.getClass());
        act.startActivity(intent);
    }
    
    /**
     * Loads an external theme's package resources when an activity is created, if those resources
     * are not already the ones in use. The theme context's package name identifies the resources
     * loaded now. Example: stored theme "com.caltelix.msg.theme.blue" while the theme context is
     * still the app's own package, so the two names differ and the blue package is loaded.
     * Built-in themes are skipped here because they are not separate packages.
     */
    public static void onActivityCreateSetTheme(final Activity act) {
        String theme = ThemeUtils.getCurrentTheme(act);
        Log.d(TAG, "onActivityCreateSetTheme(activity): " + theme);

        Context context = PackageResources.getInstance().getThemeContext();
        String curTheme  = context.getPackageName();

        // The comparison ignores case, so a package name that differs only in letter case counts
        // as already loaded.
        if (!isPreInstalledTheme(theme)
                && !theme.equalsIgnoreCase(curTheme)) {
            PackageResources.getInstance().setPackageResources(theme,
                    Context.CONTEXT_IGNORE_SECURITY);
        }
    }
    
    /**
     * Every theme lookup in this class goes through the Cache, so the value reflects the last
     * reloadCurrentThemeName rather than a fresh preference read.
     */
    public static String getCurrentTheme(Context context) {
        return Cache.getInstance().getCurrentThemeName(context);
    }
    
    /**
     * Finds theme packages by asking PackageManager for activities that answer the action below,
     * and turns each into a ThemeMetaInfo holding package name, build id, label and a grid
     * preview. An entry whose package context cannot be created is skipped. Any other failure is
     * caught by the outer handler, which then returns the themes collected so far, possibly an
     * empty list.
     */
    public static ArrayList<ThemeMetaInfo> getInstalledThemes(Context context) {
        ArrayList<ThemeMetaInfo> arrayList = new ArrayList<ThemeMetaInfo>();       
        PackageManager mPackagemanager = context.getPackageManager();
        try {
            Intent mainIntent = new Intent("com.caltelix.msg.action.list_themes",
                    null);
            List<ResolveInfo> activityList = null;
            // GET_META_DATA is needed so that applicationInfo.metaData is filled in; without it
            // the bundle below would be null.
            activityList = mPackagemanager.queryIntentActivities(mainIntent,
                    PackageManager.GET_META_DATA);
            if (null != activityList) {
                int len = activityList.size();
                if (len > 0) {
                    for (ResolveInfo info : activityList) {

                        if (null == info) {
                            continue;
                        }
                        ApplicationInfo appInfo = info.activityInfo.applicationInfo;
                        Bundle metaData = appInfo.metaData;

                        String version = "";
                        String author = "";
                        // A package without meta-data keeps the empty-string version and author.
                        if (null != metaData) {
                            version = metaData
                                    .getString("com.caltelix.msg.update_version");
                            author = metaData
                                    .getString("com.caltelix.msg.author");
                        }

                        ThemeMetaInfo theme = new ThemeMetaInfo();
                        Context ctx = null;
                        try {
                            // CONTEXT_IGNORE_SECURITY lets this app load resources from another
                            // package even when that package does not share its user id.
                            ctx = context.createPackageContext(
                                    info.activityInfo.packageName,
                                    Context.CONTEXT_IGNORE_SECURITY);
                        } catch (Exception ex) {
                            continue;
                        }
                        PackageManager pm = ctx.getPackageManager();
                        theme.setPackageName(info.activityInfo.packageName);
                        theme.setBuildId(CommonLib.getTargetBuildId(context, info.activityInfo.packageName));
                        // The display name comes from the theme package's own application label,
                        // read through that package's PackageManager.
                        theme.setDisplayName(pm.getApplicationLabel(
                                ctx.getApplicationInfo()).toString());

                        // The grid preview is optional. Local R.drawable.preview_dg is translated
                        // to the matching id inside the theme package. If the lookup fails the
                        // error is swallowed and the theme is still listed, just without a grid
                        // image.
                        try {
                            Drawable grid = ctx.getResources().getDrawable(
                                    Cache.getInstance()
                                            .getConverttedResourceId(context,
                                                    info.activityInfo.packageName,
                                                    R.drawable.preview_dg));
                            theme.setPreviewImageGrid(grid, context);
                        } catch (Exception ex) {
                        }

                        arrayList.add(theme);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayList;
    }
  
    /**
     * Builds the built-in theme list from two parallel string arrays: display names and values,
     * paired by index. Example: names[0] "Default" with values[0] "theme_default" becomes one
     * entry with package name "theme_default", build id 0 and display name "Default". Values that
     * are not built-in are dropped. The values array must be at least as long as the names array,
     * or indexing throws.
     */
    public static ArrayList<ThemeMetaInfo> getPreInstalledTheme(Context context){
        if (null != mPreInstlled) {
            return mPreInstlled;
        }
        String [] themeNames = context.getResources().getStringArray(R.array.pref_entries_theme);
        String [] themeValues = context.getResources().getStringArray(R.array.pref_values_theme);
        ArrayList<ThemeMetaInfo> preInstalled = new ArrayList<ThemeMetaInfo>();
        for (int i = 0; i < themeNames.length ; i++) {
            String name = themeNames[i];
            String value = themeValues[i];
            if (ThemeUtils.isPreInstalledTheme(value)){
                Log.d(TAG, "themeValue = " + value + "   is PreInstalledTheme");
                ThemeMetaInfo theme = new ThemeMetaInfo();
                if ("theme_default".equals(value)
                || "theme_black".equals(value)) {
                theme.setPackageName(value);
                theme.setBuildId(0);
                theme.setDisplayName(name);
                }
                preInstalled.add(theme);
            }
        }
        mPreInstlled = preInstalled;
        return mPreInstlled;
    }
    
    /**
     * Decides which theme name the UI should show. The stored theme is returned when the SD-card
     * app check passes or when it is built-in. Otherwise the fixed name "tmpTheme" is returned,
     * because an external theme cannot be shown in that state.
     */
    public static String getShowingTheme(Context context) {
        String mTheme = getCurrentTheme(context);
        if(CommonLib.isSDCardAppAvalible()) {
            Log.d(TAG,"isExternalStorageAvalible");
            return mTheme;
        } else if(isPreInstalledTheme(mTheme)) {
            Log.d(TAG,"isPreInstalledTheme");    
            return mTheme;
        } else {
            Log.d(TAG,"getShowingTheme:" + "tmpTheme");
            return "tmpTheme";
        }
    }

    /**
     * Only records the name; nothing in this class reads mPreviewing back.
     */
    public static void setPreviewingTheme(String theme) {
        mPreviewing = theme;
    }

    /**
     * Applies a new theme in a fixed order. The name is saved to the default preferences, the
     * package resources are switched, any custom UI is reset, the Cache name is reloaded, and the
     * theme config is loaded. The Cache reload comes after the preference write, so the
     * getCurrentTheme log line and later callers see the new value. UIConfig runs last, after the
     * resources have been switched.
     */
    public static void setCurrentTheme(Context context, String theme) {
        Log.d(TAG, "setCurrentTheme:" + theme);
        PreferenceHelper.putDefPrefSetting(context, "pref_key_theme", theme);
        PackageResources.getInstance().setPackageResources(theme,
                Context.CONTEXT_IGNORE_SECURITY);
        CustomUIManager.resetCurrentCustom();
        Cache.getInstance().reloadCurrentThemeName(context);
        Log.d(TAG, "getCurrentTheme:" + getCurrentTheme(context));
        UIConfig.loadThemeConfig(context);
    }

    /**
     * Restarts the activity only when it started under a different theme name. A null old name
     * never restarts. A changed external theme restarts only when the SD-card app check passes,
     * which matches the case where getShowingTheme would return that theme rather than "tmpTheme".
     */
    public static void restartIfThemeChanged(final Activity act,
            final String oldThemeName) {
        String mTheme = getCurrentTheme(act);
        Log.d(TAG, "oldThemeName:" + oldThemeName + "  currentTheme:" + mTheme);
        if (oldThemeName != null && !oldThemeName.equals(mTheme)){            
            if(CommonLib.isSDCardAppAvalible() || isPreInstalledTheme(mTheme)){
                changeToTheme(act, mTheme);
            }          
        }
    }
    
    /**
     * Case-sensitive match against the two built-in names; null and empty strings are never
     * built-in.
     */
    public static boolean isPreInstalledTheme(String theme) {
        if (TextUtils.isEmpty(theme)) {
            return false;
        }

        if (theme.equals("theme_default")
                || theme.equals("theme_black")) {
            return true;
        } else {
            return false;
        }
    }
   
    /**
     * Returns the large preview image for a theme. Built-in names map to drawables bundled in this
     * app. Any other name is treated as a package and its preview_dl drawable is loaded after id
     * translation. Returns null when the package context cannot be created or the resource or
     * package lookup fails.
     */
    public static Drawable getExternalSnapshotDrawable(Context context,
            String strPackageName) {
        Context ctx = null;
        Drawable ret = null;

        if ("theme_default".equals(strPackageName)) {
            ret = context.getResources().getDrawable(R.drawable.preview_df_dl);
        } else if ("theme_black".equals(strPackageName)) {
            ret = context.getResources().getDrawable(R.drawable.preview_db_dl);
        } else {
            try {
                ctx = context.createPackageContext(strPackageName,
                        Context.CONTEXT_IGNORE_SECURITY);
            } catch (Exception ex) {
                return null;
            }
            try {
                ret = ctx.getResources().getDrawable(
                        Cache.getInstance()
                                .getConverttedResourceId(context,
                                        strPackageName,
                                        R.drawable.preview_dl));
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }
    
    /**
     * Generic version of the lookup above: loads any local drawable id from the named theme
     * package after translating the id. Returns null if the package or the mapped resource is
     * missing. No built-in names are special-cased here, so passing "theme_default" fails the
     * package lookup and yields null.
     */
    public static Drawable getExternalDrawableById(Context context,
            String strPkgName, int drawableId) {

        Context ctx = null;
        Drawable ret = null;

        try {
            ctx = context
                    .createPackageContext(strPkgName,
                            Context.CONTEXT_IGNORE_SECURITY);

            ret = ctx
                    .getResources()
                    .getDrawable(
                            Cache.getInstance()
                                    .getConverttedResourceId(
                                            context, strPkgName,      
                                            drawableId));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Reads a downloaded thumbnail from the theme bitmap directory. Example: id "42" resolves to
     * CALTELIX_BMP_DIR_THEME + "/42Thumbnail". Returns null when the file does not exist, when
     * decoding fails, or when any exception is thrown.
     */
    public static Drawable getThemeThumbnail(Context context, String id){
        File imageFile = new File(LocalStorage.CALTELIX_BMP_DIR_THEME +"/"+ id + "Thumbnail");      
        try{
            Drawable drawable = null;
            if(imageFile.exists()){
                drawable = Drawable.createFromPath(imageFile.getPath());
            }
            return drawable;
        }catch (Exception e){
            Log.e(TAG, "getThemeSnapshot error : " + e.toString());
            return null;
        }     
    }  

    /**
     * Builds a preview view for a theme name. With preview false, it builds a live mock of the
     * conversation list styled by that theme. With preview true, it builds a single ImageView
     * holding the theme's preview image. The result is never null, because the placeholder below
     * catches every other case.
     */
    public static View getThemeThumbnail(Context context, String themeName, boolean preview) {
        View view = null;
        Context ctx = null;
        try {
            // This lookup fails for the built-in names, which are not packages, and ctx then stays
            // null. That is harmless, because only the external branch uses ctx.
            ctx = context.createPackageContext(themeName, Context.CONTEXT_IGNORE_SECURITY);
        } catch (Exception ex) { }
        
        if ("theme_default".equals(themeName)) {
            if (!preview) {
                view = getDefaultThemeThumbnail(context);
            } else {   
                ImageView image = new ImageView(context);
                image.setImageDrawable(context.getResources().getDrawable(R.drawable.preview_df_dl));
                view = image;
            }
        } else if ("theme_black".equals(themeName)) {
            if (!preview) {
                view = getBlackThemeThumbnail(context);
            } else {
                ImageView image = new ImageView(context);
                image.setImageDrawable(context.getResources().getDrawable(R.drawable.preview_db_dl));
                view = image;
            }
        } else if (!TextUtils.isEmpty(themeName) && themeName.contains("com.caltelix.msg.theme")) {
            if (!preview) {
                view = getExternalThemeThumbnail(context, themeName);
            } else {
                ImageView image = new ImageView(context);
                try {
                    // If ctx is null or the preview image is missing, the exception drops into the
                    // catch below, which falls back to the full mock-up instead.
                    image.setImageDrawable(ctx.getResources().getDrawable(Cache.getInstance().getConverttedResourceId(context, themeName,
                           R.drawable.preview_dl)));
                    view = image;
                } catch (Exception ex) {
                    view = getExternalThemeThumbnail(context, themeName);
                }
            }
        }
        
        // Fallback placeholder when no thumbnail could be built
        if (null == view) {
            // Also covers getExternalThemeThumbnail returning null when the theme package cannot
            // be read.
            ImageView image = new ImageView(context);
            image.setImageResource(R.drawable.custom_image_vertical);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            image.setLayoutParams(params);
            view = image;
        }
        
        return view;
        
    }

    /**
     * Always returns exactly two sample messages, taken from string resources. The mock title
     * therefore always shows a count of 2.
     */
    private static List<SampMsg> getSampMsgs(Context context) {
        List<SampMsg> list = new ArrayList<SampMsg>();
        SampMsg info1 = new SampMsg();
        info1.date = context.getResources().getString(R.string.custom_test_date1);
        info1.from = context.getResources().getString(R.string.custom_test_from1);
        info1.subject = context.getResources().getString(R.string.custom_test_subject1);
        SampMsg info2 = new SampMsg();
        info2.date = context.getResources().getString(R.string.custom_test_date2);
        info2.from = context.getResources().getString(R.string.custom_test_from2);
        info2.subject = context.getResources().getString(R.string.custom_test_subject2);
        list.add(info1);
        list.add(info2);
        return list;
    }

    /**
     * Inflates the real conversation list screen and restyles it with the "_df" resources, so the
     * preview matches the actual default-theme layout.
     */
    private static View getDefaultThemeThumbnail(Context context) {
        
        View themeView = LayoutInflater.from(context).inflate(R.layout.list_screen, null, false);
        DeleteListView listConvView = (DeleteListView)themeView.findViewById(android.R.id.list);
        LinearLayout rightContainer = (LinearLayout)themeView.findViewById(R.id.custom_titlebar).findViewById(R.id.right_container);
        LinearLayout leftContainer = (LinearLayout)themeView.findViewById(R.id.custom_titlebar).findViewById(R.id.left_container);
        TextView centerTextView = (TextView)themeView.findViewById(R.id.custom_titlebar).findViewById(R.id.center_tv);
        TextView tvCount = (TextView) themeView.findViewById(R.id.custom_titlebar).findViewById(R.id.center_tv_count);
     
        // View.findViewById first checks the view itself, so the second lookup for the same id
        // returns the title bar found by the first.
        themeView.findViewById(R.id.custom_titlebar).findViewById(R.id.custom_titlebar).setBackgroundResource(R.drawable.titlebar_background_df);
     
        tvCount.setTextColor(context.getResources().getColor(R.color.text_title_df));
        centerTextView.setTextColor(context.getResources().getColor(R.color.text_title_df));
        
        MessageUtils.addEmptyHeaderView(listConvView);
        
        // A cache color hint of 0 makes the list draw its scrolling cache as transparent, so the
        // themed background shows through.
        listConvView.setCacheColorHint(0);
        // 1.5 dip is converted to pixels for this screen's density before use as the divider
        // height.
        listConvView.setDividerHeight(CommonLib.getPixByDip(1.5f));

        listConvView.setBackgroundResource(R.drawable.background_df);

        listConvView.setDivider(context.getResources().getDrawable(R.drawable.list_divider_df));
        
        ImageView newIcon = new ImageView(context);
        newIcon.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        newIcon.setBackgroundResource(R.drawable.title_menu_new_df);
        
        ImageView searchIcon = new ImageView(context);
        searchIcon.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        searchIcon.setBackgroundResource(R.drawable.title_menu_search_df);
        
        // The new-message icon goes in at index 0, ahead of any existing views in the left
        // container. The search icon goes at the end of the right container.
        leftContainer.addView(newIcon,0);
        rightContainer.addView(searchIcon);
     
        ThemeThumbnailAdapter adapter = new ThemeThumbnailAdapter(context,
                getSampMsgs(context), "theme_default");
        
        listConvView.setAdapter(adapter);
        
        // The title is formatted with the adapter's count, which is 2 from the sample list.
        String leftText = context.getString(R.string.conversation_title,
                adapter.getCount());
        centerTextView.setText(leftText);
     
        return themeView;
        
    }

    /**
     * Same construction as the default mock-up, but every background, color and icon uses the
     * "_bl" resource set.
     */
    private static View getBlackThemeThumbnail(Context context) {
        
        View themeView = LayoutInflater.from(context).inflate(R.layout.list_screen, null, false);
        DeleteListView listConvView = (DeleteListView)themeView.findViewById(android.R.id.list);
        LinearLayout rightContainer = (LinearLayout)themeView.findViewById(R.id.custom_titlebar).findViewById(R.id.right_container);
        LinearLayout leftContainer = (LinearLayout)themeView.findViewById(R.id.custom_titlebar).findViewById(R.id.left_container);
        
        TextView centerTextView = (TextView) themeView.findViewById(R.id.custom_titlebar).findViewById(R.id.center_tv);
        TextView tvCount = (TextView) themeView.findViewById(R.id.custom_titlebar).findViewById(R.id.center_tv_count);
      
        themeView.findViewById(R.id.custom_titlebar).findViewById(R.id.custom_titlebar).setBackgroundResource(R.drawable.titlebar_background_bl);
        
        tvCount.setTextColor(context.getResources().getColor(R.color.text_title_bl));
        centerTextView.setTextColor(context.getResources().getColor(R.color.text_title_bl));
        
        MessageUtils.addEmptyHeaderView(listConvView);
        
        listConvView.setCacheColorHint(0);
        listConvView.setDividerHeight(CommonLib.getPixByDip(1.5f));

        listConvView.setBackgroundResource(R.drawable.background_bl);

        listConvView.setDivider(context.getResources().getDrawable(R.drawable.list_divider_bl));
        
        ImageView newIcon = new ImageView(context);
        newIcon.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        newIcon.setBackgroundResource(R.drawable.title_menu_new_bl);
        
        ImageView searchIcon = new ImageView(context);
        searchIcon.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        searchIcon.setBackgroundResource(R.drawable.title_menu_search_bl);
        
        leftContainer.addView(newIcon,0);
        rightContainer.addView(searchIcon);
     
        ThemeThumbnailAdapter adapter = new ThemeThumbnailAdapter(context,
                getSampMsgs(context), "theme_black");
        
        listConvView.setAdapter(adapter);
        
        String leftText = context.getString(R.string.conversation_title,
                adapter.getCount());
        centerTextView.setText(leftText);
     
        return themeView;
        
    }

    /**
     * Builds the mock list for an external theme. The layout is inflated from this app's context,
     * while every drawable and color is read from the theme package through translated ids. Any
     * failure, such as a missing package or one unmapped resource, abandons the whole view and
     * returns null, so the caller shows its placeholder.
     */
    private static View getExternalThemeThumbnail(Context context, String themeName) {
       
        Context ctx;
        try {
            ctx = context.createPackageContext(themeName,Context.CONTEXT_IGNORE_SECURITY);
            View themeView = LayoutInflater.from(context).inflate(R.layout.list_screen, null, false);
            DeleteListView listConvView = (DeleteListView)themeView.findViewById(android.R.id.list);
            LinearLayout rightContainer = (LinearLayout)themeView.findViewById(R.id.custom_titlebar).findViewById(R.id.right_container);
            LinearLayout leftContainer = (LinearLayout)themeView.findViewById(R.id.custom_titlebar).findViewById(R.id.left_container);
            
            TextView centerTextView = (TextView) themeView.findViewById(R.id.custom_titlebar).findViewById(R.id.center_tv);
            TextView tvCount = (TextView) themeView.findViewById(R.id.custom_titlebar).findViewById(R.id.center_tv_count);
            View convListCustomeTitleBar = themeView.findViewById(R.id.custom_titlebar).findViewById(R.id.custom_titlebar);
            
            // Each getConverttedResourceId call maps a resource id from this app's R class to the
            // id of the resource with the same role inside themeName's package. The result is then
            // resolved against that package's Resources.
            convListCustomeTitleBar.setBackgroundDrawable(
                ctx.getResources()
                    .getDrawable(
                        Cache.getInstance()
                                .getConverttedResourceId(context, themeName,
                                        R.drawable.titlebar_background_df)));
            tvCount.setTextColor(ctx.getResources()
                    .getColor(
                            Cache.getInstance().getConverttedResourceId(context, themeName,
                                    R.color.text_title)));
            centerTextView.setTextColor(ctx.getResources()
                    .getColor(
                            Cache.getInstance().getConverttedResourceId(context, themeName,
                                    R.color.text_title)));
            
            MessageUtils.addEmptyHeaderView(listConvView);
            
            listConvView.setCacheColorHint(0);
            listConvView.setDividerHeight(CommonLib.getPixByDip(1.5f));

            listConvView.setBackgroundDrawable(ctx.getResources().getDrawable(
                            Cache.getInstance().getConverttedResourceId(context, themeName,
                                    R.drawable.background_df)));

            listConvView.setDivider(ctx.getResources().getDrawable(
                            Cache.getInstance().getConverttedResourceId(context, themeName,
                                    R.drawable.list_divider_df)));
            
            ImageView newIcon = new ImageView(context);
            newIcon.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
            newIcon.setBackgroundDrawable(ctx.getResources().getDrawable(
                Cache.getInstance().getConverttedResourceId(context, themeName,
                        R.drawable.title_menu_new_df)));
            
            ImageView searchIcon = new ImageView(context);
            searchIcon.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
            searchIcon.setBackgroundDrawable(ctx.getResources().getDrawable(
                    Cache.getInstance().getConverttedResourceId(context, themeName,
                            R.drawable.title_menu_search_df)));
            
            leftContainer.addView(newIcon,0);
            rightContainer.addView(searchIcon);
         
            ThemeThumbnailAdapter adapter = new ThemeThumbnailAdapter(context,getSampMsgs(context), themeName);
            
            listConvView.setAdapter(adapter);
            
            String leftText = context.getString(R.string.conversation_title,
                    adapter.getCount());
            centerTextView.setText(leftText);
         
            return themeView;
                     
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "getExternalThemeConvListView()... " + e.toString());
        } catch (Exception ex) {
            Log.d(TAG, "getExternalThemeConvListView()... " + ex.toString());
        }
        return null;

    }

    /**
     * Plain holder for one sample row; the fields are filled by getSampMsgs.
     */
    private static class SampMsg {
        String date;
        String from;
        String subject; 
    }
    
    /**
     * Adapter for the mock list. The theme name it is given picks where row styling comes from:
     * built-in color and drawable ids, or resources from the theme package.
     */
    private static class ThemeThumbnailAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        List<SampMsg> mMsgList;
        private String mThemeName;
        private Context mContext;
        public ThemeThumbnailAdapter(Context context, List<SampMsg> msgList, String theme) {
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mMsgList = msgList;
            mThemeName = theme;
            mContext = context;
        }
        
        public int getCount() {
            return mMsgList.size();
        }

        public Object getItem(int index) {
            return mMsgList.get(index);
        }

        /**
         * Uses the position itself as the id, since sample rows have no stable identity.
         */
        public long getItemId(int id) {
            return id;
        }
        
        /**
         * Caches a row's child views in the row's tag, so recycled rows skip the findViewById
         * calls.
         */
        class ViewHolder{
            TextView subject;
            TextView date;
            TextView from;
            ImageView head;
        }

        /**
         * Styling is applied only when a new row is inflated. A recycled row keeps the styling it
         * received then, and only its text is rewritten. Rows come only from this adapter, so all
         * of them share one theme.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder; 
            View view;

            if (convertView == null) {
                view = mInflater.inflate(R.layout.conversation_list_item_config,
                        null);
                mHolder = new ViewHolder();
                mHolder.subject = (TextView)view.findViewById(R.id.subject);
                mHolder.date= (TextView)view.findViewById(R.id.date);
                mHolder.from = (TextView) view.findViewById(R.id.from);
                mHolder.head = (ImageView)view.findViewById(R.id.avatar);
                if ("theme_default".equals(mThemeName)) {
                   mHolder.head.setBackgroundResource(R.drawable.ic_contact_picture_df);
                   mHolder.date.setTextColor(mContext.getResources().getColor(R.color.item_date_df));
                   mHolder.from.setTextColor(mContext.getResources().getColor(R.color.item_title_df)); 
                   mHolder.subject.setTextColor(mContext.getResources().getColor(R.color.item_content_df));
                }else if ("theme_black".equals(mThemeName)) {
                    mHolder.head.setBackgroundResource(R.drawable.ic_contact_picture_bl);
                    mHolder.date.setTextColor(mContext.getResources().getColor(R.color.item_date_bl));
                    mHolder.from.setTextColor(mContext.getResources().getColor(R.color.item_title_bl));
                    mHolder.subject.setTextColor(mContext.getResources().getColor(R.color.item_content_bl));
                }else if(!TextUtils.isEmpty(mThemeName) && mThemeName.contains("com.caltelix.msg.theme")){
                    Context ctx;
                    try {
                        // If anything from the theme package fails to load, the row keeps the
                        // layout's default look but still gets its text below.
                        ctx = mContext.createPackageContext(mThemeName,Context.CONTEXT_IGNORE_SECURITY);
                            mHolder.head.setBackgroundDrawable(ctx.getResources().getDrawable(Cache.getInstance().getConverttedResourceId(mContext, mThemeName, R.drawable.ic_contact_picture_df)));
                            mHolder.date.setTextColor(ctx.getResources().getColor(Cache.getInstance().getConverttedResourceId(mContext, mThemeName, R.color.item_date)));
                            mHolder.from.setTextColor(ctx.getResources().getColor(Cache.getInstance().getConverttedResourceId(mContext, mThemeName, R.color.item_title)));
                            mHolder.subject.setTextColor(ctx.getResources().getColor(Cache.getInstance().getConverttedResourceId(mContext, mThemeName, R.color.item_content)));
                            } catch (Exception e) {
                                Log.d(TAG, "ThemeThumbnailAdapter getView()..." + e.toString());
                            }                    
                  
                }
                view.setTag(mHolder);
            }
            else {
                view = convertView;
                mHolder = (ViewHolder)view.getTag();
            }
            
            mHolder.subject.setText(mMsgList.get(position).subject);
            mHolder.date.setText(mMsgList.get(position).date);
            mHolder.from.setText(mMsgList.get(position).from);

            return view;
        }
        
        
    }
    
    /**
     * Loads a saved theme snapshot image. With external storage available, the path is the storage
     * location followed directly by themeId and "Thumbnail": for themeId "abc" that is location +
     * "abcThumbnail". Otherwise the cache directory is used with no suffix, as cacheDir + "/abc".
     * Returns null if the file is absent or cannot be decoded.
     */
    public static Drawable getThemeSnapshot(Context context, String themeId){
        File imageFile;
        if(CommonLib.isSDCardAvalible()){
            imageFile = new File(Storage.getStorageLocation(context, 0) + themeId+"Thumbnail");
        }else{
            imageFile = new File(context.getCacheDir().getAbsolutePath()+'/'+themeId);
        }
        
        try{
            Drawable drawable = null;
            if(imageFile.exists()){
                drawable = Drawable.createFromPath(imageFile.getAbsolutePath());
            }
            return drawable;
        }catch (Exception e){
            Log.e(TAG, "getThemeSnapshot error : " + e.toString());
            return null;
        }     
    }
  
    /**
     * Per-screen variant of the snapshot above: the screen number is appended to the id with no
     * separator. Example: themeId "abc" and screen 2 give location + "abc2". External storage is
     * always used here, and null is returned if the file is missing or decoding fails.
     */
    public static Drawable getThemeSnapshot(Context context, String themeId, int screen){
        File imageFile = new File(Storage.getStorageLocation(context, 0) + themeId+screen);
        try{
            Drawable drawable = null;
            if(imageFile.exists()){
                drawable = Drawable.createFromPath(imageFile.getPath());
            }
            return drawable;
        }catch (Exception e){
            Log.e(TAG, "getThemeSnapshot error : " + e.toString());
            return null;
        }     
    }
}
