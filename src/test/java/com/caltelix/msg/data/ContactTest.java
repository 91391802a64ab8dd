package com.caltelix.msg.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.PhoneStubs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class ContactTest {
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        PhoneStubs.register();
        Contact.init(RuntimeEnvironment.getApplication());
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private void addContact(String name, String number) {
        Uri raw = mResolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, ContentUris.parseId(raw));
        values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        mResolver.insert(ContactsContract.Data.CONTENT_URI, values);
        values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, number);
        values.put(Phone.TYPE, Phone.TYPE_MOBILE);
        mResolver.insert(ContactsContract.Data.CONTENT_URI, values);
    }

    @Test
    public void namesAnAddressFromTheContacts() {
        addContact("Alice", "+1 650 555 0100");

        Contact alice = Contact.get("6505550100", true);
        assertEquals("Alice", alice.getName());
        assertTrue(alice.existsInDatabase());
        Contact stranger = Contact.get("6505550199", true);
        assertEquals("6505550199", stranger.getName());
        assertFalse(stranger.existsInDatabase());
        assertEquals("Alice,6505550199", ContactList.getByNumbers("6505550100;6505550199", false,
                false).formatNames(","));
    }
}
