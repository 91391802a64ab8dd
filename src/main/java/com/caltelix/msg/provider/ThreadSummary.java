/*
 * Keeps the thread_summary table in step with message_summary and resolves thread ids through a
 * content provider. updateAllThreads and updateThread recompute each thread's message count,
 * newest date and snippet, and failure flag, and delete threads that no longer have any messages.
 * Each such deletion calls onThreadDelete, which empties the static mms-to-thread id cache and
 * evicts entries from the Conversation cache. The getOrCreateThreadId overloads query
 * THREAD_ID_CONTENT_URI either by mms thread id, with results memoised in that cache, or by
 * recipient and mime type. The remaining helpers build ContentValues rows from a thread cursor,
 * and build view intents from a row's mime_type and thread_type.
 */
package com.caltelix.msg.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.caltelix.msg.MmsApp;
import com.caltelix.msg.data.Conversation;
import com.caltelix.msg.util.SqliteWrapper;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;

public class ThreadSummary {
    /**
     * URI of the thread_summary rows; the query helpers below read through it, and
     * updateAllThreads notifies observers on it.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://caltelix_msg_thread_summary");
    /**
     * Queried with either recipient/mime_type or mms_thread_id query parameters; the helpers read
     * the thread id from the first column of the first returned row.
     */
    public static final Uri THREAD_ID_CONTENT_URI = Uri.parse("content://caltelix_msg_thread_summary/threadID");

    /**
     * Maps an mms thread id to a summary thread id. Only positive results are stored.
     * onThreadDelete empties it on every call, so an id for a deleted thread is not served from
     * here.
     */
    private static HashMap<Long, Long> mMmsThreadIdMap = new HashMap<Long, Long>();

    /**
     * The same nine column names that both getSummaryValues methods look up by name in the source
     * cursor.
     */
    public static final String[] mThreadSummaryProj = {
            "_id",
            "date",
            "message_count",
            "recipient_ids",
            "snippet",
            "snippet_cs",
            "read",
            "error",
            "has_attachment"
    };

    /**
     * The same thirteen keys that getSummaryValuesForThreadCopy puts into its ContentValues.
     */
    public static final String[] PRE_COMPILE_THREAD_FIELD = {
        "_id",
        "date",
        "error",
        "has_attachment",
        "message_count",
        "mime_type",
        "address",
        "read",
        "recipient_ids",
        "snippet",
        "snippet_cs",
        "thread_id",
        "thread_type"
    };

    /**
     * Builds a summary row that reuses the source row's _id as both _id and thread_id. thread_type
     * is fixed at 2, mime_type is a fixed string and address is empty. A null cursor gives null;
     * otherwise the cursor must already sit on a row that has every column in mThreadSummaryProj.
     */
    public static final ContentValues getSummaryValuesForThreadCopy(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        ContentValues values = new ContentValues();

        values.put("_id",
                cursor.getLong(cursor.getColumnIndex("_id")));
        values.put("thread_id",
                cursor.getLong(cursor.getColumnIndex("_id")));
        values.put("thread_type", 2);
        values.put("mime_type",
                "com.caltelix.msg.thread/mms_sms");
        values.put("date",
                cursor.getLong(cursor.getColumnIndex("date")));
        values.put("message_count",
                cursor.getInt(cursor.getColumnIndex("message_count")));
        values.put("recipient_ids",
                cursor.getString(cursor.getColumnIndex("recipient_ids")));
        values.put("snippet",
                cursor.getString(cursor.getColumnIndex("snippet")));
        values.put("snippet_cs",
                cursor.getInt(cursor.getColumnIndex("snippet_cs")));
        values.put("read",
                cursor.getInt(cursor.getColumnIndex("read")));
        values.put("error",
                cursor.getInt(cursor.getColumnIndex("error")));
        values.put("has_attachment",
                cursor.getInt(cursor.getColumnIndex("has_attachment")));
        values.put("address", "");
        return values;
    }

    /**
     * Same mapping as getSummaryValuesForThreadCopy except that _id is not set, so an inserted row
     * takes a new _id and links back only through thread_id.
     */
    public static final ContentValues getSummaryValuesForThread(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        ContentValues values = new ContentValues();
        values.put("thread_id",
                cursor.getLong(cursor.getColumnIndex("_id")));
        values.put("thread_type", 2);
        values.put("mime_type",
                "com.caltelix.msg.thread/mms_sms");
        values.put("date",
                cursor.getLong(cursor.getColumnIndex("date")));
        values.put("message_count",
                cursor.getInt(cursor.getColumnIndex("message_count")));
        values.put("recipient_ids",
                cursor.getString(cursor.getColumnIndex("recipient_ids")));
        values.put("snippet",
                cursor.getString(cursor.getColumnIndex("snippet")));
        values.put("snippet_cs",
                cursor.getInt(cursor.getColumnIndex("snippet_cs")));
        values.put("read",
                cursor.getInt(cursor.getColumnIndex("read")));
        values.put("error",
                cursor.getInt(cursor.getColumnIndex("error")));
        values.put("has_attachment",
                cursor.getInt(cursor.getColumnIndex("has_attachment")));
        values.put("address", "");
        return values;
    }

    /**
     * Recomputes every listed thread that still has a summary row, then deletes all threads that
     * have no messages left. A null or empty list does nothing at all, including no change
     * notification.
     */
    public static void updateAllThreads(SQLiteDatabase db, ArrayList<Long> deletedIds) {
        String noThread = " _id NOT IN (SELECT DISTINCT thread_id FROM message_summary)";
        Log.d("ThreadSummary", "updateAllThreads ...deletedIds: " + deletedIds);

        if (deletedIds != null && deletedIds.size() > 0) {
            // turn "[1, 2, 3]" into "1, 2, 3"
            String temp = " WHERE _id IN (";
            // For ids 4 and 9, toString gives "[4, 9]". Cutting the first and last characters
            // leaves "4, 9", so the query ends in WHERE _id IN (4, 9).
            temp += deletedIds.toString().substring(
                    1,
                    deletedIds.toString().length() - 1)
                    + ")";
            String sql = "SELECT _id FROM thread_summary" + temp;
            // Only ids that still exist in thread_summary come back, so ids whose rows are already
            // gone are skipped.
            Cursor c = db.rawQuery(sql, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        int id = c.getInt(0);
                        // updateThread deletes the row itself when the thread is empty, and evicts
                        // that one conversation.
                        updateThread(db, id);
                    }
                } finally {
                    c.close();
                }
            }

            // delete all threads which have no matching messages
            int result = db.delete("thread_summary", noThread, null);
            // The bulk delete does not report which ids went, so -1 makes onThreadDelete clear the
            // whole Conversation cache.
            if (result > 0) {
                Log.d("ThreadSummary", "remove orphaned threads count: " + result);
                Log.d("ThreadSummary", "Conversation cache size after remove orphaned threads:"
                        + Conversation.getCacheSize());
                onThreadDelete(-1);
            }

            // Sent whenever the list was non-empty, even if no row changed, so observers of
            // CONTENT_URI re-query.
            MmsApp.getApplication().getContentResolver().notifyChange(CONTENT_URI, null);
        }
    }

    /**
     * Either deletes the thread because it has no messages, or recomputes message_count, then date
     * and snippet, then the error flag, in that order. A negative id goes to updateAllThreads with
     * null, which returns without any work.
     */
    public static void updateThread(SQLiteDatabase db, long thread_id) {
        Log.d("ThreadSummary", "updateThread ..." + " thread_id:" + thread_id);
        Log.d("ThreadSummary", "Conversation cache size before update thread:"
                + Conversation.getCacheSize());

        if (thread_id < 0) {
            updateAllThreads(db, null);
        } else {
            String sql;
            // Matches this thread's row only when no message_summary row references it. A result
            // above 0 therefore means the thread had become empty and is now removed.
            String noThread = "_id" + " = ?" + " AND "
                    + "_id" + " NOT IN " + "         " + "(SELECT "
                    + "thread_id" + " FROM " + "message_summary" + ")";
            int result = db.delete("thread_summary", noThread,
                    new String[] {
                        String.valueOf(thread_id)
                    });
            if (result > 0) {
                Log.d("ThreadSummary", "deleted ..." + " thread_id:" + thread_id);
                Log.d("ThreadSummary", "Conversation for thread_id:"
                        + Conversation.get(MmsApp.getApplication().getApplicationContext(),
                                thread_id));
                onThreadDelete(thread_id);
                // Returns early because the row is gone and nothing remains to update.
                return;
            } else {
                // update message_count
                sql = "  UPDATE " + "thread_summary" + " SET "
                        + "message_count" + " = "
                        + "     (SELECT COUNT(" + "_id" + ") FROM "
                        + "message_summary" + " WHERE " + "thread_id"
                        + "=" + thread_id + ")"
                        + " WHERE " + "_id" + "=" + thread_id + ";";
                // The count comes from a subquery over current messages. For example, three
                // message_summary rows with thread_id 7 set message_count to 3 on row 7.
                db.execSQL(sql);

                // update date snippet
                sql = "SELECT " + "date"
                        + " , " + "snippet" + ", " + "snippet_cs" + ", "
                        + "thread_id" + " from ( " +
                        "SELECT " + "date" + ", "
                        + "subject" + " AS " + "snippet"
                        + ", "
                        + "sub_cs" + " AS " + "snippet_cs" + ", " + "thread_id"
                        + " FROM " + "message_summary" + " where " + "type" + "=" + 2 + "          " +
                        "UNION SELECT " + "date" + ", "
                        + "text_body" + " AS " + "snippet"
                        + ", 0 AS " + "snippet_cs"
                        + ", " + "thread_id" + " FROM "
                        + "message_summary" + " where " + "type" + " !=" + 2 + " )     WHERE "
                        + "thread_id" + " = " + thread_id + " ORDER BY " + "date"
                        + " DESC LIMIT 1";

                Cursor cursor = db.rawQuery(sql, null);
                if (cursor != null) {
                    try {
                        // With no message rows, the date and snippet are left as they were.
                        if (cursor.moveToFirst()) {
                            long date = cursor.getLong(0);
                            String snippet = cursor.isNull(1) ? "" : cursor.getString(1);
                            // Only single quotes are doubled because the snippet is spliced into a
                            // quoted SQL literal below; a snippet such as it's becomes it''s. A
                            // null subject or body is stored as an empty snippet.
                            if (snippet.contains("'")) {
                                snippet = snippet.replace("'", "''");
                            }
                            String snippet_cs = cursor.getString(2);
                            sql = "  UPDATE " + "thread_summary" + "  SET "
                                    + " date" + " =" + date + "," +
                                    "  snippet" + " ='"
                                    +
                                    snippet + "'," +
                                    "  snippet_cs" + " =" + snippet_cs +
                                    " " +
                                    " WHERE " + "_id" + " = " + thread_id
                                    + ";";
                            db.execSQL(sql);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        cursor.close();
                    }
                }

                // check for failed messages in the thread
                sql = "SELECT " + "thread_id" + " FROM "
                        + "message_summary" + " WHERE " + "type" + "="
                        + 1 + " "
                        + " AND " + "msg_box" + " = "
                        + 5 + " AND "
                        + "thread_id" + " = " + thread_id + " LIMIT 1";
                int setError = 0;
                Cursor c = db.rawQuery(sql, null);
                if (c != null) {
                    try {
                        setError = c.getCount();
                    } finally {
                        c.close();
                    }
                }

                // check the status in thread
                sql = "SELECT " + "error" + " FROM " + "thread_summary" +
                        " WHERE " + "_id" + " = " + thread_id;
                c = db.rawQuery(sql, null);
                if (c != null) {
                    try {
                        if (c.moveToNext()) {
                            int curError = c.getInt(0);
                            // The UPDATE runs only when the stored flag differs from the computed
                            // one.
                            if (curError != setError) {
                                sql = "UPDATE " + "thread_summary" +
                                        " SET " + "error" + "="
                                        + setError +
                                        " WHERE " + "_id" + " = " + thread_id;
                                db.execSQL(sql);
                            }
                        }
                    } finally {
                        c.close();
                    }
                }
            }
        }
    }

    /**
     * Always empties the whole mms id cache. An id of -1 clears all cached conversations; any
     * other id removes just that one.
     */
    public static void onThreadDelete(long threadSummaryId) {
        Log.d("ThreadSummary", "onThreadDelete..." + "threadSummaryId:" + threadSummaryId);
        mMmsThreadIdMap.clear();
        if (threadSummaryId == -1) {
            Conversation.clear();
        } else {
            Conversation.remove(threadSummaryId);
        }
    }

    /**
     * Address-only lookup: passing mmsThreadId 0 routes the request to the recipient path.
     */
    public static long getOrCreateThreadId(Context context, String addr) {
        return getOrCreateThreadId(context, addr, 0, null);
    }

    /**
     * Results are memoised per mms id. An id of 0 takes the recipient path with an empty
     * recipient, because the four-argument overload only treats non-zero ids as mms.
     */
    public static long getOrCreateThreadId(Context context, long mmsThreadId) {
        if (mMmsThreadIdMap.containsKey(mmsThreadId)) {
            return mMmsThreadIdMap.get(mmsThreadId);
        }

        long result_threadId = getOrCreateThreadId(context, null, mmsThreadId, null);

        if (result_threadId > 0) {
            mMmsThreadIdMap.put(mmsThreadId, result_threadId);
        }

        return result_threadId;
    }

    /**
     * Synchronized on the class. A non-zero mmsThreadId takes priority, and addr and mimeType are
     * then ignored. Both helpers return 0 when the cursor is null or empty; that 0 is turned into
     * InvalidParameterException here, so callers never receive 0.
     */
    public static synchronized long getOrCreateThreadId(Context context, String addr,
            long mmsThreadId, String mimeType)
            throws InvalidParameterException {
        long result_threadId;
        if (mmsThreadId != 0) {
            // this send is for mms
            result_threadId = getOrCreateThreadIdForMms(context, mmsThreadId);
        } else {
            result_threadId = getOrCreateThreadIdForCaltelix(context, addr, mimeType);
        }
        Log.d("ThreadSummary",
                " addr :" + addr + " mmsThreadId:" + mmsThreadId + " mimeType:" + mimeType
                        + " result_threadId:" + result_threadId);

        if (result_threadId == 0) {
            Log.e("ThreadSummary", "the threadId can can not be 0");
            throw new InvalidParameterException("the threadId can can not be 0 ");
        }
        return result_threadId;
    }

    /**
     * A null addr is sent as an empty recipient parameter. mime_type is appended only when it is
     * non-empty, giving for example threadID?recipient=x&mime_type=y.
     */
    private static long getOrCreateThreadIdForCaltelix(Context context, String addr, String mimeType)
            throws InvalidParameterException {
        if (addr == null) {
            addr = "";
        }
        Uri.Builder uriBuilder = ThreadSummary.THREAD_ID_CONTENT_URI.buildUpon();
        uriBuilder.appendQueryParameter("recipient", addr);
        if (!TextUtils.isEmpty(mimeType)) {
            uriBuilder.appendQueryParameter("mime_type", mimeType);
        }
        Uri uri = uriBuilder.build();
        Log.v("ThreadSummary", "getOrCreateThreadId uri: " + uri);
        Cursor cursor = SqliteWrapper.query(context, uri,
                new String[] {
                    "_id"
                },
                null, null, null);
        if (cursor != null) {
            try {
                // The cursor is closed in the finally block even on this early return. No rows, or
                // a null cursor, yields 0.
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                } else {
                    Log.e("ThreadSummary",
                            "getOrCreateThreadId returned no rows!");
                }
            } finally {
                cursor.close();
            }
        }

        return 0;
    }

    private static long getOrCreateThreadIdForMms(Context context, long mmsThreadId) {
        Uri.Builder uriBuilder = ThreadSummary.THREAD_ID_CONTENT_URI.buildUpon();
        // The mms id is sent as its decimal string in the mms_thread_id parameter.
        uriBuilder.appendQueryParameter("mms_thread_id", mmsThreadId + "");
        Uri uri = uriBuilder.build();
        Log.v("ThreadSummary", "getOrCreateThreadId uri: " + uri);
        Cursor cursor = SqliteWrapper.query(context, uri,
                new String[] {
                    "_id"
                },
                null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                } else {
                    Log.e("ThreadSummary",
                            "getOrCreateThreadId returned no rows!");
                }
            } finally {
                cursor.close();
            }
        }

        return 0;
    }

    /**
     * Returns null when no row has this id or the cursor is null. The selection is built by
     * concatenating the numeric id.
     */
    public static String getThreadMimeType(Context context, long threadSummaryId) {
        String mimeType = null;
        Cursor cursor = SqliteWrapper.query(context, ThreadSummary.CONTENT_URI,
                new String[] {
                    "mime_type"
                },
                "_id=" + threadSummaryId, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    mimeType = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        return mimeType;
    }

    public static Intent createViewIntent(Context context, long threadSummaryId) {
        return createIntent(context, threadSummaryId, Intent.ACTION_VIEW);
    }

    /**
     * Returns null unless a row with this id exists and has a non-empty mime_type. The initial
     * threadType of -1 stays only when no row is found, and then no intent is built.
     */
    public static Intent createIntent(Context context, long threadSummaryId, String action) {
        String mimeType = null;
        int threadType = -1;
        Intent intent = null;

        Cursor cursor = SqliteWrapper.query(context, ThreadSummary.CONTENT_URI,
                new String[] {
                        "mime_type",
                        "thread_type"
                },
                "_id=" + threadSummaryId, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    mimeType = cursor.getString(0);
                    threadType = cursor.getInt(1);
                }
            } finally {
                cursor.close();
            }
        }

        if (!TextUtils.isEmpty(mimeType)) {
            // The intent carries the caller's action, the thread's mime type as its type, and the
            // id in the thread_id extra.
            intent = new Intent();
            intent.setAction(action);
            intent.setType(getThreadMimeType(context, threadSummaryId));
            intent.putExtra("thread_id", threadSummaryId);
            // A thread_type of 3 leaves the package unset, so any app matching the action and type
            // may resolve the intent; all other types restrict it to this app's package.
            if (threadType != 3) {
                intent.setPackage(context.getPackageName());
            }
        }
        return intent;
    }
}
