/*
 * Shows saved phrases from the Phrase provider, most used first by hit_times, and inserts, updates
 * and deletes them there. Each row is the base adapter's item view with the phrase layout inflated
 * inside, and a PhraseListHeaderView in that layout shows the content. getContent and deletePhrase
 * take no id and act on the row mCursor is positioned at, so callers must move the cursor first.
 */
package com.caltelix.msg.ui;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.caltelix.msg.R;
import com.caltelix.msg.provider.MessageSummary;
import com.caltelix.msg.provider.Phrase;
import com.caltelix.msg.theme.ThemeManager;
import com.caltelix.msg.util.SqliteWrapper;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PhraseListAdapter extends DeleteCursorAdapter {
	private LayoutInflater mInflater;

	public PhraseListAdapter(Context context) {
		// Starts with a null cursor, so until one is set getContent returns an empty string and
		// deletePhrase and updatePhrase return false.
		super(context, null, true);
		mInflater = LayoutInflater.from(context);

		asyncLoadCursor();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		Log.v("PhraseListAdapter", "newView()");
		View view = super.newView(context, cursor, parent);

		LinearLayout itemLayout = getItemLayout(view);
		mInflater.inflate(R.layout.phrase_list_item, itemLayout, true);

		ThemeManager.applyItemTitleColor(view.findViewById(R.id.content));

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		Log.v("PhraseListAdapter", "bindView()");
		super.bindView(view, context, cursor);

		// The cast needs getOriginItemView to return a PhraseListHeaderView, which copies the
		// content column of the cursor's current row.
		PhraseListHeaderView headerView = (PhraseListHeaderView) getOriginItemView(view);
		headerView.bindView(cursor);
	}

	public void enabledContentChangedListener(boolean bool) {
		// Errors such as a null cursor are printed and ignored, so registration is left as it was.
		try {
			if (bool) {
				mCursor.registerContentObserver(mChangeObserver);
			} else {
				mCursor.unregisterContentObserver(mChangeObserver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getContent() {
		return (null != mCursor) ? mCursor.getString(mCursor.getColumnIndex("content")) : "";
	}

	public boolean deletePhrase() {
		boolean ret = false;
		if (null != mCursor) {
			// Deletes the row under the cursor by its _id and returns true only if the provider
			// reports a deleted row; unlike syncDelete it leaves MessageSummary alone.
			long id = mCursor.getLong(mCursor.getColumnIndex("_id"));
			Uri uri = ContentUris.withAppendedId(Phrase.CONTENT_URI, id);
			int row = SqliteWrapper.delete(mContext, uri, null, null);
			if (row > 0) {
				ret = true;
			}
		}
		return ret;
	}

	public boolean updatePhrase(long id, String content) {
		boolean ret = false;
		if (null != mCursor) {
			Uri uri = ContentUris.withAppendedId(Phrase.CONTENT_URI, id);
			ContentValues values = new ContentValues(1);
			values.put("content", content);
			// The row is targeted twice, by the id in the URI and by the _id selection; mCursor is
			// only checked for null, never read.
			int row = SqliteWrapper.update(mContext, uri, values, "_id" + "=" + id, null);
			if(row > 0){
				ret = true;
			}
		}
		return ret;
	}
	
	public Uri insertPhrase(String content){
		ContentValues values = new ContentValues(1);
		values.put("content", content);
		return SqliteWrapper.insert(mContext, Phrase.CONTENT_URI, values);
	}

	public void confirmDeletePhraseDialog(final long id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.dg_title_delete_phrase);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setCancelable(true);
		builder.setMessage(R.string.dg_msg_delete_phrase);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Positive ids go through syncDelete, which also clears MessageSummary; zero or
				// negative ids fall back to the cursor's current row.
				if (id > 0) {
					syncDelete(id);
				} else {
					deletePhrase();
				}
			}
		});

		builder.setNegativeButton(android.R.string.no, null);
		builder.show();
	}

	@Override
	public boolean syncDeleteSelected(Map<Long, Boolean> hashMap) {
		boolean ret = false;
		// Only entries mapped to true are deleted, and their row counts are summed, so {3:true,
		// 5:false, 7:true} deletes ids 3 and 7 and returns true; a null or all-false map returns
		// false.
		if (hashMap != null) {
			Set<Map.Entry<Long, Boolean>> set = hashMap.entrySet();
			Iterator<Map.Entry<Long, Boolean>> it = set.iterator();
			int row = 0;

			while (it.hasNext()) {
				Map.Entry<Long, Boolean> e = it.next();
				if (e.getValue()) {
					Uri uri = ContentUris.withAppendedId(Phrase.CONTENT_URI, e.getKey().longValue());
					MessageSummary.delete(mContext, uri);
					int rowTmp = SqliteWrapper.delete(mContext, uri, null, null);
					row += rowTmp;
				}
			}

			if (row > 0) {
				ret = true;
			}
		}
		return ret;
	}

	@Override
	public boolean syncDelete(long id) {
		boolean ret = false;

		// Ids below 1, or a null context, delete nothing and return false.
		if (id >= 1 && mContext != null) {
			Uri uri = ContentUris.withAppendedId(Phrase.CONTENT_URI, id);
			MessageSummary.delete(mContext, uri);
			int row = SqliteWrapper.delete(mContext, uri, null, null);
			if (row > 0) {
				ret = true;
			}
		}
		return ret;
	}

	@Override
	public boolean syncMoveSelected(Map<Long, Boolean> hashMap, long folderNo) {
		// Moving is not done for phrases and always reports false.
		return false;
	}

	@Override
	public Cursor getQueryCursor() {
		// Null projection and selection return every column of every phrase.
		return SqliteWrapper.query(mContext, Phrase.CONTENT_URI, null, null, null, " hit_times DESC");
	}
}
