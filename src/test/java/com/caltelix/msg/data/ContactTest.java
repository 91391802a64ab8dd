/*
 * Checks how Contact resolves numbers against the stubbed contacts provider. A number stored with
 * spaces and a country code is still found by its plain digits. An unknown number is named by
 * itself and reported as not in the database, and ContactList joins the names of a
 * semicolon-separated list of numbers.
 */
package com.caltelix.msg.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;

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
        // The stubs are registered first, then Contact is initialised with this test's
        // application; the resolver kept here is the one the contacts are added through.
        PhoneStubs.register();
        Contact.init(RuntimeEnvironment.getApplication());
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void namesAnAddressFromTheContacts() {
        PhoneStubs.addContact(mResolver, "Alice", "+1 650 555 0100");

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
