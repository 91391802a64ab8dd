/*
 * Shows ringtone rows from a cursor as radio-button items and keeps one row checked by its id.
 * RingtoneItem turns the cursor's current row into an id, a display name and a playable Uri.
 * bindView checks the radio whose row id equals mCheckedId. A click stores that id, redraws every
 * row, and hands the row's Uri to the hosting RingtoneList activity to play.
 */
package com.caltelix.msg.ui;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.caltelix.msg.R;

public class RingtoneListAdapter extends CursorAdapter {

	private LayoutInflater mInflater;

	/**
	 * Reads column 0 as the id, column 1 as the name and column 2 as a base URI, from whatever row
	 * the cursor is on.
	 */
	static class RingtoneItem {
		String mName;
		Uri mValue;
		long mId;

		public RingtoneItem(Cursor c) {
			mId = c.getLong(0);
			mName = c.getString(1);
			if (mId == -2) {
				mValue = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			} else if (mId == -1) {
				mValue = Uri.EMPTY;
			} else {
				mValue = ContentUris.withAppendedId(Uri.parse(c.getString(2)),
						mId);
			}
		}

		@Override
		public String toString() {
			return "RingtoneItem [mName=" + mName + ", mValue=" + mValue + "]";
		}
	}
	/**
	 * 0 means no row is checked, unless some row really has id 0.
	 */
	private long mCheckedId = 0;

	public RingtoneListAdapter(Context context, Cursor c) {
		super(context, c);
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}
	
	public void resetCheced() {
		mCheckedId = 0;
		notifyDataSetChanged();
	}

	/**
	 * Negative positions are ignored. No redraw is requested here, so rows already on screen keep
	 * their old radio state until they are next bound.
	 */
	public void setChecked(int pos) {
		if(pos>=0)
		{
			Cursor c = (Cursor) getItem(pos);
			RingtoneItem item = new RingtoneItem(c);
			this.mCheckedId = item.mId;
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(R.layout.ringtone_list_item, null);
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		TextView name = (TextView) view.findViewById(R.id.name);
		final RadioButton radio = (RadioButton) view.findViewById(R.id.btn_radio);
		final RingtoneItem item = new RingtoneItem(cursor);
		name.setText(item.mName);
		// Both branches are needed because row views are reused and may still carry another row's
		// checked state.
		if(mCheckedId == item.mId)
		{
			radio.setChecked(true);
		} else {
			radio.setChecked(false);
		}
		radio.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// item is captured when the row is bound, so the click acts on that row even after
				// the cursor has moved on.
				mCheckedId = item.mId;
				notifyDataSetChanged();
				if(context instanceof RingtoneList)
				{
					((RingtoneList) context).playRingtone(item.mValue);
				}
			}
		});
	}
}
