/*
 * List-screen counterpart of the themed base. Before creation it applies the theme and records
 * both the theme name and CustomUIManager.getCurrentCustom(1), and onRestart checks each one so
 * the screen can restart if either has changed. setContentView inflates the layout, styles the
 * custom title bar found in it and adds an empty header to the list. The title helpers then write
 * into the containers and text views it looked up, so they need setContentView to have run,
 * because those fields stay null until then.
 */
package com.caltelix.msg.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltelix.msg.MmsApp;
import com.caltelix.msg.PackageResources;
import com.caltelix.msg.R;
import com.caltelix.msg.customui.CustomUIManager;
import com.caltelix.msg.theme.ThemeManager;
import com.caltelix.msg.util.ThemeUtils;

public class BaseThemeListActivity extends BaseLangListActivity {

	private LinearLayout mLeftContainer;
	private LinearLayout mRightContainer;
	private TextView mCenterTextView;
	private TextView mCountTextView;
	protected View mContentView;
	private String mThemeName;
	private String mOldCustom;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeUtils.onActivityCreateSetTheme(this);
    	mThemeName = ThemeUtils.getShowingTheme(this);
    	// The same key, 1, is passed to restartIfCustomChanged in onRestart, so both calls refer
    	// to the same custom setting.
    	mOldCustom = CustomUIManager.getCurrentCustom(1);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public Resources getResources() {
		return PackageResources.getInstance();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void setContentView(int layoutResID) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContentView = getLayoutInflater().inflate(layoutResID, null);
		super.setContentView(mContentView);
		ThemeManager.applyWindowViewBackground(mContentView);

		// These lookups expect the layout to contain these ids. If an id is absent, its field
		// stays null and the title setters throw a NullPointerException.
		mLeftContainer = (LinearLayout) findViewById(R.id.left_container);
		mCenterTextView = (TextView) findViewById(R.id.center_tv);
		mCountTextView = (TextView) findViewById(R.id.center_tv_count);
		mRightContainer = (LinearLayout) findViewById(R.id.right_container);
		
		View customeTitleBar = findViewById(R.id.custom_titlebar);
		ThemeManager.applyTitleBackground(customeTitleBar);
    	ThemeManager.applyTextTitleColor(mCenterTextView);
    	ThemeManager.applyTextTitleColor(mCountTextView);
    	
    	MessageUtils.addEmptyHeaderView(getListView());
	}
	
	public void setLeftTitleView(View view) {
	    if (view != null) {
	        MessageUtils.getTitleDivider(BaseThemeListActivity.this);
	        // Inserted at index 0 without clearing, so repeated calls stack views to the left with
	        // the newest first.
	        mLeftContainer.addView(view, 0);
	    }
	}
	
	public void addRightTitleView(View view) {
	    addRightTitleView(view, true);
	}
	
	
    public void addRightTitleView(View view, boolean addDivider) {
        if (view == null) {
            mRightContainer.removeAllViews();
        }else{
	        if (addDivider) {
	            MessageUtils.getTitleDivider(BaseThemeListActivity.this);
	        }
	        // The container is cleared first, so it holds at most the recommendation image
	        // followed by the given view. The image is added only while IS_PRO_KEY_INSTALLED is
	        // false.
	        mRightContainer.removeAllViews();
	        if (!MmsApp.IS_PRO_KEY_INSTALLED) {
		        View recommendsView = MessageUtils.getRecommendImgView(this, null);
		        mRightContainer.addView(recommendsView);
	        }
	        mRightContainer.addView(view);
        }
    }
	
    @Override
	public void setTitle(CharSequence title) {
		mCenterTextView.setText(title);
		super.setTitle(title);
	}
    
    @Override
	public void setTitle(int titleId) {
		mCenterTextView.setText(getResources().getString(titleId));
	}
	
	public void setTitle(CharSequence title, int gravity, int textSize) {
	    mCenterTextView.setText(title);
	    // The size is in scaled pixels, so a textSize of 18 means 18sp and follows the user's font
	    // scale.
	    mCenterTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
	    mCenterTextView.setGravity(gravity);
	    super.setTitle(title);
	}
	
	public void setCount(CharSequence title) {
	    // Forces the count view visible on every call, whatever visibility the layout gave it.
	    mCountTextView.setVisibility(View.VISIBLE);
	    mCountTextView.setText(title);
	}

	@Override
	protected void onRestart() {
	    super.onRestart();
        ThemeUtils.restartIfThemeChanged(this, mThemeName);
        CustomUIManager.restartIfCustomChanged(this, 1, mOldCustom);
	}
}
