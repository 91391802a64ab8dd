/*
 * Serves message_summary through a UriMatcher. where() and args() turn each matched URI into an
 * extra WHERE clause and its leading bound values, which query, update and delete merge with the
 * caller's own selection. Inserts ignore the URI's path and write straight to the table. Each
 * write that changes at least one row notifies both the summary and thread URIs. Delete first
 * gathers the affected thread ids, then hands them to ThreadSummary.updateAllThreads once the rows
 * are gone.
 */
package com.caltelix.msg.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

/**
 * The message summaries (table message_summary, MessageSummary.CONTENT_URI): the root, /# for one
 * row, /label for all and /label/# for the rows of one label (label_id may hold a list such as
 * "3, 33"), /search?pattern=text for the rows whose text holds that text. The table's triggers
 * keep thread_summary in step on insert and update; after a delete the threads of the deleted
 * rows are recounted here.
 */
public class MessageSummaryProvider extends ContentProvider {
    private static final String TAG = "MessageSummaryProvider";

    private static final int URL_ALL = 0;
    private static final int URL_ID = 1;
    private static final int URL_LABEL = 2;
    private static final int URL_LABEL_ID = 3;
    private static final int URL_SEARCH = 4;

    private static final UriMatcher sURLMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURLMatcher.addURI("caltelix_msg_summary", null, URL_ALL);
        sURLMatcher.addURI("caltelix_msg_summary", "#", URL_ID);
        sURLMatcher.addURI("caltelix_msg_summary", "label", URL_LABEL);
        sURLMatcher.addURI("caltelix_msg_summary", "label/#", URL_LABEL_ID);
        sURLMatcher.addURI("caltelix_msg_summary", "search", URL_SEARCH);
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
        // An unmatched URI makes where() throw IllegalArgumentException before any query runs.
        Cursor cursor = mOpenHelper.getReadableDatabase().query("message_summary", projection,
                where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
        // Cursors listen on the root URI, which is what notifyChange() signals, so a view of one
        // row, one label or a search refreshes after any summary change.
        cursor.setNotificationUri(getContext().getContentResolver(), MessageSummary.CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The URI is not matched here, so any path under this authority inserts into the same
        // table; SQLiteDatabase.insert returns -1 on failure, which is answered with null.
        long row = mOpenHelper.getWritableDatabase().insert("message_summary", null, values);
        if (row < 0) {
            return null;
        }
        notifyChange();
        return ContentUris.withAppendedId(MessageSummary.CONTENT_URI, row);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        // All rows go in one transaction and observers are notified once; a row whose insert fails
        // is only left out of the count and does not undo the others.
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                if (db.insert("message_summary", null, value) >= 0) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // For /5 with the selection "read = 0", the WHERE becomes "(_id = ?) AND (read = 0)" bound
        // to {"5"}.
        int count = mOpenHelper.getWritableDatabase().update("message_summary", values,
                where(uri, selection), args(uri, selectionArgs));
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        String where = where(uri, selection);
        selectionArgs = args(uri, selectionArgs);
        // The thread ids are read before the delete, while the rows still exist, with the same
        // where and arguments, so both statements pick the same rows.
        ArrayList<Long> threadIds = MsgTableProvider.threadIds(db, "message_summary", where,
                selectionArgs);
        int count = db.delete("message_summary", where, selectionArgs);
        Log.d(TAG, "delete where " + where + ": " + count);
        if (count > 0) {
            ThreadSummary.updateAllThreads(db, threadIds);
            notifyChange();
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String where(Uri uri, String selection) {
        switch (sURLMatcher.match(uri)) {
            case URL_ALL:
            case URL_LABEL:
                return selection;
            case URL_ID:
                return DatabaseUtils.concatenateWhere("_id = ?", selection);
            case URL_LABEL_ID:
                // The list is normalised to ",3,33," (spaces removed, commas at both ends) and
                // searched for ",<id>,", so /label/3 and /label/33 match "3, 33" while /label/4
                // does not. ?1 binds the URI's id in both places, and plain ? marks in the
                // caller's selection are numbered from ?2 on, in the order args() supplies.
                return DatabaseUtils.concatenateWhere("(label_id = ?1 OR"
                        + " ',' || REPLACE(label_id, ' ', '') || ',' LIKE '%,' || ?1 || ',%')",
                        selection);
            case URL_SEARCH:
                // The value comes from the search URI's pattern parameter; a % or _ inside it
                // still acts as a LIKE wildcard.
                return DatabaseUtils.concatenateWhere("text_body LIKE '%' || ? || '%'", selection);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** The arguments of where(): the uri's id (or search pattern) first, then the caller's. */
    private static String[] args(Uri uri, String[] selectionArgs) {
        int match = sURLMatcher.match(uri);
        if (match == URL_ID || match == URL_LABEL_ID) {
            return MsgTableProvider.idArgs(uri, selectionArgs);
        }
        if (match == URL_SEARCH) {
            // The pattern is bound first because its ? comes first in the combined clause.
            String[] pattern = { uri.getQueryParameter("pattern") };
            return selectionArgs == null ? pattern : DatabaseUtils.appendSelectionArgs(pattern, selectionArgs);
        }
        return selectionArgs;
    }

    private void notifyChange() {
        // Thread summaries are notified as well, since thread_summary changes along with these
        // rows.
        getContext().getContentResolver().notifyChange(MessageSummary.CONTENT_URI, null);
        getContext().getContentResolver().notifyChange(ThreadSummary.CONTENT_URI, null);
    }
}
