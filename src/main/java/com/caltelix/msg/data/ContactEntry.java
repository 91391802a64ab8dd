/*
 * Reads one contact in two queries: first the row behind the given uri for its id and name, then
 * every phone number stored under that id.
 */
package com.caltelix.msg.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;

/**
 * One entry of the phone's contacts: its id, name and phone numbers.
 */
public class ContactEntry {
    public final long mId;
    public final String mName;
    /**
     * The numbers are in the order the Phone query returns them. A contact with no numbers has an
     * empty list.
     */
    public final ArrayList<String> mPhoneNumbers = new ArrayList<String>();

    private ContactEntry(long id, String name) {
        mId = id;
        mName = name;
    }

    /** The entry of this contact uri, or null when the contacts have no such contact. */
    public static ContactEntry buildFromResolver(ContentResolver resolver, Uri contactUri) {
        ContactEntry entry = null;
        Cursor c = resolver.query(contactUri, new String[] { Contacts._ID, Contacts.DISPLAY_NAME },
                null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    // Only the first row is used, and the display name may be null.
                    entry = new ContactEntry(c.getLong(0), c.getString(1));
                }
            } finally {
                c.close();
            }
        }
        // The number query runs only when a contact row was found, so a missing contact costs a
        // single query and returns null.
        if (entry != null) {
            c = resolver.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER },
                    Phone.CONTACT_ID + " = ?", new String[] { String.valueOf(entry.mId) }, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        entry.mPhoneNumbers.add(c.getString(0));
                    }
                } finally {
                    c.close();
                }
            }
        }
        return entry;
    }
}
