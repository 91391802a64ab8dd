/*
 * Wraps the four ContentResolver calls, each reached through the given Context. Only
 * SQLiteException is caught, logged with the Uri and turned into null or 0; any other exception
 * still reaches the caller.
 */
package com.caltelix.msg.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

/**
 * Content resolver calls with the Context first. A failing SQL statement is logged, and the call
 * answers null (query, insert) or 0 (update, delete) instead of throwing.
 */
public final class SqliteWrapper {
    private static final String TAG = "SqliteWrapper";

    /**
     * Only static helpers; the class is never instantiated.
     */
    private SqliteWrapper() {
    }

    public static Cursor query(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        try {
            return context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    sortOrder);
        } catch (SQLiteException e) {
            Log.e(TAG, "query " + uri + " failed", e);
            // A provider may also return null by itself, so callers must test for null either way,
            // and null alone does not tell a failure from no cursor.
            return null;
        }
    }

    public static Uri insert(Context context, Uri uri, ContentValues values) {
        try {
            return context.getContentResolver().insert(uri, values);
        } catch (SQLiteException e) {
            Log.e(TAG, "insert " + uri + " failed", e);
            return null;
        }
    }

    public static int update(Context context, Uri uri, ContentValues values,
            String where, String[] selectionArgs) {
        try {
            return context.getContentResolver().update(uri, values, where, selectionArgs);
        } catch (SQLiteException e) {
            Log.e(TAG, "update " + uri + " failed", e);
            // 0 is also the normal count when no row matched, so to the caller a failure looks the
            // same as no match.
            return 0;
        }
    }

    public static int delete(Context context, Uri uri, String where, String[] selectionArgs) {
        try {
            return context.getContentResolver().delete(uri, where, selectionArgs);
        } catch (SQLiteException e) {
            Log.e(TAG, "delete " + uri + " failed", e);
            return 0;
        }
    }
}
