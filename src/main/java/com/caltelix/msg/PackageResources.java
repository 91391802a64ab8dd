/*
 * Serves the app's string, text, drawable and color lookups from two optionally installed
 * packages, a language package and a theme package, and falls back to the app's own resources when
 * a package or a resource is missing. init must run first: it takes the application context,
 * builds the shared singleton, sets up LangResources, then points both this singleton and the
 * LangResources instance at the current theme and language. Text lookups use the language context.
 * Drawables and colors use the theme context, except on a LangResources instance, which reads its
 * own assets. Each package lookup first maps the app's id through Cache when that context belongs
 * to another package.
 */
package com.caltelix.msg;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.caltelix.msg.cache.Cache;
import com.caltelix.msg.customui.UIConfig;
import com.caltelix.msg.language.LanguageUtils;
import com.caltelix.msg.theme.ThemeManager;
import com.caltelix.msg.util.ThemeUtils;

public class PackageResources extends Resources {

    /**
     * Application context shared by every instance; it is the default package context and the
     * source for each fallback lookup.
     */
    private static Context mContext;
    /**
     * Singleton built by init; getInstance returns null until init has run.
     */
    private static PackageResources mPackageResources;
    /**
     * Language and theme package contexts; null stands for the app context, as getLangContext and
     * getThemeContext return mContext in that case.
     */
    protected Context mLangContext;
    protected Context mThemeContext;

    public PackageResources(AssetManager assets, DisplayMetrics metrics, Configuration config) {
        super(assets, metrics, config);
    }

    /**
     * Copies the assets, display metrics and configuration of the given Resources.
     */
    private PackageResources(Resources res, Context context) {
        super(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration());
    }

    public static PackageResources getInstance() {
        return mPackageResources;
    }

    public static void init(Context defaultContext) {
        // The application context comes from MmsApp, not from defaultContext, which is only passed
        // on to read the current theme and language names.
        mContext = MmsApp.getApplication().getApplicationContext();
        mPackageResources = new PackageResources(mContext.getApplicationContext()
                .getResources(), mContext);
        // LangResources must exist before initResources, because setPackageContext writes into its
        // instance.
        LangResources.init();
        initResources(defaultContext);
        ThemeManager.init(mContext);
    }

    // pkgType: 1 = language resources, 2 = theme resources
    private static void initResources(Context defaultContext) {
        // This singleton gets the current theme package (type 2) first, then the current language
        // package (type 1).
        mPackageResources.setPackageResources(ThemeUtils.getCurrentTheme(defaultContext),
                2);
        mPackageResources.setPackageResources(LanguageUtils.getCurrentLang(defaultContext),
                1);
        // For the LangResources instance a null theme name selects the app context, then its
        // language is set to the same current language.
        LangResources.getInstance().setPackageResources(null,
                2);
        LangResources.getInstance().setPackageResources(LanguageUtils.getCurrentLang(defaultContext),
                1);
    }

    /**
     * An empty or null name selects the app context. Otherwise the named package's context is
     * created, and any failure, such as a package that is not installed, also falls back to the
     * app context and is logged.
     */
    public void setPackageResources(String packageName, int pkgType) {
        if (TextUtils.isEmpty(packageName)) {
            setPackageContext(pkgType, mContext);
            return;
        } else {
            try {
                Context context = mContext.createPackageContext(packageName,
                        Context.CONTEXT_IGNORE_SECURITY);
                setPackageContext(pkgType, context);
            } catch (Exception e) {
                setPackageContext(pkgType, mContext);
                Log.d("PackageResources", e.toString());
            }
            Log.d("PackageResources", "mContext:" + mContext);
            if (mPackageResources != null) {
                Log.d("PackageResources", "mPackageResources:" + mPackageResources
                        + " mLangContext:" + mPackageResources.mLangContext + " mThemeContext:"
                        + mPackageResources.mThemeContext);
            }
            if (LangResources.getInstance() != null) {
                Log.d("PackageResources", "LangResources:" + LangResources.getInstance()
                        + " mLangContext:" + LangResources.getInstance().mLangContext
                        + " mThemeContext:" + LangResources.getInstance().mThemeContext);
            }
        }
    }

    /**
     * Type 1 also writes the language context into the LangResources instance and resets that
     * instance's theme context to null, so a language change on either instance updates both. Type
     * 2 touches only this instance, and other types are ignored.
     */
    private void setPackageContext(int pkgType, Context context) {
        switch (pkgType) {
            case 1:
                mLangContext = context;
                LangResources.getInstance().mLangContext = context;
                LangResources.getInstance().mThemeContext = null;
                break;
            case 2:
                mThemeContext = context;
                break;
            default:
                break;
        }
    }

    public Context getLangContext() {
        return mLangContext == null ? mContext : mLangContext;
    }

    public Context getThemeContext() {
        return mThemeContext == null ? mContext : mThemeContext;
    }

    /**
     * Types 1 and 2 store the resolved context back into their field, so a null field holds the
     * app context after the first call; any other type returns the app context.
     */
    public Context getPackageContext(int pkgType) {
        Context c;
        switch (pkgType) {
            case 1:
                mLangContext = getLangContext();
                c = mLangContext;
                break;
            case 2:
                mThemeContext = getThemeContext();
                c = mThemeContext;
                break;
            default:
                c = mContext;
        }

        return c;
    }

    @Override
    public String getString(int resId) {
        // Never throws: any failure in the language package retries with the app resources, and a
        // failure there returns an empty string. Unlike most other text getters here, it catches
        // any Exception, not only NotFoundException.
        String ret = "";

        try {
            // NotFoundException will happen
            ret = getLangContext().getResources().getString(convertResourceId(resId,
                    1));
        } catch (Exception e) {
            try {
                ret = mContext.getResources().getString(resId);
            } catch (Exception e2) {
                ret = "";
            }
        }
        return ret;
    }

    @Override
    public String getString(int resId, Object... formatArgs) {
        String ret = "";

        // Only NotFoundException from the language lookup triggers the app fallback; other
        // exceptions, such as a bad format string, reach the caller.
        try {
            // NotFoundException will happen
            ret = getLangContext().getResources().getString(convertResourceId(resId,
                    1), formatArgs);
        } catch (NotFoundException e) {
            try {
                ret = mContext.getResources().getString(resId, formatArgs);
            } catch (Exception e2) {
                ret = "";
            }
        }

        return ret;
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        CharSequence ret;
        // If the app resources also lack the id, NotFoundException reaches the caller; the array
        // and quantity getters below follow the same pattern.
        try {
            ret = getLangContext().getResources().getText(convertResourceId(id,
                    1));
        } catch (NotFoundException e) {
            ret = mContext.getResources().getText(id);
        }

        return ret;
    }

    @Override
    public CharSequence getText(int id, CharSequence def) {
        CharSequence ret;
        try {
            ret = getLangContext().getResources().getText(convertResourceId(id,
                    1), def);
        } catch (NotFoundException e) {
            ret = mContext.getResources().getText(id, def);
        }

        return ret;
    }

    @Override
    public CharSequence[] getTextArray(int id) throws NotFoundException {
        CharSequence[] ret;
        // Any exception from the language package falls back to the app here, not only
        // NotFoundException.
        try {
            ret = getLangContext().getResources().getTextArray(convertResourceId(id,
                    1));
        } catch (Exception e) {
            ret = mContext.getResources().getTextArray(id);
        }

        return ret;
    }

    @Override
    public String[] getStringArray(int id) throws NotFoundException {
        String[] ret;
        try {
            ret = getLangContext().getResources().getStringArray(convertResourceId(id,
                    1));
        } catch (NotFoundException e) {
            ret = mContext.getResources().getStringArray(id);
        }

        return ret;
    }

    @Override
    public String getQuantityString(int id, int quantity) throws NotFoundException {
        String ret;
        try {
            ret = getLangContext().getResources().getQuantityString(convertResourceId(id,
                    1), quantity);
        } catch (NotFoundException e) {
            ret = mContext.getResources().getQuantityString(id, quantity);
        }

        return ret;
    }

    @Override
    public String getQuantityString(int id, int quantity, Object... formatArgs)
            throws NotFoundException {

        String ret;

        try {
            ret = getLangContext().getResources().getQuantityString(convertResourceId(id,
                    1), quantity, formatArgs);
        } catch (NotFoundException e) {
            ret = mContext.getResources().getQuantityString(id, quantity, formatArgs);
        }

        return ret;
    }

    /**
     * An id from the app's R class names a resource in the app's own package, so when the context
     * for pkgType belongs to another package the id is mapped through Cache. The check always
     * reads the singleton's context, even when called on the LangResources instance.
     */
    public int convertResourceId(int id, int pkgType) throws Resources.NotFoundException {
        if (!MmsApp.getApplication().getPackageName()
                .equals((getInstance().getPackageContext(pkgType).getPackageName()))) {
            id = Cache.getInstance().getConverttedResourceId(id, pkgType);
        }

        return id;
    }

    @Override
    public Drawable getDrawable(int id) {
        Drawable d;
        try {
            // The LangResources instance reads drawables from its own assets; other instances try
            // a UIConfig override first, then the theme package.
            if (this instanceof LangResources) {
                d = super.getDrawable(id);
            } else {
                // The override wins only when it yields a non-null drawable, and a null result
                // falls through to the theme package. Only NotFoundException is caught below, so
                // other exceptions from UIConfig reach the caller.
                if(UIConfig.isHadAdditionalSetting(id)){
                    Drawable drawable = UIConfig.getInstance().getDrawable(getThemeContext(),
                            UIConfig.getConfigResStringByResID(id));
                    if (drawable != null) {
                        d = drawable;
                        return d;
                    }
                }

                d = getThemeContext().getResources().getDrawable(
                        convertResourceId(id, 2));
            }
        } catch (NotFoundException e) {
            // The log line uses only the raw id and the exception, so the app fallback always runs.
            Log.d("PackageResources", "resId:" + id + " " + e);
            d = mContext.getResources().getDrawable(id);
        }

        return d;
    }

    @Override
    public int getColor(int id) {
        int ret;

        try {
            if (this instanceof LangResources) {
                ret = super.getColor(id);
            } else {
                // Errors from the UIConfig color lookup are logged, and the theme package is tried
                // instead.
                if (UIConfig.isHadAdditionalSetting(id)) {
                    try {
                        return UIConfig.getInstance().getColor(UIConfig.getConfigResStringByResID(id));
                    } catch (Exception e) {
                        Log.d("PackageResources", e.toString());
                    }
                }

                ret = getThemeContext().getResources().getColor(
                        convertResourceId(id, 2));
            }
        } catch (NotFoundException e) {
            // bubble text colors fall back to the shared bubble content color
            if (R.color.bubble_left_text == id
                    || R.color.bubble_right_text == id) {
                // The theme's content color is tried first with its converted id; if that fails,
                // the app's own bubble_text_content is used.
                try {
                    ret = getThemeContext().getResources().getColor(
                            convertResourceId(R.color.bubble_text_content,
                                    2));
                } catch (Exception e2) {
                    ret = mContext.getResources().getColor(R.color.bubble_text_content);
                }
            } else {

                // If the app lacks the id as well, NotFoundException reaches the caller.
                ret = mContext.getResources().getColor(id);
            }
        }

        return ret;
    }

    @Override
    public ColorStateList getColorStateList(int id) {
        ColorStateList list = null;
        try {
            if (this instanceof LangResources) {
                list = super.getColorStateList(id);
            } else {
                if (UIConfig.isHadAdditionalSetting(id)) {
                    try {
                        // The override is resolved by name as a color in the app's own context,
                        // not in the theme package; an id of 0 means no match, and the theme
                        // lookup runs.
                        int resId = UIConfig.getInstance().getResourceID(
                                mContext, UIConfig.getConfigResStringByResID(id), "color");
                        if (resId != 0) {
                            return mContext.getResources().getColorStateList(
                                    resId);
                        }
                    } catch (Exception e) {
                        Log.d("PackageResources", e.toString());
                    }
                }

                list = getThemeContext().getResources()
                        .getColorStateList(convertResourceId(id, 2));
            }
        } catch (NotFoundException e) {
            list = mContext.getResources().getColorStateList(id);
        }
        return list;
    }
}
