/*
 * Supplies rows to the scheduled-message list on top of DeleteCursorAdapter, which wraps each row
 * and handles single and batch deletes. fresh picks a selection for the filter on a new thread and
 * calls asyncLoadCursor, and getQueryCursor supplies the query: every ScheduleMessage row matching
 * mSelection, earliest send_date first. Each row's content is a ScheduleMessageListItem inflated
 * into the base item layout. It is bound per cursor row and unbound when scrapped so it stops
 * listening for contact changes. Deletes cancel the message's alarm and remove its summary and its
 * row.
 */
package com.caltelix.msg.ui;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.caltelix.msg.R;
import com.caltelix.msg.provider.MessageSummary;
import com.caltelix.msg.provider.ScheduleMessage;
import com.caltelix.msg.util.ScheduleUtils;
import com.caltelix.msg.util.SqliteWrapper;

import java.util.Map;
import java.util.Set;

public class ScheduleMessageListAdapter extends DeleteCursorAdapter implements AbsListView.RecyclerListener {
    private ScheduleMessageListActivity mActivity;
    /**
     * null selects every row; "status=2" selects overdue rows only. getQueryCursor reads this
     * field.
     */
    private String mSelection;
    private final LayoutInflater mInflater;
    
    public void fresh(int filter) {
        new Thread(new Runnable() {
            public void run() {
                // Filter values other than 1 and 2 leave the previous selection in place.
                switch (filter) {
                    case 1:
                        mSelection = null;
                        break;
                    case 2:
                        // overdue messages only
                        mSelection = "status=2";
                        break;
                    default:
                        break;
                }
                // The old cursor is released from the activity's management before a new one is
                // loaded.
                if(mCursor!=null){
                	mActivity.stopManagingCursor(mCursor);
                }
                asyncLoadCursor();
            }
        }).start();
    }
    
    public ScheduleMessageListAdapter(ScheduleMessageListActivity context) {
        super(context, null, true);
        mActivity = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Handle open failure as best we can.  Log the fact but don't
        // otherwise fail.
        if (cursor == null) {
            Log.w("TimingMessageListAdapter", "cursor is null");
            return;
        }
        super.bindView(view, context, cursor);
        // getOriginItemView unwraps the delete wrapper to reach the inflated row.
        ScheduleMessageListItem headerView = (ScheduleMessageListItem)getOriginItemView(view);
        headerView.bind(mContext, cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        LinearLayout layout = getItemLayout(view);
        // The row layout is attached inside the wrapper's item layout, so the wrapper stays the
        // view the list holds.
        mInflater.inflate(R.layout.time_message_list_item, layout, true);
        return view;
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        view = getOriginItemView(view);
        if (view instanceof ScheduleMessageListItem) {
        	ScheduleMessageListItem headerView = (ScheduleMessageListItem) view;
        	headerView.unbind();
        }
    }

    @Override
	public boolean syncDeleteSelected(Map<Long, Boolean> checks) {
		if (checks != null) {
			int ret = 0;
			Set<Map.Entry<Long, Boolean>> entrySet = checks.entrySet();
			for (Map.Entry<Long, Boolean> entry : entrySet) {
				// Only entries marked true are deleted. The result is true if at least one row was
				// removed, and a null map returns false.
				boolean integer = entry.getValue();
				if (integer) {
					final Uri uri = ContentUris.withAppendedId(
							ScheduleMessage.CONTENT_URI, entry.getKey());

					ScheduleUtils.cancelAlarmTimed(mContext, uri);
					Uri deleteUri = uri;
					MessageSummary.delete(mContext, deleteUri);
					ret += SqliteWrapper.delete(mContext, uri, null, null);
				}
			}
			return (ret > 0) ? true : false;
		}
		return false;
	}

    @Override
	public boolean syncMoveSelected(Map<Long, Boolean> checks, long folderId) {
		// Moving is not supported, so this never moves anything and always returns false.
		return false;
	}

	@Override
	public Cursor getQueryCursor() {
		Cursor cursor = SqliteWrapper.query(mActivity,
				ScheduleMessage.CONTENT_URI, null, mSelection, null,
				"send_date asc");
		return cursor;
	}

	@Override
	public boolean syncDelete(long id) {
		// Ids below 1 and a missing context are rejected without touching the provider.
		if(id<1 || mContext == null)
		{
			return false;
		}
		final Uri uri = ContentUris.withAppendedId(
				ScheduleMessage.CONTENT_URI, id);
		
        Uri deleteUri = uri;
        MessageSummary.delete(mContext,deleteUri);
        ScheduleUtils.cancelAlarmTimed(mContext, uri);
        int ret = SqliteWrapper.delete(mContext, uri, null, null);
		return (ret > 0) ? true : false;
	}
}
