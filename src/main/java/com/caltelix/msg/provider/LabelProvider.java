package com.caltelix.msg.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

public class LabelProvider extends ContentProvider {

    /**
     * Set in onCreate; every read and write opens the database through it.
     */
    private SQLiteOpenHelper mOpenHelper;
    /**
     * A URI matching none of the patterns below yields NO_MATCH and is handled like the bare
     * table, with the caller's selection left as it is.
     */
    private static final UriMatcher sURLMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int URL_LABELS = 0;
    private static final int URL_LABELS_ID = 1;
    private static final int URL_GROUP = 8;
    private static final int URL_LIMIT = 9;

    private static final String TAG = "LabelProvider";

    static {
        sURLMatcher.addURI("caltelix_msg_label", null, URL_LABELS);
        sURLMatcher.addURI("caltelix_msg_label", "#", URL_LABELS_ID);
        sURLMatcher.addURI("caltelix_msg_label", "group/*", URL_GROUP);
        sURLMatcher.addURI("caltelix_msg_label", "limit/#", URL_LIMIT);
    }

    @Override
    public boolean onCreate() {
        Log.d(TAG, "LabelProvider.onCreate() ");
        mOpenHelper = MsgDatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = sURLMatcher.match(uri);
        String groupBy = null;
        String limit = null;
        switch (match) {
            case URL_LABELS_ID:
                String id = uri.getLastPathSegment();
                // The row id from the URI is ANDed onto any selection the caller passed.
                selection = DatabaseUtils.concatenateWhere(selection, "_id = " + id);
                break;
            case URL_LIMIT:
                // The number becomes the LIMIT clause, so limit/20 returns at most 20 rows.
                limit = uri.getLastPathSegment();
                break;
            case URL_GROUP:
                groupBy = uri.getLastPathSegment();
                break;
            default:
                break;
        }

        SQLiteDatabase database = mOpenHelper.getReadableDatabase();
        // Grouping is allowed only when every comma-separated name is a column of labels;
        // otherwise the query fails with IllegalArgumentException.
        if (groupBy != null && !isColumnList(database, groupBy)) {
            throw new IllegalArgumentException("Unknown group: " + uri);
        }
        Cursor resultCursor = database.query("labels",
                projection, selection, selectionArgs, groupBy, null, sortOrder, limit);

        // Registers the cursor for change notifications on the URI it was queried with.
        resultCursor.setNotificationUri(getContext().getContentResolver(), uri);
        return resultCursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = sURLMatcher.match(uri);
        switch (match) {
            case URL_LABELS:
                // A whole-table delete keeps the rows whose type is 1.
                selection = DatabaseUtils.concatenateWhere(selection, "type != 1");
                break;
            case URL_LABELS_ID:
                String id = uri.getLastPathSegment();
                selection = DatabaseUtils.concatenateWhere(selection, "_id = " + id);
                break;
            default:
                break;
        }
        int deleted = mOpenHelper.getWritableDatabase().delete("labels",
                selection, selectionArgs);
        // Observers are notified only when at least one row was removed.
        if (deleted > 0) {
            notifyChange();
        }
        return deleted;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The URI is not matched, so every insert goes into labels. A failed insert returns row
        // -1, which gives a result URI ending in -1 and sends no notification.
        long row = mOpenHelper.getWritableDatabase().insert(
                "labels", null, values);
        if (row > 0) {
            notifyChange();
        }
        return Uri.withAppendedPath(Label.CONTENT_URI, Long.toString(row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db;
        db = mOpenHelper.getWritableDatabase();
        int ret;
        // Only the /# form narrows the update; any other URI updates by the caller's selection
        // alone.
        if (sURLMatcher.match(uri) == URL_LABELS_ID) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = " + uri.getLastPathSegment());
        }
        Log.d(TAG, "values: " + values + " where: " + selection);
        ret = db.update("labels", values, selection, selectionArgs);
        if (ret > 0) {
            notifyChange();
        }
        return ret;
    }

    @Override
    public String getType(Uri uri) {
        // Reports an empty MIME type for every URI.
        return "";
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(Label.CONTENT_URI, null);
    }

    /**
     * Checks a comma-separated list against the table's columns, ignoring case and surrounding
     * spaces; "name, type", for example, passes when both columns exist.
     */
    private static boolean isColumnList(SQLiteDatabase database, String columns) {
        // LIMIT 0 returns no rows but still exposes the column names.
        Cursor cursor = database.query("labels", null, null, null, null, null, null, "0");
        try {
            String[] names = cursor.getColumnNames();
            for (String column : columns.split(",")) {
                String name = column.trim();
                boolean found = false;
                for (String known : names) {
                    if (known.equalsIgnoreCase(name)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return false;
                }
            }
            return true;
        } finally {
            cursor.close();
        }
    }

}
