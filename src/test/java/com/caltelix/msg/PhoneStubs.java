package com.caltelix.msg;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Binder;
import android.os.IInterface;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.android.internal.telephony.ISms;
import com.caltelix.phonestub.ContactsStubProvider;
import com.caltelix.phonestub.TelephonyStubProvider;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Registers the phone's providers that Robolectric lacks (stubs/com/caltelix/phonestub): the
 * Telephony stand-in under "sms", "mms" and "mms-sms", the Contacts stand-in under
 * "com.android.contacts". Both start empty in each test. Also the phone's SMS service, and
 * contacts added to the stand-in.
 */
public final class PhoneStubs {
    private PhoneStubs() {
    }

    /**
     * Call before the app first queries sms, mms, mms-sms or com.android.contacts, so those
     * queries reach these providers.
     */
    public static void register() {
        // One provider instance is registered under every name in AUTHORITIES.
        Robolectric.setupContentProvider(TelephonyStubProvider.class, TelephonyStubProvider.AUTHORITIES);
        Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsStubProvider.AUTHORITY);
    }

    /**
     * SmsManager.getDefault() asks the phone's SMS service for its subscription (divideMessage);
     * Robolectric has none, so the test gives one that answers subscription 1.
     */
    public static void giveSmsService() {
        // A dynamic proxy answers every ISms method without a real implementation of the
        // interface.
        ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[] { ISms.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // The Binder carries this proxy under the ISms descriptor, so
                        // queryLocalInterface on it returns the proxy itself rather than a remote
                        // stub.
                        if (method.getName().equals("asBinder")) {
                            Binder binder = new Binder();
                            binder.attachInterface((IInterface) proxy, ISms.class.getName());
                            return binder;
                        }
                        // Every int-returning method answers 1, which covers the subscription
                        // query.
                        if (method.getReturnType() == int.class) {
                            return 1;
                        }
                        // Void and object-returning methods get null.
                        return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
        // The service is registered under the name "isms".
        ShadowServiceManager.addBinderService("isms", ISms.class, sms);
    }

    /** Adds a contact of the given name with one mobile number to the Contacts stand-in. */
    public static void addContact(ContentResolver resolver, String name, String number) {
        // An empty raw contact comes first, because its id links the name row and the phone row.
        Uri raw = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, ContentUris.parseId(raw));
        values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        // The values are reused. DISPLAY_NAME and NUMBER are both the data1 column, so the number
        // replaces the name, while RAW_CONTACT_ID carries over.
        values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, number);
        values.put(Phone.TYPE, Phone.TYPE_MOBILE);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
    }
}
