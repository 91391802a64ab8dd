/*
 * Maps message labels between numeric ids and names, using the caltelix_msg_label provider and
 * message summary data. Ids 1 to 4 are fixed system boxes whose display names come from string
 * resources. Ids above 32 belong to user-created labels stored through the provider. Name-to-id
 * lookups go through a static cache that each successful query fills, and setCacheLabelNameToNull
 * empties it. Static helpers also turn the box or type codes of other message sources into these
 * label ids, and count the messages under a label.
 */
package com.caltelix.msg.provider;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.caltelix.msg.R;
import com.caltelix.msg.util.LabelUtils;
import com.caltelix.msg.util.SqliteWrapper;

import java.util.HashMap;
import java.util.Hashtable;

public final class Label {
    /**
     * Uses the same authority that LabelProvider matches its URI patterns against.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://caltelix_msg_label");

    /**
     * Maps keys 1 to 4 to fixed box names; the static block below fills it once.
     */
    public static final Hashtable<Integer, String> sSystemLabels = new Hashtable<Integer, String>();

    /**
     * Caches label ids by normalized name; getLabelIdByName adds entries and
     * setCacheLabelNameToNull clears them all at once.
     */
    public static final HashMap<String, Integer> sUserCreatLabelNames = new HashMap<String, Integer>();

    /**
     * getLabelNameById checks this map for ids above 32 before it queries the provider.
     */
    public static final Hashtable<Integer, String> sLabelMap = new Hashtable<Integer, String>();


    static {
        sSystemLabels.put(1, "inbox");
        sSystemLabels.put(2, "outbox");
        sSystemLabels.put(3, "sent_box");
        sSystemLabels.put(4, "draft_box");
    }

    /**
     * Empties the name cache, so later getLabelIdByName calls query the provider again instead of
     * returning ids cached earlier.
     */
    public static void setCacheLabelNameToNull() {
        if (null != sUserCreatLabelNames) {
            sUserCreatLabelNames.clear();
        }
    }

    public static int getLabelIdByName(Context context, String name) {
        int labelId = -1;

        // A digits-only name is read as a type code without touching the cache or the provider, so
        // "2" becomes 3 through getLabelIdForGoogleSms. A digit string too large for an int makes
        // Integer.parseInt throw NumberFormatException.
        if (!TextUtils.isEmpty(name) && TextUtils.isDigitsOnly(name)) {
            labelId = getLabelIdForGoogleSms(Integer.parseInt(name));
        } else {
            // A null or empty name skips every lookup and returns -1.
            if (!TextUtils.isEmpty(name)) {
                name = LabelUtils.getSpecialSmsLabelName(name);
                // The cache is keyed by the name as getSpecialSmsLabelName returns it, so lookups
                // and inserts use the same form.
                if (sUserCreatLabelNames.containsKey(name)) {
                    return sUserCreatLabelNames.get(name);
                } else {
                    Cursor cursor = SqliteWrapper.query(context, CONTENT_URI,
                            new String[] { "_id" },
                            "name = ?", new String[] { String.valueOf(name) }, null);
                    if (null != cursor) {
                        try {
                            // With no matching row, labelId stays -1 and nothing is cached, so the
                            // next call queries again.
                            if (cursor.moveToFirst()) {
                                labelId = cursor.getInt(cursor
                                        .getColumnIndex("_id"));
                                if (!sUserCreatLabelNames.containsKey(name))
                                    sUserCreatLabelNames.put(name, labelId);// add to cache
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
            }
        }
        return labelId;
    }

    public static String getLabelNameById(Context context, int labelId) {
        String str = "";
        // Ids above 32 are user labels. Ids up to 32 resolve only for 1 to 4, and any other value,
        // including 0 and negatives, returns an empty string.
        if (labelId > 32) {
            if (sLabelMap.containsKey(labelId)) {
                str = sLabelMap.get(labelId);
            } else {
                // When sLabelMap has no entry, this reads the name column of the row with that
                // _id; if there is no row, the empty string is returned.
                Cursor cursor = SqliteWrapper.query(context, CONTENT_URI,
                        new String[] { "name" },
                        "_id=" + labelId, null, null);
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        str = cursor.getString(0);
                    }
                    cursor.close();
                }
            }
        } else {
            switch (labelId) {
                case 1:
                    str = context.getString(R.string.inbox);
                    break;
                case 2:
                    str = context.getString(R.string.outbox);
                    break;
                case 3:
                    str = context.getString(R.string.sent_box);
                    break;
                case 4:
                    str = context.getString(R.string.draft_box);
                    break;
                default:
                    break;
            }

        }
        return str;
    }

    /**
     * Turns a type code into a label id: 1 gives 1 (inbox), 2 gives 3 (sent_box), 3 gives 4
     * (draft_box), 4 to 6 give 2 (outbox), and any other code falls back to 1.
     */
    public static int getLabelIdForGoogleSms(int type) {
        int labelId;
        switch (type) {
            case 1:
                labelId = 1;
                break;
            case 2:
                labelId = 3;
                break;
            case 3:
                labelId = 4;
                break;
            case 4:
            case 5:
            case 6:
                labelId = 2;
                break;
            default:
                labelId = 1;
        }
        return labelId;
    }

    /**
     * Box codes 1 to 4 map as in getLabelIdForGoogleSms, but every other code, including 5 and 6,
     * maps to 1.
     */
    public static int getLabelIdForGoogleMms(int msgBox) {
        int labelId;
        switch (msgBox) {
            case 1:
                labelId = 1;
                break;
            case 2:
                labelId = 3;
                break;
            case 3:
                labelId = 4;
                break;
            case 4:
                labelId = 2;
                break;
            default:
                labelId = 1;
        }
        return labelId;
    }

    /**
     * Type 0 maps to 3 (sent_box); 1 and any other value map to 1 (inbox).
     */
    public static int getLabelIdForCaltelixMsg(int type) {
        int labelId;
        switch (type) {
            case 0:
                labelId = 3;
                break;
            case 1:
                labelId = 1;
                break;
            default:
                labelId = 1;
        }
        return labelId;
    }
    
    /**
     * Returns the largest _id above 32, or 32 when no user label exists; ids 33 and 35, for
     * example, give 35. The row limit is carried inside the sort order string that follows ORDER
     * BY.
     */
    public static int getMaxUserLabelId(Context context) {
        int labelId = 32;
        Cursor cursor = SqliteWrapper.query(context, CONTENT_URI, new String[] { "_id" },
                "_id>32", null, "_id DESC limit 1");
        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    labelId = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return labelId;
    }

    /**
     * Counts the messages filed under the label with count(_id) on the label's MessageSummary URI.
     * An exception while reading is printed and leaves the count at 0.
     */
    public static int getSmsCount(long labelId, Context context) {
        Uri uri = ContentUris.withAppendedId(MessageSummary.LABEL_URI, labelId);
        Cursor cursor = SqliteWrapper.query(context, uri, new String[] { "count(_id)" }, null, null,
                null);
        int count = 0;
        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Works like getSmsCount but counts only unread rows (read=0).
     */
    public static int getUnreadSmsCount(long labelId, Context context) {
        Uri uri = ContentUris.withAppendedId(MessageSummary.LABEL_URI, labelId);
        Cursor cursor = context.getContentResolver().query(uri, new String[] { "count(_id)" },
                "read=0", null, null);
        int count = 0;
        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return count;
    }

    public static long getLabelId(Context context, Uri uri) {
        long labelId = -1;
        if (null != uri) {
            String authority = uri.getAuthority();
            if (TextUtils.isEmpty(authority)) {
                return labelId;
            }
            int type = authority.equalsIgnoreCase("mms") ? 2 : 1;
            String id = uri.getLastPathSegment();
            Cursor cursor = SqliteWrapper.query(context, MessageSummary.CONTENT_URI,
                    new String[] { "label_id" }, "type=" + type
                            + " AND mid=" + id, null, null);
            if (null == cursor) {
                return labelId;
            }
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        return labelId;
    }
}
