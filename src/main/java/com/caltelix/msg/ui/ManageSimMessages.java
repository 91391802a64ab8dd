/*
 * Queries the SIM's message store into a cursor-backed list; a tap or a long press on a row opens
 * a context menu with copy and delete. Copy reads the row's address, body, date and status and
 * inserts a read message into the phone's inbox or sent box. Delete asks first, removes the row by
 * its index_on_icc, then runs the query again, since the adapter does not requery on its own. In
 * onDestroy the adapter's cursor is swapped for null.
 */
package com.caltelix.msg.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.caltelix.msg.R;
import com.caltelix.msg.util.SqliteWrapper;

/**
 * The messages stored on the SIM card (content://sms/icc), as a list. A message can be copied to
 * the phone's messages (inbox, or sent box for one the phone sent) or deleted from the SIM.
 */
public class ManageSimMessages extends BaseThemeListActivity {
	private static final String TAG = "ManageSimMessages";
	/**
	 * A single message is addressed by appending its index_on_icc to this Uri, as confirmDelete
	 * does.
	 */
	private static final Uri ICC_URI = Uri.parse("content://sms/icc");

	/** SIM status values of messages that the phone sent or was to send. */
	private static final int STATUS_ON_ICC_SENT = 5;
	private static final int STATUS_ON_ICC_UNSENT = 7;

	static final int MENU_COPY_TO_PHONE = 0;
	static final int MENU_DELETE = 1;

	private ResourceCursorAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sim_list);
		setTitle(R.string.sim_manage_messages_title);
		ListView list = getListView();
		list.setEmptyView(findViewById(android.R.id.empty));
		registerForContextMenu(list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only cursor rows open the menu; a position that maps to anything else, such as
				// null, is ignored.
				if (parent.getItemAtPosition(position) instanceof Cursor) {
					parent.showContextMenuForChild(view);
				}
			}
		});
		// Automatic requery is off (see SimMessageAdapter), so changes on the SIM show only after
		// refresh.
		mAdapter = new SimMessageAdapter(this, query());
		setListAdapter(mAdapter);
	}

	private Cursor query() {
		return SqliteWrapper.query(this, ICC_URI, null, null, null, null);
	}

	private void refresh() {
		// changeCursor closes the cursor it replaces, so each refresh leaves only the newest query
		// open.
		mAdapter.changeCursor(query());
	}

	@Override
	protected void onDestroy() {
		if (mAdapter != null) {
			// Passing null closes the current cursor before the activity goes away.
			mAdapter.changeCursor(null);
		}
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Positions that are not cursor rows get no menu items.
		if (!(getListView().getItemAtPosition(info.position) instanceof Cursor)) {
			return;
		}
		menu.add(0, MENU_COPY_TO_PHONE, 0, R.string.sim_copy_to_phone_memory);
		menu.add(0, MENU_DELETE, 0, R.string.sim_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Looking the row up by position moves the cursor to the long-pressed row before its
		// columns are read.
		Object row = getListView().getItemAtPosition(info.position);
		if (!(row instanceof Cursor)) {
			return false;
		}
		Cursor cursor = (Cursor) row;
		switch (item.getItemId()) {
		case MENU_COPY_TO_PHONE:
			copyToPhoneMemory(cursor);
			return true;
		case MENU_DELETE:
			// The index is read now, while the cursor sits on this row, and carried into the
			// dialog, because the cursor may point elsewhere by the time the user confirms.
			confirmDelete(cursor.getString(cursor.getColumnIndexOrThrow("index_on_icc")));
			return true;
		default:
			// Unknown item ids return false, so other handlers can take them.
			return false;
		}
	}

	private void copyToPhoneMemory(Cursor cursor) {
		int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
		// Status 5 or 7 sends the copy to the sent box; any other value, for example 1, sends it
		// to the inbox.
		boolean sent = status == STATUS_ON_ICC_SENT || status == STATUS_ON_ICC_UNSENT;
		ContentValues values = new ContentValues();
		values.put("address", cursor.getString(cursor.getColumnIndexOrThrow("address")));
		values.put("body", cursor.getString(cursor.getColumnIndexOrThrow("body")));
		values.put("date", Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("date"))));
		// Copies are stored as read, whatever their state on the SIM.
		values.put("read", Integer.valueOf(1));
		Uri box = sent ? Telephony.Sms.Sent.CONTENT_URI : Telephony.Sms.Inbox.CONTENT_URI;
		Uri copied = SqliteWrapper.insert(this, box, values);
		Log.d(TAG, "copied to " + copied);
		// A null Uri from the insert counts as a failure and shows the failure toast.
		int result = copied != null ? R.string.sim_copied : R.string.sim_copy_failed;
		Toast.makeText(this, result,
				Toast.LENGTH_SHORT).show();
	}

	private void confirmDelete(final String indexOnIcc) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.sim_delete)
				.setMessage(R.string.confirm_delete_SIM_message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SqliteWrapper.delete(ManageSimMessages.this,
								Uri.withAppendedPath(ICC_URI, indexOnIcc), null, null);
						// Runs the query again so the removed message leaves the list.
						refresh();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private static class SimMessageAdapter extends ResourceCursorAdapter {
		SimMessageAdapter(Context context, Cursor c) {
			// The false flag turns off automatic requery; the activity calls refresh itself after
			// a delete.
			super(context, R.layout.sim_item, c, false);
		}

		/**
		 * Columns are looked up by name for each row; getColumnIndexOrThrow throws if a column is
		 * missing.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			((TextView) view.findViewById(R.id.from)).setText(
					cursor.getString(cursor.getColumnIndexOrThrow("address")));
			((TextView) view.findViewById(R.id.subject)).setText(
					cursor.getString(cursor.getColumnIndexOrThrow("body")));
			((TextView) view.findViewById(R.id.date)).setText(MessageUtils.formatTimeStampString(
					context, cursor.getLong(cursor.getColumnIndexOrThrow("date"))));
		}
	}
}
