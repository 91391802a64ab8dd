package com.caltelix.msg.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.caltelix.msg.R;
import com.caltelix.msg.util.SqliteWrapper;

/**
 * The assistant's messages, table caltelix_msg_bean, served by MsgTableProvider (also /#); its
 * triggers mirror each message into message_summary as type 4. All of them belong to the one
 * assistant thread (address CaltelixContact.ADDRESS, mime type THREAD_MIME_TYPE).
 */
public final class CaltelixMsg {
    private static final String TAG = "CaltelixMsg";

    public static final Uri CONTENT_URI = Uri.parse("content://caltelix_msg_bean");

    public static final String THREAD_MIME_TYPE = "com.caltelix.msg.thread/chat";

    private CaltelixMsg() {
    }

    /**
     * Puts the assistant's welcome message in its thread when the table is still empty (first
     * start, or after the table was emptied).
     */
    public static void initCaltelixMsgTable(Context context) {
        // count(_id) answers one row with the number of messages.
        Cursor cursor = SqliteWrapper.query(context, CONTENT_URI, new String[] { "count(_id)" },
                null, null, null);
        // A failed query adds nothing, so the welcome is never written twice because of it.
        if (cursor == null) {
            return;
        }
        try {
            if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                return;
            }
        } finally {
            cursor.close();
        }
        // Type 1 marks the message as from the assistant, so it is stored as sent.
        saveMsg(context, "com.caltelix.msg.item/chat", 1, context.getString(R.string.welcome_bean));
    }

    /** Saves an unread message of this type (1 from the assistant, 0 to it, unsent until sent). */
    public static Uri saveMsg(Context context, String mimeType, int type, String text) {
        return saveDownloadMsg(context, mimeType, type, text, null, null);
    }

    /** Like saveMsg, with the download ("package;url") and its title. */
    public static Uri saveDownloadMsg(Context context, String mimeType, int type, String text,
            String downloadUrl, String title) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("mime_type", mimeType);
        values.put("address", CaltelixContact.ADDRESS);
        values.put("date", System.currentTimeMillis());
        // Get-or-create, so the first message also makes the assistant's thread.
        values.put("thread_id", ThreadSummary.getOrCreateThreadId(context, CaltelixContact.ADDRESS,
                0, THREAD_MIME_TYPE));
        values.put("read", 0);
        values.put("seen", 0);
        values.put("text_body", text);
        values.put("download_url", downloadUrl);
        values.put("title_text", title);
        // Only messages to the assistant (type 0) start unsent, which is what getUnsendMsgCursor
        // selects; every other type counts as sent.
        values.put("send_status", type == 0 ? 0 : 1);
        Uri uri = SqliteWrapper.insert(context, CONTENT_URI, values);
        Log.d(TAG, "saveMsg " + mimeType + " -> " + uri);
        return uri;
    }

    /** The messages to the assistant not yet sent (send_status 0), oldest first. */
    public static Cursor getUnsendMsgCursor(Context context) {
        return SqliteWrapper.query(context, CONTENT_URI, new String[] {
                "_id", "mime_type", "type", "text_body", "date"
        }, "send_status=0", null, "date ASC");
    }

    public static boolean updateMsgSendStatus(Context context, long id, boolean sent) {
        ContentValues values = new ContentValues(1);
        values.put("send_status", sent ? 1 : 0);
        // False when no row has this id.
        return SqliteWrapper.update(context, CONTENT_URI, values, "_id=" + id, null) > 0;
    }
}
