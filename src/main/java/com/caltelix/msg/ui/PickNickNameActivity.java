/*
 * Lets the user set a nickname for each phone number passed in the EXTRA_NUMBERS extra. Numbers
 * are resolved to Contacts on a background thread while a progress dialog shows, and the adapter
 * is attached on the UI thread. Each row shows a name and an editable nickname. When a field loses
 * focus its text is kept in mChangedMap by person id, which rebinding and off-screen rows read.
 * Pick writes every row's nickname to its Contact and closes, and Cancel closes without writing.
 */
package com.caltelix.msg.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.caltelix.msg.R;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.data.Contact;
import com.caltelix.msg.theme.ThemeManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Add the nicknames to person
 */
public class PickNickNameActivity extends BaseThemeActivity {

	private ListView mListView;
	private MyListAdapter mAdapter;
	/**
	 * Keyed by person id, so numbers that resolve to the same person share one entry; holds the
	 * last text a field had when it lost focus.
	 */
	private HashMap<Long, String> mChangedMap = new HashMap<Long, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pick_nickname);
		initRes();
	}

	private void initRes() {
		ListView listView = mListView = (ListView) findViewById(android.R.id.list);

		LinearLayout headerView = (LinearLayout) getLayoutInflater().inflate(
				R.layout.nick_name_list_header, null);
		// The header takes list position 0, so adapter position i is list position i + 1.
		listView.addHeaderView(headerView);

		setSelectButtonViews();

		final ProgressDialog progressDialog = CommonLib.createProgressDialog(
				this, R.string.loading);
		
		// load the items in the background while the progress dialog is up
		CommonLib.runInNewThread(new Runnable() {
			@Override
			public void run() {
				//add the select nickname items
				mAdapter = new MyListAdapter(PickNickNameActivity.this, getDataFromIntent());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listView.setAdapter(mAdapter);
					}
				});

				progressDialog.dismiss();
			}
		});
	}

	private ArrayList<Contact> getDataFromIntent() {
		ArrayList<Contact> itemDatas = new ArrayList<Contact>();
		ArrayList<String> numbers = getIntent().getStringArrayListExtra(
				"com.caltelix.msg.EXTRA_NUMBERS");
		// A missing extra yields an empty list; otherwise there is one Contact per number, in
		// order, with duplicates kept.
		if (numbers != null) {
			for (String number : numbers) {
				Contact contact = Contact.get(number, true);
				itemDatas.add(contact);
			}
		}
		return itemDatas;
	}

	private void setSelectButtonViews() {
		Button btnPick = (Button) findViewById(R.id.btn_pick);
		Button btnCancel = (Button) findViewById(R.id.btn_cancel);
		// apply theme
		ThemeManager.applyButton(btnPick);
		ThemeManager.applyButton(btnCancel);

		btnPick.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Nicknames are written before finish, while the row views can still be read.
				updateNickName();
				finish();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	protected void updateNickName() {
		if (mAdapter != null) {
			int size = mAdapter.getCount();
			for (int i = 0; i < size; i++) {
				// Reads each nickname from its row view; the +1 skips the header. A row that is
				// not laid out has no view, so it takes the text recorded when its field lost
				// focus, if any.
				View row = CommonLib.getListItemView(mListView, i + 1);
				if (row == null) {
					Contact contact = mAdapter.getItem(i);
					String changed = mChangedMap.get(contact.getPersonId());
					if (changed != null) contact.updateNickName(changed);
					continue;
				}
				ViewHolder holder = (ViewHolder) row.getTag();
				String nick = holder.nickname.getText().toString();
				mAdapter.getItem(i).updateNickName(nick);
			}
		}
	}

	public static Intent getLaunchIntent(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, PickNickNameActivity.class);
		return intent;
	}

	public class ViewHolder {
		public TextView name;
		public EditText nickname;
	}

	private final class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<Contact> mData;

		public MyListAdapter(Context context, ArrayList<Contact> data) {
			mInflater = LayoutInflater.from(context);
			mData = data;
			// A null list becomes empty, so getCount returns 0.
			if (mData == null)
				mData = new ArrayList<Contact>();
		}

		public int getCount() {
			return mData.size();
		}

		public Contact getItem(int position) {
			return mData.get(position);
		}

		public long getItemId(int position) {
			// Ids are just positions, so a row has no id of its own.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			// Recycled rows reuse their holder; new rows inflate the item layout and store a
			// holder in the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.pick_nickname_item,
						null);

				viewHolder = new ViewHolder();
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.name);
				viewHolder.nickname = (EditText) convertView
						.findViewById(R.id.nickname);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.name.setText(mData.get(position).getName());
			// Binding shows the text recorded when the row's field lost focus, else the Contact's.
			String changed = mChangedMap.get(mData.get(position).getPersonId());
			viewHolder.nickname.setText(changed != null ? changed : mData.get(position).getNickName());

			final EditText nickNameView = viewHolder.nickname;
			// Tagging the field with the contact it shows makes the focus listener save text under
			// that person id, even after the row is recycled for another contact.
			nickNameView.setTag(mData.get(position));
			nickNameView
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							// Records the text typed into the field when it loses focus.
							// Only the last value for each person id is kept.
							if (v == nickNameView && hasFocus == false) {
								Contact data = (Contact) nickNameView.getTag();
								mChangedMap
										.put(data.getPersonId(),
												nickNameView.getText().toString());
								Log.d("PickNickNameActivity", "data:" + data);
							}
						}
					});
			return convertView;
		}
	}

}
