package com.caltelix.msg;

import android.app.Application;
import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;
import android.content.pm.PackageManager;
import android.provider.SearchRecentSuggestions;
import android.util.Log;

import com.caltelix.msg.customui.CustomUIManager;
import com.caltelix.msg.data.Contact;
import com.caltelix.msg.customui.UIConfig;
import com.caltelix.msg.plugin.PluginUtils;
import com.caltelix.msg.util.SmileyParser;
import com.caltelix.storage.LocalStorage;

/**
 * The application: holds the app context for the classes that have none, checks whether the
 * pro key is installed, and runs the one-time inits of the shared helpers.
 */
public class MmsApp extends Application {
    private static final String TAG = "MmsApp";

    /** The paid key: a separate package whose presence removes the ads. */
    public static final String PRO_KEY_PACKAGE = "com.caltelix.msg.pro.key1";

    /** True only when the pro key package is installed; checked when the app starts. */
    public static boolean IS_PRO_KEY_INSTALLED = false;

    private static final String SUGGESTIONS_AUTHORITY = "com.caltelix.msg.SuggestionsProvider";

    private static MmsApp sMmsApp = null;

    private SearchRecentSuggestions mRecentSuggestions;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because inits below, such as LangResources.init, reach the app through
        // getApplication().
        sMmsApp = this;

        IS_PRO_KEY_INSTALLED = isProKeyInstalled(this);
        PluginUtils.updatePluginFlags(this);
        Log.d(TAG, "pro key installed: " + IS_PRO_KEY_INSTALLED);

        LocalStorage.getInstance().init(this);
        Contact.init(this);
        // The size preference is read once here; a later change needs another init.
        MmsConfig.init(this);
        CustomUIManager.init(this);
        // LangResources.init runs inside PackageResources.init, before its contexts are set.
        PackageResources.init(this);
        UIConfig.loadThemeConfig(this);
        SmileyParser.init(this);
    }

    public static MmsApp getApplication() {
        return sMmsApp;
    }

    private static boolean isProKeyInstalled(Context context) {
        try {
            // Only whether the package exists matters. Flags 0 fetch no extra info, and a missing
            // package throws NameNotFoundException.
            context.getPackageManager().getPackageInfo(PRO_KEY_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public SearchRecentSuggestions getRecentSuggestions() {
        // Created on first use. The authority and mode must match those the suggestions provider
        // sets up.
        if (mRecentSuggestions == null) {
            mRecentSuggestions = new SearchRecentSuggestions(this, SUGGESTIONS_AUTHORITY,
                    SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        }
        return mRecentSuggestions;
    }
}
