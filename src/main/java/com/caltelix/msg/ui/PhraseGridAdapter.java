/*
 * Shows saved phrases from the Phrase provider, most used first, as grid cells, and records a use
 * by adding one to hit_times on a worker thread. The constructor runs the query itself and hands
 * the cursor to the Activity to manage, so the context must be an Activity.
 */
package com.caltelix.msg.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.caltelix.msg.R;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.provider.Phrase;
import com.caltelix.msg.util.SqliteWrapper;

public class PhraseGridAdapter extends CursorAdapter {

	private LayoutInflater mInflater;

	public PhraseGridAdapter(Context context) {
		super(context, null, false);
		mInflater = LayoutInflater.from(context);

		Cursor cursor = SqliteWrapper.query(context, Phrase.CONTENT_URI,
				null, null, null, " hit_times DESC");
		this.changeCursor(cursor);
		((Activity) context).startManagingCursor(cursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		Log.v("PhraseGridAdapter", "newView()");
		return mInflater.inflate(R.layout.phrase_grid_item, null, true);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		Log.v("PhraseGridAdapter", "bindView()");
		String phrase = cursor
				.getString(mCursor.getColumnIndex("content"));
		TextView tv = (TextView) view.findViewById(R.id.content);
		tv.setText(phrase);

		View verticalDiv = view.findViewById(R.id.vertical_line);
		// Even positions (0, 2, 4 ...) show the vertical line and odd ones hide it.
		if (cursor.getPosition() % 2 == 0) {
			verticalDiv.setVisibility(View.VISIBLE);
		} else {
			verticalDiv.setVisibility(View.GONE);
		}
	}

	/**
	 * The text of the phrase at position, or null when there is no such row.
	 */
	public String getItemText(int position) {
		// Moving mCursor here changes the row that any other reader of this cursor sees.
		return mCursor != null && mCursor.moveToPosition(position) ? mCursor.getString(mCursor
				.getColumnIndex("content")) : null;
	}

	public void asyncIncreaseHitTimes(final long id) {
		// Ids below 1, or no cursor yet, are ignored.
		if (mCursor != null && id >= 1) {
			CommonLib.runInNewThread(new Runnable() {
				@Override
				public void run() {
					Uri uri = ContentUris.withAppendedId(Phrase.CONTENT_URI, id);
					Cursor c = SqliteWrapper.query(mContext, uri, null, null, null,
							null);
					if (c != null) {
						try {
							// Reads the stored count and writes it back plus one, so 4 becomes 5;
							// a missing row leaves the provider untouched.
							if (c.moveToFirst()) {
								int hit_times = c.getInt(c.getColumnIndex("hit_times"));
								hit_times += 1;

								ContentValues cv = new ContentValues(1);
								cv.put("hit_times", hit_times);
								SqliteWrapper.update(mContext, uri, cv, "_id=" + id, null);
							}
						} finally {
							c.close();
						}
					}
				}
			});
		}
	}

}
