/*
 * A Conversation is made from a cursor row by from(), which reuses the cached object for that
 * row's _id and refreshes its fields, so a holder of the object sees the newer values. get()
 * answers from the cache or falls back to a one-row query. Recipients are resolved lazily and
 * dropped when the row's address or recipient ids change. The static helpers send read/seen
 * updates and asynchronous queries and deletes to message_summary, thread_summary and the phone's
 * SMS and MMS providers.
 */
package com.caltelix.msg.data;

import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import com.caltelix.msg.cache.CacheConfig;
import com.caltelix.msg.cache.CommonCache;
import com.caltelix.msg.cache.LRUComparator;
import com.caltelix.msg.provider.MessageSummary;
import com.caltelix.msg.provider.ThreadSummary;

/**
 * A conversation of the list: one row of thread_summary (ThreadSummary.CONTENT_URI), cached by
 * its id. The phone's threads carry their recipients as canonical address ids, the app's own
 * threads as an address.
 */
public class Conversation {
    /**
     * fill looks up each column by name, so the order does not matter, but every column it reads
     * has to be in any projection passed to from().
     */
    public static final String[] ALL_THREADS_PROJECTION = {
            "_id", "thread_id", "thread_type", "mime_type", "date", "address", "message_count",
            "recipient_ids", "snippet", "snippet_cs", "read", "error", "has_attachment"
    };

    /**
     * Keyed by the thread_summary _id and set up with a CacheConfig of 100 and an LRUComparator.
     */
    private static final CommonCache<Conversation> sCache = new CommonCache<Conversation>();

    static {
        sCache.setCacheConfig(new CacheConfig("Conversation", 100, new LRUComparator()));
    }

    private final Context mContext;
    private final long mThreadSummaryId;
    private long mThreadId;
    private int mThreadType;
    private String mMimeType;
    private long mDate;
    private String mAddress;
    private int mMessageCount;
    private String mRecipientIds;
    private String mSnippet;
    private boolean mHasUnreadMessages;
    private boolean mHasError;
    private boolean mHasAttachment;
    /**
     * A null value means the recipients are not resolved yet; getRecipients builds them on demand.
     */
    private ContactList mRecipients;

    private Conversation(Context context, long threadSummaryId) {
        mContext = context.getApplicationContext();
        mThreadSummaryId = threadSummaryId;
    }

    /** The conversation of the cursor's row (ALL_THREADS_PROJECTION), refreshed from it. */
    public static Conversation from(Context context, Cursor cursor) {
        // The first row seen for an id creates and caches the object. Any later row with that id
        // refreshes the same instance.
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        Conversation conv = sCache.get(id);
        if (conv == null) {
            conv = new Conversation(context, id);
            sCache.put(id, conv);
        }
        conv.fill(cursor);
        return conv;
    }

    /** The conversation of this thread_summary id; one without a row has no recipients. */
    public static Conversation get(Context context, long threadSummaryId) {
        // A cache hit returns without querying, so its fields stay as they were until a cursor row
        // is passed through from().
        Conversation conv = sCache.get(threadSummaryId);
        if (conv != null) {
            return conv;
        }
        Cursor cursor = context.getContentResolver().query(
                ContentUris.withAppendedId(ThreadSummary.CONTENT_URI, threadSummaryId),
                ALL_THREADS_PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return from(context, cursor);
                }
            } finally {
                cursor.close();
            }
        }
        // When no row exists, the conversation is not cached and its fields stay empty. Its
        // recipients come out as an empty list, because a null address yields no numbers.
        return new Conversation(context, threadSummaryId);
    }

    private synchronized void fill(Cursor c) {
        mThreadId = c.getLong(c.getColumnIndex("thread_id"));
        mThreadType = c.getInt(c.getColumnIndex("thread_type"));
        mMimeType = c.getString(c.getColumnIndex("mime_type"));
        mDate = c.getLong(c.getColumnIndex("date"));
        mMessageCount = c.getInt(c.getColumnIndex("message_count"));
        mSnippet = c.getString(c.getColumnIndex("snippet"));
        // The read column is 0 when the thread has unread messages.
        mHasUnreadMessages = c.getInt(c.getColumnIndex("read")) == 0;
        mHasError = c.getInt(c.getColumnIndex("error")) != 0;
        mHasAttachment = c.getInt(c.getColumnIndex("has_attachment")) != 0;
        String address = c.getString(c.getColumnIndex("address"));
        String recipientIds = c.getString(c.getColumnIndex("recipient_ids"));
        // For example, when the address changes from "123" to "123;456", the recipients are reset
        // and rebuilt by the next getRecipients. TextUtils.equals treats two nulls as equal, so
        // those keep the list.
        if (!TextUtils.equals(address, mAddress) || !TextUtils.equals(recipientIds, mRecipientIds)) {
            mRecipients = null;
        }
        mAddress = address;
        mRecipientIds = recipientIds;
    }

    public static int getCacheSize() {
        return sCache.size();
    }

    public static void clear() {
        sCache.clear();
    }

    public static void remove(long threadSummaryId) {
        sCache.remove(threadSummaryId);
    }

    public long getThreadSummaryId() {
        return mThreadSummaryId;
    }

    /** The phone's thread id (0 for the app's own threads). */
    public synchronized long getThreadId() {
        return mThreadId;
    }

    public synchronized String getMimeType() {
        return mMimeType;
    }

    public synchronized long getDate() {
        return mDate;
    }

    public synchronized int getMessageCount() {
        return mMessageCount;
    }

    public synchronized String getSnippet() {
        return mSnippet;
    }

    public synchronized boolean hasUnreadMessages() {
        return mHasUnreadMessages;
    }

    public synchronized boolean hasError() {
        return mHasError;
    }

    public synchronized boolean hasAttachment() {
        return mHasAttachment;
    }

    /**
     * Phone threads resolve their recipient ids through the canonical addresses; the app's threads
     * split the address on ';' or ','. Because nothing blocks here, names may arrive later through
     * Contact's listeners.
     */
    public synchronized ContactList getRecipients() {
        if (mRecipients == null) {
            if (!TextUtils.isEmpty(mRecipientIds)) {
                mRecipients = ContactList.getByIds(mRecipientIds, false);
            } else {
                mRecipients = ContactList.getByNumbers(mAddress, false, false);
            }
        }
        return mRecipients;
    }

    /** Marks the thread's messages read, here and, for a phone thread, in the phone. */
    public void markAsRead() {
        // The in-memory flag is cleared before the background writes start, so the list shows the
        // thread as read straight away.
        if (!hasUnreadMessages()) {
            return;
        }
        synchronized (this) {
            mHasUnreadMessages = false;
        }
        new Thread(new Runnable() {
            public void run() {
                ContentValues values = new ContentValues(2);
                values.put("read", 1);
                values.put("seen", 1);
                // In message_summary, the thread_id column holds the thread_summary id, so that
                // table is updated with mThreadSummaryId.
                String[] args = new String[] { String.valueOf(mThreadSummaryId) };
                mContext.getContentResolver().update(MessageSummary.CONTENT_URI, values,
                        "thread_id = ? AND read = 0", args);
                long threadId = getThreadId();
                // Only threads of type 2 that have a phone thread id also mark the phone's SMS and
                // MMS rows, reusing the same args array with that id.
                if (mThreadType == 2 && threadId > 0) {
                    args[0] = String.valueOf(threadId);
                    mContext.getContentResolver().update(Telephony.Sms.CONTENT_URI, values,
                            "thread_id = ? AND read = 0", args);
                    mContext.getContentResolver().update(Telephony.Mms.CONTENT_URI, values,
                            "thread_id = ? AND read = 0", args);
                }
            }
        }).start();
    }

    public static void markAllConversationsAsRead(Context context) {
        markAll(context, "read");
    }

    public static void markAllConversationsAsSeen(Context context) {
        markAll(context, "seen");
    }

    /**
     * The column name serves as both the value to set and the filter. For example, "seen" sets
     * seen = 1 wherever seen = 0, in all three providers, on the calling thread.
     */
    private static void markAll(Context context, String column) {
        ContentValues values = new ContentValues(1);
        values.put(column, 1);
        String where = column + " = 0";
        context.getContentResolver().update(MessageSummary.CONTENT_URI, values, where, null);
        context.getContentResolver().update(Telephony.Sms.CONTENT_URI, values, where, null);
        context.getContentResolver().update(Telephony.Mms.CONTENT_URI, values, where, null);
    }

    public static void asyncDeleteObsoleteThreads(AsyncQueryHandler handler, int token) {
        handler.startDelete(token, null, Telephony.Threads.OBSOLETE_THREADS_URI, null, null);
    }

    /** Asks for the locked messages of a thread (-1: of all); the cookie is the thread id. */
    public static void startQueryHaveLockedMessages(AsyncQueryHandler handler, long threadId,
            int token) {
        // A threadId of -1 asks for every locked message. The thread id goes in the cookie so that
        // onQueryComplete can tell which request finished.
        String selection = "locked = 1";
        String[] args = null;
        if (threadId != -1) {
            selection += " AND thread_id = ?";
            args = new String[] { String.valueOf(threadId) };
        }
        handler.startQuery(token, Long.valueOf(threadId), MessageSummary.CONTENT_URI,
                new String[] { "_id" }, selection, args, null);
    }

    /** Deletes a thread's messages, its locked ones only when deleteLocked. */
    public static void startDelete(AsyncQueryHandler handler, int token, boolean deleteLocked,
            long threadId) {
        Uri uri = ContentUris.withAppendedId(ThreadSummary.CONTENT_URI, threadId);
        // A null selection deletes the whole thread; "locked = 0" keeps its locked messages.
        handler.startDelete(token, null, uri, deleteLocked ? null : "locked = 0", null);
    }

    public static void startDeleteAll(AsyncQueryHandler handler, int token, boolean deleteLocked) {
        // Works like startDelete, but over every thread in thread_summary.
        handler.startDelete(token, null, ThreadSummary.CONTENT_URI,
                deleteLocked ? null : "locked = 0", null);
    }

    @Override
    public synchronized String toString() {
        return "Conversation{" + mThreadSummaryId + ", thread " + mThreadId + ", " + mMimeType + "}";
    }
}
