/*
 * Provides a base Activity that starts the provider service and applies the app locale before the
 * framework's onCreate. It redirects to the guide screen and finishes when the database needs
 * setting up. All resource lookups come from LanguageManager, and resume and pause are reported to
 * analytics.
 */
package com.caltelix.msg.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.caltelix.msg.language.LanguageManager;
import com.caltelix.msg.language.LanguageUtils;
import com.caltelix.msg.provider.ProviderService;
import com.caltelix.msg.util.Analysis;

public class BaseLangActivity extends Activity {
    protected View mContentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ProviderService.startProviderService(this);
        LanguageUtils.updateAppLocale(this);

        super.onCreate(savedInstanceState);

        // finish() does not stop a subclass's onCreate, so code after super.onCreate still runs on
        // the redirect path.
        if (MessageUtils.needInitDb(this)) {
            startActivity(GuideOneActivity.getLaunchIntent(this));
            finish();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflates the root without a parent and keeps it in mContentView so subclasses can reach
        // the screen's root view.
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
