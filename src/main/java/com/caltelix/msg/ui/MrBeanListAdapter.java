/*
 * Binds rows of a message cursor into chat-style list items, drawn as left or right bubbles or as
 * plain rows depending on the bubble setting, and shows a timestamp only where it is needed. The
 * text sizes are static, so every adapter shares them, and addTextSize changes all three at once
 * within fixed bounds. In delete mode each row shows a checkbox; the checked row ids live in
 * mDeleteMap, which setChecked, selectAll and setDeleteMode update and then report to the
 * listeners. wantToDeleteSelected and confirmDelMsgDialog ask for confirmation in a dialog, then
 * delete through the content provider on a worker thread.
 */
package com.caltelix.msg.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltelix.msg.R;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.provider.CaltelixMsg;
import com.caltelix.msg.theme.ThemeManager;
import com.caltelix.msg.util.SqliteWrapper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class MrBeanListAdapter extends CursorAdapter{
	private LayoutInflater mInflater;
	private boolean mDeleteMode;
	private boolean mIsBubbleMode = false;  // 是否开启气泡模式
	private boolean mIsShowTime = false;
	private CheckChangeListener mCheckChangeListener;
	private DeleteModeChangeListener mDeleteModeChangeListener;
	
	/**
	 * All three sizes are in pixels and are applied with COMPLEX_UNIT_PX. They stay 0 until a
	 * setter or addTextSize runs.
	 */
	private static float mDateTextSize;
	private static float mReceivedBodyTextSize;
	private static float mSentBodyTextSize;
	
	/**
	 * Keys are the _id strings of checked rows. Values are always true, so only the presence of a
	 * key matters.
	 */
	private Hashtable<String, Boolean> mDeleteMap = new Hashtable<String, Boolean>();
	
	public MrBeanListAdapter(Context context, Cursor c) {
    	super(context, c);
    	mDeleteMode = false;
    	mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	mContext = context;
    	// This is read once here for setItemBackground's check, while newView and bindView query
    	// the setting again for each row.
    	mIsBubbleMode = MessageUtils.isBubbleView(context); 
    }
	
	public static void setSentBodyTextSize(float size) {
		mSentBodyTextSize = size;
	}
	
	public static void setReceivedBodyTextSize(float size){
		mReceivedBodyTextSize = size;
	}
	
	public static void setDateTextSize(float size){
		mDateTextSize = size;
	}
	
	/**
	 * Clamps the size to the range 6 to 60. For example, 62 becomes 60 and 4 becomes 6.
	 */
	private static float getValidTextSize(float textSize){
        if(textSize > 60){
        	textSize = 60.0f;
        }else if(textSize < 6){
        	textSize = 6.0f;
        }
        return textSize;
	}
	
	public static float getDateTextSize(){
		return mDateTextSize;
	}
	
	public static float getLeftBodyTextSize(){
		return mReceivedBodyTextSize;
	}
	
	public static float getRightBodyTextSize(){
		return mSentBodyTextSize;
	}
	
	class ViewHolder {
		TextView mSubject;
		TextView mDate;
		Button mDownloadOrUpdate;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// A new holder is built on every bind rather than stored on the view, so the view lookups
		// repeat for every row.
		final ViewHolder holder = new ViewHolder();
		holder.mSubject = (TextView)view.findViewById(R.id.text_view);
		holder.mDate = (TextView)view.findViewById(R.id.timestamp);
		holder.mDownloadOrUpdate = (Button)view.findViewById(R.id.download_or_update);
		
		int type = cursor.getInt(cursor.getColumnIndex("type"));
		long date = cursor.getLong(cursor.getColumnIndex("date"));
		String dateStr = MessageUtils.formatTimeStampString(context, date, true);
        final String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
		long groupTime = cursor.getLong(cursor.getColumnIndex("date"));
		// Only show the time when the previous message is at least 3 minutes apart.
		if(cursor.move(-1)){
			long preGroupTime = cursor.getLong(cursor.getColumnIndex("date"));		
			cursor.move(1); // go back to origin position.
			// Example: dates 120000 ms apart hide the time, while dates 200000 ms apart show it.
			if(Math.abs(preGroupTime - groupTime) < 180000){
				mIsShowTime = false;
			}else{
				mIsShowTime = true;
			}
		}else if(cursor.isBeforeFirst()){
			cursor.move(1);
			mIsShowTime = true;
		}
		// Outside bubble mode, every row shows its time.
		if(!MessageUtils.isBubbleView(mContext)){
			mIsShowTime = true;
		}
		if(mIsShowTime){
			holder.mDate.setText(dateStr);
	    	holder.mDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDateTextSize());
	    	holder.mDate.setVisibility(View.VISIBLE);
		}else{
			holder.mDate.setVisibility(View.GONE);
		}
		String body = cursor.getString(cursor.getColumnIndex("text_body"));
		SpannableStringBuilder buf = new SpannableStringBuilder(
				MessageUtils.getSmileText(body));
		holder.mSubject.setText(buf);
		// The item's MIME type, compared without case, picks the action button. Lang, theme and
		// download items show Download, update items show Update, and any other type hides the
		// button.
		if(mimeType.equalsIgnoreCase("com.caltelix.msg.item/lang") || 
				mimeType.equalsIgnoreCase("com.caltelix.msg.item/theme")) {
			holder.mDownloadOrUpdate.setText(R.string.download);
			holder.mDownloadOrUpdate.setVisibility(View.VISIBLE);
		} else if(mimeType.equalsIgnoreCase("com.caltelix.msg.item/update")) {
			holder.mDownloadOrUpdate.setText(R.string.update);
			holder.mDownloadOrUpdate.setVisibility(View.VISIBLE);
		} else if(mimeType.equalsIgnoreCase("com.caltelix.msg.item/download")){
			holder.mDownloadOrUpdate.setText(R.string.download);
			holder.mDownloadOrUpdate.setVisibility(View.VISIBLE);
		}else {
			holder.mDownloadOrUpdate.setVisibility(View.GONE);
		}
		boolean isLeft;
		// Type 0 is drawn as a right-side row with the sent text size. Any other type is drawn as
		// a left-side row with the received text size.
		if (type == 0) {
			holder.mSubject.setTextSize(TypedValue.COMPLEX_UNIT_PX, getRightBodyTextSize());
			isLeft = false;
		} else {
			holder.mSubject.setTextSize(TypedValue.COMPLEX_UNIT_PX, getLeftBodyTextSize());
			isLeft = true;
		}
		
		if(mIsBubbleMode){
			setItemBackground(view, isLeft);
		}
		
		LinearLayout mmsLayout = (LinearLayout) view.findViewById(R.id.mms_layout_bubble);
		ThemeManager.applyBubbleBg(mmsLayout, isLeft);
		
		ThemeManager.applyBubbleText(holder.mSubject, isLeft);
		ThemeManager.applyBubbleDateText(holder.mDate);
		
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
		// The listener captures this row's id, and the view gets a fresh listener each time it is
		// rebound to another row.
		final String _id = cursor.getString(cursor.getColumnIndex("_id"));
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setChecked(_id, checkBox.isChecked());
			}
		});
		
		// The check state is restored from mDeleteMap on every bind, because a reused view would
		// otherwise keep the previous row's check.
		if(mDeleteMode) {
			checkBox.setVisibility(View.VISIBLE);
			if(mDeleteMap.containsKey(_id)) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}
		} else {
			checkBox.setVisibility(View.GONE);
		}
	}

	/**
	 * The listener receives the live map, not a copy.
	 */
	public void setChecked(String _id, boolean checked) {
		if(checked) { 
			mDeleteMap.put(_id, true);
		} else {//remove it
			mDeleteMap.remove(_id);
		}
		if(mCheckChangeListener != null) {
			mCheckChangeListener.onChanged(mDeleteMap);
		}
	}
	
	public boolean hasSelected() {
		return (mDeleteMap != null && mDeleteMap.size() != 0 && mDeleteMap.size() > 0);
	}
	
	public void setCheckChangeListener(CheckChangeListener l) {
		mCheckChangeListener = l;
	}
	
	public void setDeleteModeChangeListener(DeleteModeChangeListener l) {
		mDeleteModeChangeListener = l;
	}
	
	/**
	 * Does nothing when the mode is unchanged. Any change clears all selections and redraws the
	 * rows, so the checkboxes show or hide.
	 */
	public void setDeleteMode(boolean deleteMode) {
		if(mDeleteMode != deleteMode) {
			mDeleteMode = deleteMode;
			mDeleteMap.clear();
			notifyDataSetChanged();
			if(mDeleteModeChangeListener != null) {
				mDeleteModeChangeListener.onChanged(mDeleteMode);
			}
		}
	}
	
	public boolean getDeleteMode() {
		return mDeleteMode;
	}
	
	/**
	 * Adds the same step to all three shared sizes, then clamps each one. For example, a date size
	 * of 58 with up of 4 gives 62, which is stored as 60. Only the adapter passed in is refreshed.
	 */
	public static void addTextSize(int up, CursorAdapter adapter){
		mDateTextSize += up;
		mReceivedBodyTextSize += up;
		mSentBodyTextSize += up;
		mDateTextSize = getValidTextSize(mDateTextSize);
        mReceivedBodyTextSize = getValidTextSize(mReceivedBodyTextSize);
        mSentBodyTextSize = getValidTextSize(mSentBodyTextSize);
        adapter.notifyDataSetChanged();//real time changing.
	}
	
	interface CheckChangeListener {
		void onChanged(Hashtable<String, Boolean> checkedMap);
	}
	
	interface DeleteModeChangeListener {
		void onChanged(boolean isDeleteMode);
	}
	
	public void confirmDelMsgDialog(final Context context, final String _id){
		AlertDialog.Builder builder = new AlertDialog.Builder(context); 
		builder.setTitle(R.string.confirm_dialog_title); 
		builder.setIcon(android.R.drawable.ic_dialog_alert); 
		builder.setCancelable(true); 
		builder.setMessage(R.string.confirm_delete_message); 
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The delete runs off the UI thread, and nothing here refreshes the list.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						deleteSingleItem(_id);
					}
				}).start();
				
			}
		});
		builder.setNegativeButton(android.R.string.no, null);
		builder.show();
	}
	
	private void deleteSingleItem(String _id){
		// The id is placed inside an in-list, so a single id deletes that one row.
		SqliteWrapper.delete(mContext, CaltelixMsg.CONTENT_URI,
				"_id in (" + _id + ")", null);
	}
	
	public void wantToDeleteSelected() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext); 
		builder.setTitle(R.string.dg_title_delete_selected); 
		builder.setIcon(android.R.drawable.ic_dialog_alert); 
		builder.setCancelable(true); 
		builder.setMessage(R.string.dg_msg_delete_selected); 
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final ProgressDialog progressDialog = CommonLib.createDeletingDialog(mContext);
				progressDialog.show();
				// The worker gets a copy because setDeleteMode(false) below clears mDeleteMap
				// right after the thread starts.
				final Hashtable<String, Boolean> map = cloneMap(mDeleteMap);
				new Thread(new Runnable() {
					@Override
					public void run() {
						deleteSelected(map);
						((Activity)mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									progressDialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				}).start();
				setDeleteMode(false);
			}
		});
		builder.setNegativeButton(android.R.string.no, null);
		builder.show();
	}
	
	private void deleteSelected(Hashtable<String, Boolean> map) {
		ArrayList<String> ids = getCheckedIds(map);
		if(ids.size() > 0) {
			// ArrayList.toString gives the form [a, b, c]. Trimming the first and last characters
			// leaves a, b, c for the in-list.
			String idsStr = ids.toString();
			idsStr = idsStr.substring(1, idsStr.length() - 1);
			SqliteWrapper.delete(mContext, CaltelixMsg.CONTENT_URI,"_id in (" + idsStr + ")", null);
		}
		map.clear();
	}
	
	
	public ArrayList<String> getCheckedIds(Hashtable<String, Boolean> map) {
		ArrayList<String> ids = new ArrayList<String>();
		Set<String> items = map.keySet();
		for(String _id : items) {
			ids.add(_id);
		}
		return ids;
	}
	
	private Hashtable<String, Boolean> cloneMap(Hashtable<String, Boolean> map) {
		Hashtable<String, Boolean> table = new Hashtable<String, Boolean>(map.size());
		Set<Map.Entry<String, Boolean>> entrySet = map.entrySet();
		for(Map.Entry<String, Boolean> entry : entrySet) {
			table.put(entry.getKey(), entry.getValue());
		}
		return table;
	}
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = null;
		// The setting is read for each new view, so rows created after it changes use the other
		// layout.
		if(MessageUtils.isBubbleView(context)){
			view = mInflater.inflate(R.layout.mrbean_message_list_item_bubble, 
					parent, false);
		}else{
			view = mInflater.inflate(R.layout.mrbean_message_list_item, 
					parent, false);
		}
		return view;
	}
	
	private void setItemBackground(View convertView, boolean isLeft){

		if(MessageUtils.isBubbleView(mContext)){
			LinearLayout mmsLayoutParent = (LinearLayout)convertView.findViewById(R.id.mms_layout_view_parent);
			LinearLayout mmsLayout = (LinearLayout)convertView.findViewById(R.id.mms_layout_bubble);
			// 30 dp of padding on the side opposite the bubble pushes sent rows to the right and
			// received rows to the left, leaving a gap on the far side.
			int padding = CommonLib.getPixByDip(30.0f);
			if (!isLeft) {
				mmsLayoutParent.setPadding(padding, 0, 0, 0);
				mmsLayoutParent.setGravity(Gravity.RIGHT);
			} else {
				mmsLayoutParent.setPadding(0, 0, padding, 0);
				mmsLayoutParent.setGravity(Gravity.LEFT);
			}
			ThemeManager.applyBubbleBg(mmsLayout, isLeft);
		}else{
			LinearLayout mmsLayout = (LinearLayout)convertView.findViewById(R.id.mms_layout_bubble);
			ThemeManager.applyListBubbleBg(mmsLayout, isLeft);
		}
	}
	
	public void selectAll(boolean selectAll) {
		int count = getCount();
		if(selectAll) {
			// getItem moves the adapter's cursor to each position so its _id can be read. Every
			// row is marked first, then the listener is called once and the list is redrawn once.
			for(int i = 0; i  < count; i++) {
				Cursor cursor = (Cursor)getItem(i);
				String _id = cursor.getString(cursor.getColumnIndex("_id"));
				mDeleteMap.put(_id, true);
			}
		} else {
			mDeleteMap.clear();
		}
		if(mCheckChangeListener != null) {
			mCheckChangeListener.onChanged(mDeleteMap);
		}
		notifyDataSetChanged();
	}
}
