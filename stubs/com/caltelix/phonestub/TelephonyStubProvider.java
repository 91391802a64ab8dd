package com.caltelix.phonestub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Stand-in for the phone's Telephony provider (authorities "sms", "mms" and "mms-sms"), which the
 * app reads and writes and which Robolectric does not have. One SQLite database holds what a run
 * puts in it:
 * - content://sms (+ /#, /inbox, /sent, /draft, /outbox, /failed, /queued, each with /#): table sms;
 *   an insert into a box sets its type, a missing thread_id comes from the address.
 * - content://sms/icc (+ /#, the SIM card's index_on_icc): table icc.
 * - content://mms (+ /#, /inbox, /sent, /drafts, /outbox, each with /#): table pdu (date in
 *   seconds); content://mms/#/part and content://mms/part/# (part data in files, via openFile);
 *   content://mms/#/addr.
 * - content://mms-sms/conversations (the threads table, with or without simple=true; /# deletes a
 *   thread's messages; /obsolete deletes threads left without messages), /threadID?recipient=...
 *   (get or create a thread of those recipients, a cursor with its _id), /canonical-addresses and
 *   /canonical-address/#.
 * Every change keeps the thread's date, snippet, count, read and error in step and notifies the
 * changed URI and content://mms-sms/, as the phone does. Columns a writer brings that the tables
 * lack are added on the fly.
 */
public class TelephonyStubProvider extends ContentProvider {
    /** The authorities to register this one provider under. */
    public static final String AUTHORITIES = "sms;mms;mms-sms";

    private static final Uri MMS_SMS_URI = Uri.parse("content://mms-sms/");

    private static final int SMS = 1, SMS_ID = 2, SMS_BOX = 3, SMS_BOX_ID = 4, ICC = 5, ICC_ID = 6;
    private static final int MMS = 10, MMS_ID = 11, MMS_BOX = 12, MMS_BOX_ID = 13, MMS_PART = 14,
            PART_ID = 15, MMS_ADDR = 16;
    private static final int THREADS = 20, THREAD_ID = 21, OBSOLETE = 22, THREAD_GET = 23,
            CANONICAL = 24, CANONICAL_ID = 25;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final HashMap<String, Integer> sSmsBoxes = new HashMap<String, Integer>();
    private static final HashMap<String, Integer> sMmsBoxes = new HashMap<String, Integer>();

    static {
        sMatcher.addURI("sms", null, SMS);
        sMatcher.addURI("sms", "#", SMS_ID);
        sMatcher.addURI("sms", "icc", ICC);
        sMatcher.addURI("sms", "icc/#", ICC_ID);
        sMatcher.addURI("sms", "*", SMS_BOX);
        sMatcher.addURI("sms", "*/#", SMS_BOX_ID);
        sMatcher.addURI("mms", null, MMS);
        sMatcher.addURI("mms", "#", MMS_ID);
        sMatcher.addURI("mms", "#/part", MMS_PART);
        sMatcher.addURI("mms", "#/addr", MMS_ADDR);
        sMatcher.addURI("mms", "part/#", PART_ID);
        sMatcher.addURI("mms", "*", MMS_BOX);
        sMatcher.addURI("mms", "*/#", MMS_BOX_ID);
        sMatcher.addURI("mms-sms", "conversations", THREADS);
        sMatcher.addURI("mms-sms", "conversations/obsolete", OBSOLETE);
        sMatcher.addURI("mms-sms", "conversations/#", THREAD_ID);
        sMatcher.addURI("mms-sms", "threadID", THREAD_GET);
        sMatcher.addURI("mms-sms", "canonical-addresses", CANONICAL);
        sMatcher.addURI("mms-sms", "canonical-address/#", CANONICAL_ID);
        sSmsBoxes.put("inbox", 1);
        sSmsBoxes.put("sent", 2);
        sSmsBoxes.put("draft", 3);
        sSmsBoxes.put("outbox", 4);
        sSmsBoxes.put("failed", 5);
        sSmsBoxes.put("queued", 6);
        sMmsBoxes.put("inbox", 1);
        sMmsBoxes.put("sent", 2);
        sMmsBoxes.put("drafts", 3);
        sMmsBoxes.put("outbox", 4);
    }

    private SQLiteOpenHelper mHelper;
    private final HashMap<String, HashSet<String>> mColumns = new HashMap<String, HashSet<String>>();

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "telephony_stub.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                    + " address TEXT, person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
                    + " protocol INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1,"
                    + " type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
                    + " service_center TEXT, locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0,"
                    + " seen INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1)");
            db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                    + " date INTEGER, date_sent INTEGER DEFAULT 0, msg_box INTEGER,"
                    + " read INTEGER DEFAULT 0, m_id TEXT, sub TEXT, sub_cs INTEGER, ct_t TEXT,"
                    + " ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER,"
                    + " m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER, resp_st INTEGER,"
                    + " st INTEGER, tr_id TEXT, retr_st INTEGER, retr_txt TEXT,"
                    + " retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER, resp_txt TEXT,"
                    + " d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0,"
                    + " seen INTEGER DEFAULT 0, text_only INTEGER DEFAULT 0,"
                    + " sub_id INTEGER DEFAULT -1)");
            db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER,"
                    + " seq INTEGER DEFAULT 0, ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT,"
                    + " cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT, _data TEXT, text TEXT)");
            db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER,"
                    + " contact_id INTEGER, address TEXT, type INTEGER, charset INTEGER)");
            db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " address TEXT)");
            db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " date INTEGER DEFAULT 0, message_count INTEGER DEFAULT 0,"
                    + " recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0,"
                    + " read INTEGER DEFAULT 1, archived INTEGER DEFAULT 0, type INTEGER DEFAULT 0,"
                    + " error INTEGER DEFAULT 0, has_attachment INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE icc (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " service_center_address TEXT, address TEXT, message_class TEXT, body TEXT,"
                    + " date INTEGER, status INTEGER DEFAULT -1, index_on_icc INTEGER,"
                    + " is_status_report INTEGER DEFAULT 0, transport_type TEXT DEFAULT 'sms',"
                    + " type INTEGER DEFAULT 1, locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        mHelper = new Helper(getContext());
        return true;
    }

    @Override
    public void shutdown() {
        mHelper.close();
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gives null here, while the phone's Telephony provider answers with a MIME type
        // for a message or a list of messages.
        return null;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int match = sMatcher.match(uri);
        if (match == THREAD_GET) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
            cursor.addRow(new Object[] { getOrCreateThreadId(db, uri.getQueryParameters("recipient")) });
            return cursor;
        }
        String table = table(match, uri);
        if (table == null) {
            return null;
        }
        Cursor cursor = db.query(table, projection, where(match, uri, selection),
                whereArgs(match, uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues initial) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int match = sMatcher.match(uri);
        ContentValues values = initial == null ? new ContentValues() : new ContentValues(initial);
        String table = table(match, uri);
        if (table == null || match == THREADS || match == CANONICAL) {
            return null;
        }
        Long threadId = values.getAsLong("thread_id");
        if (match == SMS || match == SMS_BOX) {
            if (match == SMS_BOX) {
                values.put("type", sSmsBoxes.get(uri.getPathSegments().get(0)));
            }
            if (!values.containsKey("date")) {
                values.put("date", System.currentTimeMillis());
            }
            String address = values.getAsString("address");
            if ((threadId == null || threadId <= 0) && !TextUtils.isEmpty(address)) {
                threadId = getOrCreateThreadId(db, Collections.singletonList(address));
                values.put("thread_id", threadId);
            }
        } else if (match == MMS || match == MMS_BOX) {
            if (match == MMS_BOX) {
                values.put("msg_box", sMmsBoxes.get(uri.getPathSegments().get(0)));
            }
            if (!values.containsKey("date")) {
                values.put("date", System.currentTimeMillis() / 1000L);
            }
        } else if (match == MMS_PART) {
            values.put("mid", Long.parseLong(uri.getPathSegments().get(0)));
        } else if (match == MMS_ADDR) {
            values.put("msg_id", Long.parseLong(uri.getPathSegments().get(0)));
        } else if (match == ICC && !values.containsKey("index_on_icc")) {
            values.put("index_on_icc", DatabaseUtils.longForQuery(db,
                    "SELECT IFNULL(MAX(index_on_icc), 0) + 1 FROM icc", null));
        } else if (match != ICC) {
            return null;
        }
        addMissingColumns(db, table, values);
        long id = db.insert(table, null, values);
        if (id < 0) {
            return null;
        }
        Uri result;
        if (match == MMS_PART) {
            String ct = values.getAsString("ct");
            if (!"text/plain".equals(ct) && !"application/smil".equals(ct)) {
                File dir = new File(getContext().getFilesDir(), "stub_parts");
                dir.mkdirs();
                ContentValues data = new ContentValues();
                data.put("_data", new File(dir, "PART_" + id).getAbsolutePath());
                db.update("part", data, "_id=?", new String[] { String.valueOf(id) });
            }
            result = Uri.parse("content://mms/part/" + id);
        } else if (match == MMS_ADDR) {
            result = Uri.parse("content://mms/" + values.getAsLong("msg_id") + "/addr/" + id);
        } else if (match == ICC) {
            result = Uri.parse("content://sms/icc/" + values.getAsLong("index_on_icc"));
        } else {
            result = ContentUris.withAppendedId(Uri.parse("content://" + uri.getAuthority()), id);
            if (threadId != null && threadId > 0) {
                updateThread(db, threadId);
            }
        }
        notifyChange(result);
        return result;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int match = sMatcher.match(uri);
        String table = table(match, uri);
        if (table == null || match == THREADS || match == THREAD_GET) {
            return 0;
        }
        String where = where(match, uri, selection);
        selectionArgs = whereArgs(match, uri, selectionArgs);
        HashSet<Long> threads = threadsOf(db, table, where, selectionArgs);
        addMissingColumns(db, table, values);
        int count = db.update(table, values, where, selectionArgs);
        if (count > 0) {
            threads.addAll(threadsOf(db, table, where, selectionArgs));
            for (Long threadId : threads) {
                updateThread(db, threadId);
            }
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int match = sMatcher.match(uri);
        int count;
        if (match == OBSOLETE) {
            count = db.delete("threads", "_id NOT IN (SELECT thread_id FROM sms WHERE thread_id"
                    + " IS NOT NULL) AND _id NOT IN (SELECT thread_id FROM pdu WHERE thread_id"
                    + " IS NOT NULL)", null);
        } else if (match == THREADS || match == THREAD_ID) {
            String where = selection;
            if (match == THREAD_ID) {
                where = DatabaseUtils.concatenateWhere("thread_id=?", where);
                String[] id = { uri.getLastPathSegment() };
                selectionArgs = selectionArgs == null ? id
                        : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
            }
            HashSet<Long> threads = threadsOf(db, "sms", where, selectionArgs);
            threads.addAll(threadsOf(db, "pdu", where, selectionArgs));
            count = db.delete("sms", where, selectionArgs) + db.delete("pdu", where, selectionArgs);
            deleteOrphanParts(db);
            for (Long threadId : threads) {
                updateThread(db, threadId);
            }
        } else {
            String table = table(match, uri);
            if (table == null || match == CANONICAL || match == CANONICAL_ID) {
                return 0;
            }
            String where = where(match, uri, selection);
            selectionArgs = whereArgs(match, uri, selectionArgs);
            HashSet<Long> threads = threadsOf(db, table, where, selectionArgs);
            count = db.delete(table, where, selectionArgs);
            if ("pdu".equals(table)) {
                deleteOrphanParts(db);
            }
            for (Long threadId : threads) {
                updateThread(db, threadId);
            }
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (sMatcher.match(uri) != PART_ID) {
            throw new FileNotFoundException(uri.toString());
        }
        String path = DatabaseUtils.stringForQuery(mHelper.getReadableDatabase(),
                "SELECT IFNULL(_data, '') FROM part WHERE _id=?", new String[] { uri.getLastPathSegment() });
        if (TextUtils.isEmpty(path)) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    private static String table(int match, Uri uri) {
        switch (match) {
            case SMS: case SMS_ID:
                return "sms";
            case SMS_BOX: case SMS_BOX_ID:
                return sSmsBoxes.containsKey(uri.getPathSegments().get(0)) ? "sms" : null;
            case ICC: case ICC_ID:
                return "icc";
            case MMS: case MMS_ID:
                return "pdu";
            case MMS_BOX: case MMS_BOX_ID:
                return sMmsBoxes.containsKey(uri.getPathSegments().get(0)) ? "pdu" : null;
            case MMS_PART: case PART_ID:
                return "part";
            case MMS_ADDR:
                return "addr";
            case THREADS: case THREAD_ID:
                return "threads";
            case CANONICAL: case CANONICAL_ID:
                return "canonical_addresses";
            default:
                return null;
        }
    }

    private static String where(int match, Uri uri, String selection) {
        String clause = null;
        switch (match) {
            case SMS_ID: case MMS_ID: case PART_ID: case THREAD_ID: case CANONICAL_ID:
                clause = "_id=?";
                break;
            case SMS_BOX:
                clause = "type=?";
                break;
            case SMS_BOX_ID:
                clause = "type=? AND _id=?";
                break;
            case MMS_BOX:
                clause = "msg_box=?";
                break;
            case MMS_BOX_ID:
                clause = "msg_box=? AND _id=?";
                break;
            case MMS_PART:
                clause = "mid=?";
                break;
            case MMS_ADDR:
                clause = "msg_id=?";
                break;
            case ICC_ID:
                clause = "index_on_icc=?";
                break;
            default:
                break;
        }
        return DatabaseUtils.concatenateWhere(clause, selection);
    }

    /** The values of where()'s clause, then the caller's. */
    private static String[] whereArgs(int match, Uri uri, String[] selectionArgs) {
        String id = uri.getLastPathSegment();
        String first = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        String[] values;
        switch (match) {
            case SMS_ID: case MMS_ID: case PART_ID: case THREAD_ID: case CANONICAL_ID:
            case ICC_ID: case MMS_PART: case MMS_ADDR:
                values = new String[] { match == MMS_PART || match == MMS_ADDR ? first : id };
                break;
            case SMS_BOX:
                values = new String[] { String.valueOf(sSmsBoxes.get(first)) };
                break;
            case SMS_BOX_ID:
                values = new String[] { String.valueOf(sSmsBoxes.get(first)), id };
                break;
            case MMS_BOX:
                values = new String[] { String.valueOf(sMmsBoxes.get(first)) };
                break;
            case MMS_BOX_ID:
                values = new String[] { String.valueOf(sMmsBoxes.get(first)), id };
                break;
            default:
                return selectionArgs;
        }
        return selectionArgs == null ? values : DatabaseUtils.appendSelectionArgs(values, selectionArgs);
    }

    private static HashSet<Long> threadsOf(SQLiteDatabase db, String table, String where,
            String[] args) {
        HashSet<Long> threads = new HashSet<Long>();
        if ("sms".equals(table) || "pdu".equals(table)) {
            Cursor c = db.query(true, table, new String[] { "thread_id" }, where, args, null, null,
                    null, null);
            try {
                while (c.moveToNext()) {
                    threads.add(c.getLong(0));
                }
            } finally {
                c.close();
            }
        }
        return threads;
    }

    private static void deleteOrphanParts(SQLiteDatabase db) {
        db.delete("part", "mid NOT IN (SELECT _id FROM pdu)", null);
        db.delete("addr", "msg_id NOT IN (SELECT _id FROM pdu)", null);
    }

    private void addMissingColumns(SQLiteDatabase db, String table, ContentValues values) {
        HashSet<String> known = mColumns.get(table);
        if (known == null) {
            known = new HashSet<String>();
            Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            try {
                while (c.moveToNext()) {
                    known.add(c.getString(1));
                }
            } finally {
                c.close();
            }
            mColumns.put(table, known);
        }
        for (String key : values.keySet()) {
            if (!known.contains(key)) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + key + "\"");
                known.add(key);
            }
        }
    }

    /** Threads.getOrCreateThreadId's side: the thread whose recipients are these addresses. */
    private static long getOrCreateThreadId(SQLiteDatabase db, List<String> recipients) {
        ArrayList<Long> ids = new ArrayList<Long>();
        for (String address : recipients) {
            // Each address is looked up by exact string equality, so one number written two ways
            // gets two canonical addresses and two threads; the phone's provider compares phone
            // numbers loosely when it picks a thread.
            long id = DatabaseUtils.longForQuery(db,
                    "SELECT IFNULL(MAX(_id), 0) FROM canonical_addresses WHERE address=?",
                    new String[] { address });
            if (id == 0) {
                ContentValues values = new ContentValues();
                values.put("address", address);
                id = db.insert("canonical_addresses", null, values);
            }
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        Collections.sort(ids);
        String recipientIds = TextUtils.join(" ", ids);
        long threadId = DatabaseUtils.longForQuery(db,
                "SELECT IFNULL(MAX(_id), 0) FROM threads WHERE recipient_ids=?",
                new String[] { recipientIds });
        if (threadId == 0) {
            ContentValues values = new ContentValues();
            values.put("recipient_ids", recipientIds);
            values.put("date", System.currentTimeMillis());
            threadId = db.insert("threads", null, values);
        }
        return threadId;
    }

    /** Recomputes a thread from its messages; a thread left without any is deleted. */
    private static void updateThread(SQLiteDatabase db, long threadId) {
        String[] args = new String[] { String.valueOf(threadId) };
        long all = DatabaseUtils.longForQuery(db, "SELECT (SELECT COUNT(*) FROM sms WHERE"
                + " thread_id=?1) + (SELECT COUNT(*) FROM pdu WHERE thread_id=?1)", args);
        if (all == 0) {
            db.delete("threads", "_id=?", args);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("message_count", DatabaseUtils.longForQuery(db, "SELECT (SELECT COUNT(*) FROM"
                + " sms WHERE thread_id=?1 AND type!=3) + (SELECT COUNT(*) FROM pdu WHERE"
                + " thread_id=?1 AND msg_box!=3)", args));
        values.put("read", DatabaseUtils.longForQuery(db, "SELECT (SELECT COUNT(*) FROM sms WHERE"
                + " thread_id=?1 AND read=0) + (SELECT COUNT(*) FROM pdu WHERE thread_id=?1 AND"
                + " read=0)", args) == 0 ? 1 : 0);
        values.put("error", DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM sms WHERE"
                + " thread_id=?1 AND type=5", args) > 0 ? 1 : 0);
        values.put("has_attachment", DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM part"
                + " WHERE mid IN (SELECT _id FROM pdu WHERE thread_id=?1) AND ct NOT IN"
                + " ('text/plain', 'application/smil')", args) > 0 ? 1 : 0);
        Cursor c = db.rawQuery("SELECT date, snippet, cs FROM (SELECT date, body AS snippet,"
                + " 0 AS cs FROM sms WHERE thread_id=?1 UNION ALL SELECT date * 1000, sub,"
                + " IFNULL(sub_cs, 0) FROM pdu WHERE thread_id=?1) ORDER BY date DESC LIMIT 1", args);
        try {
            if (c.moveToFirst()) {
                values.put("date", c.getLong(0));
                values.put("snippet", c.getString(1));
                values.put("snippet_cs", c.getInt(2));
            }
        } finally {
            c.close();
        }
        db.update("threads", values, "_id=?", args);
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver().notifyChange(MMS_SMS_URI, null);
    }
}
