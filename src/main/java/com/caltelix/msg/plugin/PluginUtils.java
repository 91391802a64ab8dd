package com.caltelix.msg.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.caltelix.msg.MmsApp;
import com.caltelix.msg.ui.AdvancedSettingsList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds the installed plugin packages (activities answering LIST_PLUGINS).
 */
public class PluginUtils {
    private static final String META_SETTING_SUMMARY = "com.caltelix.msg.plugin.setting_summary";

    /** True when the number-to-region plugin is installed. */
    public static boolean hasReginsPlugin() {
        // Checked on every call, so installing or removing the plugin shows without a restart.
        return isInstalled(MmsApp.getApplication(), Plugin.PKG_REGINS);
    }

    /** Refreshes the flags of the plugins that change the app's own behaviour. */
    public static void updatePluginFlags(Context context) {
        Plugin.sHasCustomNotify = isInstalled(context, Plugin.PKG_CUSTOM_NOTIFY);
    }

    private static boolean isInstalled(Context context, String pkg) {
        // A null context counts as not installed instead of throwing.
        if (context == null) {
            return false;
        }
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent; the returned
            // info is not needed.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * One item per plugin activity: its label as title, its meta-data setting_summary as summary,
     * its class name as the action that opens it; ordered by title.
     */
    public static ArrayList<AdvancedSettingsList.SettingItem> getAdvancedSettingDatas(
            Context context) {
        ArrayList<AdvancedSettingsList.SettingItem> items =
                new ArrayList<AdvancedSettingsList.SettingItem>();
        PackageManager pm = context.getPackageManager();
        // GET_META_DATA is needed, otherwise activityInfo.metaData is null and no summary can be
        // read.
        List<ResolveInfo> list = pm.queryIntentActivities(new Intent(Plugin.ACTION_LIST_PLUGINS),
                PackageManager.GET_META_DATA);
        for (ResolveInfo info : list) {
            ActivityInfo ai = info.activityInfo;
            CharSequence label = info.loadLabel(pm);
            String summary = "";
            Bundle meta = ai.metaData;
            if (meta != null && meta.getString(META_SETTING_SUMMARY) != null) {
                summary = meta.getString(META_SETTING_SUMMARY);
            }
            items.add(new AdvancedSettingsList.SettingItem(
                    label == null ? ai.packageName : label.toString(), summary, ai.name));
        }
        // Ordered by SettingItem's natural order.
        Collections.sort(items);
        return items;
    }
}
