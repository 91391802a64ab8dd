/*
 * Drives the header row of the label list, holding an icon, a name and a message counter.
 * onFinishInflate binds the three child views, and the setters fill them in. setCounterView first
 * shows the cached count text, or "0" if none is cached. It then fetches the count on a background
 * thread through getLabelCountText, which uses the shared map as a cache keyed by label id and
 * shows the result when it arrives.
 */
package com.caltelix.msg.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltelix.msg.R;
import com.caltelix.msg.provider.Label;
import com.caltelix.msg.ui.LabelListAdapter.CountItem;

import java.util.HashMap;

/*
 * Header view of the label list: shows the label icon, name and message counter.
 */

public class LabelListHeaderView extends RelativeLayout{

	private ImageView mLabelIcon;
    private TextView  mLabelName;
    private TextView mLabelCounter;
    
	public LabelListHeaderView(Context context) {
        super(context);
    }

    public LabelListHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public LabelListHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mLabelIcon    = (ImageView) findViewById(R.id.iv_label_image);
        mLabelName    = (TextView) findViewById(R.id.tv_label_name);
        mLabelCounter = (TextView) findViewById(R.id.tv_label_counter);
    }

    /**
     * A zero resource id hides the icon entirely instead of clearing it. Any other id sets the
     * image and makes the icon visible again, since a recycled header may have been hidden before.
     */
    public void setLabelIcon(int iconId) {
    	if(iconId == 0) {
    		mLabelIcon.setVisibility(View.GONE);
    	}else {
    		mLabelIcon.setImageResource(iconId);
    		mLabelIcon.setVisibility(View.VISIBLE);
    	}
    }
    
    public void setLabelName(String name) {
    	mLabelName.setText(name);
    }
    
    public void setLabelName(int resId) {
    	mLabelName.setText(resId);
    }
    
    /**
     * The cached text is shown at once in onPreExecute even when that entry is marked stale. The
     * background result then replaces it, so the counter can briefly show an old value.
     */
    public void setCounterView(final long labelId, final HashMap<Long, LabelListAdapter.CountItem> labelCountMap) {
    	new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				CountItem cachedCount = labelCountMap.get(labelId);
				if (cachedCount != null) {
					mLabelCounter.setText(cachedCount.mCountText);
				} else {
					mLabelCounter.setText("0");
				}
			}
			
			@Override
			protected String doInBackground(Void... params) {
				return getLabelCountText(labelId, mContext, labelCountMap).mCountText;
			}

			@Override
			protected void onPostExecute(String countText) {
				mLabelCounter.setText(countText);
			}
    		
    	}.execute();
    }
    
    /**
     * Locks on this view, so counter tasks started from the same header compute one at a time. A
     * fresh cache entry is returned as is. A missing or stale one is rebuilt from the provider and
     * written back into the shared map.
     */
    private synchronized CountItem getLabelCountText(long labelId, Context context, HashMap<Long, LabelListAdapter.CountItem> labelCountMap) {
        String countText = null;
        CountItem countItem = null;

        if (labelCountMap == null) {
            return null;
        }

        CountItem cachedCount = labelCountMap.get(labelId);
        if (cachedCount != null && !cachedCount.mIsStale) {
            countItem = cachedCount;
        } else {
            int allCount = Label.getSmsCount(labelId, mContext);
            int unreadCount = Label.getUnreadSmsCount(labelId, mContext);
            // With 3 unread of 10 messages the text is "3/10". With no unread messages it is just
            // "10".
            if (unreadCount > 0) {
            	countText = unreadCount + "/" + allCount;
            } else {
            	countText = "" + allCount;
            }
            // The new entry is marked not stale, so later calls reuse it until something else
            // flags it.
            countItem = new CountItem(countText, false);
            labelCountMap.put(labelId, countItem);
        }

        return countItem;
    }
}
