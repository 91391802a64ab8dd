/*
 * Adds swipe-to-delete and a multi-select delete mode to a ListView whose adapter is a
 * DeleteCursorAdapter, optionally wrapped in a HeaderViewListAdapter. When the adapter is not in
 * delete mode, onTouchEvent routes touches through detectFlingDelete. A mostly horizontal drag
 * there reveals the row's delete button, swaps its background, disables the list and moves it to
 * touch mode 1. The next touch, a focus change, a key press or an adapter data change in that mode
 * calls exitFlingDeleteMode, which undoes each step and returns to mode -1.
 */
package com.caltelix.msg.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.caltelix.msg.R;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.util.PreferenceHelper;
import com.caltelix.msg.widget.ConvListScreen;

public class DeleteListView extends ListView {

    /**
     * Row whose delete button is showing; after exit it still points at the last row used.
     */
    protected View mFlingDeleteItem;
    /**
     * Background the row had before the fling highlight, put back by exitFlingDeleteMode; if it
     * was null the background is cleared instead.
     */
    private Drawable mFlingDeleteItemBg;

    private FlingDeleteListener mFlingDeleteListener;
    /**
     * Row position under ACTION_DOWN, read later by intoFlingDeleteMode once a move qualifies.
     */
    private int mMotionPosition;
    private int mMotionX;
    private int mMotionY;
    /**
     * Set by isInFlingDeleteLimit; intoFlingDeleteMode does nothing unless it is true.
     */
    private boolean mIsFlingDeleteMotion;
    
    // -1: normal, 1: delete button shown, 2: delete button shown and a new touch started
    private int mMyTouchMode=-1;
    
    public DeleteListView(Context context) {
        super(context);
    }
    
    public DeleteListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public DeleteListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Click listener saved by intoMultiDeleteMode and put back by exitMultiDeleteMode. The two
     * must be paired, because a second intoMultiDeleteMode call would save the multi-delete
     * listener itself.
     */
    private OnItemClickListener mOnItemClickListener;
    
    private void setMultiDeleteClickListener(){
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                ((DeleteCursorAdapter)getListAdapter()).changeCheck(DeleteListView.this, position-1);
            }
        });
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        Log.d("Mms/DeleteListView","onTouchEvent action:"+action);
        Log.d("Mms/DeleteListView","onTouchEvent mTouchMode:"+mMyTouchMode);
        boolean ret = true;
        try {
            // Fling detection runs only outside delete mode and when the context is not a
            // ConversationList; otherwise the plain ListView handling applies.
            if(!(isDeleteMode() || (mContext instanceof ConversationList))){
                ret = detectFlingDelete(ev);
            }else{
                ret = super.onTouchEvent(ev);            
            }
        } catch (Exception e) {
            
        }
            
        return ret;
    }
    
    public void intoMultiDeleteMode(){
        Log.d("Mms/DeleteListView","intoMultiDeleteMode...");
        mOnItemClickListener = getOnItemClickListener();
        setMultiDeleteClickListener();
    }
    
    public void exitMultiDeleteMode(){
        Log.d("Mms/DeleteListView","exitMultiDeleteMode...");
        setOnItemClickListener(mOnItemClickListener);
    }
    
    private boolean detectFlingDelete(MotionEvent ev) {
        Log.d("Mms/DeleteListView","detectFlingDelete...");
        int action = ev.getAction();
        boolean ret = true;
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                // Mode 2 means the button is already showing and a new touch has started, so moves
                // scroll normally and cannot open a second row.
                if(mMyTouchMode != 2 && isInFlingDeleteLimit(ev)){
                    intoFlingDeleteMode(ev);
                }else{
                    ret = super.onTouchEvent(ev);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                mMotionX = (int) ev.getX();
                mMotionY = (int) ev.getY();
                mMotionPosition = CommonLib.getListItemPosition(this,ev);
                // A touch that starts while the button is showing becomes mode 2; its ACTION_UP
                // then closes the button.
                if(mMyTouchMode == 1){
                    mMyTouchMode = 2;
                }
                try {
                    ret = super.onTouchEvent(ev);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
                
            case MotionEvent.ACTION_UP:
                switch(mMyTouchMode){
                    // In mode 1 the UP ends the swipe that opened the button and is consumed, so
                    // the row gets no click.
                    case 1:
                        break;
                    case 2:
                        exitFlingDeleteMode();
                        break;
                    default:
                        ret = super.onTouchEvent(ev);
                        break;
                }
                break;
                
            // Also reached by the synthetic event from cancelLongClick.
            case MotionEvent.ACTION_CANCEL:
                ret = super.onTouchEvent(ev);
                break;
        }
        
        return ret;
    }
    
    private void exitFlingDeleteMode(){
      if (mFlingDeleteItem != null) {
        mFlingDeleteItem.findViewById(R.id.delete).setVisibility(View.GONE);
        if (mFlingDeleteItemBg != null) {
            mFlingDeleteItem.setBackgroundDrawable(mFlingDeleteItemBg);
        } else {
            mFlingDeleteItem.setBackgroundResource(0);
        }
      }
      ((DeleteCursorAdapter)getListAdapter()).setFlingDeleteListener(null);
      setEnabled(true);
      mMyTouchMode = -1;
    }
    
    private boolean isInFlingDeleteLimit(MotionEvent ev){
        boolean isNeed = true;
        // Example: a move 40 px sideways and 4 px down qualifies if getPixByDip(30) is under 40
        // and getPixByDip(10) is over 4. Too little sideways motion returns false without touching
        // mIsFlingDeleteMotion.
        int xDiff = (int) Math.abs(mMotionX - ev.getX());
        int yDiff = (int) Math.abs(mMotionY - ev.getY());
        final int ySLOP = CommonLib.getPixByDip(10);
        final int xSLOP = CommonLib.getPixByDip(30);
        Log.d("Mms/DeleteListView","isNeedIntoFlingDeleteMode xDiff:"+xDiff+" xSLOP:"+xSLOP);
        Log.d("Mms/DeleteListView","isNeedIntoFlingDeleteMode yDiff:"+yDiff+" ySLOP:"+ySLOP);
        if (xDiff > xSLOP) {
            if (yDiff < ySLOP) {
                mIsFlingDeleteMotion = true;
            } else {
                mIsFlingDeleteMotion = false;
                isNeed = false;
            }
        } else {
            isNeed = false;
        }
        return isNeed;
    }
    
    private void cancelLongClick() {
        // Builds an ACTION_CANCEL and routes it through onTouchEvent to super.onTouchEvent, ending
        // the press begun at ACTION_DOWN so the swipe does not also fire a long click.
        MotionEvent cancleEvent = MotionEvent.obtain(0, 0,
                MotionEvent.ACTION_CANCEL, 0.f, 0.f, 0);
        onTouchEvent(cancleEvent);
        cancleEvent.recycle();
    }
    
    private void intoFlingDeleteMode(MotionEvent ev){
        if(mMyTouchMode == 1){
            return;
        }
        if(!mIsFlingDeleteMotion){
            return;
        }
        Log.v("Mms/DeleteListView","intoFlingDeleteMode()");
        final int motionPosition = mMotionPosition;
        // If the down landed on no row, nothing is shown and the mode stays unchanged.
        if (motionPosition != INVALID_POSITION) {
            final View v = CommonLib.getListItemView(this, motionPosition);
            if (v != null) {
                // Rows without an R.id.delete button cannot be fling-deleted.
                final Button imageButton = (Button) v.findViewById(R.id.delete);
                if (imageButton != null) {
                    int padding = CommonLib.getPixByDip(5);
                    int lrpadding = CommonLib.getPixByDip(20);
                    imageButton.setPadding(lrpadding, padding, lrpadding, padding);
                    mFlingDeleteItem = v;
                    cancelLongClick();
                    
                    // Saved before the highlight replaces it, so exit can restore it.
                    mFlingDeleteItemBg = v.getBackground();
                    // A theme preference of "theme_black" picks the dark highlight; any other
                    // value, or none, picks the default one.
                    String themeStr = PreferenceHelper.getDefPref(mContext)
                            .getString("pref_key_theme", "theme_default");
                    if ("theme_black".equals(themeStr)) {
                        v.setBackgroundResource(R.drawable.fling_delete_bg_bl);
                    }else{
                        v.setBackgroundResource(R.drawable.fling_delete_bg_df);
                    }
                    
                    // The adapter calls onChanged on this object, which closes the button if the
                    // data changes while it is open.
                    DataSetChangedListener dataSetChangedListener = new DataSetChangedListener();
                    ((DeleteCursorAdapter)getListAdapter()).setFlingDeleteListener(dataSetChangedListener);

                    imageButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (mFlingDeleteListener != null) {
                                // Uses the same position-1 shift as multi-delete, captured when
                                // the button opened.
                                mFlingDeleteListener.onDeleteClicked(motionPosition-1);
                            }
                            exitFlingDeleteMode();
                        }
                    });
                    imageButton.setVisibility(View.VISIBLE);
                    mMyTouchMode = 1;
                    // Disabling the list stops its item clicks while the button is showing;
                    // exitFlingDeleteMode enables it again.
                    setEnabled(false);
                    requestFocus();
                }
            }
        }
    }
    
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction,
            Rect previouslyFocusedRect) {
        try {
            // Exceptions from the parent are printed and ignored, so the mode check below still
            // runs.
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("Mms/DeleteListView","onFocusChanged...");
        if(mMyTouchMode == 1){
            exitFlingDeleteMode();
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("Mms/DeleteListView","onKeyDown...");
        boolean ret = true;
        // While the button is showing, the key only closes it and is reported as handled.
        if(mMyTouchMode == 1){
            exitFlingDeleteMode();
        }else{
            ret =  super.onKeyDown(keyCode, event);
        }
        return ret;
    }
    
    public void setFlingDeleteListener(FlingDeleteListener l) {
        mFlingDeleteListener = l;
    }
    
    public class DataSetChangedListener {
        public void onChanged() {
            if(mMyTouchMode == 1){
                exitFlingDeleteMode();
            }
        }
    }
    
    /**
     * False when there is no adapter or it is not a DeleteCursorAdapter.
     */
    private boolean isDeleteMode(){
        boolean ret = false;
        Adapter adapter = getListAdapter();
        if (adapter != null && adapter instanceof DeleteCursorAdapter) {
            DeleteCursorAdapter adp = (DeleteCursorAdapter) adapter;
            if (adp.isDeleteMode()) {
                ret = true;
            }
        }
        return ret;
    }
    
    /**
     * Unwraps the header wrapper so callers can cast the result to DeleteCursorAdapter.
     */
    public ListAdapter getListAdapter(){
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            HeaderViewListAdapter adp = (HeaderViewListAdapter) adapter;
            adapter = adp.getWrappedAdapter();
        }
        return adapter;
    }
    
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if(adapter != null 
                && adapter instanceof DeleteCursorAdapter 
                && mContext != null){
            // The activity is registered for check and mode changes only when the context is a
            // BaseDeleteListActivity.
            if(mContext instanceof BaseDeleteListActivity){
                DeleteCursorAdapter adp = (DeleteCursorAdapter)adapter;
                BaseDeleteListActivity act = (BaseDeleteListActivity)mContext;
                adp.setCheckChangedListener(act);
                adp.setDeleteModeChangeListener(act);
            }
        }
    }
    
    /**
     * Same as setAdapter, but the given screen receives the check and delete-mode callbacks
     * whatever the context is.
     */
    public void setAdapter(ListAdapter adapter,ConvListScreen convListScreen) {
        super.setAdapter(adapter);
        if(adapter != null 
                && adapter instanceof DeleteCursorAdapter 
                && mContext != null){

            DeleteCursorAdapter adp = (DeleteCursorAdapter)adapter;
            adp.setCheckChangedListener(convListScreen);
            adp.setDeleteModeChangeListener(convListScreen);
        }
    }

    public interface FlingDeleteListener {
        public void onDeleteClicked(int position);
    }
    
      
}
