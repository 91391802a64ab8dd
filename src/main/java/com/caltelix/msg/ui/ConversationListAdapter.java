/*
 * Feeds the conversation list from the ThreadSummary provider, newest first, showing either all
 * threads or only unread threads without errors. newView inflates each conversation row into the
 * item layout from DeleteCursorAdapter, and bindView fills it. Contact lookups are skipped while
 * the list scrolls and run for every visible row once scrolling stops, using the mBusy flag that
 * onScrollStateChanged sets. The class supplies deletion of checked threads and of a single thread
 * to the base class, and reports moving threads to a label as unsupported.
 */
package com.caltelix.msg.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Telephony;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AbsListView.RecyclerListener;
import android.widget.LinearLayout;

import com.caltelix.msg.R;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.data.Conversation;
import com.caltelix.msg.provider.ThreadSummary;
import com.caltelix.msg.theme.ThemeManager;
import com.caltelix.msg.util.SqliteWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ConversationListAdapter extends DeleteCursorAdapter implements
		OnScrollListener, RecyclerListener {
	
	private final LayoutInflater mFactory;
	
	/**
	 * Static, so the filter set by the most recently constructed or switched adapter applies to
	 * getQueryCursor on every instance.
	 */
	private static String mSelection = null;
	private boolean mUnreadMode;
	
	/**
	 * Unread filter: positive id, read flag 0 and error flag 0. A thread with an error is
	 * therefore left out even when it is unread.
	 */
	private static String sUnreadSelection = "_id > 0 AND read=0 AND error=0";
	
	private static String sSelection = "_id > 0 ";
	
	/**
	 * True while the list is touch-scrolling or flinging; bindView skips contact lookups while it
	 * is set.
	 */
	private boolean mBusy = false;
	public static final Uri sAllThreadsUri = 
			ThreadSummary.CONTENT_URI;

	public ConversationListAdapter(Context context, boolean unread) {
		super(context, null, true);
		
		mFactory = LayoutInflater.from(context);
			mUnreadMode = unread;
			if (unread) {
				mSelection = sUnreadSelection;
			} else {
				mSelection = sSelection;
			}
		
	}


	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		Log.d("ConversationListAdapter","bindView...");
		
		// Rows without a valid cursor position are left unbound.
		if (cursor != null && cursor.getPosition() >= 0) {
			Conversation conv;
				conv = Conversation.from(context, cursor);
			ConversationListItemData ch = new ConversationListItemData(context, conv);
			
			// The base adapter binds its part of the row before the conversation item inside it is
			// bound.
			super.bindView(view, context, cursor);
			
			ConversationListItem headerView = (ConversationListItem)getOriginItemView(view);
			headerView.bind(context, ch);
			// contacts are only refreshed while the list is not scrolling
			if (!mBusy) {
				String toNumbers = headerView.getConversationHeader().getContacts().serialize();
					CommonLib.asyncUpdateContact(toNumbers, headerView);
			}
			// The row background is chosen from the conversation's read state each time the row is
			// bound.
			if (ch.isRead()) {
				ThemeManager.applyReadBackground(view);
			} else {
				ThemeManager.applyUnReadBackground(view);
			}
		}
	}
	
	@Override
	public void onMovedToScrapHeap(View view) {
		// Called when the list recycles a row; the conversation item is unbound before the row is
		// reused.
		ConversationListItem headerView = (ConversationListItem)getOriginItemView(view);
		headerView.unbind();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		Log.d("ConversationListAdapter","newView...");
		
		View view = super.newView(context, cursor, parent);
		// The conversation item is inflated into the base row's item layout. Theme styles are
		// applied once here, not on every bind.
		LinearLayout itemLayout = getItemLayout(view);
		mFactory.inflate(R.layout.conversation_list_item, itemLayout, true);
		ThemeManager.applyItemFromText(view.findViewById(R.id.from));
		ThemeManager.applyItemDateText(view.findViewById(R.id.date));
		ThemeManager.applyItemSubjectText(view.findViewById(R.id.subject));
		ThemeManager.applyUnreadIcon(view.findViewById(R.id.unread));
		ThemeManager.applyFailedIcon(view.findViewById(R.id.error));
		ThemeManager.applyMmsIcon(view.findViewById(R.id.attachment));
		
		return view;
	}
	/**
	 * Only swaps the selection string; the list shows the new filter on the next getQueryCursor
	 * call.
	 */
	public void setUnreadMode(boolean unread) {
		if(mUnreadMode != unread){
			mUnreadMode = unread;
				if (unread) {
					mSelection = sUnreadSelection;
				} else {
					mSelection = sSelection;
				}
		}
	}
	
	public boolean isUnreadMode() {
	    Log.d("ConversationListAdapter","isUnreadMode:" + mUnreadMode);
		return mUnreadMode;
	}

	@Override
	public boolean syncDeleteSelected(Map<Long, Boolean> checkedMap) {
		// Collects the ids whose checked value is true, then deletes each one from ThreadSummary
		// separately. Returns true if any row was deleted. For example, {5=true, 7=false, 9=true}
		// deletes threads 5 and 9. A null context or map returns false without deleting.
		boolean ret = false;
		if (null == mContext || null == checkedMap) {
			return ret;
		}
		Log.v("ConversationListAdapter","syncDeleteSelected()->checks size:" + checkedMap.size());
		int deleteCount = 0;
        ArrayList<String> deleteUidsList = new ArrayList<String>(checkedMap.size());
        Set<Entry<Long, Boolean>> sets = checkedMap.entrySet();
        long id = -1;
        boolean isSelected = false;
        for (Iterator<?> it = sets.iterator(); it.hasNext();) { 
        	Map.Entry<Long, Boolean> entry = (Map.Entry<Long, Boolean>) it.next();
        	isSelected = entry.getValue();
        	id = entry.getKey();
        	if (isSelected){
        		deleteUidsList.add(id+"");
        	}
        	Log.v("ConversationListAdapter","syncDeleteSelected()->selected  id:" + id + " checked:" + isSelected);
        }
    	Uri uri;
        for (String uid : deleteUidsList) {
        	// An id that fails to parse back from its string form is skipped; the remaining ids
        	// are still deleted.
        	try {
        		uri = ContentUris.withAppendedId(
        				ThreadSummary.CONTENT_URI, Long.parseLong(uid));
        		deleteCount += SqliteWrapper.delete(mContext, uri, null, null);
        	} catch (NumberFormatException e) {
        		e.printStackTrace();
        	}
        } 
        Log.v("ConversationListAdapter","syncDeleteSelected()->delete selection " +
        		"idsList :" + deleteUidsList.toString());
        ret = (deleteCount > 0);

        return ret;
	}



	@Override
	public Cursor getQueryCursor() {
		// Runs the query with the current static selection, ordered by date with the newest first.
		Cursor cursor = SqliteWrapper.query(
				mContext, 
				sAllThreadsUri,
				Conversation.ALL_THREADS_PROJECTION,
				mSelection, 
				null, 
				"date DESC");
		return cursor;
	}

	private ProgressDialog mProgressDialog;
	@Override
	public boolean syncDelete(long id) {
    	// Ids below 1 are rejected. When the context is an Activity, a deleting dialog is shown on
    	// the UI thread while the delete runs on the calling thread. This method deletes through
    	// the system Threads URI, while syncDeleteSelected deletes from ThreadSummary.
    	boolean ret = false;
    	
    	if (null == mContext || id < 1) {
    		return ret;
    	}
    	
    	if (mContext instanceof Activity) {
    		((Activity)mContext).runOnUiThread(new Runnable(){
				@Override
				public void run() {
					mProgressDialog = CommonLib.createDeletingDialog(mContext);
                	mProgressDialog.show();
				}});
    	}
    	
    	Uri uri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, id);
    	
		int result = SqliteWrapper.delete(mContext, uri, null, null);
		
		if (mContext instanceof Activity) {
    		((Activity)mContext).runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if (null != mProgressDialog) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
	    		}});
		}
		
		ret = (result > 0);
		return ret;
	}
	
	/**
	 * Collects the visible conversation rows on the calling thread, then an AsyncTask refreshes
	 * the contacts of each row and calls onUpdate(null).
	 */
	public void asyncUpdateContact(AbsListView listView) {
		Log.d("ConversationListAdapter","asyncUpdateContact ... " + listView);
		
		if (listView != null) {
			int childCount = listView.getChildCount();
			final ArrayList<View> viewList = new ArrayList<View>();
			
			for (int index = 0; index < childCount; index++) {
				View view = getOriginItemView(listView.getChildAt(index));
				if (view instanceof ConversationListItem) {
					viewList.add(view);
				}
			}
			
			new AsyncTask<ArrayList<View>, Void, Void>() {
				protected Void doInBackground(ArrayList<View>... params) {
					for (View view :params[0]) {
						ConversationListItem headerView = (ConversationListItem)view;
						String toNumbers = headerView.getConversationHeader().getContacts().serialize();
							CommonLib.asyncUpdateContact(toNumbers, headerView);
						headerView.onUpdate(null);
					}
					return null;
			    }
			}.execute(viewList);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			// Going idle clears the busy flag and refreshes contacts for the visible rows, whose
			// lookups were skipped during the scroll.
			mBusy = false;
			asyncUpdateContact(view);
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			mBusy = true;
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			mBusy = true;
			break;
		default:
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}


	@Override
	public boolean syncMoveSelected(Map<Long, Boolean> checks,
			long destLabelId) {
		// not supported.
		return false;
	}
}
