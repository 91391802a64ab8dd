/*
 * A vertical layout that holds a strip of indicator images and a ScrollLayout of pages. Each page
 * added through addScrollLayoutView gets its own indicator first, so indicator i belongs to page
 * i. When the ScrollLayout reports a page change, the matching indicator is selected and the index
 * is passed on to an optional ViewChangedListener. MessageUtils.IsBottomIndicator() decides
 * whether the strip sits above or below the pages. resetGuideScrollView swaps out a page without
 * touching the indicators.
 */
package com.caltelix.msg.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.caltelix.msg.R;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.ui.MessageUtils;

public class GuideScrollLayout extends LinearLayout {
    private static final String    TAG                          = "GuideLayout";
    /**
     * Fixed height of the indicator strip in dp. It is turned into pixels with
     * CommonLib.getPixByDip.
     */
    private static final int       TOP_BAR_HEIGHT_DP            = 25;
    /**
     * Padding in dp on each side of every added page.
     */
    private static final int       SCROLL_VIEW_PADDING_LEFT_DP  = 15;
    private static final int       SCROLL_VIEW_PADDING_TOP_DP   = 15;
    private static final int       SCROLL_VIEW_PADDING_RIGHT_DP = 15;
    private static final int       SCROLL_VIEW_PADDING_BOTTOM_DP= 15;
    private static final int       SCROLL_OUTER_VIEW_WIDTH_DP  = 342;
    private static final int       SCROLL_INNER_VIEW_WIDTH_DP   = 327;
    
    private Context           mContext           = null;
    /**
     * Holds one indicator ImageView per page, in page order. setSelectedIndicator relies on that
     * order.
     */
    private LinearLayout      mIndicatorPanel    = null;
    private ScrollLayout      mScrollLayout      = null;
    
    /**
     * Stays null until set and is null-checked before each call.
     */
    private ViewChangedListener mViewChangedListener  = null;

    /**
     * listener notified when the current view changes
     */
    public interface ViewChangedListener{
        /**
         * Receives the index of the page now shown.
         */
        void changed(int screen);
    }
    
 
    public GuideScrollLayout(Context context) {
        super(context);
        initView(context);
    }
    
    public GuideScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
    
   
    /**
     * Passes the listener straight to the inner ScrollLayout, which exists from construction on.
     */
    public void setOnTouchMoveListener(ScrollLayout.TouchMovedListener listener){
    	mScrollLayout.setOnTouchMovedListener(listener);
    }
  
    public void setOnScrollLayoutTouchListener(OnTouchListener listener) {
    	mScrollLayout.setOnLayoutTouchListener(listener);
    }
    
    /**
     *  set view changed listener
     */
    public void setOnViewChangedListener(ViewChangedListener listener) {
        mViewChangedListener = listener;
    }
    

    /**
     * Snaps only when the index is a valid page and is not the current one. For example, with 3
     * pages and page 1 showing, 1 or 3 is ignored and 2 snaps with offsetWidth passed through.
     */
    public void snapToScreenView(int viewIdx, int offsetWidth) {
        if ( (viewIdx >= 0) 
             && (viewIdx < mScrollLayout.getChildCount()) 
             && (viewIdx != mScrollLayout.getCurScreen())){
        
            mScrollLayout.snapToWidthPosition(viewIdx, offsetWidth);
        }
    }
    
    
    
    /**
     * Runs from both constructors. The order of the addView calls sets the vertical order of the
     * two children.
     */
    private void initView(Context context) {
        mContext = context;
        
        // set orientation
        setOrientation(VERTICAL);
        // add indicator panel and scroll layout
        if(MessageUtils.IsBottomIndicator()){
        	mScrollLayout = new ScrollLayout(mContext,null);
        	mScrollLayout.setBlockAllTouchEventFlag(true);
        	this.addView(mScrollLayout);
    		mIndicatorPanel = new LinearLayout(mContext);
    		this.addView(mIndicatorPanel);		
    		mIndicatorPanel.setLayoutParams(new LinearLayout.LayoutParams(
    				LayoutParams.FILL_PARENT, CommonLib.getPixByDip(TOP_BAR_HEIGHT_DP)));
        	mIndicatorPanel.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
        }
        else{
        	// Top mode adds the strip first, so it sits above the pages.
        	mIndicatorPanel = new LinearLayout(mContext);
        	this.addView(mIndicatorPanel);		
        	mIndicatorPanel.setLayoutParams(new LinearLayout.LayoutParams(
    				LayoutParams.FILL_PARENT, CommonLib.getPixByDip(TOP_BAR_HEIGHT_DP)));
        	mIndicatorPanel.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
        	mScrollLayout = new ScrollLayout(mContext,null);
        	mScrollLayout.setBlockAllTouchEventFlag(true);
        	this.addView(mScrollLayout);
    		
        }
	
		if(MessageUtils.IsBottomIndicator()){
			// In bottom mode, weight 1 lets the pages take the height left over after the
			// fixed-height strip, so the strip is not pushed off screen.
			mScrollLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,1.0F));
		}
        else{
        	mScrollLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        } 
      
        
        
        // add ScrollLayout view and listener
        mScrollLayout.setScrollListener(new ScrollLayout.ScrollListener(){
			@Override
			public void changed(int whichView) {
			    Log.d(TAG, "scroll changed, current view index =" + whichView);   
			    // set current indicator
			    setSelectedIndicator(whichView);
			    
			    // fire the listener
			    if (mViewChangedListener != null) {
			        mViewChangedListener.changed(whichView);
			    }
			}
        });        
    }
    

    /**
     * The indicator must be added before the page, because addIndicatorView preselects only while
     * the ScrollLayout still has no children. Swapping these calls would leave no indicator
     * selected.
     */
    public void addScrollLayoutView(View view) {
        // add indicator
        addIndicatorView();
        addScrollView(view);
    }
    

    /**
     * Wraps the view in a horizontally centered panel padded 15dp on each side and gives the view
     * the guide background. The panel, not the view, becomes the page.
     */
    private void addScrollView(View view) {
        LinearLayout scrollViewPanel = new LinearLayout(mContext);        
        scrollViewPanel.setOrientation(LinearLayout.HORIZONTAL);
        scrollViewPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        
        view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        scrollViewPanel.setPadding(CommonLib.getPixByDip(SCROLL_VIEW_PADDING_LEFT_DP), CommonLib.getPixByDip(SCROLL_VIEW_PADDING_TOP_DP),
        		CommonLib.getPixByDip(SCROLL_VIEW_PADDING_RIGHT_DP), CommonLib.getPixByDip(SCROLL_VIEW_PADDING_BOTTOM_DP));
        view.setBackgroundResource(R.drawable.guide_scroll_image_background);
        scrollViewPanel.addView(view);     
      
        mScrollLayout.addView(scrollViewPanel, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    
    private void addIndicatorView() {
        ImageView indicator = new ImageView(mContext);
        
        // set layout
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, 
        		LayoutParams.WRAP_CONTENT);
        // 5dp margin on every side spaces the indicators apart.
        int margin = CommonLib.getPixByDip(5);
        layoutParams.setMargins(margin, margin, margin, margin);
        indicator.setLayoutParams(layoutParams);
        
        // set default
        indicator.setBackgroundResource(R.drawable.btn_indicator);
        // Only the first indicator, added while there are no pages yet, starts selected.
        if (mScrollLayout.getChildCount() == 0) {
            indicator.setSelected(true);
        }
        
        mIndicatorPanel.addView(indicator);        
    }

    
    /**
     * Selects the indicator at viewIndex and clears all others. An index outside the strip leaves
     * none selected.
     */
    private void setSelectedIndicator(int viewIndex) {
        int indicatorCount = mIndicatorPanel.getChildCount();
        
        for (int i=0; i<indicatorCount; i++) {
            View indicator = mIndicatorPanel.getChildAt(i);
            
            if (i == viewIndex) {
                indicator.setSelected(true);
            } else {
                indicator.setSelected(false);
            }
        }
    }
    
 
    /**
     * Replaces the page at screenIdx through ScrollLayout.resetView. The view is not wrapped in a
     * padded panel and no indicator is added or changed, so the indicator count stays the same.
     */
    public void resetGuideScrollView (int screenIdx, View view) {
        view.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mScrollLayout.resetView(screenIdx, view, 
                                new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));                
		
    }
    
   
    /**
     * Counts pages in the ScrollLayout. This matches the indicator count only while every page
     * came in through addScrollLayoutView.
     */
    public int getScrollViewCount() {
    	return mScrollLayout.getChildCount();
    }
    
  
    
    

    /**
     * Same order rule as the one-argument form: the indicator comes first so the first one is
     * preselected.
     */
    public void addScrollLayoutView(View view, boolean preview) {
        // add indicator
        addIndicatorView();
        addScrollView(view, preview);
    }
    

    /**
     * Unlike the one-argument form, the padding goes on the view itself, no background is set, and
     * the panel fills the ScrollLayout instead of wrapping its content.
     */
    private void addScrollView(View view, boolean preview) {
        LinearLayout scrollViewPanel = new LinearLayout(mContext);        
        scrollViewPanel.setOrientation(LinearLayout.HORIZONTAL);
        scrollViewPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        
        view.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        view.setPadding(CommonLib.getPixByDip(SCROLL_VIEW_PADDING_LEFT_DP), CommonLib.getPixByDip(SCROLL_VIEW_PADDING_TOP_DP),
        		CommonLib.getPixByDip(SCROLL_VIEW_PADDING_RIGHT_DP), CommonLib.getPixByDip(SCROLL_VIEW_PADDING_BOTTOM_DP));
        scrollViewPanel.addView(view);        
        mScrollLayout.addView(scrollViewPanel, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    }
    
    
}
