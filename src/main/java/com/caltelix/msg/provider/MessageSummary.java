/*
 * Builds and maintains rows of the app's message summary table from platform SMS and MMS data. The
 * getSummaryValues methods map a provider cursor, or restored ContentValues, onto summary columns,
 * resolving the summary thread through ThreadSummary and the display name through Contact. For MMS
 * they also read the SMIL part, parse it into a DOM, and take the first text, the first image part
 * id and an attachment type from it. Other helpers convert between message Uris and type codes,
 * delete or update summary rows by type and mid, and parse label id strings. fillNameForMsgSummary
 * stops the provider service, back-fills empty names in batched transactions on a new thread, and
 * then restarts the service.
 */
package com.caltelix.msg.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import com.caltelix.google.android.mms.pdu.EncodedStringValue;
import com.caltelix.google.android.mms.pdu.PduPersister;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.data.Contact;
import com.caltelix.msg.ui.MsgSummaryBean;
import com.caltelix.msg.util.AddressUtils;
import com.caltelix.msg.util.PreferenceHelper;
import com.caltelix.msg.util.SqliteWrapper;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds only static members and is never instantiated through the shown code.
 */
public final class MessageSummary {

    /**
     * Base Uri of the summary provider; each Uri below appends one path segment to it.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://caltelix_msg_summary");
    public static final Uri THREAD_QUERY_URI = Uri.parse("content://caltelix_msg_summary/thread");
    public static final Uri LABEL_URI = Uri.parse("content://caltelix_msg_summary/label");
    public static final Uri GROUP_QUERY_URI = Uri.parse("content://caltelix_msg_summary/group");
    public static final Uri LIMIT_QUERY_URI = Uri.parse("content://caltelix_msg_summary/limit");
    public static final Uri SEARCH_QUERY_URI = Uri.parse("content://caltelix_msg_summary/search");
    public static final Uri DATE_GROUP_URI = Uri.parse("content://caltelix_msg_summary/dategroup");

    /**
     * Contains every column getSummaryValuesForMms reads by name, so a cursor queried with this
     * projection satisfies it.
     */
    public static final String[] mMmsSummaryProj = new String[]{
            "_id", "date", "thread_id", "sub", "sub_cs",
            "m_type", "msg_box", "d_rpt", "rr",
            "read", "locked", "resp_st"
    };
    /**
     * Contains every column getSummaryValuesForSms reads by name, including "type", which that
     * method uses as the message box.
     */
    public static final String[] mSmsSummaryProj = new String[]{
            "_id", "date", "thread_id", "body", "address", "status",
            "type", "read", "locked"
    };

    /**
     * Nineteen summary column names covering every key the getSummaryValues methods can put.
     */
    public static final String[] PRE_COMPILE_STATE_FIELD = new String[]{
        "address", "text_body",
        "thread_id", "date",
        "mid", "dr_stat",
        "read", "locked",
        "msg_box", "sr_stat", "label_id",
        "type", "subject", "sub_cs",
        "mms_type", "img_id", "att_type",
        "mime_type", "name"
    };

    /**
     * Order must match the placeholders of UPDATE_SQL: name binds to parameter 1 and _id to
     * parameter 2, so reordering one without the other swaps the values.
     */
    public static String[] PRE_COMPILE_STATE_FIELD_UPDATE = new String[] {
        "name", "_id"
    };

    /**
     * Both placeholders are filled by bindString in updateInMsgSummary, in the order of
     * PRE_COMPILE_STATE_FIELD_UPDATE.
     */
    public static String UPDATE_SQL = "UPDATE message_summary set name = ? where _id = ?";

    /**
     * Get Uri of message using msg_id and msg_type
     */
    public static final Uri getMessageUri(int msg_type, long msg_id) {
        // Uses the same type codes that getMsgType derives from a Uri authority: 1 platform SMS, 2
        // platform MMS, 5 SmsDraft, 4 CaltelixMsg.
        Uri uri = null;
        switch (msg_type) {
            case 1:
                uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, msg_id);
                break;
            case 2:
                uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, msg_id);
                break;
            case 5:
                uri = ContentUris.withAppendedId(SmsDraft.CONTENT_URI, msg_id);
                break;
            case 4:
                uri = ContentUris.withAppendedId(CaltelixMsg.CONTENT_URI, msg_id);
                break;
            // Any other code leaves uri null, so callers get null rather than an exception.
            default:
                // do nothing
        }
        return uri;
    }

    /**
     * Get Uri of message using msg_type and msg_id
     */
    public static final Uri getMessageUri(String msg_type, long msg_id) {
        Uri uriTmp = null;
        // Only the exact, case-sensitive string "sms" selects SMS; null or any other value, such
        // as "SMS", yields an MMS Uri.
        if ("sms".equals(msg_type)) {
            uriTmp = Telephony.Sms.CONTENT_URI;
        } else {
            uriTmp = Telephony.Mms.CONTENT_URI;
        }
        return ContentUris.withAppendedId(uriTmp, msg_id);
    }


    /**
     * Get the ContentValues to insert or update to MessageSummary from a mms
     * cursor in com.google.android.mms.provider.
     *
     * @param context
     *        cursor The query cursor of mms in
     *        com.google.android.mms.provider.
     *
     * @return The ContentValues to insert or update to MessageSummary.
     */
    public static final ContentValues getSummaryValuesForMms(Context context, Cursor cursor) {
        // Passes isDBInit false, so the thread id is resolved through ThreadSummary and the
        // contact name is filled.
        return getSummaryValuesForMms(context, cursor, false);
    }

    /**
     * Get the ContentValues to insert or update to MessageSummary from a mms
     * cursor in com.google.android.mms.provider.
     *
     * @param context
     * @param cursor The query cursor of mms in
     *               com.google.android.mms.provider.
     * @param isDBInit whether called in db init process.
     * @return The ContentValues to insert or update to MessageSummary.
     */
    public static final ContentValues getSummaryValuesForMms(Context context, Cursor cursor,
                                                             boolean isDBInit) {
        // A null cursor yields null, the same result a thread lookup failure produces below.
        if (cursor == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        // The platform _id is stored as mid; together with type it is the key that delete,
        // deleteSelected and updateImgId match on.
        values.put("mid", cursor.getInt(cursor.getColumnIndex("_id")));
        // the date value of MmsSms is second
        values.put("date", cursor.getLong(cursor.getColumnIndex("date")) * 1000L);

        int threadId = cursor.getInt(cursor.getColumnIndex("thread_id"));
        int msgBox = cursor.getInt(cursor.getColumnIndex("msg_box"));

        // During db init the platform thread id is copied as is; otherwise drafts (box 3) get no
        // thread_id key at all, and other boxes go through getOrCreateThreadId.
        if (isDBInit) {
            values.put("thread_id", threadId);
        } else if (msgBox != 3) {
            // mms in the draft box keep their thread id unchanged
            try {
                values.put("thread_id", ThreadSummary.getOrCreateThreadId(
                        context, threadId));
            } catch (Exception e) {
                e.printStackTrace();
                // A failed thread lookup returns null, so the caller gets no values instead of a
                // row without a thread.
                return null;
            }
        }
        values.put("msg_box", msgBox);
        values.put("label_id", Label.getLabelIdForGoogleMms(msgBox));
        String subject = cursor.getString(cursor.getColumnIndex("sub"));
        // A null subject is stored as an empty string, so the subject column never holds null from
        // this path.
        if (subject == null) {
            subject = "";
        }
        values.put("subject", subject);
        values.put("sub_cs",
                   cursor.getInt(cursor.getColumnIndex("sub_cs")));
        values.put("mms_type",
                   cursor.getInt(cursor.getColumnIndex("m_type")));
        values.put("read",
                cursor.getInt(cursor.getColumnIndex("read")));
        values.put("locked",
                cursor.getInt(cursor.getColumnIndex("locked")));
        // Type 2 marks an MMS row, matching code 2 of getMessageUri and getMsgType.
        values.put("type", 2);
        values.put("sr_stat",
                   cursor.getInt(cursor.getColumnIndex("resp_st")));

        // Which party is stored depends on m_type through getAddress; unlisted types store an
        // empty string, which is also what Contact.get receives below.
        String address = getAddress(context, values.getAsInteger("mid"),
                                    values.getAsInteger("mms_type"));
        values.put("address", address);

        // Get the smilDom
        Uri mmsUri = getMessageUri(2,
                values.getAsInteger("mid").intValue());
        // Null when the message has no SMIL part or the part cannot be parsed; the three calls
        // below then fall back or yield null and 0.
        Document smilDom = getSmilDom(context, mmsUri);

        // insert first text main body
        values.put("text_body", getFirstText(context, mmsUri, smilDom));
        // img_id holds the _id of the matching part as a string, or null when the first page has
        // no image.
        values.put("img_id", getFirstImage(context, mmsUri, smilDom));
        values.put("att_type", getAttType(smilDom));
        values.put("mime_type", "com.caltelix.msg.item/mms");
        // During db init, name is left unset; fillNameForMsgSummary later fills rows whose name is
        // empty.
        if (!isDBInit) {
            String displayName = Contact.get(address, true).getName();
            values.put("name", displayName);
        }
        Log.d("MessageSummary", "getSummaryValuesForMms values:"+values);
        return values;
    }

    /**
     * Get the ContentValues to insert or update to MessageSummary from a sms
     * cursor in com.google.android.mms.provider.
     *
     * @param context
     *        cursor The query cursor of sms in
     *        com.google.android.mms.provider.
     *
     * @return The ContentValues to insert or update to MessageSummary.
     */
    public static final ContentValues getSummaryValuesForSms(Context context, Cursor cursor) {
        // Passes isDBInit false, so draft SMS are skipped and names are resolved.
        return getSummaryValuesForSms(context, cursor, false);
    }

    /**
     * Get the ContentValues to insert or update to MessageSummary from a sms
     * cursor in com.google.android.mms.provider.
     *
     * @param context
     * @param cursor The query cursor of sms in
     *               com.google.android.mms.provider.
     * @param isDBInit whether called in db init process.
     * @return The ContentValues to insert or update to MessageSummary.
     */
    public static final ContentValues getSummaryValuesForSms(Context context,
                                                             Cursor cursor, boolean isDBInit) {
        if (cursor == null) {
            return null;
        }
        // The SMS "type" column serves as the message box here, and it also feeds label_id and
        // sr_stat below.
        int msgBox = cursor.getInt(cursor.getColumnIndex("type"));

        if (msgBox == 3 && !isDBInit) {
            return null; // outside db init, sms in the draft box are not handled
        }

        ContentValues values = new ContentValues();
        String address = cursor.getString(cursor.getColumnIndex("address"));
        values.put("address", address);
        values.put("text_body",
                   cursor.getString(cursor.getColumnIndex("body")));
        int threadId = cursor.getInt(cursor.getColumnIndex("thread_id"));
        // Unlike the MMS path, every non-init SMS that reaches here has a box other than 3, so the
        // thread is always resolved through ThreadSummary.
        if (isDBInit) {
            values.put("thread_id", threadId);
        } else {
            try {
                values.put("thread_id", ThreadSummary.getOrCreateThreadId(
                        context, threadId));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        // SMS dates are stored unscaled, while MMS dates are multiplied by 1000; for example, an
        // MMS date of 1700000000 becomes 1700000000000.
        values.put("date", cursor.getLong(cursor.getColumnIndex("date")));
        values.put("mid", cursor.getInt(cursor.getColumnIndex("_id")));
        values.put("dr_stat",
                   cursor.getInt(cursor.getColumnIndex("status")));
        values.put("read",
                cursor.getInt(cursor.getColumnIndex("read")));
        values.put("locked",
                cursor.getInt(cursor.getColumnIndex("locked")));
        // Both values come from the same box; for example, box 5 gives sr_stat 130 and the label
        // that Label maps for 5.
        int labelId = Label.getLabelIdForGoogleSms(msgBox);
        int sr_st = getSendRevStatusForGoogleSms(msgBox);
        values.put("msg_box", msgBox);
        values.put("sr_stat", sr_st);
        values.put("label_id", labelId);
        // Type 1 marks an SMS row, matching code 1 of getMessageUri and getMsgType.
        values.put("type", 1);
        values.put("mime_type", "com.caltelix.msg.item/sms");
        if (!isDBInit) {
            String displayName = Contact.get(address, true).getName();
            values.put("name", displayName);
        }
        return values;
    }

    /**
     * Reads platform SMS keys (body, type, status, _id) from restored values; the label comes from
     * the caller instead of being derived. The keys thread_id and type must be present, because
     * both are unboxed to primitives.
     */
    public static final ContentValues getSummaryValuesForSmsRestore(Context context,
                                                                 ContentValues cv, int labelId) {
        if (cv == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("address", cv.getAsString("address"));
        values.put("text_body", cv.getAsString("body"));
        long threadId = cv.getAsLong("thread_id");
        // Label 4 rows keep no thread_id and get the sms_draft mime type below; all other labels
        // resolve the thread.
        if (labelId != 4) {
            try {
                values.put("thread_id", ThreadSummary.getOrCreateThreadId(
                        context, threadId));
            } catch (Exception e) {
                // Unlike the cursor variants, a failed thread lookup only prints the stack trace,
                // and the values are still returned without thread_id.
                e.printStackTrace();
            }
        }
        values.put("date", cv.getAsLong("date"));
        values.put("mid", cv.getAsLong("_id"));
        values.put("dr_stat", cv.getAsInteger("status"));
        values.put("read", cv.getAsInteger("read"));
        values.put("locked", cv.getAsInteger("locked"));
        int msgBox = cv.getAsInteger("type");
        int sr_st = getSendRevStatusForGoogleSms(msgBox);
        values.put("msg_box", msgBox);
        values.put("sr_stat", sr_st);
        // No name is put here, so restored rows keep an empty name until fillNameForMsgSummary
        // fills it.
        values.put("label_id", labelId);
        values.put("type", 1);
        if (labelId == 4) {
            values.put("mime_type", "com.caltelix.msg.item/sms_draft");
        } else {
            values.put("mime_type", "com.caltelix.msg.item/sms");
        }
        return values;
    }

    /**
     * get address from mms, to or from.
     */
    public static String getAddress(Context c, int id, int type) {
        // Stays empty for any m_type other than the four listed.
        String address = "";
        Uri uriTmp = getMessageUri(2, id);
        // Types 128 and 129 read the recipient list through AddressUtils.getTo, and 130 and 132
        // read the sender through getFrom.
        switch (type) {
            case 128:
            case 129:
                address = AddressUtils.getTo(c, uriTmp);
                break;
            case 130:
            case 132:
                address = AddressUtils.getFrom(c, uriTmp);
                break;
            default:
                // do nothing
        }
        return address;
    }

    /**
     * get smil part from mms.
     */
    private static Document getSmilDom(Context context, Uri uri) {
        Document smilDom = null;
        // A missing uri or context returns null before any query is made.
        if (null == uri || null == context) {
            return smilDom;
        }

        // Queries the part sub-path of the message Uri, as getFirstText and getFirstImage also do.
        Uri xu = Uri.parse(uri.toString() + "/part");
        String[] columns = { "text", "chset" };
        // Selects the SMIL part by content type together with seq -1.
        String where = "ct='application/smil' AND seq= -1";
        Cursor cursor = SqliteWrapper.query(context, xu, columns, where, null, null);
        String smilText = "";
        if (cursor != null) {
            try {
                // If several rows match, the last one read wins.
                while (cursor.moveToNext()) {
                    smilText = cursor.getString(0);
                    int charSet = cursor.getInt(1);
                    // A positive charset re-decodes the stored text through EncodedStringValue; a
                    // charset of 0 or less keeps the text as read.
                    if (charSet > 0) {
                        smilText = new EncodedStringValue(charSet,
                                       PduPersister.getBytes(smilText)).getString();
                    }
                }
            } finally {
                cursor.close();
            }
        }
        Log.d("MessageSummary", "smilText:"+smilText);
        // An empty or null SMIL text yields no DOM, so callers take their fallback paths.
        if (TextUtils.isEmpty(smilText)) {
            return smilDom;
        }

        // getBytes uses the platform default charset, which on Android is UTF-8.
        ByteArrayInputStream ism = new ByteArrayInputStream(smilText.getBytes());
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // do not resolve external entities of received smil
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // parser does not support these features
            }
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            smilDom = db.parse(ism);
        } catch (Exception e) {
            Log.d("MessageSummary", "Unable to create DocumentBuilder: " + e);
        }
        Log.d("MessageSummary", "dom:"+smilDom);

        return smilDom;
    }

    /**
     * Checks run in priority order: audio 3, video 2, more than one par 4, img 1, otherwise 0. For
     * example, a two-page slideshow of images gives 4, not 1, and a one-page video with an image
     * gives 2.
     */
    private static int getAttType(Document smilDom) {
        if (smilDom == null) {
            return 0;
        }
        NodeList id = smilDom.getElementsByTagName("audio");
        if (id != null && id.getLength() > 0) {
            // Audio
            return 3;
        }
        // Video
        id = smilDom.getElementsByTagName("video");
        if (id != null && id.getLength() > 0) {
            return 2;
        }
        // Slideshow
        id = smilDom.getElementsByTagName("par");
        if (id != null && id.getLength() > 1) {
            return 4;
        }
        // Image
        id = smilDom.getElementsByTagName("img");
        if (id != null && id.getLength() > 0) {
            return 1;
        }
        return 0;
    }

    /**
     * get the first text/plain slide body from smil dom.
     */
    private static String getFirstText(Context context, Uri uri, Document smilDom) {
        String where;
        String[] whereArgs = null;

        String[] columns = { "text" };
        // Without a DOM, any text/plain part, or any part whose cid contains "txt", qualifies, and
        // the first row returned is used.
        if (smilDom == null) {
            where = "ct = 'text/plain' OR cid LIKE '%txt%'";
        } else {
            Element el = getFirstPage(smilDom);
            if (el == null) {
                return null;
            }

            NodeList nl = el.getElementsByTagName("text");
            if (nl == null || nl.getLength() == 0) {
                Log.d("MessageSummary", "no text part in first page");
                return null;
            }

            // Takes the src of the first text element only; for example, "<cid:text_0.txt>" loses
            // its brackets, then everything up to the first colon, leaving "text_0.txt".
            String src = ((Element) nl.item(0)).getAttribute("src");
            if (src.startsWith("<") && src.endsWith(">")) {
                src = src.substring(1, src.length() - 1);
            }
            try {
                if (src.contains(":")) {
                    int index = src.indexOf(":");
                    src = src.substring(index + 1);
                }
            } catch (Exception e) {

            }
            where = "cl = ? OR cid LIKE ?";
            // Matches cl exactly or cid containing src, so the query finds the part whichever of
            // the two the SMIL reference used.
            whereArgs = new String[] { src, "%" + src + "%" };
        }
        Log.d("MessageSummary", "getFirstText where: " + where);

        String firstText = "";
        // Only the last path segment of uri is used, so any Uri ending in the message id selects
        // the same parts.
        Uri xu = Uri.parse("content://mms/" + uri.getLastPathSegment()
                + "/part");
        Cursor _cursor = SqliteWrapper.query(context, xu, columns, where, whereArgs,
                null);
        if (_cursor != null) {
            try {
                // Only the first row counts; carriage returns are removed before trimming, so
                // "Hi\r\n there \r" becomes "Hi\n there".
                if (_cursor.moveToFirst()) {
                    firstText = _cursor.getString(0);
                    if (firstText != null) {
                        firstText = firstText.replaceAll("\r", "").trim();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                _cursor.close();
            }
        }
        Log.d("MessageSummary", "getFirstText firstText1: " + firstText);
        return firstText;
    }

    /**
     * get the first img slide img id from smil dom.
     */
    private static String getFirstImage(Context context, Uri uri, Document smilDom) {
        String imgPartId = null;
        Element el = getFirstPage(smilDom);
        if (el == null) {
            return null;
        }

        NodeList nl = el.getElementsByTagName("img");
        if (nl == null || nl.getLength() == 0) {
            return null;
        }

        // Uses the first img of the first par; brackets are removed, but only a literal "cid:"
        // prefix is stripped, unlike the colon rule in getFirstText.
        String src = ((Element) nl.item(0)).getAttribute("src");
        if (src.startsWith("<") && src.endsWith(">")) {
            src = src.substring(1, src.length() - 1);
        }
        if (src.startsWith("cid:")) {
            src = src.substring(4, src.length());
        }


        String[] columns = { "_id" };
        String where;
        String src_iso = src;
        try {
            // Encodes with the default charset, then decodes each byte as one ISO-8859-1
            // character; ASCII is unchanged, while "é" (bytes C3 A9) becomes "Ã©".
            src_iso = new String(src.getBytes(), "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.d("MessageSummary", "src_iso: " + src_iso);

        where = "cl = ? OR cid LIKE ? OR name = ?";
        // The same value is compared against cl, against cid by containment, and against name.
        String[] whereArgs = { src_iso, "%" + src_iso + "%", src_iso };

        Log.d("MessageSummary", "image src:"+src);
        Log.d("MessageSummary", "img where: " + where);

        Uri xu = Uri.parse("content://mms/" + uri.getLastPathSegment()
                           + "/part");
        Cursor _cursor = SqliteWrapper.query(context, xu, columns, where, whereArgs,
                                             null);
        // The first matching row's _id is returned as a string; no cursor or no rows gives null.
        if (_cursor != null && _cursor.getCount() != 0) {
            _cursor.moveToFirst();
            imgPartId = _cursor.getString(0);

            Log.d("MessageSummary", "imgPartId find:"+imgPartId);
        } else {
            if (_cursor != null) {
                _cursor.close();
            }
            return null;
        }
        if (_cursor != null) {
            _cursor.close();
        }
        return imgPartId;
    }

    /**
     * Returns the first par element in document order, or null when there is no DOM or no par.
     */
    private static Element getFirstPage(Document smilDom) {
        if (smilDom == null) {
            return null;
        }
        NodeList pagelist = smilDom.getElementsByTagName("par");
        if (pagelist == null || pagelist.getLength() == 0) {
            return null;
        }
        return (Element) pagelist.item(0);
    }

    /**
     * Get a Label id list from a labelIdStr.
     */
    public static final ArrayList<Integer> getLabelIdsByString(String labelIdStr) {
        if (labelIdStr == null) {
            return null;
        }
        ArrayList<Integer> labelIdList = new ArrayList<Integer>();
        // Accepts "#3", "#3,#5" or "3, 5"; '#' and blanks are stripped and bad entries are
        // skipped, so the result may be empty but is null only for null input.
        if (labelIdStr.contains(",")) {
            String[] ids = labelIdStr.split(",");
            for (int i = 0; i < ids.length; i++) {
                String tempId = ids[i].replace("#", "").trim();
                try {
                    int id = Integer.parseInt(tempId);
                    labelIdList.add(id);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                // This single-entry path does not trim, so "# 3" becomes " 3", fails to parse, and
                // leaves the list empty, while "#3, #5" gives [3, 5].
                int id = Integer.parseInt(labelIdStr.replace("#", ""));
                labelIdList.add(id);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return labelIdList;
    }


    public static String getConversationSelection() {
        // Excludes label 4, the label that the restore path gives the sms_draft mime type.
        return "label_id != 4";
    }

    /**
     * Get the send or receive status for a google sms type.
     */
    public static int getSendRevStatusForGoogleSms(int smsType) {
        // Box 2 gives 131, boxes 4 and 6 give 129, box 5 gives 130, and every other value,
        // including 1 and 3, gives 128.
        int smsSendRevStatus;
        switch (smsType) {
            case 2:
                smsSendRevStatus = 131;
                break;
            case 4:
            case 6:
                smsSendRevStatus = 129;
                break;
            case 5:
                smsSendRevStatus = 130;
                break;
            default:
                smsSendRevStatus = 128;
                break;
        }
        return smsSendRevStatus;
    }


    /**
     * Returns the field value, or an empty string if it is null or empty.
     */
    public static String getSqlFieldValue(String fieldValue) {
        // Null also maps to an empty string, so the result is never null.
        return TextUtils.isEmpty(fieldValue) ? "" : fieldValue;
    }

    /**
     * Delete the summary of a message by its uri.
     */
    public static void delete(Context c, Uri deleteUri) {
        int msgType = getMsgType(deleteUri);
        if (msgType != -1) {
            String id = deleteUri.getLastPathSegment();
            if (!TextUtils.isEmpty(id)) {
                String where = "type = " + msgType + " AND "
                        + "mid = " + id;
                SqliteWrapper.delete(c, CONTENT_URI, where, null);
            }
        }
    }

    /**
     * Delete the summaries of messages by their ids.
     * @param deleteUri uri giving the message type
     * @param deleteId ids of the messages
     */
    public static void deleteSelected(Context c, Uri deleteUri,
                                      ArrayList<Long> deleteId) {
        if (deleteId == null || deleteId.isEmpty()) {
            return;
        }

        int msgType = getMsgType(deleteUri);
        if (msgType != -1 && deleteId.size() > 0) {
            // List.toString gives "[3, 7]", and stripping the first and last characters leaves "3,
            // 7" for the IN list.
            String ids = deleteId.toString();
            String where =  "type = " + msgType + " AND "
                    + "mid in (" + ids.substring(1, ids.length() - 1) + ")";
            SqliteWrapper.delete(c, CONTENT_URI, where, null);
        }
    }

    /**
     * Get the message type from the authority of a message uri.
     */
    public static int getMsgType(Uri messageUri) {
        if (messageUri == null) {
            return -1;
        }
        // The authority is compared case-insensitively; an unknown or null authority gives -1,
        // which makes delete and deleteSelected do nothing.
        int msgType = -1;
        String msgTypeStr = messageUri.getAuthority();
        if ("sms".equalsIgnoreCase(msgTypeStr)) {
            msgType = 1;
        } else if ("mms".equalsIgnoreCase(msgTypeStr)) {
            msgType = 2;
        } else if ("caltelix_msg_draft".equalsIgnoreCase(msgTypeStr)) {
            msgType = 5;
        } else if ("caltelix_msg_bean".equalsIgnoreCase(msgTypeStr)) {
            msgType = 4;
        }
        return msgType;
    }

    /**
     * update the mms img id & att type
     */
    public static void updateImgId(Context context, Uri mmsUri) {
        if (mmsUri == null) {
            return;
        }
        // The last segment of mmsUri must be numeric, since Long.valueOf throws otherwise; only
        // that segment is kept, and it is reapplied to the platform MMS Uri.
        Uri uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, Long.valueOf(mmsUri.getLastPathSegment()));
        Document smilDom = getSmilDom(context, uri);
        String id = getFirstImage(context, uri, smilDom);
        int attType = getAttType(smilDom);
        Log.d("MessageSummary", "updateImgId imgId: " + id);
        Log.d("MessageSummary", "updateImgId attType: " + attType);
        // Only img_id and att_type of the type 2 row with this mid change; without a DOM they are
        // set to null and 0.
        String where = "type=2"
            + " AND mid"
            + "=" + uri.getLastPathSegment();
        ContentValues values = new ContentValues(2);
        values.put("img_id", id);
        values.put("att_type", attType);
        SqliteWrapper.update(context, CONTENT_URI, values, where, null);
    }

     /**
      * get name from caltelix_msg_summary and fill in it if null.
      */
     public static void fillNameForMsgSummary(final Context context) {
         // The work runs on a new thread in this order: stop the provider service, wait 300 ms,
         // read all rows, resolve the missing names, write them in batches, mark the preference,
         // initialise the CaltelixMsg table, and restart the service.
         CommonLib.runInNewThread(new Runnable() {
                 @Override
                 public void run() {

                     ProviderService.stopProviderService(context);

                     CommonLib.sleepCurrentThread(300L);

                     int updateCounts = 10;
                     ArrayList<MsgSummaryBean> msgList = new ArrayList<MsgSummaryBean>();
                     String[] colum = new String[] {
                         "_id",
                         "address",
                         "name"
                     };

                     ContentResolver resolver = context.getContentResolver();
                     // Reads through the content resolver, while the updates below write straight
                     // to the database from MsgDatabaseHelper.
                     Cursor cursor = resolver.query(MessageSummary.CONTENT_URI, colum, null, null, null);

                     if (cursor != null) {
                         try {
                             while (cursor.moveToNext()) {
                                 MsgSummaryBean bean = new MsgSummaryBean();
                                 String _id = cursor.getString(0);
                                 String address = cursor.getString(1);
                                 String name = cursor.getString(2);

                                 // Only empty names are looked up; existing names are written back
                                 // unchanged in the batch.
                                 if (TextUtils.isEmpty(name)) {
                                     name = Contact.get(address, true).getName();
                                 }

                                 // set value for bean
                                 bean.set_id(_id);
                                 bean.setName(name);
                                 bean.setAddress(address);

                                 msgList.add(bean);
                             }
                         } catch (Exception e) {
                         } finally {
                             cursor.close();
                         }
                     }
                     int i = 0;
                     ArrayList<MsgSummaryBean> tempList = new ArrayList<MsgSummaryBean>();
                     // Flushes every tenth row and once more for a partial tail; with 23 rows,
                     // batches are written at i 9, 19 and 22 (3 rows), and with 20 rows only the
                     // first rule fires. Zero rows write nothing.
                     for ( i = 0; i < msgList.size(); i++) {
                         tempList.add(msgList.get(i));
                         if ((i + 1) % updateCounts == 0) {
                             updateInMsgSummary(context, tempList, updateCounts);
                             tempList.clear();
                         }
                         if (i == msgList.size() - 1 && (i + 1) % updateCounts != 0) {
                             updateInMsgSummary(context, tempList, updateCounts);
                             tempList.clear();
                         }
                     }

                     // After the loop completes, i equals the list size even for zero rows, so the
                     // flag is set unless a batch threw.
                     if (i == msgList.size()) {
                         PreferenceHelper.putMsgThreadNameInit(context, true);
                     }
                     // init caltelix msg table after the update for name is completed.
                     CaltelixMsg.initCaltelixMsgTable(context);
                     // Restarts the service stopped at the beginning of run.
                     ProviderService.startProviderService(context);
                 }

                 // Each batch runs in its own transaction and reuses one compiled UPDATE_SQL
                 // statement, binding values in the order of PRE_COMPILE_STATE_FIELD_UPDATE.
                 private void updateInMsgSummary(Context context, ArrayList<MsgSummaryBean> msgList,
                         int updateCounts) {
                     int threeCount = msgList.size();

                     SQLiteDatabase mSqLiteDatabase = MsgDatabaseHelper.getInstance(context).getWritableDatabase();
                     try {
                         mSqLiteDatabase.beginTransaction();
                         SQLiteStatement mSqLiteStatement = mSqLiteDatabase.compileStatement(MessageSummary.UPDATE_SQL);
                         ContentValues cv = null;
                         if (threeCount > 0) {
                             for (int i = 0; i < threeCount; i++) {
                                 MsgSummaryBean msg = msgList.get(i);
                                 cv = new ContentValues();
                                 cv.put("_id", msg.get_id());
                                 cv.put("name", msg.getName());
                                 for (int index = 0; index < MessageSummary.PRE_COMPILE_STATE_FIELD_UPDATE.length; index++) {
                                     mSqLiteStatement.bindString(index + 1, cv
                                             .getAsString(MessageSummary.PRE_COMPILE_STATE_FIELD_UPDATE[index]));
                                 }
                                 mSqLiteStatement.execute();
                             }
                         }
                         // If any statement throws, endTransaction runs without this call, so the
                         // whole batch rolls back.
                         mSqLiteDatabase.setTransactionSuccessful();
                     } finally {
                         mSqLiteDatabase.endTransaction();
                     }
                     // Pauses 100 ms after each batch before the next one is written.
                     CommonLib.sleepCurrentThread(100L);
                 }

             });
     }
}
