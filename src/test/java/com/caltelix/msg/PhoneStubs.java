package com.caltelix.msg;

import com.caltelix.phonestub.ContactsStubProvider;
import com.caltelix.phonestub.TelephonyStubProvider;

import org.robolectric.Robolectric;

/**
 * Registers the phone's providers that Robolectric lacks (stubs/com/caltelix/phonestub): the
 * Telephony stand-in under "sms", "mms" and "mms-sms", the Contacts stand-in under
 * "com.android.contacts". Both start empty in each test.
 */
public final class PhoneStubs {
    private PhoneStubs() {
    }

    public static void register() {
        Robolectric.setupContentProvider(TelephonyStubProvider.class, TelephonyStubProvider.AUTHORITIES);
        Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsStubProvider.AUTHORITY);
    }
}
