package com.caltelix.msg.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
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
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.caltelix.msg.R;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.provider.MessageSummary;
import com.caltelix.msg.provider.CaltelixMsg;
import com.caltelix.msg.provider.SmsDraft;
import com.caltelix.msg.theme.ThemeManager;
import com.caltelix.msg.util.PreferenceHelper;
import com.caltelix.msg.util.SqliteWrapper;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class LabelMessageListAdapter extends DeleteCursorAdapter implements
        AbsListView.OnScrollListener, AbsListView.RecyclerListener {

    private final LayoutInflater mInflater;
    private boolean mUnreadMode;
    private long mLabelId;
    private boolean mBusy = false;
    private String mSelection;

    /**
     * The cursor starts null; the base adapter is expected to load it through getQueryCursor.
     */
    public LabelMessageListAdapter(final Activity context, long labelId, boolean unreadMode) {
        super(context, null, true);
        mInflater = LayoutInflater.from(context);
        mLabelId = labelId;
        mUnreadMode = unreadMode;
        if (unreadMode) {
            mSelection = "read=" + 0;
        } else {
            mSelection = null;
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Log.d("LabelMessageListAdapter", "bindView...");

        if (cursor == null) {
            Log.w("LabelMessageListAdapter", "cursor is null");
            return;
        }

        super.bindView(view, context, cursor);

        LabelMessageListItem headerView = (LabelMessageListItem) getOriginItemView(view);
        LabelMessageListItemData ch = new LabelMessageListItemData(context, cursor);
        headerView.bind(context, ch);

        // Contact lookups are skipped while the list scrolls or flings; when scrolling goes idle,
        // asyncUpdateContact refreshes the visible rows instead.
        if (!mBusy) {
            String semiSepNumbers = headerView.getMessageHeader().getContacts().serialize();
            CommonLib.asyncUpdateContact(semiSepNumbers, headerView);
        }

        if (ch.isRead()) {
            ThemeManager.applyReadBackground(view);
        } else {
            ThemeManager.applyUnReadBackground(view);
        }

        ImageView attachment = (ImageView) view.findViewById(R.id.attachment);
        if (ch.isMms() && PreferenceHelper.isShowMmsIcon(context)) {
            attachment.setVisibility(View.VISIBLE);
        } else {
            attachment.setVisibility(View.GONE);
        }
        Log.d("LabelMessageListAdapter", "bindView...end");
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        LinearLayout itemLayout = getItemLayout(view);
        mInflater.inflate(R.layout.label_message_list_item, itemLayout, true);

        ThemeManager.applyItemFromText(view.findViewById(R.id.from));
        ThemeManager.applyItemDateText(view.findViewById(R.id.date));
        ThemeManager.applyItemSubjectText(view.findViewById(R.id.subject));

        ThemeManager.applyUnreadIcon(view.findViewById(R.id.unread));
        ThemeManager.applyFailedIcon(view.findViewById(R.id.error));
        ThemeManager.applyMmsIcon(view.findViewById(R.id.attachment));
        ThemeManager.applyDraftIcon(view.findViewById(R.id.draft));

        return view;
    }

    public void setLabelId(long labelId) {
        mLabelId = labelId;
    }

    /**
     * The selection is rebuilt only when the mode changes; the list is not requeried here.
     */
    public void setUnreadMode(boolean isUnread) {
        if (mUnreadMode != isUnread) {
            mUnreadMode = isUnread;
            if (mUnreadMode) {
                mSelection = "read=" + 0;
            } else {
                mSelection = null;
            }
        }
    }

    public boolean isUnreadMode() {
        return mUnreadMode;
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        // Must ensure that the view is not still referencing
        // the data we are about to unbind.
        LabelMessageListItem headerView = (LabelMessageListItem) getOriginItemView(view);
        headerView.unbind();
    }

    public LabelMessageListItemData getItemData() {
        LabelMessageListItemData ch = null;
        Cursor cursor = getCursor();
        // A position of -1 means the cursor has not been moved onto a row, so no data can be read
        // and null is returned.
        if (cursor != null && cursor.getPosition() >= 0) {
            Log.d("LabelMessageListAdapter", "cursor.getPosition():" + cursor.getPosition());
            ch = new LabelMessageListItemData(mContext, cursor);
        }
        return ch;
    }

    public int getUnreadCount(Context context) {
        int unreadCount = 0;
        // This always counts unread rows of mLabelId, whatever mode is set, so it can differ from
        // what an unread-mode list shows.
        Uri uri = ContentUris.withAppendedId(MessageSummary.LABEL_URI, mLabelId);
        Cursor cursor = context.getContentResolver().query(uri, new String[] {
            "count(_id)"
        }, "read=" + 0, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    unreadCount = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return unreadCount;
    }

    @Override
    public boolean syncDeleteSelected(Map<Long, Boolean> checkSet) {
        boolean ret = false;

        // An empty or missing selection returns false before any query runs.
        if (mContext == null || checkSet == null || checkSet.size() < 1) {
            return false;
        }

        ArrayList<Long> dlist = new ArrayList<Long>();
        Boolean checked = null;
        Long key = null;
        Set<Map.Entry<Long, Boolean>> eset = checkSet.entrySet();
        for (Map.Entry<Long, Boolean> item : eset) {
            checked = item.getValue();
            key = item.getKey();
            dlist.add(key);
            Log.v("LabelMessageListAdapter", "syncDeleteSelected()->selected  id:" + key
                    + " checked:" + checked);
        }

        if (dlist.size() < 1) {
            return false;
        }

        ArrayList<Long> mmsIds = new ArrayList<Long>();
        ArrayList<Long> smsIds = new ArrayList<Long>();
        ArrayList<Long> hybridIds = new ArrayList<Long>();
        ArrayList<Long> draftIds = new ArrayList<Long>();

        Long index = null;
        String indexString = dlist.toString();
        // The id list is built from List.toString(), so "[3, 7, 9]" loses its brackets and becomes
        // "_id in (3, 7, 9)"; this relies on the ids being Longs, which print without quotes.
        String whereClause = "_id in ("
                + indexString.substring(1, indexString.length() - 1) + ")";
        Cursor cursor = SqliteWrapper.query(mContext, MessageSummary.CONTENT_URI, new String[] {
                "_id", "mid", "type"
        }, whereClause, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    index = cursor.getLong(cursor.getColumnIndex("_id"));
                    // Rows come back for every key in the map, including unchecked ones, so the
                    // checked flag is tested again here; a key missing from the map would give
                    // null and throw on unboxing.
                    checked = checkSet.get(index);
                    if (!checked.booleanValue()) {
                        continue;
                    }

                    long mid = cursor.getLong(cursor.getColumnIndex("mid"));
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    // 2: MMS, 1: SMS, 4: Caltelix message, 5: SMS draft
                    if (type == 2) {
                        mmsIds.add(mid);
                    } else if (type == 1) {
                        smsIds.add(mid);
                    } else if (type == 4) {
                        hybridIds.add(mid);
                    } else if (type == 5) {
                        draftIds.add(mid);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        int count = 0;
        if (mmsIds.size() > 0) {
            indexString = mmsIds.toString();
            // The summary entries are removed before the message rows themselves, and only the
            // message-row deletes add to the count that decides the return value.
            MessageSummary.deleteSelected(mContext, Telephony.Mms.CONTENT_URI, mmsIds);
            whereClause = "_id in ("
                    + indexString.substring(1, indexString.length() - 1) + ")";
            count += SqliteWrapper
                    .delete(mContext, Telephony.Mms.CONTENT_URI, whereClause, null);

        }

        if (smsIds.size() > 0) {
            indexString = smsIds.toString();
            MessageSummary.deleteSelected(mContext, Telephony.Sms.CONTENT_URI, smsIds);
            whereClause = "_id in ("
                    + indexString.substring(1, indexString.length() - 1) + ")";

            count += SqliteWrapper
                    .delete(mContext, Telephony.Sms.CONTENT_URI, whereClause, null);
        }

        if (hybridIds.size() > 0) {
            indexString = hybridIds.toString();

            MessageSummary.deleteSelected(mContext, CaltelixMsg.CONTENT_URI, hybridIds);
            whereClause = "_id in ("
                    + indexString.substring(1, indexString.length() - 1) + ")";
            count += SqliteWrapper
                    .delete(mContext, CaltelixMsg.CONTENT_URI, whereClause, null);
        }

        if (draftIds.size() > 0) {
            indexString = draftIds.toString();

            MessageSummary.deleteSelected(mContext, SmsDraft.CONTENT_URI, draftIds);
            whereClause = "_id in ("
                    + indexString.substring(1, indexString.length() - 1) + ")";
            count += SqliteWrapper
                    .delete(mContext, SmsDraft.CONTENT_URI, whereClause, null);
        }

        ret = count > 0;
        return ret;
    }

    @Override
    public boolean syncDelete(long msgId) {
        boolean ret = false;
        if (mContext == null) {
            return ret;
        }

        Uri uri = ContentUris.withAppendedId(MessageSummary.CONTENT_URI, msgId);
        Cursor cursor = SqliteWrapper.query(mContext, uri, new String[] {
                "_id", "mid", "type"
        }, null, null, null);
        int count = 0;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    long mid = cursor.getLong(cursor.getColumnIndex("mid"));
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    // getMessageUri may return null for an unknown type; the summary delete still
                    // runs with that uri, but the message-row delete is skipped and the call then
                    // reports false.
                    uri = MessageSummary.getMessageUri(type, mid);
                    MessageSummary.delete(mContext, uri);
                    if (uri != null) {
                        count += SqliteWrapper.delete(mContext, uri, null, null);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        ret = count > 0;

        return ret;
    }

    public void asyncUpdateContact(AbsListView view) {
        Log.d("LabelMessageListAdapter", "asyncUpdateContact ... " + view);
        if (view == null) {
            return;
        }
        // Only views that are on screen now are gathered, and getOriginItemView unwraps the item
        // layout added by the base adapter.
        final ArrayList<View> views = new ArrayList<View>();
        final int count = view.getChildCount();
        View tempView = null;
        for (int i = 0; i < count; i++) {
            tempView = view.getChildAt(i);
            tempView = getOriginItemView(tempView);
            if (tempView instanceof LabelMessageListItem) {
                views.add(tempView);
            }
        }

        final AsyncTask<ArrayList<View>, Void, Void> task = new AsyncTask<ArrayList<View>, Void, Void>() {

            @Override
            protected Void doInBackground(ArrayList<View>... params) {
                for (View entryView : params[0]) {
                    LabelMessageListItem headerView = (LabelMessageListItem) entryView;

                    ArrayList<String> mRecipList = headerView.getMessageHeader().mRecipList;
                    CommonLib.asyncUpdateContact(mRecipList, headerView);
                    // onUpdate posts to the item's Handler, so the redraw runs on the UI thread
                    // even though it is triggered from the background task.
                    headerView.onUpdate(null);
                }
                return null;
            }

        };
        task.execute(views);
        Log.d("LabelMessageListAdapter", "asyncUpdateContact end... " + view);

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                mBusy = false;
                asyncUpdateContact(view);
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                mBusy = true;
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                mBusy = true;
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }

    @Override
    public boolean syncMoveSelected(Map<Long, Boolean> checkSet, long toFolderId) {
        boolean ret = false;

        if (mContext == null || checkSet == null || checkSet.size() < 1) {
            return false;
        }

        ArrayList<Long> dlist = new ArrayList<Long>();
        Boolean checked = null;
        Long key = null;
        Set<Map.Entry<Long, Boolean>> eset = checkSet.entrySet();
        for (Map.Entry<Long, Boolean> item : eset) {
            checked = item.getValue();
            key = item.getKey();
            dlist.add(key);
            Log.v("LabelMessageListAdapter", "syncDeleteSelected()->selected  id:" + key
                    + " checked:" + checked);
        }

        if (dlist.size() < 1) {
            return false;
        }

        // Every key in the map is moved, whether its flag is true or false, unlike
        // syncDeleteSelected, which skips unchecked rows.
        String indexString = dlist.toString();
        String whereClause = "_id in ("
                + indexString.substring(1, indexString.length() - 1) + ")";

        int count = 0;
        ContentValues cv = new ContentValues(2);
        cv.put("label_id", toFolderId);
        count = SqliteWrapper.update(mContext, MessageSummary.CONTENT_URI, cv, whereClause, null);

        return count > 0;
    }

    @Override
    public Cursor getQueryCursor() {
        final Context context = mContext;
        Uri uri = null;
        // In unread mode the query spans all labels through the bare label uri, and mSelection
        // limits it to unread rows; otherwise the label id is appended and mSelection is null.
        if (isUnreadMode()) {
            uri = MessageSummary.LABEL_URI;
        } else {
            uri = ContentUris.withAppendedId(MessageSummary.LABEL_URI, mLabelId);
        }
        ContentResolver cr = context.getContentResolver();

        Cursor cursor = cr
                .query(uri, null, mSelection, null, "date desc");
        return cursor;
    }
}
