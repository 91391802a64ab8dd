/*
 * Base tab host that applies the app locale at creation and again on each configuration change,
 * takes its resources from LanguageManager, and reports each resume and pause to Analysis.
 */
package com.caltelix.msg.ui;

import android.app.TabActivity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.caltelix.msg.language.LanguageManager;
import com.caltelix.msg.language.LanguageUtils;
import com.caltelix.msg.util.Analysis;

public class BaseTabActivity extends TabActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	// Runs before super.onCreate, so the locale is already set when the superclass creation
    	// runs.
    	LanguageUtils.updateAppLocale(BaseTabActivity.this);
		super.onCreate(savedInstanceState);
	}
	
    @Override
    protected void onRestart() {
        super.onRestart();
    }
	
	/** Override getResources method, lead override java basic class of getResources method. */
	@Override
	public Resources getResources() {
	    return LanguageManager.getLangResources();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LanguageUtils.updateAppLocale(BaseTabActivity.this);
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
