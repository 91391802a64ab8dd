/*
 * Themed base that wraps each screen in a shared title frame. setContentView inflates
 * base_content, places the caller's layout inside its content FrameLayout, then looks up the title
 * bar, its left and right containers and the center and count text views, and gives them theme
 * colours. resetContentView does the same on base_content or base_content_1 and rebinds every
 * field, so views fetched before a reset no longer belong to the screen. The title methods fill
 * those views and need one of the two content methods to have run first.
 */
package com.caltelix.msg.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltelix.msg.R;
import com.caltelix.msg.plugin.PluginUtils;
import com.caltelix.msg.provider.CaltelixContact;
import com.caltelix.msg.regins.ReginsUtils;
import com.caltelix.msg.theme.ThemeManager;
import com.caltelix.msg.widget.ResizeFrameLayout;

public class BaseTitleActivity extends BaseThemeActivity {
    
    protected LinearLayout mLeftContainer;
    protected LinearLayout mRightContainer;
    protected TextView mCenterTextView;
    protected TextView mCountTextView;
    protected ResizeFrameLayout mRootLayout;
    protected View mCustomTitleBar;
    
    @SuppressWarnings("deprecation")
	@Override
    public void setContentView(int layoutResID) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This goes through BaseThemeActivity, so mContentView holds the frame's root and receives
        // the window background, not the caller's layout.
        super.setContentView(R.layout.base_content);
        
        FrameLayout contentView = (FrameLayout)findViewById(R.id.content);
        // Inflated with a null parent, so the XML root's layout_* attributes are dropped and the
        // FrameLayout's default parameters apply.
        contentView.addView(getLayoutInflater().inflate(layoutResID, null));
        mRootLayout = (ResizeFrameLayout) findViewById(R.id.root_layout);
        mCustomTitleBar = findViewById(R.id.custom_titlebar);
        mLeftContainer = (LinearLayout) findViewById(R.id.left_container);
        mCenterTextView = (TextView) findViewById(R.id.center_tv);
        mCountTextView = (TextView) findViewById(R.id.center_tv_count);
        mRightContainer = (LinearLayout) findViewById(R.id.right_container);
        ThemeManager.applyTitleBackground(mCustomTitleBar);
        ThemeManager.applyTextTitleColor(mCenterTextView);
        ThemeManager.applyTextTitleColor(mCountTextView);
    }
    
    public void resetContentView(int layoutResID, boolean isDefault) {
        // true selects base_content and false selects base_content_1. Both layouts need the ids
        // looked up below, because the code after the branch is shared.
        if(isDefault){
            super.resetContentView(R.layout.base_content);
        }else{
            super.resetContentView(R.layout.base_content_1);
        }
        
        FrameLayout categoryView = (FrameLayout)findViewById(R.id.content);
        categoryView.addView(getLayoutInflater().inflate(layoutResID, null));
        mRootLayout = (ResizeFrameLayout) findViewById(R.id.root_layout);
        mCustomTitleBar = findViewById(R.id.custom_titlebar);
        mLeftContainer = (LinearLayout) findViewById(R.id.left_container);
        mCenterTextView = (TextView) findViewById(R.id.center_tv);
        mCountTextView = (TextView) findViewById(R.id.center_tv_count);
        mRightContainer = (LinearLayout) findViewById(R.id.right_container);
        ThemeManager.applyTitleBackground(mCustomTitleBar);
        ThemeManager.applyTextTitleColor(mCenterTextView);
        ThemeManager.applyTextTitleColor(mCountTextView);
    }
    
    public void removeTitleMenuViews() {
        if (mLeftContainer.getChildCount() > 0) {
            mLeftContainer.removeAllViews();
        }
        if (mRightContainer.getChildCount() > 0) {
            mRightContainer.removeAllViews();
        }
    }
    
    public void setLeftTitleView(View view) {
        if (view != null) {
            MessageUtils.getTitleDivider(this);
            // Unlike the list base, this clears the container first, so the left side holds only
            // the given view.
            mLeftContainer.removeAllViews();
            mLeftContainer.addView(view, 0);
        }
    }
    
    public void addRightTitleView(View view) {
        addRightTitleView(view,true);
    }
    
    public void addRightTitleView(View view, boolean addDivider) {
        if (view == null) {
            mRightContainer.removeAllViews();
        }else{
            if (addDivider) {
                MessageUtils.getTitleDivider(this);
            }
            // Clearing first means the right side shows one view at a time, and passing null
            // simply empties it.
            mRightContainer.removeAllViews();
            mRightContainer.addView(view);
        }
    }

    public void addRightTitleApplicationsView(View view) {
    	// Padding is zeroed on every call, even when view is null, and addRightTitleView does not
    	// restore it.
    	mRightContainer.setPadding(0, 0, 0, 0);
        if (view == null) {
            mRightContainer.removeAllViews();
        }else{
            mRightContainer.removeAllViews();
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
		mCenterTextView.setText(titleId);
		super.setTitle(titleId);
	}

    public void setTitle(CharSequence title, int gravity, int textSize) {
        mCenterTextView.setText(title);
        mCenterTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        mCenterTextView.setGravity(gravity);
        super.setTitle(title);
    }
    
    /**
     * Writes the chosen text to the count view. context is used only for the location lookup, and
     * gravity and textSize (in sp) style the count view, not the title.
     */
    public void setLocation(String number, String caltelixContact, int gravity, int textSize, Context context) {
    	String content = number;
    	// A Caltelix address shows caltelixContact. Otherwise the number is kept unless the regins
    	// plugin returns a non-empty location for it.
    	if(CaltelixContact.isCaltelixAddress(number)){
    		content = caltelixContact;
    	}else if (PluginUtils.hasReginsPlugin()) {
    		String str = ReginsUtils.getLocation(number, context);
    		if (!TextUtils.isEmpty(str)) {
    			content = str;
    		}
        }
        
        mCountTextView.setVisibility(View.VISIBLE);
        mCountTextView.setText(content);
        mCountTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        mCountTextView.setGravity(gravity);
    }
    
    public void setTitleViewListener(View.OnClickListener l) {
        // Only the center title text gets the listener; passing null clears any listener set
        // before.
        mCenterTextView.setOnClickListener(l);
    }
    
    public void setTitlePanelVisibility(int visibility){
    	// Changes only the title bar's visibility. The logged isShown is false whenever an
    	// ancestor is not visible, so it can differ from the value just set.
    	mCustomTitleBar.setVisibility(visibility);
        Log.v("BaseTitleActivity", "setTitlePanelVisibility() isShown:"+mCustomTitleBar.isShown());
    }
}
