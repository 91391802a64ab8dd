/*
 * Base themed activity. onCreate applies the current theme and records its name before the
 * superclass runs, and onRestart passes that recorded name to ThemeUtils.restartIfThemeChanged.
 * Layouts are inflated here so the root view stays in mContentView and gets the theme's window
 * background, and resources come from PackageResources.
 */
package com.caltelix.msg.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.caltelix.msg.PackageResources;
import com.caltelix.msg.theme.ThemeManager;
import com.caltelix.msg.util.ThemeUtils;

public class BaseThemeActivity extends BaseLangActivity {

	protected View mContentView;
	private String mThemeName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeUtils.onActivityCreateSetTheme(this);
    	mThemeName = ThemeUtils.getShowingTheme(this);
		super.onCreate(savedInstanceState);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void setContentView(int layoutResID) {
		// A window feature must be requested before content is added. resetContentView skips this
		// step because it runs after content is already set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContentView = getLayoutInflater().inflate(layoutResID, null);
		super.setContentView(mContentView);
    	ThemeManager.applyWindowViewBackground(mContentView);
	}
	
	public void resetContentView(int layoutResID) {
		mContentView = getLayoutInflater().inflate(layoutResID, null);
		super.setContentView(mContentView);
    	ThemeManager.applyWindowViewBackground(mContentView);
	}
    
    @Override
    protected void onRestart() {
        super.onRestart();
        ThemeUtils.restartIfThemeChanged(this, mThemeName);
    }
    
    @Override
	public Resources getResources() {
	    return PackageResources.getInstance();
	}
}
