/*
 * Provides a ListActivity base that starts the provider service and applies the app locale before
 * the framework's onCreate. It redirects to the guide screen and finishes when the database needs
 * setting up. It serves resources from LanguageManager, shows no window title, and reports resume
 * and pause to analytics.
 */
package com.caltelix.msg.ui;

import android.app.ListActivity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.caltelix.msg.language.LanguageManager;
import com.caltelix.msg.language.LanguageUtils;
import com.caltelix.msg.provider.ProviderService;
import com.caltelix.msg.util.Analysis;

public class BaseLangListActivity extends ListActivity {
    protected View mContentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ProviderService.startProviderService(this);
        LanguageUtils.updateAppLocale(this);

        super.onCreate(savedInstanceState);

        if (MessageUtils.needInitDb(this)) {
            startActivity(GuideOneActivity.getLaunchIntent(this));
            finish();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // The title feature must be requested before any content is set, because Android throws if
        // a window feature is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the inflated root so subclasses can reach it, for example for theming.
        mContentView = getLayoutInflater().inflate(layoutResID, null);
        super.setContentView(mContentView);
    }

    @Override
    public Resources getResources() {
        return LanguageManager.getLangResources();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LanguageUtils.updateAppLocale(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analysis.umengOnResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analysis.umengOnPause(this);
    }
}
