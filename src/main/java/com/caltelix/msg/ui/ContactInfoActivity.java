/*
 * Lists one contact's data rows as labelled lines and returns the lines the user checks. onCreate
 * fills mLines from the contacts Data table before the adapter is built over that list, so the
 * list opens already loaded. The Pick button gathers the checked positions through getCheckedLines
 * and sends them back under result 50; Cancel returns RESULT_CANCELED.
 */
package com.caltelix.msg.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.caltelix.msg.R;
import com.caltelix.msg.util.SqliteWrapper;

import java.util.ArrayList;

/**
 * One contact's details (name, phones, e-mails, IM, organisation, addresses, web sites) for
 * PickContactInfoActivity: the user checks the lines to put in a message. Extra "contact_id" in;
 * out result 50 with the checked lines, one a line, in "com.caltelix.msg.SELECTED_CONTACTS_INFO";
 * cancel gives result 0, which closes the picker too.
 */
public class ContactInfoActivity extends Activity {
	static final String EXTRA_CONTACT_ID = "contact_id";
	static final String EXTRA_SELECTED_INFO = "com.caltelix.msg.SELECTED_CONTACTS_INFO";
	static final int RESULT_INFO_SELECTED = 50;

	/**
	 * Only two columns are read: the row's MIME type at index 0 and its main value at index 1,
	 * which loadLines reads by these positions.
	 */
	private static final String[] PROJECTION = new String[] { Data.MIMETYPE, Data.DATA1 };

	private ListView mListView;
	/**
	 * Filled once in onCreate and then backs the adapter, so list positions equal indexes here;
	 * getCheckedLines relies on that.
	 */
	private ArrayList<String> mLines = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact_info);
		// A missing extra becomes -1, which is still queried as a contact id.
		loadLines(getIntent().getLongExtra(EXTRA_CONTACT_ID, -1));
		mListView = (ListView) findViewById(android.R.id.list);
		// Multiple choice makes the list keep a checked state per position, which getCheckedLines
		// reads back.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setAdapter(new ArrayAdapter<String>(this, R.layout.contact_info_item, mLines));
		findViewById(R.id.btn_pick).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra(EXTRA_SELECTED_INFO, getCheckedLines());
				setResult(RESULT_INFO_SELECTED, data);
				finish();
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * One "label: value" line per data row of the contact, labelled by kind
	 * (PickContactInfoActivity.INFO_*).
	 */
	private void loadLines(long contactId) {
		// Seven slots, one per kind, so every INFO_* value that getKind returns must lie in 0..6
		// to index this array.
		String[] labels = new String[7];
		labels[PickContactInfoActivity.INFO_PHONE] = getString(R.string.contact_info_phone);
		labels[PickContactInfoActivity.INFO_EMAIL] = getString(R.string.contact_info_email);
		labels[PickContactInfoActivity.INFO_IM] = getString(R.string.contact_info_im);
		labels[PickContactInfoActivity.INFO_ORG] = getString(R.string.contact_info_org);
		labels[PickContactInfoActivity.INFO_POSTAL] = getString(R.string.contact_info_postal);
		labels[PickContactInfoActivity.INFO_WEBSIT] = getString(R.string.contact_info_websit);
		labels[PickContactInfoActivity.INFO_NAME] = getString(R.string.contact_info_name);
		// Rows of every kind for the contact come back in one query, in the provider's order,
		// since no sort order is given.
		Cursor c = SqliteWrapper.query(this, Data.CONTENT_URI, PROJECTION, Data.CONTACT_ID + "=?",
				new String[] { String.valueOf(contactId) }, null);
		// A null cursor leaves mLines empty, and the list then shows no lines.
		if (c == null) {
			return;
		}
		try {
			while (c.moveToNext()) {
				int kind = getKind(c.getString(0));
				String value = c.getString(1);
				// Rows of other kinds (getKind gives -1) and rows with an empty value are skipped;
				// e.g. a phone row holding 12345 becomes the phone label, then ": 12345".
				if (kind >= 0 && !TextUtils.isEmpty(value)) {
					mLines.add(labels[kind] + ": " + value);
				}
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Maps a Data row's MIME type to its INFO_* kind, or -1 for any other type. A null type also
	 * gives -1, because equals is called on the constants.
	 */
	private static int getKind(String mimeType) {
		if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
			return PickContactInfoActivity.INFO_PHONE;
		} else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
			return PickContactInfoActivity.INFO_EMAIL;
		} else if (Im.CONTENT_ITEM_TYPE.equals(mimeType)) {
			return PickContactInfoActivity.INFO_IM;
		} else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
			return PickContactInfoActivity.INFO_ORG;
		} else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
			return PickContactInfoActivity.INFO_POSTAL;
		} else if (Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
			return PickContactInfoActivity.INFO_WEBSIT;
		} else if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
			return PickContactInfoActivity.INFO_NAME;
		}
		return -1;
	}

	/**
	 * Joins the checked lines in list order, one per line, with no trailing newline. E.g. lines A,
	 * B, C with positions 0 and 2 checked give "A\nC"; nothing checked gives an empty string.
	 */
	private String getCheckedLines() {
		StringBuilder text = new StringBuilder();
		SparseBooleanArray checked = mListView.getCheckedItemPositions();
		for (int i = 0; i < mLines.size(); i++) {
			// getCheckedItemPositions can return null, and a position missing from the array reads
			// as unchecked.
			if (checked != null && checked.get(i)) {
				if (text.length() > 0) {
					text.append('\n');
				}
				text.append(mLines.get(i));
			}
		}
		return text.toString();
	}
}
