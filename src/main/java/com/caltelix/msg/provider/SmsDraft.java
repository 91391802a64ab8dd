package com.caltelix.msg.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The app's SMS drafts, table sms_draft, served by MsgTableProvider (also /#); its triggers
 * mirror each draft into message_summary as type 5, label 4.
 */
public final class SmsDraft {
    public static final Uri CONTENT_URI = Uri.parse("content://caltelix_msg_draft");

    public static final String MIME_TYPE = "com.caltelix.msg.item/sms_draft";

    /** Columns read from the phone's drafts (Telephony.Sms.Draft). */
    public static final String[] mSmsDraftProj = new String[] {
            "_id", "address", "body", "date"
    };

    /** The sms_draft columns in the bind order of the draft INSERT statements. */
    public static final String[] PRE_COMPILE_FIELD = new String[] {
            "date", "body", "address", "mime_type"
    };

    private SmsDraft() {
    }

    /** A sms_draft row from a row of the phone's drafts. */
    public static ContentValues getSummaryValuesForSmsDraftInit(Cursor cursor) {
        ContentValues values = new ContentValues();
        // The cursor must hold the columns of mSmsDraftProj.
        values.put("date", cursor.getLong(cursor.getColumnIndex("date")));
        values.put("body", cursor.getString(cursor.getColumnIndex("body")));
        values.put("address", cursor.getString(cursor.getColumnIndex("address")));
        // A fixed mime type marks the row as a draft, whatever its source.
        values.put("mime_type", MIME_TYPE);
        return values;
    }

    /** A sms_draft row from summary values (text_body, address, date); null for null. */
    public static ContentValues getDraftValues(ContentValues summary) {
        if (summary == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        // A missing date or text is stored as null.
        values.put("date", summary.getAsLong("date"));
        values.put("body", summary.getAsString("text_body"));
        values.put("address", summary.getAsString("address"));
        values.put("mime_type", MIME_TYPE);
        return values;
    }
}
