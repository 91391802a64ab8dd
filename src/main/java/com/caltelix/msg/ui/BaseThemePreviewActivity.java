/*
 * Base theme preview screen: a Gallery of ThemeMetaInfo items with apply and remark buttons that
 * act on the gallery's selected item. onCreate inflates the layout named by getCustomizedView,
 * wires the buttons and installs the adapter from getThemeAdapter. Subclasses override these hooks
 * and onThemeSelected to supply data and behaviour. Selecting an item updates the name label,
 * stores its package as the previewing theme in ThemeUtils, and notifies mAdpter so items can
 * redraw for the new selection.
 */
package com.caltelix.msg.ui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltelix.msg.R;
import com.caltelix.msg.cloud.Log;
import com.caltelix.msg.cloud.data.ThemeMetaInfo;
import com.caltelix.msg.cloud.ui.BaseCloudActivity;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.util.ThemeUtils;

public class BaseThemePreviewActivity extends BaseCloudActivity{
	protected Gallery mGalThemems = null;
    protected Button mBtnApply = null;
    protected Button mBtnRemark = null;
    TextView mTvName = null;
    ImageView mSnapshot = null;
    LinearLayout mBasePanel = null;
    protected LinearLayout mSnapshot2 = null;
    TextView mTvMsg = null;
    
    /**
     * The cast expects the gallery's adapter to be a ThemeAdapter, which holds for adapters set
     * through mAdpter or setThemeAdapter.
     */
    public ThemeAdapter getAdapter(){
    	return (ThemeAdapter)mGalThemems.getAdapter();
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView, because window features must be set before any content
		// is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getCustomizedView());
		mGalThemems = (Gallery)findViewById(R.id.gallery);
		mBtnApply = (Button)findViewById(R.id.btn_apply);
		mBtnRemark = (Button)findViewById(R.id.btn_remark);
		mTvName = (TextView)findViewById(R.id.theme_name);
		mSnapshot = (ImageView)findViewById(R.id.wv_snapshot);
		mBasePanel = (LinearLayout)findViewById(R.id.bottom_panel);
		mSnapshot2 = (LinearLayout) findViewById(R.id.wv_snapshot_2);
		mTvMsg = (TextView)findViewById(R.id.themes_msg);
		
		mBtnApply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getSelectedItem returns null when the gallery has no items. onClickApplyTheme
				// and onClickRemark both check for that case.
				ThemeMetaInfo selected = (ThemeMetaInfo)mGalThemems.getSelectedItem();
				onClickApplyTheme(selected);
			}
		});
		mBtnRemark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ThemeMetaInfo selected = (ThemeMetaInfo)mGalThemems.getSelectedItem();
				onClickRemark(selected);
			}
		});
		// The base getThemeAdapter returns null, which leaves the gallery without an adapter until
		// a subclass overrides it or calls setThemeAdapter.
		mAdpter = getThemeAdapter();
		if(mAdpter != null){
			mGalThemems.setAdapter(mAdpter);
		}
		
		mGalThemems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				ThemeMetaInfo selected = (ThemeMetaInfo)mGalThemems.getItemAtPosition(position);
				onThemeSelected(selected);
				ThemeUtils.setPreviewingTheme(selected.getPackageName());
				if(mAdpter != null) {
					mAdpter.notifyDataSetChanged();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
    
    /**
     * Only the gallery receives this adapter. mAdpter keeps the value from getThemeAdapter, and
     * the selection listener notifies that one.
     */
    public void setThemeAdapter(ThemeAdapter adapter){
		mGalThemems.setAdapter(adapter);
	}
        
    protected void onThemeSelected(ThemeMetaInfo selected){
    	Log.e("LocalThemeActivity", "SEL=" + selected);
		mTvName.setText(selected.getDisplayName());
    }
    
	ThemeAdapter mAdpter = null;
	
    protected ThemeAdapter getThemeAdapter(){
    	return null;
    }
    
    protected int getCustomizedView(){
    	return R.layout.themes_preview_activity;
    }
    
    protected void onClickRemark(ThemeMetaInfo selected){
    	if(selected != null){
    		// An item that is not a theme package opens the app details for the fixed package name
    		// given below instead.
    		if(selected.isThemePackage()){
    			CommonLib.startViewAppDetail(this, selected.getPackageName());
    		} else {
    			CommonLib.startViewAppDetail(this, "com.caltelix.msg");
    		}
    	}
    }
    
    protected void onClickApplyTheme(ThemeMetaInfo selected){
    	if(selected != null){
    		// Applies the theme by package name; a null selection from an empty gallery does
    		// nothing.
    		ThemeUtils.setCurrentTheme(this, selected.getPackageName());
    	}
    }
    
    protected void addSwitchAnimation(View view){
    	// Loads the platform fade-in animation and starts it on the given view at once.
    	Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
    	view.startAnimation(anim);
    }
}
