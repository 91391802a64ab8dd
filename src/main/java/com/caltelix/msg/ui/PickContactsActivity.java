/*
 * Lets the user pick phone numbers from three tabs and returns them as an activity result: all
 * phone entries with a letter slide bar and search filter, contact groups expandable to their
 * members, and recent addresses ranked by count. Every tab's checkboxes write into shared maps.
 * mNumberMap holds the checked or unchecked state per number, mNumberNameMap holds the names of
 * checked numbers, and mGroupMap holds the groups ticked as a whole. The intent action read in
 * onCreate is kept in the static FROM_ACTION and decides what Pick returns: numbers only, with
 * ticked groups expanded to their members, or numbers together with names. Phone rows are compared
 * after separators and a leading "+86" are stripped, so entries from different tabs and from the
 * caller line up.
 */
package com.caltelix.msg.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Groups;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.ResourceCursorTreeAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.caltelix.msg.R;
import com.caltelix.msg.cache.Cache;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.data.Contact;
import com.caltelix.msg.provider.RecentContact;
import com.caltelix.msg.util.PreferenceHelper;
import com.caltelix.msg.util.SqliteWrapper;
import com.caltelix.msg.widget.SlideBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Acts as the TabContentFactory for its own tabs, so the TabHost calls createTabContent to build
 * each tab's view.
 */
public class PickContactsActivity extends BaseTabActivity implements
		TabHost.TabContentFactory {

	private static final String L = "PickContactsActivity";

	/**
	 * Columns are read by index. bindView reads the name at 1 and getPhoneNumber reads the number
	 * at 2, for both the phone list and the group member cursors.
	 */
	public static final String[] CONTACTS_PROJECTION = new String[] {
			BaseColumns._ID, // 0
			Phone.DISPLAY_NAME, // 1
			Phone.NUMBER, // 2
	};

	/**
	 * The recent adapter reads the address at index 0 as the phone number. The count column is
	 * used only by the query's filter and sort.
	 */
	public static final String[] RECENT_CONTACTS_PROJECTION = new String[] { "address", // 0
			"count", // 1
			BaseColumns._ID, // 2
	};

	/**
	 * Values for FROM_ACTION, chosen from the launching intent's action and switched on when Pick
	 * is pressed.
	 */
	private final static int FROM_PICK_CONTACT = 0;
	private final static int FROM_INFO_SETTING = 1;

	/**
	 * Static, so it is shared by all instances and keeps its last value. An intent with neither
	 * known action leaves whatever value was set before, which starts as FROM_PICK_CONTACT.
	 */
	private static int FROM_ACTION = 0;

	private static final Uri mQueryUri = Phone.CONTENT_URI;
	private static final Uri mGroupQueryUri = Groups.CONTENT_URI;

	private ListView mContactListView;
	private EditText mSearchBox;
	private ContactListItemAdapter mContactAdapter;
	private GroupListAdapter mGroupListAdapter;
	private RecentContactListItemAdapter mRecentContactListAdapter;

	private SlideBar mSlideBar;
	private TextView mLetter;
	private LinearLayout mBlankView;
	/**
	 * Read from preferences in onCreate and again in onRestart. When true, the phone queries add a
	 * mobile-type condition.
	 */
	boolean mIsOnlyShowMobileNumber;

	/**
	 * Holds the numbers passed in by the caller; it is cleared and refilled with the result when
	 * Pick is pressed.
	 */
	private ArrayList<String> mNumberList = new ArrayList<String>();
	private ArrayList<String> mNameList = new ArrayList<String>();

	/**
	 * A number maps to true when checked and to false when unchecked in a row. Group deselection
	 * removes entries instead of setting false. The difference matters in setResultForPickContact,
	 * which only adds group members that have no entry.
	 */
	private HashMap<String, Boolean> mNumberMap = new HashMap<String, Boolean>();
	/**
	 * Names of currently checked numbers, keyed by the same stripped number; only the info result
	 * reads it.
	 */
	private HashMap<String, String> mNumberNameMap = new HashMap<String, String>();
	/**
	 * Groups whose own checkbox is ticked. Values put here are only true, and unchecking any group
	 * child clears the whole map.
	 */
	private HashMap<Integer, Boolean> mGroupMap = new HashMap<Integer, Boolean>();

	/**
	 * getChildrenCursor and bindGroupView read the group id at column 0 and the title at column 1.
	 */
	static final String[] GROUPS_PROJECTION = new String[] {
			Groups._ID, // 0
			Groups.TITLE, // 1
	};

	private static void setFromAction(int action) {
		FROM_ACTION = action;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIsOnlyShowMobileNumber = PreferenceHelper.isOnlyShowMobileNumber(this);
		// The slide bar jumps to list positions taken from this shared section map, so the map is
		// filled before any tab is built if it is still empty.
		if (Cache.mSectionContentMap.isEmpty()) {
			MessageUtils.initPersonList(this);
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.contact_tab_host);

		Intent intent = getIntent();
		// Only the pick action accepts preselected numbers. They go into mNumberMap so that those
		// rows bind as checked.
		if ("com.caltelix.msg.PICK_CONTACTS".equals(intent.getAction())) {
			setFromAction(FROM_PICK_CONTACT);

			if (intent.hasExtra("com.caltelix.msg.SELECTED_CONTACTS_NUMBER")) {
				// The caller's list replaces the empty one and is later cleared and reused for the
				// result.
				mNumberList = intent.getStringArrayListExtra("com.caltelix.msg.SELECTED_CONTACTS_NUMBER");
				initNumberMap(mNumberList);
			}
		} else if ("com.caltelix.msg.PICK_CONTACTS_INFO".equals(intent.getAction())) {
			setFromAction(FROM_INFO_SETTING);
		}

		// Tabs are installed after the selection maps are filled, because building tab content
		// binds rows that read those maps.
		installTabHost();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloaded so that queries made after returning, such as search filtering and group member
		// lookups, use the current preference.
		mIsOnlyShowMobileNumber = PreferenceHelper.isOnlyShowMobileNumber(this);
	}

	@Override
	public View createTabContent(String tag) {
		View view = null;

		if (tag.equalsIgnoreCase("contact")) {
			view = initContactView();
		} else if (tag.equalsIgnoreCase("group")) {
			view = initGroupView();
		} else {
			view = initRecentContactView();
		}

		setSelectButtonViews(view);

		return view;
	}

	private void installTabHost() {
		TabHost tabHost = getTabHost();
		installCustomTabs(tabHost);

		// On each switch the keyboard is hidden and the shown tab's adapter is told to rebind, so
		// its checkboxes reflect selections made in other tabs. Nothing happens until
		// initContactView has assigned mSearchBox.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if (mSearchBox != null) {
					CommonLib.hideInputKeyBoard(mSearchBox);

					Log.d(L, "tabId: " + tabId);
					if ("contact".equalsIgnoreCase(tabId)) {
						if (mContactAdapter != null) {
							mContactAdapter.notifyDataSetChanged();
						}
					} else if ("group".equalsIgnoreCase(tabId)) {
						if (mGroupListAdapter != null) {
							mGroupListAdapter.notifyDataSetChanged();
						}
					} else if ("recent".equalsIgnoreCase(tabId)) {
						if (mRecentContactListAdapter != null) {
							mRecentContactListAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		});
	}

	private void installCustomTabs(TabHost tabHost) {
		// The same activity is the content factory for all three tabs. The tags set here are the
		// ones that createTabContent and the tab listener compare against.
		tabHost.addTab(tabHost.newTabSpec("contact")
				.setIndicator(getContactsIndicatorView(R.string.contact, 0)).setContent(this));
		tabHost.addTab(tabHost.newTabSpec("group")
				.setIndicator(getGroupIndicatorView(R.string.contact_group, 0)).setContent(this));
		tabHost.addTab(tabHost.newTabSpec("recent")
				.setIndicator(getRecentIndicatorView(R.string.recent_contact, 0)).setContent(this));
	}

	/**
	 * The iconId argument is not read; only the title text is set, on the inflated indicator's
	 * button.
	 */
	private View getContactsIndicatorView(int titleId, int iconId) {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View indicator = inflater.inflate(R.layout.contact_tab_indicator, null);
		final Button btnIndicator = (Button) indicator.findViewById(R.id.btn_indicator);
		btnIndicator.setText(getResources().getString(titleId));
		return indicator;
	}

	/**
	 * Same steps as getContactsIndicatorView, using the group indicator layout.
	 */
	private View getGroupIndicatorView(int titleId, int iconId) {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View indicator = inflater.inflate(R.layout.group_tab_indicator, null);
		final Button btnIndicator = (Button) indicator.findViewById(R.id.btn_indicator);
		btnIndicator.setText(getResources().getString(titleId));
		return indicator;
	}

	/**
	 * Same steps as getContactsIndicatorView, using the recent indicator layout.
	 */
	private View getRecentIndicatorView(int titleId, int iconId) {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View indicator = inflater.inflate(R.layout.recent_tab_indicator, null);
		final Button btnIndicator = (Button) indicator.findViewById(R.id.btn_indicator);
		btnIndicator.setText(getResources().getString(titleId));
		return indicator;
	}

	/**
	 * Builds the all-contacts tab: a phone list sorted by getOrderKey, a search box that filters
	 * through the adapter, and a slide bar that jumps to letter sections.
	 */
	private View initContactView() {
		final View contactView = getLayoutInflater().inflate(R.layout.pick_contacts, null);
		mSearchBox = (EditText) contactView.findViewById(R.id.search_box);
		mBlankView = (LinearLayout) contactView.findViewById(R.id.blank_view);

		mContactListView = (ListView) contactView.findViewById(android.R.id.list);
		mLetter = (TextView) contactView.findViewById(R.id.letter);
		mContactListView.setCacheColorHint(0);
		if (!CommonLib.isFroyoSDK()) {
			mContactListView.setFastScrollEnabled(true);
			mBlankView.setVisibility(View.GONE);
		}

		Cursor c = null;
		if (mIsOnlyShowMobileNumber) {
			c = SqliteWrapper.query(this, mQueryUri, CONTACTS_PROJECTION, Phone.TYPE + "="
					+ Phone.TYPE_MOBILE, null, getOrderKey());
		} else {
			c = SqliteWrapper.query(this, mQueryUri, CONTACTS_PROJECTION, null, null, getOrderKey());
		}
		// startManagingCursor ties the cursor's lifecycle to the activity, so it is not closed
		// here.
		startManagingCursor(c);

		mContactAdapter = new ContactListItemAdapter(this, R.layout.pick_contacts_item, c);
		mContactListView.setAdapter(mContactAdapter);
		mSlideBar = (SlideBar) contactView.findViewById(R.id.slide_bar);

		mSlideBar.setOnClickListener(mSlideBarClickListener);
		mSlideBar.setTextView(mLetter);
		// A tap anywhere on a row is forwarded to the row's checkbox, so it toggles the box and
		// runs the same listener as tapping the box itself.
		mContactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ContactListItemCache cache = (ContactListItemCache) view.getTag();
				if (cache != null) {
					if (cache.checkBox != null)
						cache.checkBox.performClick();
				}
			}
		});

		mSearchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String filterStr = s.toString();
				Filter filter = mContactAdapter.getFilter();
				filter.filter(filterStr, mContactListView);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				mSlideBar.setSlideBarEnableHasContent(s.toString(), mSlideBarClickListener);
			}
		});

		return contactView;
	}

	/**
	 * Builds the recent tab from addresses with a positive count, most frequent first. The search
	 * box is hidden here, so search filtering applies only to the contact tab.
	 */
	private View initRecentContactView() {
		final View contactView = getLayoutInflater().inflate(R.layout.pick_recent_contacts, null);
		contactView.findViewById(R.id.search_box_layout).setVisibility(View.GONE);
		ListView listView = (ListView) contactView.findViewById(android.R.id.list);

		Uri recentUri = RecentContact.CONTENT_URI;
		String[] recentProj = RECENT_CONTACTS_PROJECTION;
		final Cursor c = getContentResolver().query(recentUri, recentProj, "count > 0 ", null,
				"count DESC");
		startManagingCursor(c);

		mRecentContactListAdapter = new RecentContactListItemAdapter(this, c);
		listView.setAdapter(mRecentContactListAdapter);
		// Row taps are forwarded to the checkbox, as on the contact tab.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ContactListItemCache cache = (ContactListItemCache) view.getTag();
				if (cache != null) {
					if (cache.checkBox != null)
						cache.checkBox.performClick();
				}
			}
		});

		return contactView;
	}

	/**
	 * Builds the group tab as an expandable list. Group rows come from the Groups table, and
	 * children are loaded per group through getChildrenCursor.
	 */
	private View initGroupView() {
		final View groupView = getLayoutInflater().inflate(R.layout.pick_contact_group, null);
		ExpandableListView listView = (ExpandableListView) groupView.findViewById(android.R.id.list);

		Cursor cursor = SqliteWrapper.query(this, mGroupQueryUri, GROUPS_PROJECTION, null, null,
				null);
		startManagingCursor(cursor);

		mGroupListAdapter = new GroupListAdapter(cursor, this);
		listView.setAdapter(mGroupListAdapter);

		// Child taps toggle the child's checkbox. Returning true reports the click as handled.
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkbox);
				if (checkBox != null) {
					checkBox.performClick();
				}
				return true;
			}
		});

		return groupView;
	}

	/**
	 * Sort order for every phone query. When CommonLib.isFroyoSDK() is true it sorts on
	 * Contacts.SORT_KEY_PRIMARY, otherwise on the display name. Both use localized collation in
	 * ascending order.
	 */
	public static String getOrderKey() {
		return CommonLib.isFroyoSDK() ? Contacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED ASC"
				: Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
	}

	/**
	 * Binds the phone rows of the contact tab and supplies filtered cursors for search.
	 */
	private final class ContactListItemAdapter extends ResourceCursorAdapter {
		public ContactListItemAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The tag was set in newView, so a recycled row brings its cached views along.
			final ContactListItemCache cache = (ContactListItemCache) view.getTag();

			final String name = cursor.getString(1);
			cache.nameView.setText(name);
			final String number = getPhoneNumber(cursor);
			cache.numberView.setText(number);
			// Rows are recycled, so each bind restores the checkbox state of its own number from
			// mNumberMap rather than keeping the view's old state.
			cache.checkBox.setChecked(isNumberSelected(number));
			// A new listener is set on each bind, so a click records the number and name of the
			// row currently shown. A checked box stores true and the name; an unchecked one stores
			// false and drops the name.
			cache.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mNumberMap.put(number, cache.checkBox.isChecked());
					CommonLib.hideInputKeyBoard(mSearchBox);
					if (cache.checkBox.isChecked()) {
						mNumberNameMap.put(number, name);
					} else {
						mNumberNameMap.remove(number);
					}
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final View view = super.newView(context, cursor, parent);

			final ContactListItemCache cache = new ContactListItemCache();
			cache.nameView = (TextView) view.findViewById(R.id.name);
			cache.numberView = (TextView) view.findViewById(R.id.number);
			cache.checkBox = (CheckBox) view.findViewById(R.id.checkbox);

			RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.relative);
			// When CommonLib.isFroyoSDK() is true and the row has the inner layout, a right
			// padding of 40 dip, converted to pixels, is applied to it.
			if (CommonLib.isFroyoSDK() && relativeLayout != null) {
				relativeLayout.setPadding(0, 0, CommonLib.getPixByDip(40), 0);
			}
			view.setTag(cache);

			return view;
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			Uri uri = mQueryUri;
			if (!TextUtils.isEmpty(constraint)) {
				Uri phoneFilterUri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI,
						Uri.encode(constraint.toString()));
				uri = phoneFilterUri;
			}

			String TYPE = null;
			if (mIsOnlyShowMobileNumber) {
				TYPE = Phone.TYPE + "=" + Phone.TYPE_MOBILE;
			}
			return SqliteWrapper.query(PickContactsActivity.this, uri, CONTACTS_PROJECTION, TYPE,
					null, getOrderKey());
		}
	}

	/**
	 * Uses groups from the Groups table as parents and their members' phone rows as children. A
	 * group checkbox selects or clears all of its members at once.
	 */
	private final class GroupListAdapter extends ResourceCursorTreeAdapter {

		public GroupListAdapter(Cursor cursor, Context context) {
			super(context, cursor, R.layout.pick_contacts_group_item,
					R.layout.pick_contacts_child_item);
		}

		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			int groupId = groupCursor.getInt(0);
			return getChildCursor(groupId);
		}

		@Override
		protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
			Log.d(L, "bindGroupView...");
			final TextView nameView = (TextView) view.findViewById(R.id.name);
			final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);

			final int groupId = cursor.getInt(0);
			String name = cursor.getString(1);
			// A null title becomes empty so that the comparisons below cannot throw.
			if (name == null) {
				name = "";
			}
			// Known system group titles are replaced with localized strings; any other title is
			// shown as stored.
			if (name.equalsIgnoreCase("System Group: Family")) {
				name = context.getString(R.string.group_family);
			} else if (name.equalsIgnoreCase("System Group: Friends")) {
				name = context.getString(R.string.group_friends);
			} else if (name.equalsIgnoreCase("System Group: Coworkers")) {
				name = context.getString(R.string.group_coworkers);
			}
			nameView.setText(name);
			checkBox.setChecked(isGroupSelected(groupId));
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checking marks every member and the group, then rebinds so that visible
					// child rows show as checked. Unchecking removes the members' entries
					// entirely, rather than setting them to false, and unmarks the group.
					if (checkBox.isChecked()) {
						selectAllChild(groupId);
						mGroupMap.put(groupId, true);
						notifyDataSetChanged();
					} else {
						deselectAllChild(groupId);
						mGroupMap.remove(groupId);
						notifyDataSetChanged();
					}
				}
			});
		}

		/**
		 * Queries the group's members afresh and marks each number as checked, with its name. The
		 * cursor is closed here because neither the activity nor the adapter manages it.
		 */
		private void selectAllChild(int groupId) {
			Cursor childCursor = getChildCursor(groupId);
			if (childCursor != null) {
				try {
					while (childCursor.moveToNext()) {
						final String name = childCursor.getString(1);
						final String number = getPhoneNumber(childCursor);

						mNumberNameMap.put(number, name);
						mNumberMap.put(number, true);
					}
				} finally {
					childCursor.close();
				}
			}
		}

		/**
		 * Removes each member's entries from both maps. A number shared with another group that is
		 * still ticked is therefore left without an entry, and setResultForPickContact adds it
		 * back.
		 */
		private void deselectAllChild(int groupId) {
			Cursor childCursor = getChildCursor(groupId);
			if (childCursor != null) {
				try {
					while (childCursor.moveToNext()) {
						final String number = getPhoneNumber(childCursor);

						mNumberNameMap.remove(number);
						mNumberMap.remove(number);
					}
				} finally {
					childCursor.close();
				}
			}
		}

		/**
		 * Finds a group's members through a raw selection on the contacts provider's tables. Data
		 * rows of the group membership mimetype whose data1 equals the group id give raw contacts,
		 * and their contact ids pick the phone rows. The group id is bound as a selection
		 * argument.
		 */
		private Cursor getChildCursor(int groupId) {
			Cursor childCursor = null;
			if (mIsOnlyShowMobileNumber) {
				// In the mobile-only case, data2=2 is the Phone.TYPE column equal to TYPE_MOBILE,
				// the same condition as in the other phone queries.
				childCursor = SqliteWrapper
						.query(PickContactsActivity.this,
								mQueryUri,
								CONTACTS_PROJECTION,
								" contact_id in (SELECT contact_id FROM raw_contacts "
										+ "WHERE raw_contacts._id " +
										" IN (SELECT data.raw_contact_id  "
										+ "FROM data JOIN mimetypes ON (data.mimetype_id = mimetypes._id)"
										+ " WHERE mimetype='vnd.android.cursor.item/group_membership' AND data1=?)) AND data2=2",
								new String[] { groupId + "" },
								getOrderKey());
			} else {
				childCursor = SqliteWrapper
						.query(PickContactsActivity.this,
								mQueryUri,
								CONTACTS_PROJECTION,
								" contact_id in (SELECT contact_id FROM raw_contacts "
										+ "WHERE raw_contacts._id " +
										" IN (SELECT data.raw_contact_id  "
										+ "FROM data JOIN mimetypes ON (data.mimetype_id = mimetypes._id)"
										+ " WHERE mimetype='vnd.android.cursor.item/group_membership' AND data1=?))",
								new String[] { groupId + "" }, getOrderKey());
			}
			return childCursor;
		}

		@Override
		protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
			Log.d(L, "bindGroupView...");
			
			final TextView nameView = (TextView) view.findViewById(R.id.name);
			final TextView numberView = (TextView) view.findViewById(R.id.number);
			final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);

			final String name = cursor.getString(1);
			nameView.setText(name);
			final String number = getPhoneNumber(cursor);
			numberView.setText(number);
			// State is restored from mNumberMap on every bind, so a group selection appears on its
			// children after notifyDataSetChanged.
			checkBox.setChecked(isNumberSelected(number));
			
			// Unchecking a single member clears every ticked group, not only this one, so
			// setResultForPickContact does not add that group's members back. Members already
			// added by selectAllChild keep their true entries.
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mNumberMap.put(number, checkBox.isChecked());
					if (checkBox.isChecked()) {
						mNumberNameMap.put(number, name);
					} else {
						mNumberNameMap.remove(number);
						mGroupMap.clear();
					}
				}
			});
		}
		
	}

	/**
	 * Row view holder that newView in the contact and recent adapters stores as the row's tag.
	 * bindView and the row click listeners read it back.
	 */
	static final class ContactListItemCache {
		public TextView nameView;
		public TextView numberView;
		public CheckBox checkBox;
	}

	/**
	 * Shows recent addresses with a name looked up through Contact. Selections are stored in the
	 * same maps as the other tabs.
	 */
	private final class RecentContactListItemAdapter extends CursorAdapter {

		protected LayoutInflater mInflater;

		public RecentContactListItemAdapter(Context context, Cursor c) {
			super(context, c);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final ContactListItemCache cache = (ContactListItemCache) view.getTag();
			// The address at column 0 is shown and stored exactly as read, without passing through
			// getPhoneNumber.
			final String number = cursor.getString(0);
			cache.numberView.setText(number);

			Contact c = Contact.get(number, true);
			final String name = c.getName();
			cache.nameView.setText(name);

			cache.checkBox.setChecked(isNumberSelected(number));
			cache.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mNumberMap.put(number, cache.checkBox.isChecked());
					CommonLib.hideInputKeyBoard(mSearchBox);
					if (cache.checkBox.isChecked()) {
						mNumberNameMap.put(number, name);
					} else {
						mNumberNameMap.remove(number);
					}
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final View view = mInflater.inflate(R.layout.pick_recent_contacts_item, null);

			final ContactListItemCache cache = new ContactListItemCache();
			cache.nameView = (TextView) view.findViewById(R.id.name);
			cache.numberView = (TextView) view.findViewById(R.id.number);
			cache.checkBox = (CheckBox) view.findViewById(R.id.checkbox);

			RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.relative);
			if (CommonLib.isFroyoSDK() && relativeLayout != null) {
				relativeLayout.setPadding(0, 0, CommonLib.getPixByDip(40), 0);
			}
			view.setTag(cache);

			return view;
		}

	}

	/**
	 * Moves the contact list to the start of the tapped letter's section. "#" goes to the top, and
	 * a letter found in Cache.mSectionContentMap goes to its stored position. An unknown letter or
	 * an empty map does nothing. The letter overlay is updated only when a jump happens.
	 */
	SlideBar.OnClickListener mSlideBarClickListener = new SlideBar.OnClickListener() {

		@Override
		public void onClick(char c, int position) {
			if (!Cache.mSectionContentMap.isEmpty()) {
				String letter = String.valueOf(c);
				if (letter.equals("#")) {
					mContactListView.setSelection(0);
					mLetter.setText(letter);
				} else if (Cache.mSectionContentMap.containsKey(letter)) {
					mContactListView.setSelection(Cache.mSectionContentMap.get(letter));
					mLetter.setText(letter);
				}

			}
		}

	};

	/**
	 * Marks each number from the caller as checked. No names are recorded, so these numbers reach
	 * the numbers-only result but are not in mNumberNameMap.
	 */
	private void initNumberMap(ArrayList<String> list) {
		for (String number : list) {
			Log.d(L, "number:" + number);
			// Numbers passed in are stripped the same way getPhoneNumber strips cursor numbers,
			// "+86" included, so preselected entries match rows shown in the lists.
			number = PhoneNumberUtils.stripSeparators(number);
			if (number.startsWith("+86")) number = number.substring("+86".length());
			mNumberMap.put(number, true);
		}
	}

	/**
	 * Pick dispatches on the static FROM_ACTION; a value matching neither case leaves the activity
	 * open. Cancel returns RESULT_CANCELED with no data.
	 */
	private void setSelectButtonViews(View view) {
		Button btnPick = (Button) view.findViewById(R.id.btn_pick);
		Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);

		btnPick.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (FROM_ACTION) {
				case FROM_PICK_CONTACT:
					setResultForPickContact();
					break;
				case FROM_INFO_SETTING:
					setResultForPickContactInfo();
					break;

				default:
					break;
				}
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * Returns the checked numbers and their names as two lists filled in the same key-set pass, so
	 * the name at each index belongs to the number at that index. Ticked groups are not expanded
	 * here; only numbers checked in a row or through selectAllChild carry names. Order follows
	 * HashMap iteration.
	 */
	protected void setResultForPickContactInfo() {
		Set<String> set = mNumberNameMap.keySet();
		mNumberList.clear();
		mNameList.clear();
		for (String number : set) {
			mNumberList.add(number);
			mNameList.add(mNumberNameMap.get(number));
		}

		Intent intent = new Intent();
		intent.putStringArrayListExtra("com.caltelix.msg.SELECTED_CONTACTS_NUMBER", mNumberList);
		intent.putStringArrayListExtra("com.caltelix.msg.SELECTED_CONTACTS_NAME", mNameList);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Builds the result from two sources. Every group still marked in mGroupMap is expanded into
	 * its member numbers, which are set to true unless they already have an entry. Then every number whose value is true is
	 * returned. Numbers with a false value were unchecked and are left out, and so are entries
	 * that were removed. The returned numbers come in HashMap order, not in list order.
	 */
	protected void setResultForPickContact() {
		// The caller's preselected numbers are dropped from the list here and survive only through
		// their entries in mNumberMap.
		mNumberList.clear();
		Set<Integer> set = mGroupMap.keySet();
		for (Integer groupId : set) {
			boolean selected = mGroupMap.get(groupId);
			if (selected) {
				Cursor childCursor = null;
				if (mIsOnlyShowMobileNumber) {
					childCursor = SqliteWrapper
							.query(PickContactsActivity.this,
									mQueryUri,
									CONTACTS_PROJECTION,
									" contact_id in (SELECT contact_id FROM raw_contacts WHERE raw_contacts._id " +
											" IN (SELECT data.raw_contact_id  " +
											"FROM data JOIN mimetypes ON (data.mimetype_id = mimetypes._id)" +
											" WHERE mimetype='vnd.android.cursor.item/group_membership' AND data1=?)) AND data2=2",
											new String[] { groupId + "" },
											getOrderKey());
				} else {
					childCursor = SqliteWrapper
							.query(PickContactsActivity.this,
									mQueryUri,
									CONTACTS_PROJECTION,
									" contact_id in (SELECT contact_id FROM raw_contacts WHERE raw_contacts._id " +
											" IN (SELECT data.raw_contact_id  " +
											"FROM data JOIN mimetypes ON (data.mimetype_id = mimetypes._id)" +
											" WHERE mimetype='vnd.android.cursor.item/group_membership' AND data1=?))",
											new String[] { groupId + "" }, getOrderKey());
				}

				if (childCursor != null) {
					try {
						// Rewinds to before the first row so that moveToNext visits every member.
						childCursor.moveToPosition(-1);
						while (childCursor.moveToNext()) {
							String number = getPhoneNumber(childCursor);
							// Suppose groups A and B share a number. Ticking both and then
							// unticking B removes its entry while A stays marked, so here the
							// number is added back as true.
							if (!mNumberMap.containsKey(number)) {
								mNumberMap.put(number, true);
							}
						}
					} finally {
						childCursor.close();
					}
				}
			}
		}

		Set<String> numberSet = mNumberMap.keySet();
		for (String number : numberSet) {
			boolean checked = mNumberMap.get(number);
			if (checked) {
				mNumberList.add(number);
			}
		}
		Intent intent = new Intent();
		intent.putStringArrayListExtra("com.caltelix.msg.SELECTED_CONTACTS_NUMBER", mNumberList);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Normalizes column 2. Separators are stripped, a null or empty result becomes "", and a
	 * leading "+86" is removed. For example, "+86 123-4567-8901" becomes "+8612345678901" and then
	 * "12345678901". The phone rows of every tab except recent, and the group expansion, use this
	 * so that map keys agree.
	 */
	private String getPhoneNumber(Cursor cursor) {
		String number = PhoneNumberUtils.stripSeparators(cursor.getString(2));
		if (TextUtils.isEmpty(number)) {
			number = "";
		} else {
			if (number.startsWith("+86")) {
				int len = "+86".length();
				number = number.substring(len);
			}
		}
		return number;
	}

	/**
	 * Numbers with no entry count as unselected, as do numbers explicitly unchecked.
	 */
	public boolean isNumberSelected(String num) {
		boolean selected = false;
		if (mNumberMap.containsKey(num)) {
			selected = mNumberMap.get(num);
		}
		return selected;
	}

	/**
	 * A group reads as selected only while its id is in mGroupMap.
	 */
	public boolean isGroupSelected(int groupId) {
		boolean selected = false;
		if (mGroupMap.containsKey(groupId)) {
			selected = mGroupMap.get(groupId);
		}
		return selected;
	}

}
