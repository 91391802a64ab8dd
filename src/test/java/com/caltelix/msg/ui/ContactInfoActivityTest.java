/*
 * Tests the contact details screen. One raw contact with a name, a phone number and an email is
 * inserted into the contacts provider, and the contact id it was joined to is read back to open
 * the screen. The list must show three lines. With the phone line checked, the pick button must
 * set result 50 and return the line's text under the selected-info extra.
 */
package com.caltelix.msg.ui;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.ListView;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.PhoneStubs;
import com.caltelix.msg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(AppTestRunner.class)
public class ContactInfoActivityTest {

	/**
	 * Adds one data row of the given MIME type to the raw contact, with the value in DATA1.
	 */
	private static void addData(ContentResolver resolver, long rawId, String mimeType, String value) {
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, Long.valueOf(rawId));
		values.put(Data.MIMETYPE, mimeType);
		values.put(Data.DATA1, value);
		resolver.insert(Data.CONTENT_URI, values);
	}

	/** The contact's lines are listed; the checked one goes back to the picker with result 50. */
	@Test
	public void checkedDetailIsReturned() {
		PhoneStubs.register();
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		long rawId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
		addData(resolver, rawId, StructuredName.CONTENT_ITEM_TYPE, "Ann Lee");
		addData(resolver, rawId, Phone.CONTENT_ITEM_TYPE, "13800000001");
		addData(resolver, rawId, Email.CONTENT_ITEM_TYPE, "ann@example.com");
		// The screen takes the contact id, not the raw contact id, so the id is read from the data
		// rows of the new raw contact.
		Cursor c = resolver.query(Data.CONTENT_URI, new String[] { Data.CONTACT_ID },
				Data.RAW_CONTACT_ID + "=?", new String[] { String.valueOf(rawId) }, null);
		c.moveToFirst();
		long contactId = c.getLong(0);
		c.close();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactInfoActivity.class);
		intent.putExtra("contact_id", contactId);
		ContactInfoActivity screen = Robolectric.buildActivity(ContactInfoActivity.class, intent).setup().get();
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		assertEquals(3, list.getCount());
		// A line reads as the localized label, a colon, a space and the value, and the match below
		// compares whole lines.
		String phoneLine = screen.getString(R.string.contact_info_phone) + ": 13800000001";
		// Only the line equal to the phone line is checked, so the result carries just that one.
		for (int i = 0; i < list.getCount(); i++) {
			if (phoneLine.equals(list.getItemAtPosition(i))) {
				list.setItemChecked(i, true);
			}
		}
		screen.findViewById(R.id.btn_pick).performClick();

		ShadowActivity shadow = Shadows.shadowOf(screen);
		assertEquals(50, shadow.getResultCode());
		assertEquals(phoneLine, shadow.getResultIntent().getStringExtra("com.caltelix.msg.SELECTED_CONTACTS_INFO"));
	}
}
