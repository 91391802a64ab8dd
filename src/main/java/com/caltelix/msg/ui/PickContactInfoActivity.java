/*
 * Lets the user pick a device contact and passes back the detail chosen on a second screen.
 * Contact ids and display names come from the contacts provider, typing in the search box swaps in
 * a filtered query, and a side letter bar jumps to list positions in Cache.mSectionContentMap.
 * Tapping a row starts ContactInfoActivity with the contact id and builds a ContactEntry for it.
 * onActivityResult then forwards the returned info string to this activity's caller.
 */
package com.caltelix.msg.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.caltelix.msg.R;
import com.caltelix.msg.cache.Cache;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.data.ContactEntry;
import com.caltelix.msg.util.SqliteWrapper;
import com.caltelix.msg.widget.SlideBar;

import java.util.HashMap;

public class PickContactInfoActivity extends Activity {
	/**
	 * bindView reads the name by column index 1, so DISPLAY_NAME must stay second.
	 */
	static final String[] CONTACTS_PROJECTION = new String[] { Contacts._ID,
			Contacts.DISPLAY_NAME, };
	private static final Uri mQueryUri = Contacts.CONTENT_URI;
	/**
	 * 60 dip converted to pixels once, when the class loads, and used as the footer height.
	 */
	private static final int PIX_HEIGHT_FILL_FOOTER = CommonLib.getPixByDip(60);

	public static int INFO_PHONE = 0;
	public static int INFO_EMAIL = 1;
	public static int INFO_IM = 2;
	public static int INFO_ORG = 3;
	public static int INFO_POSTAL = 4;
	public static int INFO_WEBSIT = 5;
	public static int INFO_NAME = 6;
	
	private ListView mListView;
	private ContactListItemAdapter mAdapter;
	private TextView mFillFooterView;
	private SlideBar mSlideBar;
	private TextView mLetter;
	private LinearLayout mBlankView;
	private HashMap<Integer,Boolean> mCheckedInfo = new HashMap<Integer, Boolean>();
	private ContactEntry mContactEntry;
	
	private HashMap<String, Integer> mInfoMap = new HashMap<String, Integer>();

	SlideBar.OnClickListener mSlideBarClickListener = new SlideBar.OnClickListener() {

		@Override
		public void onClick(char firstChar, int selectionIndex) {
			// Nothing happens while the section map is empty. '#' always jumps to row 0; any other
			// letter jumps only if the map holds it, so 'M' mapped to 42 selects row 42 and shows
			// M in the letter overlay.
			if (!Cache.mSectionContentMap.isEmpty()) {
				String firstCharStr = String.valueOf(firstChar);
				if (firstCharStr.equals("#")) {
					mListView.setSelection(0);
					mLetter.setText(firstCharStr);
				} else {
					if (Cache.mSectionContentMap.containsKey(firstCharStr)) {
						mListView.setSelection(Cache.mSectionContentMap
								.get(firstCharStr));
						mLetter.setText(firstCharStr);
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Calls MessageUtils.initPersonList only while the shared section map is empty, so later
		// launches reuse it.
		if (Cache.mSectionContentMap.isEmpty()) {
			MessageUtils.initPersonList(this);
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pick_contact_info);
		initRes();
	}

	private void initRes() {
		EditText searchBox = (EditText) findViewById(R.id.search_box);
		mBlankView = (LinearLayout) findViewById(R.id.blank_view);
		mListView = (ListView) findViewById(android.R.id.list);
		mLetter = (TextView) findViewById(R.id.letter);
		CommonLib.enableListBottomLine(this, mListView);

		mListView.setCacheColorHint(0);
		mFillFooterView = MessageUtils.addEmptyFooterView(mListView,
				mFillFooterView);
		if (mFillFooterView != null) {
			// Fill empty space in list.
			mFillFooterView.setHeight(PIX_HEIGHT_FILL_FOOTER);
		}

		// When isFroyoSDK is false, the list's own fast scroll is turned on and the blank view is
		// hidden.
		if (!CommonLib.isFroyoSDK()) {
			mListView.setFastScrollEnabled(true);
			mBlankView.setVisibility(View.GONE);
		}

		// Lists every contact in getOrderKey order; each later filter replaces this cursor with
		// one from runQueryOnBackgroundThread.
		Cursor c = SqliteWrapper.query(this, mQueryUri, CONTACTS_PROJECTION,
				null, null, getOrderKey());

		mAdapter = new ContactListItemAdapter(this,
				R.layout.pick_contact_info_item, c);
		mListView.setAdapter(mAdapter);

		mSlideBar = (SlideBar) findViewById(R.id.slide_bar);
		mSlideBar.setOnClickListener(mSlideBarClickListener);
		mSlideBar.setTextView(mLetter);

		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(PickContactInfoActivity.this,
						ContactInfoActivity.class);
				Bundle bundle = new Bundle();
				bundle.putLong("contact_id", id);
				intent.putExtras(bundle);
				startActivityForResult(intent, 50);
				mCheckedInfo.clear();
				
				// onActivityResult checks this entry to choose between result 20 and result 0.
				if(id != -1){		    	
					mContactEntry = ContactEntry.buildFromResolver(getContentResolver(), ContentUris.withAppendedId(Contacts.CONTENT_URI, id));
					if(mContactEntry != null){
					}
				}
			}
		});

		searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String constraint = s.toString();
				Filter filter = mAdapter.getFilter();
				// Each keystroke filters on the whole text; the Filter runs
				// runQueryOnBackgroundThread off the UI thread and gives the adapter the new
				// cursor.
				filter.filter(constraint, mListView);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				mSlideBar.setSlideBarEnableHasContent(s.toString(),
						mSlideBarClickListener);
			}
		});
	}

	public static String getOrderKey() {
		// The concatenation belongs only to the second branch: when isFroyoSDK is true the order
		// is plain sort_key, otherwise display_name COLLATE LOCALIZED ASC.
		return CommonLib.isFroyoSDK() ? "sort_key" : "display_name"
				+ " COLLATE LOCALIZED ASC";
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches on the result code: 0 finishes without setting a result here; 50 reads the
		// SELECTED_CONTACTS_INFO extra and returns it with result 20 if a ContactEntry was built,
		// else returns result 0. Any other code leaves the activity open.
		switch (resultCode) {
		case 0:
			finish();
			break;
		case 50:
			String contactInfo = data.getStringExtra("com.caltelix.msg.SELECTED_CONTACTS_INFO");
			Intent it = new Intent();
			if(mContactEntry != null){
				it.putExtra("com.caltelix.msg.SELECTED_CONTACTS_INFO", contactInfo);
				setResult(20, it);
			}else{
				setResult(0, it);
			}
			finish();
		default:
			break;
		}
	}

	public static Intent getLaunchIntent(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, PickContactInfoActivity.class);
		return intent;
	}
	
	private final class ContactListItemAdapter extends ResourceCursorAdapter {
		public ContactListItemAdapter(Context mContext, int layout, Cursor c) {
			super(mContext, layout, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The holder is the one newView stored in the tag.
			final ContactListItemCache cache = (ContactListItemCache) view
					.getTag();

			String name = cursor.getString(1);
			cache.nameView.setText(name);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final View view = super.newView(context, cursor, parent);

			final ContactListItemCache cache = new ContactListItemCache();
			cache.nameView = (TextView) view.findViewById(android.R.id.text1);

			view.setTag(cache);

			if (CommonLib.isFroyoSDK()) {
				cache.nameView.setPadding(0, 0, CommonLib.getPixByDip(33), 0);
			}

			return view;
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			Uri uri = mQueryUri;
			// Empty text lists all contacts; otherwise the encoded text is appended to the filter
			// URI, so 'a b' becomes .../a%20b.
			if (!TextUtils.isEmpty(constraint)) {
				Uri filterUri = ContactsContract.Contacts.CONTENT_FILTER_URI;
				uri = Uri.withAppendedPath(filterUri,
						Uri.encode(constraint.toString()));
			}

			return SqliteWrapper.query(PickContactInfoActivity.this, uri,
					CONTACTS_PROJECTION, null, null, getOrderKey());
		}
	}
	
	/**
	 * Per-row holder kept in the view tag, so bindView needs no findViewById.
	 */
	static final class ContactListItemCache {
		public TextView nameView;
	}
}
