/*
 * Cursor-backed list adapter that adds a delete mode, in which each row shows a checkbox and the
 * selection is tracked in mChecks by row _ID. Selection methods update mChecks, redraw the list
 * and report the new state through CheckChangedListener. The confirm dialogs copy the selection
 * and hand it to the subclass's syncDelete, syncDeleteSelected or syncMoveSelected on a new
 * thread. Delete mode is then switched off on the UI thread. The usual order is
 * setDeleteMode(true), then changeCheck or selectAll, then wantToDeleteSelected or
 * wantToMoveSelected.
 */
package com.caltelix.msg.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.caltelix.msg.R;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.provider.Label;
import com.caltelix.msg.theme.ThemeManager;
import com.caltelix.msg.transaction.MessagingNotification;
import com.caltelix.msg.util.SqliteWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class DeleteCursorAdapter extends BaseCursorAdapter implements
		DeleteListView.FlingDeleteListener {

	/**
	 * Keys are row _ID values. A key is present only while its row is checked, because changeCheck
	 * removes the key on uncheck instead of storing false. The shown code only ever stores true.
	 */
	private HashMap<Long, Boolean> mChecks = new HashMap<Long, Boolean>();
	public LayoutInflater mInflater;

	protected boolean mBatchMode = false;
	protected boolean mDeleteMode = false;

	protected CheckChangedListener mCheckChangedListener;
	protected DeleteModeChangeListener mDeleteModeChangeListener;

	/**
	 * Called only from this class's notifyDataSetChanged override, not from the super-only redraws
	 * made by the selection methods.
	 */
	private DeleteListView.DataSetChangedListener mFlingDeleteListener;

	public interface DeleteModeChangeListener {
		void onDeleteModeChanged(boolean deleteMode);
	}

	public interface CheckChangedListener {
		/**
		 * if the selected item's number is 0, put false in parameter
		 * selectedOne, and in other case, put true in parameter
		 */
		void onCheckChanged(boolean selectedAll, boolean selectedOne);
	}

	/**
	 * Registers the inherited mDataSetObserver on the cursor, and closeCursor unregisters it
	 * later. Any exception from registration is swallowed, so construction still completes.
	 */
	public DeleteCursorAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		if (c != null) {
			try {
				c.registerDataSetObserver(mDataSetObserver);
			} catch (Exception e) {

			}

		}

		mInflater = LayoutInflater.from(context);
	}

	@Override
	public void notifyDataSetChanged() {
		// Here selectedAll is always reported as false. selectedOne is true whenever mChecks holds
		// any key, so a refresh leaves the listener's "all" state off even if every row is
		// checked.
		super.notifyDataSetChanged();

		if (mCheckChangedListener != null) {
			if (mChecks.isEmpty()) {
				mCheckChangedListener.onCheckChanged(false, false);
			} else {
				mCheckChangedListener.onCheckChanged(false, true);
			}
		}
		if (mFlingDeleteListener != null)
			mFlingDeleteListener.onChanged();
		Log.v("DeleteCursorAdapter", "notifyDataSetChanged.onChanged()");
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The row is delete_layout, with attach_delete_view inflated into its delete_layout
		// container. The themed delete button found in that container is what bindView hides.
		View view = mInflater.inflate(R.layout.delete_layout, null);
		LinearLayout ll = (LinearLayout) view
				.findViewById(R.id.delete_layout);
		mInflater.inflate(R.layout.attach_delete_view, ll, true);

		ThemeManager.applyButton(ll.findViewById(R.id.delete));
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		Button delete = (Button) view
				.findViewById(R.id.delete);
		// The per-row delete button is hidden on every bind, whatever the mode.
		delete.setVisibility(View.GONE);

		CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
		// The checkbox state is rebuilt from mChecks by row _ID on every bind, so recycled views
		// show the right state. Outside delete mode the box is hidden and forced unchecked.
		long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
		if (mDeleteMode) {
			checkbox.setVisibility(View.VISIBLE);
			Boolean checked = mChecks.get(id);
			checkbox.setChecked(checked == null ? false : checked);
		} else {
			checkbox.setVisibility(View.GONE);
			checkbox.setChecked(false);
		}
	}

	public static LinearLayout getItemLayout(View view) {
		return (LinearLayout) view.findViewById(R.id.item_layout);
	}

	public static View getOriginItemView(View view) {
		LinearLayout ll = (LinearLayout) view
				.findViewById(R.id.item_layout);
		// Returns null when the view has no item_layout; otherwise returns its first child, which
		// is null if the layout is empty.
		return ll != null ? ll.getChildAt(0) : null;
	}

	public boolean isAllSelected() {
		boolean selectedAll = false;
		// The size test short-circuits the loop. For example, 3 keys for 5 rows returns false at
		// once, while 5 keys for 5 rows goes on to check each value.
		if (mChecks == null || mCursor == null
				|| mChecks.size() < mCursor.getCount()) {
			return selectedAll;
		}

		Set<Map.Entry<Long, Boolean>> entries = mChecks.entrySet();
		selectedAll = true;
		for (Map.Entry<Long, Boolean> entry : entries) {
			Boolean checked = entry.getValue();
			if (checked == null || !checked) {
				selectedAll = false;
				break;
			}
		}

		return selectedAll;
	}

	public boolean hasSelected() {
		if (mChecks == null) {
			return false;
		}

		Set<Map.Entry<Long, Boolean>> entries = mChecks.entrySet();
		for (Map.Entry<Long, Boolean> entry : entries) {
			Boolean checked = entry.getValue();
			if (checked != null && checked) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Calls super.notifyDataSetChanged so the override's own report and the fling listener are
	 * skipped, and the listener receives exactly one (false, false).
	 */
	public void deselectAll() {
		if (mChecks != null) {
			mChecks.clear();
		}
		super.notifyDataSetChanged();
		if (mCheckChangedListener != null) {
			mCheckChangedListener.onCheckChanged(false, false);
		}
	}

	public void selectAll() {
		if (mChecks == null || mCursor == null) {
			return;
		}
		int count = mCursor.getCount();
		// The cursor position is saved before the loop walks every row and is restored afterwards,
		// so callers reading the current row are unaffected. Rows where moveToPosition fails are
		// skipped and stay unchecked.
		int position = mCursor.getPosition();
		for (int i = 0; i < count; i++) {
			boolean success = mCursor.moveToPosition(i);
			if (!success) {
				continue;
			}

			long id = mCursor.getLong(mCursor.getColumnIndex(BaseColumns._ID));
			mChecks.put(id, true);
		}
		mCursor.moveToPosition(position);

		super.notifyDataSetChanged();
		if (mCheckChangedListener != null) {
			mCheckChangedListener.onCheckChanged(true, true);
		}

	}

	public void setDeleteMode(boolean deleteMode) {
		// Acts only on a real change. Both entering and leaving the mode clear mChecks, so each
		// session starts with nothing selected. The order is: the mode listener, a redraw,
		// clearing the selection, then (false, false) to the check listener.
		if (mDeleteMode != deleteMode) {
			mDeleteMode = deleteMode;
			if (mDeleteModeChangeListener != null) {
				mDeleteModeChangeListener.onDeleteModeChanged(deleteMode);
			}
			super.notifyDataSetChanged();
			mChecks.clear();
			if (mCheckChangedListener != null) {
				mCheckChangedListener.onCheckChanged(false, false);
			}
			Log.v("DeleteCursorAdapter", "setDeleteMode()--> deleteMode:"
					+ deleteMode);
		}
	}

	public boolean isDeleteMode() {
		return mDeleteMode;
	}

	public abstract boolean syncDelete(long id);

	public abstract boolean syncDeleteSelected(Map<Long, Boolean> checks);

	public abstract boolean syncMoveSelected(Map<Long, Boolean> checks,
			long targetLabelId);

	/**
	 * On confirm, the progress dialog is shown and mChecks is snapshotted before the worker
	 * starts, so later UI-thread toggles cannot change what gets deleted. The cast requires
	 * mContext to be an Activity. Whatever syncDeleteSelected returns, the progress dialog is
	 * dismissed and delete mode is left.
	 */
	private void confirmDeleteSelectedDialog() {
		AlertDialog.Builder dg = new AlertDialog.Builder(mContext);
		dg.setTitle(R.string.dg_title_delete_selected);
		dg.setIcon(android.R.drawable.ic_dialog_alert);
		dg.setCancelable(true);
		dg.setMessage(R.string.dg_msg_delete_selected);
		dg.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dg, int which) {
						final ProgressDialog progressDialog = CommonLib
								.createDeletingDialog(mContext);
						progressDialog.show();
						final HashMap<Long, Boolean> checks = cloneHashMap(mChecks);
						new Thread(new Runnable() {
							public void run() {
								syncDeleteSelected(checks);
								((Activity) mContext)
										.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												progressDialog.dismiss();
												setDeleteMode(false);
											}
										});
								MessagingNotification
										.updateSendFailedNotification(mContext);
							}
						}).start();
					}
				});
		dg.setNegativeButton(android.R.string.no, null);
		dg.show();
	}

	private void confirmMoveSelectedDialog() {
		// These reads use whatever row mCursor is currently positioned on. The cursor must expose
		// label_id, type and msg_box.
		long labelId = mCursor.getLong(mCursor
				.getColumnIndex("label_id"));
		int type = mCursor.getInt(mCursor.getColumnIndex("type"));
		int msgBox = mCursor
				.getInt(mCursor.getColumnIndex("msg_box"));
		long originLabelId = -1;
		// Types 1, 2 and 4 map msg_box to a label through the matching Label helper. Type 5 gives
		// 4, and any other type leaves -1.
		if (type == 1) {
			originLabelId = Label.getLabelIdForGoogleSms(msgBox);
		} else if (type == 2) {
			originLabelId = Label.getLabelIdForGoogleMms(msgBox);
		} else if (type == 4) {
			originLabelId = Label.getLabelIdForCaltelixMsg(msgBox);
		} else if (type == 5) {
			originLabelId = 4L;
		}
		String[] labelNames;
		String originLabelName = Label.getLabelNameById(mContext,
				(int) originLabelId);
		final ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<String> names = new ArrayList<String>();
		// The origin label is offered first only when the row has a nonzero label_id different
		// from it. For example, label_id 7 with origin 2 puts the origin's name at index 0.
		if (labelId != 0 && labelId != originLabelId) {
			ids.add(originLabelId);
			names.add(originLabelName);
		}

		// Lists every label whose type is not 1, excluding the label the row is in. ids and names
		// are filled in step so a dialog index picks the matching id.
		Cursor cursor = SqliteWrapper.query(mContext, Label.CONTENT_URI, null,
				"type != 1 AND _id!=" + labelId, null,
				null);
		if (cursor != null) {
			int count = cursor.getCount();
			for (int i = 0; i < count; i++) {
				try {
					boolean success = cursor.moveToPosition(i);
					if (!success) {
						continue;
					}

					ids.add(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
					names.add(cursor.getString(cursor
							.getColumnIndex("name")));
				} catch (Throwable e) {
					// Closes the cursor before rethrowing, so a failed read does not leave it
					// open.
					cursor.close();
					throw e;
				}

			}
			cursor.close();
		}

		labelNames = new String[names.size()];
		labelNames = names.toArray(labelNames);
		// If no label qualifies, only an informational dialog is shown and nothing is moved.
		if (labelNames.length == 0) {
			AlertDialog.Builder dg = new AlertDialog.Builder(mContext);
			dg.setTitle(R.string.move_to_folder_title);
			dg.setMessage(R.string.no_folder_to_move);
			dg.setPositiveButton(android.R.string.yes, null);
			dg.show();
		} else {
			AlertDialog.Builder dg = new AlertDialog.Builder(mContext);
			dg.setTitle(R.string.move_to_folder_title);
			dg.setItems(labelNames, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dg, int which) {
					// which indexes labelNames, which shares its order with ids, so ids.get(which)
					// is the chosen target label.
					final long index = ids.get(which);
					final ProgressDialog progressDialog = CommonLib
							.createMovingDialog(mContext);
					progressDialog.show();
					final HashMap<Long, Boolean> checks = cloneHashMap(mChecks);
					new Thread(new Runnable() {
						public void run() {
							syncMoveSelected(checks, index);
							((Activity) mContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressDialog.dismiss();
									setDeleteMode(false);
								}
							});
						}
					}).start();
				}
			});
			dg.show();
		}
	}

	/**
	 * Copies the map entry by entry. Long keys and Boolean values are immutable, so the copy is
	 * independent of later changes to src.
	 */
	private HashMap<Long, Boolean> cloneHashMap(HashMap<Long, Boolean> src) {
		HashMap<Long, Boolean> dst = new HashMap<Long, Boolean>(src.size());
		Set<Map.Entry<Long, Boolean>> entries = src.entrySet();
		for (Map.Entry<Long, Boolean> entry : entries) {
			Boolean checked = entry.getValue();
			Long id = entry.getKey();
			dst.put(id, checked);
		}
		return dst;
	}

	private void confirmDeleteDialog(final int position) {
		AlertDialog.Builder dg = new AlertDialog.Builder(mContext);
		dg.setTitle(R.string.dg_title_delete);
		dg.setIcon(android.R.drawable.ic_dialog_alert);
		dg.setCancelable(true);
		dg.setMessage(R.string.dg_msg_delete);
		dg.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dg, int which) {
						// The id is resolved from position when the user confirms, not when the
						// dialog opens. Unlike the batch paths, there is no progress dialog and no
						// change of mode.
						final long id = getItemId(position);
						new Thread(new Runnable() {
							public void run() {
								syncDelete(id);
								MessagingNotification
										.updateSendFailedNotification(mContext);
							}
						}).start();
					}
				});
		dg.setNegativeButton(android.R.string.no, null);
		dg.show();
	}

	public void wantToDeleteSelected() {
		confirmDeleteSelectedDialog();
	}

	public void wantToMoveSelected() {
		confirmMoveSelectedDialog();
	}

	public void setCheckChangedListener(CheckChangedListener l) {
		mCheckChangedListener = l;
	}

	public void setDeleteModeChangeListener(DeleteModeChangeListener l) {
		mDeleteModeChangeListener = l;
	}

	public void changeCheck(ListView listView, int position) {
		Log.v("DeleteCursorAdapter", "changeCheck()--> position:" + position);
		if (mCursor == null || position < 0) {
			return;
		}

		// Toggles the row: an existing key is removed, and a missing key is added as true.
		Long key = getItemId(position);
		if (mChecks.containsKey(key)) {
			mChecks.remove(key);
		} else {
			mChecks.put(key, true);
		}

		Set<Map.Entry<Long, Boolean>> entries = mChecks.entrySet();
		for (Map.Entry<Long, Boolean> entry : entries) {
			boolean checked = entry.getValue();
			long id = entry.getKey();
			Log.v("DeleteCursorAdapter", "syncDeleteSelected()->selected  id:"
					+ id + " checked:" + checked);
		}

		// Looks up the visible view at position + 1 and clicks its checkbox, so the on-screen box
		// flips without a full rebind. Nothing happens if that row is off screen.
		View itemView = CommonLib.getListItemView(listView, position + 1);
		if (itemView != null) {
			CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
			if (checkBox != null) {
				checkBox.performClick();
			}
		}
		if (mCheckChangedListener != null) {
			// Both flags are recomputed from mChecks after the toggle.
			mCheckChangedListener.onCheckChanged(isAllSelected(), hasSelected());
		}
	}

	@Override
	public void onDeleteClicked(int position) {
		Log.d("DeleteCursorAdapter", "position:" + position);
		confirmDeleteDialog(position);
	}

	public void closeCursor() {
		if (mCursor != null) {
			try {
				// Unregisters the observer added in the constructor before closing. Any exception
				// from either call is swallowed.
				mCursor.unregisterDataSetObserver(mDataSetObserver);
				mCursor.close();
			} catch (Exception e) {

			}
		}
	}

	public void setFlingDeleteListener(
			DeleteListView.DataSetChangedListener dataSetChangedListener) {
		mFlingDeleteListener = dataSetChangedListener;
	}

	@Override
	public int getCount() {
		// Returns the row count while the data is valid. Otherwise it returns 0 when a cursor
		// exists and -1 when there is none.
		if (mDataValid && mCursor != null) {
			return mCursor.getCount();
		} else {
			return mCursor == null ? -1 : 0;
		}
	}
}
