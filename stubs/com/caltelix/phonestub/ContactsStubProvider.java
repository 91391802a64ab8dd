/*
 * Data queries read the view_data join, so a data row shows only once its raw_contact_id names an
 * inserted raw contact. Contacts carry just the columns created here, so projections the phone's
 * provider offers, such as has_phone_number or lookup, fail here.
 */
package com.caltelix.phonestub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Stand-in for the phone's Contacts provider (authority "com.android.contacts"), which the app
 * reads and Robolectric does not have. It keeps the provider's own tables (contacts, raw_contacts,
 * data, mimetypes, groups), since the app's selections name them, and fills them the way the
 * phone does: insert a raw contact (a contact comes with it), then data rows with raw_contact_id,
 * mimetype and data1.. (a StructuredName row's data1 becomes the contact's display_name and
 * sort_key, a Photo row's data15 its photo). Served:
 * - contacts (+ /#, /filter/NAME, /#/photo), data/phones (+ /filter/TEXT), phone_lookup/NUMBER
 *   (numbers compared as PhoneNumberUtils.compare does), groups, data (query, insert, update,
 *   delete), raw_contacts (insert).
 * It holds only what a run puts in it.
 */
public class ContactsStubProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.contacts";

    private static final String PHONE = "vnd.android.cursor.item/phone_v2";
    private static final String NAME = "vnd.android.cursor.item/name";
    private static final String PHOTO = "vnd.android.cursor.item/photo";

    private static final int CONTACTS = 1, CONTACT_ID = 2, CONTACT_FILTER = 3, CONTACT_PHOTO = 4;
    private static final int PHONES = 5, PHONE_FILTER = 6, PHONE_LOOKUP = 7, GROUPS = 8, DATA = 9,
            DATA_ID = 10, RAW_CONTACTS = 11;
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sMatcher.addURI(AUTHORITY, "contacts", CONTACTS);
        sMatcher.addURI(AUTHORITY, "contacts/filter", CONTACTS);
        sMatcher.addURI(AUTHORITY, "contacts/filter/*", CONTACT_FILTER);
        sMatcher.addURI(AUTHORITY, "contacts/#", CONTACT_ID);
        sMatcher.addURI(AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
        sMatcher.addURI(AUTHORITY, "data/phones", PHONES);
        sMatcher.addURI(AUTHORITY, "data/phones/filter", PHONES);
        sMatcher.addURI(AUTHORITY, "data/phones/filter/*", PHONE_FILTER);
        sMatcher.addURI(AUTHORITY, "data", DATA);
        sMatcher.addURI(AUTHORITY, "data/#", DATA_ID);
        sMatcher.addURI(AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        sMatcher.addURI(AUTHORITY, "groups", GROUPS);
        sMatcher.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
    }

    private SQLiteOpenHelper mHelper;

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "contacts_stub.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " display_name TEXT, sort_key TEXT, photo_id INTEGER DEFAULT 0,"
                    + " starred INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " contact_id INTEGER)");
            db.execSQL("CREATE TABLE mimetypes (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " mimetype TEXT UNIQUE)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " raw_contact_id INTEGER, mimetype_id INTEGER, is_primary INTEGER DEFAULT 0,"
                    + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT,"
                    + " data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT,"
                    + " data13 TEXT, data14 TEXT, data15 BLOB)");
            db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                    + " deleted INTEGER DEFAULT 0, group_visible INTEGER DEFAULT 1)");
            db.execSQL("CREATE VIEW view_data AS SELECT data.*, mimetype, contact_id,"
                    + " display_name, sort_key, photo_id, data1 AS number, data2 AS type,"
                    + " data3 AS label FROM data JOIN mimetypes ON (data.mimetype_id = mimetypes._id)"
                    + " JOIN raw_contacts ON (data.raw_contact_id = raw_contacts._id)"
                    + " JOIN contacts ON (raw_contacts.contact_id = contacts._id)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        mHelper = new Helper(getContext());
        return true;
    }

    @Override
    public void shutdown() {
        mHelper.close();
    }

    @Override
    public String getType(Uri uri) {
        // Every uri gets a null type here, while the phone's Contacts provider returns a MIME type
        // for the uris it serves.
        return null;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        String table = "view_data";
        String clause = null;
        String[] args = null;
        String filter = uri.getPathSegments().size() > 2 ? "%" + uri.getLastPathSegment() + "%" : null;
        switch (sMatcher.match(uri)) {
            case CONTACT_ID:
                table = "contacts";
                clause = "_id=?";
                args = new String[] { uri.getLastPathSegment() };
                break;
            case CONTACT_FILTER:
                table = "contacts";
                clause = "display_name LIKE ?";
                args = new String[] { filter };
                break;
            case CONTACTS:
                table = "contacts";
                break;
            case CONTACT_PHOTO:
                clause = "mimetype=? AND contact_id=?";
                args = new String[] { PHOTO, uri.getPathSegments().get(1) };
                break;
            case PHONE_FILTER:
                clause = "mimetype=? AND (display_name LIKE ? OR data1 LIKE ?)";
                args = new String[] { PHONE, filter, filter };
                break;
            case PHONES:
                clause = "mimetype=?";
                args = new String[] { PHONE };
                break;
            // Rows come from view_data, so _id is the data row's id, whereas in the phone's
            // PhoneLookup results _id is the contact's id.
            case PHONE_LOOKUP:
                ArrayList<String> ids = lookup(db, uri.getLastPathSegment());
                clause = "_id IN (" + TextUtils.join(",", Collections.nCopies(ids.size(), "?")) + ")";
                args = ids.toArray(new String[ids.size()]);
                break;
            case DATA:
                break;
            case DATA_ID:
                clause = "_id=?";
                args = new String[] { uri.getLastPathSegment() };
                break;
            case GROUPS:
                table = "groups";
                break;
            default:
                // Unmatched uris give a null cursor here, while the phone's provider throws
                // IllegalArgumentException for an unknown uri.
                return null;
        }
        if (args != null && selectionArgs != null) {
            args = DatabaseUtils.appendSelectionArgs(args, selectionArgs);
        } else if (args == null) {
            args = selectionArgs;
        }
        Cursor c = db.query(table, projection, DatabaseUtils.concatenateWhere(clause, selection),
                args, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /** The ids of the phone data rows whose number matches this one. */
    private static ArrayList<String> lookup(SQLiteDatabase db, String number) {
        ArrayList<String> ids = new ArrayList<String>();
        Cursor c = db.rawQuery("SELECT _id, data1 FROM view_data WHERE mimetype=?",
                new String[] { PHONE });
        try {
            while (c.moveToNext()) {
                if (PhoneNumberUtils.compare(number, c.getString(1))) {
                    ids.add(c.getString(0));
                }
            }
        } finally {
            c.close();
        }
        return ids;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues initial) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues values = new ContentValues(initial);
        long id;
        switch (sMatcher.match(uri)) {
            case RAW_CONTACTS:
                values.put("contact_id", db.insert("contacts", "display_name", new ContentValues()));
                id = db.insert("raw_contacts", null, values);
                break;
            case GROUPS:
                id = db.insert("groups", null, values);
                break;
            case DATA:
                String mimetype = values.getAsString("mimetype");
                values.remove("mimetype");
                values.put("mimetype_id", mimetypeId(db, mimetype));
                id = db.insert("data", null, values);
                onDataChanged(db, id, mimetype);
                break;
            default:
                return null;
        }
        notifyChange();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int match = sMatcher.match(uri);
        // Only data rows can be updated here, and updates to contacts, raw contacts or groups
        // return 0 without changing rows, unlike the phone's provider.
        if (match != DATA && match != DATA_ID) {
            return 0;
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String where = dataWhere(match, selection);
        selectionArgs = dataArgs(match, uri, selectionArgs);
        Cursor c = db.query("view_data", new String[] { "_id", "mimetype" }, where, selectionArgs,
                null, null, null);
        int count = db.update("data", values, "_id IN (SELECT _id FROM view_data"
                + (where == null ? ")" : " WHERE " + where + ")"), selectionArgs);
        try {
            while (c.moveToNext()) {
                onDataChanged(db, c.getLong(0), c.getString(1));
            }
        } finally {
            c.close();
        }
        notifyChange();
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = sMatcher.match(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count;
        if (match == DATA || match == DATA_ID) {
            String where = dataWhere(match, selection);
            selectionArgs = dataArgs(match, uri, selectionArgs);
            // Deleting a name or photo row leaves the contact's display_name, sort_key and
            // photo_id as they were, whereas the phone's provider recomputes them.
            count = db.delete("data", "_id IN (SELECT _id FROM view_data"
                    + (where == null ? ")" : " WHERE " + where + ")"), selectionArgs);
        } else if (match == GROUPS) {
            // Group rows are removed outright here, while the phone's provider marks them deleted
            // instead for callers that are not sync adapters.
            count = db.delete("groups", selection, selectionArgs);
        } else {
            return 0;
        }
        notifyChange();
        return count;
    }

    private static String dataWhere(int match, String selection) {
        return match == DATA_ID ? DatabaseUtils.concatenateWhere("_id=?", selection) : selection;
    }

    private static String[] dataArgs(int match, Uri uri, String[] selectionArgs) {
        if (match != DATA_ID) {
            return selectionArgs;
        }
        String[] id = { uri.getLastPathSegment() };
        return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
    }

    private static long mimetypeId(SQLiteDatabase db, String mimetype) {
        long id = DatabaseUtils.longForQuery(db,
                "SELECT IFNULL(MAX(_id), 0) FROM mimetypes WHERE mimetype=?", new String[] { mimetype });
        if (id == 0) {
            ContentValues values = new ContentValues();
            values.put("mimetype", mimetype);
            id = db.insert("mimetypes", null, values);
        }
        return id;
    }

    /** A name or photo row is reflected in its contact, as the phone's aggregation does. */
    private static void onDataChanged(SQLiteDatabase db, long dataId, String mimetype) {
        if (NAME.equals(mimetype)) {
            db.execSQL("UPDATE contacts SET display_name=(SELECT data1 FROM data WHERE _id=?1),"
                    + " sort_key=(SELECT data1 FROM data WHERE _id=?1) WHERE _id=(SELECT contact_id"
                    + " FROM view_data WHERE _id=?1)", new Object[] { dataId });
        } else if (PHOTO.equals(mimetype)) {
            db.execSQL("UPDATE contacts SET photo_id=?1 WHERE _id=(SELECT contact_id FROM view_data"
                    + " WHERE _id=?1)", new Object[] { dataId });
        }
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(Uri.parse("content://" + AUTHORITY), null);
    }
}
