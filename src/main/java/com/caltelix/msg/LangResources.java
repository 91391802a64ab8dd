package com.caltelix.msg;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * The resources of the in-app language: strings come from the chosen language package, while
 * drawables and colours stay the app's own (PackageResources skips the theme for this class).
 */
public class LangResources extends PackageResources {

    private static LangResources sLangResources = null;

    public LangResources(AssetManager assets, DisplayMetrics metrics, Configuration config) {
        super(assets, metrics, config);
    }

    public static void init() {
        // MmsApp.onCreate must have set the application first; before that, getApplication() is
        // null and this throws.
        Resources res = MmsApp.getApplication().getApplicationContext().getResources();
        // Each call builds a new instance from the app's current configuration.
        sLangResources = new LangResources(res.getAssets(), res.getDisplayMetrics(),
                res.getConfiguration());
    }

    public static LangResources getInstance() {
        // Null until init() runs.
        return sLangResources;
    }
}
