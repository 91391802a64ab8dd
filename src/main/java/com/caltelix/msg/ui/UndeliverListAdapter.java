/*
 * Lists message summary rows with type 1 and msg_box 5 or 6, newest first, and shows each row as a
 * label message item inflated inside the base class's item layout. Deletion looks up each summary
 * row's mid and type and maps them to SMS or MMS provider ids. It then removes both the summary
 * entries and the telephony rows. getItemData reads whatever row the cursor is currently on, so
 * callers must move the cursor first.
 */
package com.caltelix.msg.ui;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.caltelix.msg.R;
import com.caltelix.msg.provider.MessageSummary;
import com.caltelix.msg.util.SqliteWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class UndeliverListAdapter extends DeleteCursorAdapter implements AbsListView.RecyclerListener {
    private final LayoutInflater mInflater;

    public UndeliverListAdapter(Context context) {
        super(context, null, true);
        mInflater = LayoutInflater.from(context);
        asyncLoadCursor();
    }

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Guards against a null cursor so that neither the base binding nor the item binding runs
		// without data.
		if(cursor == null) {
			 Log.w("UndeliverListAdapter", "cursor is null");
			 return;
		}
		super.bindView(view, context, cursor);

		// Takes the label item that newView inflated into the wrapper and fills it from the
		// cursor's current row.
		LabelMessageListItem headerView = (LabelMessageListItem) getOriginItemView(view);
		LabelMessageListItemData itemData = new LabelMessageListItemData(context, cursor);
		headerView.bind(context, itemData);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = super.newView(context, cursor, parent);
		LinearLayout itemLayout = getItemLayout(v);
		// attachToRoot is true, so the item becomes a child of the base layout's item container
		// rather than being returned on its own.
		mInflater.inflate(R.layout.label_message_list_item, itemLayout, true);
		return v;
	}

	/**
	 * Any exception is caught and printed, including one from registering an observer twice,
	 * unregistering one that is not registered, or a null cursor.
	 */
	public void enabledContentChangedListener(boolean enabled) {
		try {
			if(enabled){
				mCursor.registerContentObserver(mChangeObserver);
			}else{
				mCursor.unregisterContentObserver(mChangeObserver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onMovedToScrapHeap(View view) {
		LabelMessageListItem headerView = (LabelMessageListItem) getOriginItemView(view);
		headerView.unbind();
	}

	public LabelMessageListItemData getItemData() {
		Cursor cursor = getCursor();
		// Position -1 means the cursor is before its first row, so there is no current item to
		// read.
		if (cursor == null || cursor.getPosition() < 0)
			return null;
		return new LabelMessageListItemData(mContext, cursor);
	}
	
	@Override
	public boolean syncMoveSelected(Map<Long, Boolean> checks, long toFolderId) {
		// Moving messages to a folder is not supported here, so this always reports failure.
		return false;
	}
	
	@Override
	public boolean syncDeleteSelected(Map<Long, Boolean> checks) {
		boolean result = false;
		if (mContext == null||checks==null||checks.size()<1) {
			return result;
		}
		ArrayList<Long> selectedIdList = new ArrayList<Long>();
		Set<Map.Entry<Long, Boolean>> entrys = checks.entrySet();
		for (Iterator<Map.Entry<Long, Boolean>> it = entrys.iterator(); it.hasNext(); ) {
			Map.Entry<Long, Boolean> entry = it.next();
			Boolean checked = entry.getValue();
			Long id = entry.getKey();
			// Every key is collected whether or not it is checked; unchecked ids are dropped later
			// when the query results are read.
			selectedIdList.add(id);
			Log.v("UndeliverListAdapter", "syncDeleteSelected()->selected "+" id:"+id+" checked:"+checked);
		}
		if(selectedIdList.size()<1){
			return result;
		}
		ArrayList<Long> mmsIds = new ArrayList<Long>();
		ArrayList<Long> smsIds = new ArrayList<Long>();
		
		// Turns the list's bracketed text into an IN clause, e.g. [4, 9] becomes "4, 9" and then
		// "_id in (4, 9)".
		String selectIdsString = selectedIdList.toString();
		selectIdsString = selectIdsString.substring(1,selectIdsString.length()-1);
		String where = "_id in (" + selectIdsString + ")";
		Cursor cursor = SqliteWrapper.query(mContext, MessageSummary.CONTENT_URI,
				new String[] {"_id", "mid", "type"}, where,
				null, null);
		if(cursor != null) {
			try {
				while(cursor.moveToNext()) {
					long _id = cursor.getLong(cursor.getColumnIndex("_id"));
					// The summary _id is looked up in the map; only rows marked true contribute
					// their mid.
					boolean checked = checks.get(_id);
					if(checked){
						long mid = cursor.getLong(cursor.getColumnIndex("mid"));
						int type = cursor.getInt(cursor.getColumnIndex("type"));
						// 2 = MMS, 1 = SMS
						if(type == 2) {
							mmsIds.add(mid);
						} else if(type == 1) {
							smsIds.add(mid);
						}
					}
				}
			} finally {
				cursor.close();
			}
		}

		int deleted = 0;
		if(mmsIds.size()>0){
			String mmsIds_string = mmsIds.toString();
			mmsIds_string = mmsIds_string.substring(1,mmsIds_string.length()-1);
			where = "_id in (" + mmsIds_string + ")";
			// Summary entries are removed before the MMS rows; only the provider rows count toward
			// deleted.
			MessageSummary.deleteSelected(mContext, Telephony.Mms.CONTENT_URI, mmsIds);
			deleted += SqliteWrapper.delete(mContext, Telephony.Mms.CONTENT_URI, where, null);
		} 
		if(smsIds.size()>0){
			String smsIds_string = smsIds.toString();
			smsIds_string = smsIds_string.substring(1,smsIds_string.length()-1);
			where = "_id in (" + smsIds_string + ")";
			MessageSummary.deleteSelected(mContext, Telephony.Sms.CONTENT_URI, smsIds);
			deleted += SqliteWrapper.delete(mContext, Telephony.Sms.CONTENT_URI, where, null);
		}
		// Returns true if any provider row went, e.g. 2 MMS and 1 SMS removed gives 3 and true.
		result = deleted>0 ? true:false;
		return result;
	}
    
    @Override
    public boolean syncDelete(long id){
    	boolean result = false;
    	if (mContext == null) {
			return result;
		}
    	Uri uri = ContentUris.withAppendedId(MessageSummary.CONTENT_URI, id);
    	Cursor cursor = SqliteWrapper.query(mContext, uri, new String[] {"_id", "mid", "type"}, null,
    			null, null);
    	int deleted = 0;
    	if (cursor != null) {
    		try {
    			if (cursor.moveToFirst()) {
    				long mid = cursor.getLong(cursor.getColumnIndex("mid"));
    				int type = cursor.getInt(cursor.getColumnIndex("type"));
    				uri = MessageSummary.getMessageUri(type, mid);
    				MessageSummary.delete(mContext, uri);
    				// If getMessageUri returns null, no provider row is deleted, so the result
    				// stays false.
    				if(uri!=null)
    					deleted = SqliteWrapper.delete(mContext,uri, null, null);
    			}
    		} finally {
    			cursor.close();
    		}
    	}
    	
    	result = deleted>0?true:false;
    	return result;
    }
    
    @Override
    public Cursor getQueryCursor() {
    	// Only rows with type 1 whose msg_box is 5 or 6 are listed, sorted by date with the newest
    	// first.
    	String where = "(type=1) and (msg_box=5 or msg_box=6)";
		return mContext.getContentResolver().query(MessageSummary.CONTENT_URI, null, where, null, "date desc");
	}
}
