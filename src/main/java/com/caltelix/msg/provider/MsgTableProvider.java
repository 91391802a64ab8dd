/*
 * Serves several single tables from one provider, choosing the table by the URI's authority
 * through sTables. A URI without a path addresses the whole table, and one path segment adds an
 * _id condition. query, update and delete build their WHERE clause and bound values from where()
 * and args(), and each successful write notifies the authority's root. idArgs and threadIds are
 * also called by the package's summary providers.
 */
package com.caltelix.msg.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's plain tables in caltelix.db, one authority each, with the whole table at the root
 * and one row at /#: sms_draft (SmsDraft), caltelix_msg_bean (CaltelixMsg), time_message
 * (ScheduleMessage), phrase (Phrase) and recent_contact (RecentContact).
 */
public class MsgTableProvider extends ContentProvider {
    private static final String TAG = "MsgTableProvider";

    /**
     * Maps each authority to its table name; an authority missing here makes table() throw, so a
     * new table needs an entry here.
     */
    private static final HashMap<String, String> sTables = new HashMap<String, String>();

    static {
        sTables.put(SmsDraft.CONTENT_URI.getAuthority(), "sms_draft");
        sTables.put(CaltelixMsg.CONTENT_URI.getAuthority(), "caltelix_msg_bean");
        sTables.put(ScheduleMessage.CONTENT_URI.getAuthority(), "time_message");
        sTables.put(Phrase.CONTENT_URI.getAuthority(), "phrase");
        sTables.put(RecentContact.CONTENT_URI.getAuthority(), "recent_contact");
    }

    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = MsgDatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = mOpenHelper.getReadableDatabase().query(table(uri), projection,
                where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
        // Cursors listen on the authority's root, which is where notifyChange() signals, so a
        // cursor on /# also sees changes made to other rows.
        cursor.setNotificationUri(getContext().getContentResolver(), root(uri));
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A one-segment URI passes table() and still inserts a new row; the returned URI is always
        // the root plus the new row id.
        long row = mOpenHelper.getWritableDatabase().insert(table(uri), null, values);
        if (row < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(root(uri), row);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().update(table(uri), values,
                where(uri, selection), args(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        String table = table(uri);
        String where = where(uri, selection);
        selectionArgs = args(uri, selectionArgs);
        // The assistant's delete trigger removes summary rows, which no message_summary trigger
        // sees: their threads are recounted here.
        ArrayList<Long> threadIds = "caltelix_msg_bean".equals(table)
                ? threadIds(db, table, where, selectionArgs) : new ArrayList<Long>();
        int count = db.delete(table, where, selectionArgs);
        Log.d(TAG, "delete " + uri + " where " + where + ": " + count);
        if (count > 0) {
            ThreadSummary.updateAllThreads(db, threadIds);
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String table(Uri uri) {
        String table = sTables.get(uri.getAuthority());
        if (table == null || uri.getPathSegments().size() > 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    private static String where(Uri uri, String selection) {
        // One segment is the row id. For /7 with the selection "x = ?" the clause becomes "(_id =
        // ?) AND (x = ?)", so the URI's ? comes first, matching the order idArgs() builds.
        if (uri.getPathSegments().size() == 1) {
            selection = DatabaseUtils.concatenateWhere("_id = ?", selection);
        }
        return selection;
    }

    /** The arguments of where(): the uri's id first, then the caller's. */
    private static String[] args(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() == 1) {
            return idArgs(uri, selectionArgs);
        }
        return selectionArgs;
    }

    /** The uri's id, then the caller's selection arguments (for the app's providers). */
    static String[] idArgs(Uri uri, String[] selectionArgs) {
        // ContentUris.parseId reads the last path segment: for /7 and caller arguments {"a"} the
        // result is {"7", "a"}, and with no caller arguments it is {"7"}.
        String[] id = { String.valueOf(ContentUris.parseId(uri)) };
        return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
    }

    /** The distinct thread ids of the rows of table that where selects. */
    static ArrayList<Long> threadIds(SQLiteDatabase db, String table, String where,
            String[] selectionArgs) {
        ArrayList<Long> threadIds = new ArrayList<Long>();
        // Uses a distinct query, so a thread that holds many matching rows is listed once; the
        // where must be valid on the given table, which needs a thread_id column.
        Cursor c = db.query(true, table, new String[] { "thread_id" }, where, selectionArgs,
                null, null, null, null);
        try {
            while (c.moveToNext()) {
                threadIds.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        return threadIds;
    }

    private static Uri root(Uri uri) {
        return Uri.parse("content://" + uri.getAuthority());
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(root(uri), null);
        // The URI already passed table() in the calling method, so this second call cannot throw.
        String table = table(uri);
        // Drafts and assistant messages are mirrored into message_summary, so the summary and
        // thread views are told as well.
        if ("sms_draft".equals(table) || "caltelix_msg_bean".equals(table)) {
            getContext().getContentResolver().notifyChange(MessageSummary.CONTENT_URI, null);
            getContext().getContentResolver().notifyChange(ThreadSummary.CONTENT_URI, null);
        }
    }
}
