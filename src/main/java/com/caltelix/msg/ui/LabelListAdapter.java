/*
 * Lists message labels from Label.CONTENT_URI and shows each label's name and a message counter.
 * Counters come from a map keyed by folder id, which setCounterView receives on every bind. A
 * content observer on MessageSummary.CONTENT_URI marks every cached counter stale and calls
 * notifyDataSetChanged so that rows rebind. Refreshes are grouped with a 50 ms delay. A change
 * that arrives while the adapter is in the background is held until gotoFront.
 */
package com.caltelix.msg.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caltelix.msg.R;
import com.caltelix.msg.provider.Label;
import com.caltelix.msg.provider.MessageSummary;
import com.caltelix.msg.theme.ThemeManager;
import com.caltelix.msg.util.LabelUtils;
import com.caltelix.msg.util.SqliteWrapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class LabelListAdapter
    extends BaseCursorAdapter {

	/**
	 * Cached counter text for one folder; mIsStale marks the text as needing to be worked out
	 * again before use.
	 */
	static class CountItem {
        String mCountText = "0";
        boolean mIsStale = true;
        public CountItem() {
        }
        public CountItem(String countText, boolean isStale) {
            mCountText = countText;
            mIsStale = isStale;
        }
    }
	
	private HashMap<Long, CountItem> mMapFolderIdCount = 
        new HashMap<Long, CountItem>();
	private LayoutInflater mInflater;
	private ContentResolver mContentResolver;
	/**
	 * Created with the constructing thread's Looper; observer callbacks post through it, so
	 * refreshes run on that thread.
	 */
	private Handler mHandler = new Handler();
	private MessageObserver mMessageObserver = new MessageObserver();
	
    public LabelListAdapter(Context context) {
        super(context, null, true);
        mContentResolver = context.getContentResolver();
        mInflater = LayoutInflater.from(context);
        // The query itself is supplied by getQueryCursor.
        asyncLoadCursor();
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
    	View v = mInflater.inflate(R.layout.labellist_head, parent, false);
    	ThemeManager.applyItemFromText(v.findViewById(R.id.tv_label_name));
    	ThemeManager.applyFolderCountColor(v.findViewById(R.id.tv_label_counter));
        return v;
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    	Log.v("LabelListAdapter", "bindView()" + cursor.getCount());
    	if (!(view instanceof LabelListHeaderView)) {
            Log.e("LabelListAdapter", "Unexpected bound view: " + view);
            return;
        }
    	LabelListHeaderView headView = (LabelListHeaderView) view;
    	// The label's _id is used both as the folder id for the counter cache and for looking up
    	// system label names.
    	int folderId = cursor.getInt(cursor.getColumnIndex("_id"));
    	String labelName;
    	// System labels (type 1) take their name from resources
    	if (cursor.getInt(cursor.getColumnIndex("type")) == 1) {
    		labelName = Label.getLabelNameById(context, folderId);
    	}else {
    		labelName = cursor.getString(cursor.getColumnIndex("name"));
    	}
    	headView.setLabelName(labelName);
    	// Exceptions raised while setting the counter are ignored, so the row still shows its
    	// name.
    	try {
    		headView.setCounterView(folderId, mMapFolderIdCount);
		} catch (Exception e) {
			
		}
    }
    
    class MessageObserver extends ContentObserver {
        public MessageObserver() {
            // A null Handler means onChange may arrive on any thread; the real work is posted onto
            // mHandler.
            super(null);
        }
        
        @Override
        public void onChange(boolean selfChange) {
        	Log.d("LabelListAdapter", "MessageObserver: onChange");
        	// Set even when the refresh is posted here, so gotoFront will run one more refresh
        	// later.
        	mCountChanged = true;
        	if (!mIsBackground) {
        		// Removing any pending run before posting again means a burst of changes within 50
        		// ms leads to a single refresh.
        		mHandler.removeCallbacks(runnableLabelCountChanged);
                mHandler.postDelayed(runnableLabelCountChanged,50);
			}
        }
    }
    
    public void registerMessageObserver() {
    	mContentResolver.registerContentObserver(
                MessageSummary.CONTENT_URI, true, mMessageObserver);
    }
    
    public void unregisterMessageObserver() {
    	mContentResolver.unregisterContentObserver(mMessageObserver);
    }
    
    @Override
	protected void onContentChanged() {
		super.onContentChanged();
		Log.v("LabelListAdapter", "onContentChanged()");
	}
    
    public Uri insertUserLable(String lablelName) {
    	return LabelUtils.insertUserLable(mContext, lablelName);
    }
    
    /**
     * Deletes the label at the cursor's current position, so the caller must first move the cursor
     * to the intended row.
     */
    public boolean deleteUserLabel() {
    	Cursor cursor = getCursor();
        long labelId = cursor.getLong(cursor.getColumnIndex("_id"));
    	return LabelUtils.deleteUserLabel(mContext, labelId);
    }
    
    public boolean updateUserLabel(String newName , long id) {
		return LabelUtils.updateUserLabel(mContext, id, newName);
	}
    
    /**
     * Reads the current cursor row, with no move; getLabelId(int) instead reads the row at a given
     * adapter position.
     */
    public long getLabelId() {
    	Cursor cursor = getCursor();
        return cursor.getLong(cursor.getColumnIndex("_id"));
    }
    
    public long getLabelId(int position) {
        Cursor cursor = (Cursor) getItem(position);
        return cursor.getLong(cursor.getColumnIndex("_id"));
    }
    
    public String getLabelName() {
    	Cursor cursor = getCursor();
    	return cursor.getString(cursor.getColumnIndex("name"));
    }
    
    public boolean isUserLabel() {
    	Cursor cursor = getCursor();
    	int type = cursor.getInt(cursor.getColumnIndex("type"));
    	// Type 2 means a user label; type 1 is the system kind whose name bindView takes from
    	// resources.
    	if (type == 2) {
    		return true;
		}
    	return false;
    }
    
    @Override
    public Cursor getQueryCursor() {
    	return SqliteWrapper.query(mContext, Label.CONTENT_URI, 
				  null, null, null, null);
    }
    
    private boolean mCountChanged;
    
    @Override
    public void gotoFront() {
    	super.gotoFront();
    	// Runs a refresh that was put off while in the background, and clears the flag so it runs
    	// only once.
    	if (mCountChanged) {
    		mCountChanged = false;
			mHandler.post(runnableLabelCountChanged);
		}
    }
    
    /**
     * Marks every cached count stale rather than deleting it, then asks the list to rebind, so
     * each visible row goes through setCounterView with the stale entries.
     */
    Runnable runnableLabelCountChanged = new Runnable() {
        public void run() {
        	Set<Long> folderIds = mMapFolderIdCount.keySet();
			Iterator<Long> iterator = folderIds.iterator();
			while (iterator.hasNext()) {
				long folderId = iterator.next();
				if (mMapFolderIdCount.containsKey(folderId)) {
					mMapFolderIdCount.get(folderId).mIsStale = true;
				}
			}
			notifyDataSetChanged();
        }
    };
}
