/*
 * Serves thread_summary and also acts as the get-or-create service for thread ids: a query on
 * /threadID may write a new thread row, and it answers a one-column cursor rather than table data.
 * Phone threads are copied on first use from Telephony.Threads and found by thread_id with
 * thread_type 2. The app's own threads are found by address and mime type. Deleting works thread
 * by thread: it removes the phone's messages through the telephony provider, then the assistant's
 * rows, then the remaining summaries, and afterwards asks ThreadSummary.updateAllThreads to
 * recount the threads.
 */
package com.caltelix.msg.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

/**
 * The conversations (table thread_summary, ThreadSummary.CONTENT_URI): the root and /# for
 * threads, and /threadID, the get-or-create that ThreadSummary.getOrCreateThreadId asks:
 * - ?mms_thread_id=N: the copy of the phone's thread N (thread_type 2), made from the phone's
 *   thread list on first use;
 * - ?recipient=A&mime_type=M: the app's own thread (thread_type 1) of address A and mime type M;
 * - ?recipient=A alone: the phone's thread of A (Telephony.Threads.getOrCreateThreadId), copied.
 * It answers a cursor with the thread's _id. Deleting a thread deletes its messages (the phone's,
 * the assistant's and their summaries; a selection limits which, e.g. "locked=0").
 */
public class ThreadSummaryProvider extends ContentProvider {
    private static final String TAG = "ThreadSummaryProvider";

    private static final int URL_ALL = 0;
    private static final int URL_ID = 1;
    private static final int URL_THREAD_ID = 2;

    private static final UriMatcher sURLMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURLMatcher.addURI("caltelix_msg_thread_summary", null, URL_ALL);
        sURLMatcher.addURI("caltelix_msg_thread_summary", "threadID", URL_THREAD_ID);
        sURLMatcher.addURI("caltelix_msg_thread_summary", "#", URL_ID);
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
        int match = sURLMatcher.match(uri);
        if (match == URL_THREAD_ID) {
            // The /threadID answer is a MatrixCursor with no notification URI. It is empty when no
            // id was found or created: 0 for missing parameters, -1 for a failed insert.
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
            long id = getOrCreateThreadId(uri);
            if (id > 0) {
                cursor.addRow(new Object[] { id });
            }
            return cursor;
        }
        // Any URI other than /threadID and /#, matched or not, reads the whole table filtered only
        // by the caller's selection.
        Cursor cursor = mOpenHelper.getReadableDatabase().query("thread_summary", projection,
                where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), ThreadSummary.CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The URI is not checked, so /# or /threadID inserts the same way as the root.
        long row = mOpenHelper.getWritableDatabase().insert("thread_summary", null, values);
        if (row < 0) {
            return null;
        }
        notifyChange();
        return ContentUris.withAppendedId(ThreadSummary.CONTENT_URI, row);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().update("thread_summary", values,
                where(uri, selection), args(uri, selectionArgs));
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        ArrayList<Long> ids = new ArrayList<Long>();
        // Threads are chosen by the URI alone, and the caller's selection applies to the messages
        // inside each thread. So the root URI with "locked=0" visits every thread but deletes only
        // unlocked messages.
        Cursor c = db.query("thread_summary", new String[] { "_id", "thread_id", "thread_type" },
                where(uri, null), args(uri, null), null, null, null);
        int count = 0;
        try {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                ids.add(id);
                // Only phone copies (thread_type 2) with a positive thread id reach the telephony
                // provider, which gets the same selection; the number it deletes is not added to
                // count.
                if (c.getInt(2) == 2 && c.getLong(1) > 0) {
                    getContext().getContentResolver().delete(ContentUris.withAppendedId(
                            Telephony.Threads.CONTENT_URI, c.getLong(1)), selection, selectionArgs);
                }
                // Summaries are matched on this table's _id, not the phone's thread id. For thread
                // row 12 and the selection "locked=0", inThread is "(thread_id = ?) AND
                // (locked=0)" bound to {"12"} followed by the caller's arguments.
                String[] threadArgs = { String.valueOf(id) };
                if (selectionArgs != null) {
                    threadArgs = DatabaseUtils.appendSelectionArgs(threadArgs, selectionArgs);
                }
                String inThread = DatabaseUtils.concatenateWhere("thread_id = ?", selection);
                // The assistant's delete trigger takes their summaries along.
                count += db.delete("caltelix_msg_bean", "_id IN (SELECT mid FROM message_summary"
                        + " WHERE type = 4 AND " + inThread + ")", threadArgs);
                // Runs after the assistant rows are gone and removes the summaries still left in
                // the thread that match. count adds the assistant rows and these summaries, but
                // not the summary rows the trigger removed.
                count += db.delete("message_summary", inThread, threadArgs);
            }
        } finally {
            c.close();
        }
        Log.d(TAG, "delete " + uri + ": threads " + ids + ", " + count + " messages");
        // The thread rows themselves are not deleted here. Each selected thread id goes to
        // updateAllThreads even when none of its messages matched, and only the message summary
        // URI is notified.
        ThreadSummary.updateAllThreads(db, ids);
        getContext().getContentResolver().notifyChange(MessageSummary.CONTENT_URI, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private long getOrCreateThreadId(Uri uri) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        String mmsThreadId = uri.getQueryParameter("mms_thread_id");
        String recipient = uri.getQueryParameter("recipient");
        String mimeType = uri.getQueryParameter("mime_type");
        // mms_thread_id takes priority. Without it, recipient is required: with mime_type it names
        // an app thread, and without it a phone thread. A URI with neither mms_thread_id nor
        // recipient yields 0, and so an empty cursor.
        if (TextUtils.isEmpty(mmsThreadId)) {
            if (TextUtils.isEmpty(recipient)) {
                return 0;
            }
            if (TextUtils.isEmpty(mimeType)) {
                // The telephony provider finds or creates the phone thread; its id then follows
                // the mms_thread_id path below, where the copy is found or made.
                mmsThreadId = String.valueOf(
                        Telephony.Threads.getOrCreateThreadId(getContext(), recipient));
            } else {
                String[] keys = new String[] { recipient, mimeType };
                // IFNULL turns "no row" into 0, which the check below reads as missing; if several
                // rows share the address and mime type, the largest _id is returned.
                long id = DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(_id), 0) FROM"
                        + " thread_summary WHERE address = ? AND mime_type = ?", keys);
                if (id == 0) {
                    ContentValues values = new ContentValues();
                    values.put("address", recipient);
                    values.put("mime_type", mimeType);
                    values.put("thread_type", 1);
                    values.put("date", System.currentTimeMillis());
                    id = db.insert("thread_summary", null, values);
                    notifyChange();
                }
                return id;
            }
        }
        String[] key = new String[] { mmsThreadId };
        // Copies are looked up by the phone's id in thread_id, not by _id, because a copy's _id
        // can differ from it.
        long id = DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(_id), 0) FROM thread_summary"
                + " WHERE thread_id = ? AND thread_type = 2", key);
        if (id > 0) {
            return id;
        }
        ContentValues values = null;
        // Reads the phone's thread list with the simple flag, binding the same id; a null cursor
        // or a missing thread leads to the minimal row below.
        Cursor c = getContext().getContentResolver().query(Telephony.Threads.CONTENT_URI.buildUpon()
                .appendQueryParameter("simple", "true").build(), ThreadSummary.mThreadSummaryProj,
                "_id = ?", key, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    values = ThreadSummary.getSummaryValuesForThreadCopy(c);
                }
            } finally {
                c.close();
            }
        }
        // This fallback row uses the phone's id as both _id and thread_id; a non-numeric
        // mms_thread_id throws NumberFormatException here.
        if (values == null) {
            values = new ContentValues();
            values.put("_id", Long.parseLong(mmsThreadId));
            values.put("thread_id", Long.parseLong(mmsThreadId));
            values.put("thread_type", 2);
            values.put("mime_type", "com.caltelix.msg.thread/mms_sms");
        }
        // The copy keeps the phone's thread id as its own _id unless the app's thread has it.
        if (DatabaseUtils.queryNumEntries(db, "thread_summary", "_id = ?", key) > 0) {
            // Example: for phone thread 5 when an app thread already has _id 5, the _id is
            // dropped, SQLite assigns a new one, and thread_id stays 5, so the lookup above still
            // finds the copy.
            values.remove("_id");
        }
        id = db.insert("thread_summary", null, values);
        notifyChange();
        return id;
    }

    private static String where(Uri uri, String selection) {
        // Only /# adds an _id condition; every other URI, /threadID included, acts on the rows the
        // caller's selection picks.
        if (sURLMatcher.match(uri) == URL_ID) {
            return DatabaseUtils.concatenateWhere("_id = ?", selection);
        }
        return selection;
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (sURLMatcher.match(uri) == URL_ID) {
            return MsgTableProvider.idArgs(uri, selectionArgs);
        }
        return selectionArgs;
    }

    private void notifyChange() {
        // Only the thread URI is signalled; inserts and updates here do not notify message
        // summaries.
        getContext().getContentResolver().notifyChange(ThreadSummary.CONTENT_URI, null);
    }
}
