package com.caltelix.msg.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.Telephony;

import com.caltelix.msg.PhoneStubs;
import com.caltelix.msg.util.PreferenceHelper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Test support for the data layer: the phone stand-ins, a fresh caltelix.db and preferences for
 * each test (the helper, the preferences and the thread caches are process-wide), and messages
 * put in the phone.
 */
public final class ProviderTests {
    private ProviderTests() {
    }

    public static Context setUp() throws Exception {
        PhoneStubs.register();
        // The helper instance is process-wide; clearing it makes the next use open this test's
        // fresh caltelix.db instead of the previous test's. The field is found by name, so
        // renaming it in MsgDatabaseHelper makes this throw NoSuchFieldException.
        Field instance = MsgDatabaseHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Called with -1 rather than one thread's id, so the process-wide thread caches hold
        // nothing from an earlier test's database.
        ThreadSummary.onThreadDelete(-1);
        resetPreferences();
        return RuntimeEnvironment.getApplication();
    }

    /**
     * PreferenceHelper keeps the first default and temp preferences of the process; each test has
     * a new application with its own, empty ones. Dropping the kept ones lets the app use this
     * test's (at the start) or the next test's (in @After), not the settings and listeners that
     * earlier tests left.
     */
    public static void resetPreferences() throws Exception {
        // These names must match PreferenceHelper's fields; a renamed field throws
        // NoSuchFieldException here and fails every test that calls this.
        for (String name : new String[] { "mDefPref", "mTempPref" }) {
            Field pref = PreferenceHelper.class.getDeclaredField(name);
            pref.setAccessible(true);
            pref.set(null, null);
        }
    }

    /** An SMS in the phone's box (e.g. Telephony.Sms.Inbox.CONTENT_URI); returns its id. */
    public static long addSms(Uri box, String address, String body, long date, int read) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        values.put("read", read);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(box, values);
        // The inserted row's URI ends in its id; an insert that returns no URI throws
        // NullPointerException here.
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** A received MMS (m_type 132) with a text slide; returns its id. */
    public static long addMms(String from, String subject, String text, long dateSec) {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        // The thread comes from the phone's thread table, so the MMS joins the sender's
        // conversation.
        values.put("thread_id", Telephony.Threads.getOrCreateThreadId(context, from));
        // In seconds, as the parameter name says, not the milliseconds that addSms takes.
        values.put("date", dateSec);
        values.put("m_type", 132);
        values.put("sub", subject);
        values.put("read", 0);
        Uri mms = resolver.insert(Telephony.Mms.Inbox.CONTENT_URI, values);
        values = new ContentValues();
        values.put("address", from);
        // 137 marks this address as the sender (From).
        values.put("type", 137);
        resolver.insert(Uri.withAppendedPath(mms, "addr"), values);
        values = new ContentValues();
        // seq -1 marks the SMIL part as the presentation. Its text src must equal the cl of the
        // text part below, or the slide finds no text.
        values.put("seq", -1);
        values.put("ct", "application/smil");
        values.put("text", "<smil><body><par><text src=\"text_0.txt\"/></par></body></smil>");
        resolver.insert(Uri.withAppendedPath(mms, "part"), values);
        values = new ContentValues();
        values.put("ct", "text/plain");
        values.put("cl", "text_0.txt");
        values.put("text", text);
        resolver.insert(Uri.withAppendedPath(mms, "part"), values);
        return Long.parseLong(mms.getLastPathSegment());
    }

    /** The rows of a query, each as "col=value" pairs, for short assertions. */
    public static String dump(Uri uri, String[] projection, String selection) {
        // Ordered by _id, so rows come in insertion order and expected strings stay stable. The
        // projection must not be null, because it is also iterated below.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, projection,
                selection, null, "_id");
        StringBuilder sb = new StringBuilder();
        try {
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, row);
                for (String column : projection) {
                    // Each pair ends with a space and each row with "\n", so expected strings
                    // carry a space before the newline. A null value prints as "null", and no rows
                    // give "".
                    sb.append(column).append('=').append(row.get(column)).append(' ');
                }
                sb.append('\n');
            }
        } finally {
            c.close();
        }
        return sb.toString();
    }
}
