/*
 * Contacts are shared through a cache keyed by number, so every caller asking for a number gets
 * the same object. Non-blocking lookups are posted to a single loader thread, and that thread also
 * receives the contacts-provider change callbacks. Three locks divide the state: the class lock
 * guards the cache, the listener set guards itself, and each contact's own lock guards its fields.
 * Provider queries run outside these locks, and their results are written back in a single
 * synchronized step.
 */
package com.caltelix.msg.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;
import android.util.Log;

import com.caltelix.msg.R;
import com.caltelix.msg.provider.CaltelixContact;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * A phone number with what the phone's contacts say about it (name, photo, nickname), cached per
 * number. Contacts not loaded yet are looked up at once (canBlock) or on a worker thread, which
 * then tells the UpdateListeners; a change in the contacts reloads every cached contact.
 */
public class Contact {
    private static final String TAG = "Contact";

    /**
     * onUpdate runs on the loader thread, not the UI thread, once after each queued load has
     * finished.
     */
    public interface UpdateListener {
        void onUpdate(Contact updated);
    }

    /**
     * This stays null until init is called. Until then, loads mark the contact as loaded without
     * querying anything, and the constructor skips the assistant name.
     */
    private static Context sContext;
    /**
     * A Handler on a single HandlerThread. Queued loads and the contacts observer's callbacks run
     * on it one at a time, in the order they were posted.
     */
    private static Handler sLoader;
    /**
     * Keyed by the number, with null stored as "". Guarded by the class lock. Within this class,
     * entries are removed only by the clear in init.
     */
    private static final HashMap<String, Contact> sCache = new HashMap<String, Contact>();
    /**
     * Guarded by its own lock. The set is copied before anyone is notified, so a listener may add
     * or remove listeners from inside onUpdate.
     */
    private static final HashSet<UpdateListener> sListeners = new HashSet<UpdateListener>();

    private final String mNumber;
    private String mName = "";
    private String mNickName = "";
    /**
     * A value of 0 means no phone contact matched the number; getUri and existsInDatabase both
     * depend on this.
     */
    private long mPersonId;
    private long mPhotoId;
    /**
     * Set when a load has stored its results. invalidateAll clears it so that the next load
     * queries the provider again.
     */
    private boolean mLoaded;
    /**
     * Set while a background load is posted, so repeated non-blocking calls don't post it again.
     * It is cleared when a load stores its results.
     */
    private boolean mQueued;

    private Contact(String number) {
        // Null becomes "" so that the stored number matches the cache key used by get.
        mNumber = number == null ? "" : number;
        // the assistant's name needs no lookup, so it shows before any load
        if (sContext != null && CaltelixContact.isCaltelixAddress(mNumber)) {
            mName = sContext.getString(R.string.caltelix_assistant);
        }
    }

    /** Called once by the application: the contacts are read and watched through this context. */
    public static synchronized void init(Context context) {
        // The application context is kept, so the static field never holds an Activity.
        sContext = context.getApplicationContext();
        sCache.clear();
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        sLoader = new Handler(thread.getLooper());
        // With notifyForDescendants set to true, a change anywhere under Contacts.CONTENT_URI
        // triggers the callback. Because the observer is given sLoader, invalidateAll runs on the
        // loader thread.
        sContext.getContentResolver().registerContentObserver(Contacts.CONTENT_URI, true,
                new ContentObserver(sLoader) {
                    @Override
                    public void onChange(boolean selfChange) {
                        invalidateAll();
                    }
                });
    }

    static Context getContext() {
        return sContext;
    }

    /**
     * The lookup and the insert happen together under the class lock, while load runs outside it,
     * so a blocking query doesn't hold up other callers. For example, get(null, false) and get("",
     * true) return the same contact.
     */
    public static Contact get(String number, boolean canBlock) {
        Contact contact;
        synchronized (Contact.class) {
            contact = sCache.get(number == null ? "" : number);
            if (contact == null) {
                contact = new Contact(number);
                sCache.put(contact.mNumber, contact);
            }
        }
        contact.load(canBlock);
        return contact;
    }

    /** The cached contact of this number, or one that shows only the number. */
    static synchronized Contact getFromCache(String number) {
        // The number is not normalized here. A miss returns a new contact that is neither cached
        // nor loaded, so it shows only its number.
        Contact contact = sCache.get(number);
        return contact != null ? contact : new Contact(number);
    }

    public static void addListener(UpdateListener listener) {
        synchronized (sListeners) {
            sListeners.add(listener);
        }
    }

    public static void removeListener(UpdateListener listener) {
        synchronized (sListeners) {
            sListeners.remove(listener);
        }
    }

    public static void clearAllListeners() {
        synchronized (sListeners) {
            sListeners.clear();
        }
    }

    /**
     * The contacts are copied under the class lock, so the loop and the queries it triggers don't
     * hold that lock. A contact whose load is already queued is not posted again; the pending load
     * will query the provider afresh.
     */
    private static void invalidateAll() {
        ArrayList<Contact> all;
        synchronized (Contact.class) {
            all = new ArrayList<Contact>(sCache.values());
        }
        for (Contact contact : all) {
            synchronized (contact) {
                contact.mLoaded = false;
            }
            contact.load(false);
        }
    }

    /**
     * With canBlock the queries run on the calling thread. Without it, a load is posted to the
     * loader thread and the method returns at once.
     */
    private void load(boolean canBlock) {
        synchronized (this) {
            // A blocking call still goes ahead while a background load is queued, so a caller that
            // needs the data now doesn't wait for the queue.
            if (mLoaded || (!canBlock && mQueued)) {
                return;
            }
            if (sContext == null) {
                mLoaded = true;
                return;
            }
            if (!canBlock) {
                mQueued = true;
                // The posted run loads and then notifies every listener, so views that first
                // showed the bare number can redraw with the name.
                sLoader.post(new Runnable() {
                    public void run() {
                        load(true);
                        notifyListeners(Contact.this);
                    }
                });
                return;
            }
        }
        // The results are built in locals and stored in one synchronized block, so a getter never
        // sees a name from one load alongside an id from another.
        String name = "";
        String nickName = "";
        long personId = 0;
        long photoId = 0;
        // The assistant's address is answered from a string resource and never looked up in the
        // contacts.
        if (CaltelixContact.isCaltelixAddress(mNumber)) {
            name = sContext.getString(R.string.caltelix_assistant);
        } else if (!TextUtils.isEmpty(mNumber)) {
            // A PhoneLookup filter query on the encoded number. When several contacts match, only
            // the first row is used.
            Cursor c = sContext.getContentResolver().query(Uri.withAppendedPath(
                    PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mNumber)), new String[] {
                    PhoneLookup.CONTACT_ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_ID
            }, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        personId = c.getLong(0);
                        name = c.getString(1);
                        photoId = c.getLong(2);
                    }
                } finally {
                    c.close();
                }
            }
            // The nickname is queried only for a matched contact; an unmatched number keeps "".
            if (personId > 0) {
                nickName = queryNickName(personId);
            }
        }
        synchronized (this) {
            // DISPLAY_NAME may be null. Storing "" makes getName fall back to the number.
            mName = name == null ? "" : name;
            mNickName = nickName;
            mPersonId = personId;
            mPhotoId = photoId;
            mLoaded = true;
            mQueued = false;
        }
    }

    private static void notifyListeners(Contact contact) {
        ArrayList<UpdateListener> listeners;
        synchronized (sListeners) {
            listeners = new ArrayList<UpdateListener>(sListeners);
        }
        for (UpdateListener listener : listeners) {
            listener.onUpdate(contact);
        }
    }

    /**
     * This reads the Data rows of the contact that have the nickname MIME type. Only the first row
     * counts, and a null value there gives "".
     */
    private static String queryNickName(long personId) {
        Cursor c = sContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] { Nickname.NAME }, ContactsContract.Data.CONTACT_ID + " = ? AND "
                        + ContactsContract.Data.MIMETYPE + " = ?",
                new String[] { String.valueOf(personId), Nickname.CONTENT_ITEM_TYPE }, null);
        String nickName = "";
        if (c != null) {
            try {
                if (c.moveToFirst() && c.getString(0) != null) {
                    nickName = c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        return nickName;
    }

    /** The contact's name, or the number when the contacts do not know it. */
    public synchronized String getName() {
        // For example, an unmatched "5551234" has mName "", so getName returns "5551234".
        return TextUtils.isEmpty(mName) ? mNumber : mName;
    }

    public String getNumber() {
        return mNumber;
    }

    public synchronized long getPersonId() {
        return mPersonId;
    }

    public synchronized boolean existsInDatabase() {
        return mPersonId > 0;
    }

    /** The contact's entry in the phone's contacts, or null when there is none. */
    public synchronized Uri getUri() {
        return mPersonId > 0 ? ContentUris.withAppendedId(Contacts.CONTENT_URI, mPersonId) : null;
    }

    public synchronized String getNickName() {
        return mNickName;
    }

    /** Stores the nickname with the phone's contact; a number without a contact keeps none. */
    public void updateNickName(String nickName) {
        // nickName must not be null, because equals is called on it. All provider writes run on
        // the calling thread, and nothing is written when the value equals the cached one.
        long personId = getPersonId();
        if (personId <= 0 || sContext == null || nickName.equals(getNickName())) {
            return;
        }
        String[] args = new String[] { String.valueOf(personId), Nickname.CONTENT_ITEM_TYPE };
        // Every nickname row of the contact is deleted first, so at most one is left after the
        // insert; an empty nickname only deletes.
        sContext.getContentResolver().delete(ContactsContract.Data.CONTENT_URI,
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE
                        + " = ?", args);
        if (!TextUtils.isEmpty(nickName)) {
            long rawContactId = 0;
            // The new row goes under the raw contact of the first Data row found for the contact.
            Cursor c = sContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[] { ContactsContract.Data.RAW_CONTACT_ID },
                    ContactsContract.Data.CONTACT_ID + " = ?", new String[] { args[0] }, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        rawContactId = c.getLong(0);
                    }
                } finally {
                    c.close();
                }
            }
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
            values.put(Nickname.NAME, nickName);
            sContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        }
        // The cached nickname is updated directly, with no reload.
        synchronized (this) {
            mNickName = nickName;
        }
    }

    /** The contact's photo, or defaultValue when it has none. */
    public Drawable getAvatar(Context context, Drawable defaultValue) {
        Uri uri = getUri();
        // Without a matched contact, or with photo id 0, there is nothing to open, so the default
        // is returned and the provider is not touched.
        if (uri == null || mPhotoId <= 0) {
            return defaultValue;
        }
        // The stream may be null when the contact has no photo. Decoding it happens on the calling
        // thread.
        InputStream in = Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
        Bitmap bitmap;
        try {
            bitmap = in == null ? null : BitmapFactory.decodeStream(in);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.w(TAG, "could not close photo of " + uri, e);
                }
            }
        }
        if (bitmap == null) {
            Log.w(TAG, "no photo for " + uri);
            return defaultValue;
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    @Override
    public synchronized String toString() {
        return "Contact{" + mNumber + ", " + mName + ", person " + mPersonId + "}";
    }
}
