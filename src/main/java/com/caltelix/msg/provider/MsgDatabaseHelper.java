/*
 * Builds and migrates the app's own SQLite message store, kept as one process-wide helper
 * instance. Source tables for assistant messages (caltelix_msg_bean) and SMS drafts (sms_draft)
 * are mirrored by triggers into message_summary, linked through mid and told apart by type. Other
 * triggers on message_summary keep each thread_summary row's date, snippet, count, read and error
 * flags current. onCreate builds the schema at version 10 directly, while onUpgrade applies
 * version steps in order and can seed sms_draft and thread_summary from the platform Telephony
 * provider through the application's content resolver.
 */
package com.caltelix.msg.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Log;

import com.caltelix.msg.MmsApp;
import com.caltelix.msg.R;
import com.caltelix.msg.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class MsgDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Created lazily by getInstance and never replaced, so the whole process shares one helper and
     * one open database.
     */
    private static MsgDatabaseHelper mInstance = null;

    /**
     * Kept from the first getInstance call and used to read string resources for the trigger text,
     * the phrase seed and the recent-contact preference.
     */
    private Context mContext;

    private MsgDatabaseHelper(Context context) {
        // Database file caltelix.db at schema version 10; raising this number makes
        // SQLiteOpenHelper call onUpgrade, and onCreate must then build the new schema by itself.
        super(context, "caltelix.db", null, 10);
        mContext = context;
    }

    /**
     * Synchronized so two threads cannot both see null and build two helpers; the context passed
     * on later calls is ignored.
     */
    public static synchronized MsgDatabaseHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MsgDatabaseHelper(context);
        }
        return mInstance;
    }

    /**
     * Each trigger is created after the table it is attached to, and the indexes after
     * message_summary; label and phrase rows are seeded as their tables are made.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("MsgDatabaseHelper","onCreate...");
        createMessageSummaryTable(db);
        createLabelsTable(db);
        createTimeMessageTable(db);
        createTemplateTable(db);
        createIndexes(db);
        createCaltelixMsgTable(db);
        createCaltelixContactTable(db);
        createThreadSummaryTable(db);
        createSmsDraftTable(db);
        createMessageSummaryTrigger(db);
        createCaltelixMsgTrigger(db);
        createSmsDraftTrigger(db);
        createRecentContactTable(db);
        createPhraseTable(db);
        initPhrase(db);
        initCaltelixContactTable(db);
    }

    private void createCaltelixContactTable(SQLiteDatabase db) {
        Log.d("MsgDatabaseHelper","createCaltelixContactTable...");
        db.execSQL("CREATE TABLE caltelix_msg_contact (_id INTEGER PRIMARY KEY,address  TEXT DEFAULT NULL,name TEXT DEFAULT NULL);");
    }

    /**
     * The first two triggers share one body: on insert, or on an update of date, text_body,
     * subject or label_id, the row's thread in thread_summary gets a fresh date and snippet and
     * has its message count and read and error flags recomputed.
     */
    private void createMessageSummaryTrigger(SQLiteDatabase db) {
        // The snippet is the subject (or '' when null) for type 2 rows and text_body otherwise.
        // message_count skips label 4 rows, so a thread with three rows, one of them labelled 4,
        // gets a count of 2. read becomes 1 only when no row in the thread has read = 0, and error
        // becomes 1 as soon as any row has msg_box = 5.
        db.execSQL("CREATE TRIGGER update_thread_date_subject_on_update AFTER  UPDATE OF date, text_body, subject,label_id  ON message_summary BEGIN  UPDATE thread_summary SET date=new.date , snippet=    CASE (new.type)      WHEN 2 \t\tTHEN CASE WHEN new.subject\t\t\t\t\tIS NULL THEN '' \t\t\t\tELSE new.subject\t\t\t END       ELSE new.text_body    END , snippet_cs= new.sub_cs WHERE _id=new.thread_id ;  UPDATE thread_summary SET message_count =      (SELECT COUNT(message_summary._id) FROM message_summary       WHERE message_summary.thread_id = new.thread_id        AND message_summary.label_id != 4) WHERE thread_summary._id = new.thread_id;   UPDATE thread_summary SET read =     CASE (SELECT COUNT(*)          FROM message_summary          WHERE read = 0            AND thread_id = new.thread_id)      WHEN 0 THEN 1      ELSE 0    END  WHERE thread_summary._id = new.thread_id;   UPDATE thread_summary SET error =     CASE (SELECT COUNT(*)          FROM message_summary          WHERE msg_box = 5            AND thread_id = new.thread_id)      WHEN 0 THEN 0      ELSE 1    END  WHERE thread_summary._id = new.thread_id;  END;");
        
        db.execSQL("CREATE TRIGGER msg_summary_insert_trigger AFTER INSERT ON message_summary BEGIN  UPDATE thread_summary SET date=new.date , snippet=    CASE (new.type)      WHEN 2 \t\tTHEN CASE WHEN new.subject\t\t\t\t\tIS NULL THEN '' \t\t\t\tELSE new.subject\t\t\t END       ELSE new.text_body    END , snippet_cs= new.sub_cs WHERE _id=new.thread_id ;  UPDATE thread_summary SET message_count =      (SELECT COUNT(message_summary._id) FROM message_summary       WHERE message_summary.thread_id = new.thread_id        AND message_summary.label_id != 4) WHERE thread_summary._id = new.thread_id;   UPDATE thread_summary SET read =     CASE (SELECT COUNT(*)          FROM message_summary          WHERE read = 0            AND thread_id = new.thread_id)      WHEN 0 THEN 1      ELSE 0    END  WHERE thread_summary._id = new.thread_id;   UPDATE thread_summary SET error =     CASE (SELECT COUNT(*)          FROM message_summary          WHERE msg_box = 5            AND thread_id = new.thread_id)      WHEN 0 THEN 0      ELSE 1    END  WHERE thread_summary._id = new.thread_id;  END;");
        
        // A change to read alone does not fire the trigger above, so this one recomputes only the
        // thread's read flag.
        db.execSQL("CREATE TRIGGER update_thread_read_on_update AFTER  UPDATE OF read  ON message_summary  BEGIN   UPDATE thread_summary SET read =     CASE (SELECT COUNT(*)          FROM message_summary          WHERE read = 0            AND thread_id = new.thread_id)      WHEN 0 THEN 1      ELSE 0    END  WHERE thread_summary._id = new.thread_id;   END;");
        
        // Likewise a change to msg_box alone recomputes only the thread's error flag.
        db.execSQL("CREATE TRIGGER update_thread_error_on_update AFTER  UPDATE OF msg_box  ON message_summary  BEGIN   UPDATE thread_summary SET error =     CASE (SELECT COUNT(*)          FROM message_summary          WHERE msg_box = 5            AND thread_id = new.thread_id)      WHEN 0 THEN 0      ELSE 1    END  WHERE thread_summary._id = new.thread_id;   END;");
    }

    private void createSmsDraftTrigger(SQLiteDatabase db) {
        // Each draft becomes a message_summary row with type 5, label 4 and read 1, and with mid
        // holding the draft _id; thread_id is not set, so it takes the column default.
        db.execSQL("CREATE TRIGGER sms_draft_insert_trigger AFTER INSERT ON sms_draft BEGIN INSERT INTO message_summary    (mid , type , label_id , date , "+
                "text_body , mime_type , read , address)"+"  VALUES (  new._id , 5 , 4 ,  new.date ,  " +
                "new.body ,  new.mime_type ,  1 ,  new.address );"+
                "  END;");
        // Only address, date and body follow a draft edit; the mirror row is found by mid plus
        // type 5, so an assistant message with the same mid is never touched.
        db.execSQL("CREATE TRIGGER sms_draft_update_trigger" +
                "  AFTER UPDATE ON sms_draft BEGIN"+
                "  UPDATE message_summary SET address=new.address , date=new.date , text_body=new.body" +
                " WHERE mid=new._id " +
                " AND type=5;END;");
        // Deleting a draft removes its mirror row by the same mid and type pair.
        db.execSQL("CREATE TRIGGER sms_draft_delete_trigger AFTER DELETE ON sms_draft BEGIN "+
                " DELETE FROM message_summary WHERE mid=old._id "+
                " AND type=5; END;");
    }

    private void createCaltelixMsgTrigger(SQLiteDatabase db) {
        // Every caltelix_msg_bean insert is mirrored into message_summary with type 4 and mid set to
        // the bean _id. Source type 1 maps to label 1 and any other type maps to label 3. The
        // source type is also copied into msg_box.
        db.execSQL("CREATE TRIGGER caltelix_msg_insert_trigger AFTER INSERT ON caltelix_msg_bean BEGIN INSERT INTO message_summary    (mid , type , label_id , date , thread_id , read , seen , text_body , mime_type , msg_box , address , name)"+
                "  VALUES (  new._id , 4 ,  case new.type when 1 then 1 else 3 end  ,  new.date , " +
                " new.thread_id ,  new.read ,  new.seen ,  new.text_body ,  new.mime_type ,  new.type ,  new.address , '"+mContext.getResources().getString(R.string.caltelix_assistant).replace("'", "''")+"' );"+
                "  END;");
        // Only date, read, seen and text_body are copied on update; a change to type or address is
        // not carried into message_summary.
        db.execSQL("CREATE TRIGGER caltelix_msg_update_trigger" +
                " AFTER UPDATE ON caltelix_msg_bean BEGIN"+
                "  UPDATE message_summary SET date=new.date , read=new.read , seen=new.seen , text_body=new.text_body" +
                " WHERE mid=new._id " +
                " AND type=4;END;");
        // Removes the type 4 mirror row for the deleted bean.
        db.execSQL("CREATE TRIGGER caltelix_msg_delete_trigger AFTER DELETE ON caltelix_msg_bean BEGIN "+
                " DELETE FROM message_summary WHERE mid=old._id "+
                " AND type=4; END;");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
        Log.i("MsgDatabaseHelper", "Upgrading database from version " +
                oldVersion + " to " + currentVersion + ".");
        // Each block tests oldVersion < N, so a jump across several versions runs every
        // intervening block in ascending order (but the column additions that a recreated table
        // already has). For example, going from 5 to 10 runs the steps for 6, 7, 8 and 10.
        if (oldVersion < 2 && currentVersion >= 2) {
            // These steps give a version 1 time_message the same columns that
            // createTimeMessageTable defines.
            db.execSQL("ALTER TABLE time_message ADD recipients TEXT;");
            db.execSQL("ALTER TABLE time_message ADD first_date INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE time_message ADD day_of_month INTEGER;");
            db.execSQL("ALTER TABLE time_message ADD action_on_overdue INTEGER;");
            db.execSQL("ALTER TABLE time_message ADD type INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE time_message ADD cycle_type INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE time_message ADD cycle_unit INTEGER;");
            db.execSQL("ALTER TABLE time_message ADD cycle_period INTEGER;");
            db.execSQL("ALTER TABLE time_message ADD cycle_number INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE time_message ADD noti_type INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE time_message ADD status INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE time_message ADD priority INTEGER DEFAULT 0;");            
        }
        if (oldVersion < 3 && currentVersion >= 3) {
            createPhraseTable(db);
            initPhrase(db);
        }
        
        if (oldVersion < 4 && currentVersion >= 4) {
            // Rebuilds message_summary to rewrite label_id values; the rebuilt table lacks
            // mime_type, seen and name, which the blocks for 7 and 10 add later.
            updateMessageSummaryTableForLabelId(db);
        }

        // Only a phrase table made at version 3 or 4 lacks hit_times: the block for 3 creates it
        // with the column.
        if (oldVersion >= 3 && oldVersion < 5 && currentVersion >= 5) {
            db.execSQL("ALTER TABLE phrase ADD hit_times INTEGER DEFAULT 0;");            
        } 
        
        if (oldVersion < 6 && currentVersion >= 6) {
            createCaltelixMsgTable(db);
            createThreadSummaryTable(db);
        } 
        
        // Version 7 drops caltelix_msg_bean and thread_summary outright, so their existing rows are
        // lost. thread_summary is then rebuilt from the platform thread list.
        if (oldVersion < 7 && currentVersion >= 7) {
            db.execSQL("DROP TABLE IF EXISTS caltelix_msg_bean;");
            db.execSQL("DROP TABLE IF EXISTS thread;");
            db.execSQL("DROP TABLE IF EXISTS thread_summary;");
            // Added here because the table rebuilt at version 4 has neither column, and the
            // assistant insert trigger writes both.
            db.execSQL("ALTER TABLE message_summary ADD COLUMN  mime_type TEXT DEFAULT NULL;");       
            db.execSQL("ALTER TABLE message_summary ADD COLUMN  seen INTEGER DEFAULT 1 ;"); 
            createCaltelixMsgTable(db);
            createThreadSummaryTable(db);
            createCaltelixContactTable(db);
            createRecentContactTable(db);
            // The triggers are made after the tables and columns they write to, and before any row
            // is copied in.
            createCaltelixMsgTrigger(db);
            createMessageSummaryTrigger(db);
            initCaltelixContactTable(db);
            // Run last, so thread_summary already exists when the platform thread list is copied
            // into it.
            copyThreadToThreadSummary(db);
        }
        if (oldVersion < 8 && currentVersion >= 8) {
            createSmsDraftTable(db);
            createSmsDraftTrigger(db);
            // Run after the draft triggers exist, so each seeded draft also gets its type 5 mirror
            // in message_summary.
            resetSmsDraft(db);
        }
        // The block for 7 recreates caltelix_msg_bean with these columns already.
        if (oldVersion >= 7 && oldVersion < 9 && currentVersion >= 9) {
            db.execSQL("ALTER TABLE caltelix_msg_bean ADD COLUMN  title_text TEXT DEFAULT NULL;"); 
            db.execSQL("ALTER TABLE caltelix_msg_bean ADD COLUMN  download_url TEXT DEFAULT NULL;"); 
        }
        if (oldVersion < 10 && currentVersion >= 10) {
            // The column must exist before the rebuilt insert trigger below writes to it.
            db.execSQL("ALTER TABLE message_summary ADD COLUMN  name TEXT DEFAULT NULL;");
            // The trigger is dropped and rebuilt so that new assistant rows also fill the name
            // column; its text must stay identical to the one in createCaltelixMsgTrigger.
            db.execSQL("DROP TRIGGER caltelix_msg_insert_trigger;");
            db.execSQL("CREATE TRIGGER caltelix_msg_insert_trigger AFTER INSERT ON caltelix_msg_bean BEGIN INSERT INTO message_summary    (mid , type , label_id , date , thread_id , read , seen , text_body , mime_type , msg_box , address , name)"+
                    "  VALUES (  new._id , 4 ,  case new.type when 1 then 1 else 3 end  ,  new.date , " +
                    " new.thread_id ,  new.read ,  new.seen ,  new.text_body ,  new.mime_type ,  new.type ,  new.address , '"+mContext.getResources().getString(R.string.caltelix_assistant).replace("'", "''")+"' );"+
                    "  END;");
        }
    }

    /**
     * Reads every SMS draft from the platform provider into memory first, then writes them all to
     * sms_draft in one transaction, where each insert fires the draft trigger that adds its
     * summary row.
     */
    private void resetSmsDraft(SQLiteDatabase db) {
        Log.d("MsgDatabaseHelper","resetSmsDraft...");
        // Clears summary rows with type 1 and label 4 before the drafts are copied in.
        db.delete("message_summary", "type=1 AND label_id = 4", null);
        
        Cursor cursor = null;
        ContentResolver contentResolver = MmsApp.getApplication().getContentResolver();
        ArrayList<ContentValues> draftSqlValues = new ArrayList<ContentValues>();
        try {
            // Ordered by _id, so the drafts are inserted in the provider's id order and get
            // ascending local _id values.
            cursor = contentResolver.query(Telephony.Sms.Draft.CONTENT_URI, SmsDraft.mSmsDraftProj, null, null,
                    "_id ASC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ContentValues value = SmsDraft.getSummaryValuesForSmsDraftInit(cursor);
                    draftSqlValues.add(value);
                } while (cursor.moveToNext());
            }
            Log.d("MsgDatabaseHelper","resetSmsDraft...end draftSqlValues :" + draftSqlValues);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        // If any insert throws, setTransactionSuccessful is skipped and endTransaction rolls back
        // every draft row and every mirror row from this batch.
        db.beginTransaction();
        try {
            SQLiteStatement statementThread = db.compileStatement(
                    "INSERT INTO sms_draft(date,body,address,mime_type) VALUES(?,?,?,?);");
            // Binding is by position i + 1, so these field names must follow the order of the four
            // columns in the statement: date, body, address, mime_type.
            String[] fieldArrayThread = SmsDraft.PRE_COMPILE_FIELD;
            for (ContentValues contentValues : draftSqlValues) {
                Log.d("MsgDatabaseHelper","SmsDraft contentValues:" + contentValues);
                for (int i = 0; i < fieldArrayThread.length; i++) {
                    Log.d("MsgDatabaseHelper",(i + 1) + ":"
                            + MessageSummary.getSqlFieldValue(contentValues
                                    .getAsString(fieldArrayThread[i])));
                    statementThread.bindString(i + 1, MessageSummary.getSqlFieldValue(contentValues
                            .getAsString(fieldArrayThread[i])));
                }
                // One compiled statement is reused for every draft; each pass rebinds all four
                // parameters before running it.
                statementThread.executeInsert();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Log.d("MsgDatabaseHelper","initMessageSummaryTable...end");
    }

    /**
     * Copies the platform thread list into thread_summary with the same
     * read-all-then-insert-in-one-transaction pattern as resetSmsDraft.
     */
    protected void copyThreadToThreadSummary(SQLiteDatabase db) {
        Log.d("MsgDatabaseHelper","copytThreadToThreadSummary...");
        
        Cursor cursor = null;
        ContentResolver contentResolver = MmsApp.getApplication().getContentResolver();
        ArrayList<ContentValues> mThreadSqlValues = new ArrayList<ContentValues>();
        try {
            // The simple=true query parameter is part of the Telephony threads URI and selects the
            // provider's simple thread listing.
            Uri threadUri = Telephony.Threads.CONTENT_URI.buildUpon()
                    .appendQueryParameter("simple", "true").build();
            cursor = contentResolver.query(threadUri, ThreadSummary.mThreadSummaryProj, null, null,
                    "_id ASC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ContentValues value = ThreadSummary.getSummaryValuesForThreadCopy(cursor);
                    mThreadSqlValues.add(value);
                } while (cursor.moveToNext());
            }
            Log.d("MsgDatabaseHelper","copytThreadToThreadSummary...end mThreadSqlValues :" + mThreadSqlValues);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        db.beginTransaction();
        try {
            // Thirteen placeholders; ThreadSummary.PRE_COMPILE_THREAD_FIELD must list its keys in
            // exactly this column order, and the value bound first becomes thread_summary._id,
            // which the message_summary triggers match against thread_id.
            SQLiteStatement statementThread = db.compileStatement(
                    "INSERT INTO thread_summary(_id,date,error,has_attachment,message_count,mime_type,address,read,recipient_ids,snippet,snippet_cs,thread_id,thread_type) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?);");
            String[] fieldArrayThread = ThreadSummary.PRE_COMPILE_THREAD_FIELD;
            for (ContentValues contentValues : mThreadSqlValues) {
                Log.d("MsgDatabaseHelper","THREAD contentValues:" + contentValues);
                for (int i = 0; i < fieldArrayThread.length; i++) {
                    Log.d("MsgDatabaseHelper",(i + 1) + ":"
                            + MessageSummary.getSqlFieldValue(contentValues
                                    .getAsString(fieldArrayThread[i])));
                    statementThread.bindString(i + 1, MessageSummary.getSqlFieldValue(contentValues
                            .getAsString(fieldArrayThread[i])));
                }
                // Inserts into thread_summary fire no trigger, so these rows are stored exactly as
                // bound.
                statementThread.executeInsert();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Log.d("MsgDatabaseHelper","initMessageSummaryTable...end");
    }

    private void createMessageSummaryTable(SQLiteDatabase db) {
        Log.d("MsgDatabaseHelper","createMessageSummaryTable...");
        // label_id is declared LONG, which SQLite gives NUMERIC affinity, so a text value such as
        // '3' is stored as the integer 3 and compares as a number against label ids such as 4.
        db.execSQL("CREATE TABLE message_summary (_id INTEGER PRIMARY KEY AUTOINCREMENT,mid INTEGER DEFAULT 0,type INTEGER DEFAULT 0,label_id LONG DEFAULT 0,date INTEGER DEFAULT 0,thread_id INTEGER DEFAULT 0,read INTEGER DEFAULT 0,locked INTEGER DEFAULT 0,sr_stat INTEGER DEFAULT 0,dr_stat INTEGER DEFAULT 0,rr_stat INTEGER DEFAULT 0,sub_cs INTEGER DEFAULT 0,mms_type INTEGER DEFAULT 0,msg_box INTEGER DEFAULT 0,subject TEXT DEFAULT NULL,text_body TEXT DEFAULT NULL,address TEXT DEFAULT NULL,att_type INTEGER DEFAULT 0,complex INTEGER DEFAULT 0,mime_type TEXT DEFAULT NULL,img_id INTEGER DEFAULT 0,seen INTEGER DEFAULT 0,name TEXT DEFAULT NULL);");
    }
    /**
     * SQLiteOpenHelper already runs onUpgrade in a transaction, so this one nests inside it; a
     * failure here fails the whole upgrade.
     */
    private void updateMessageSummaryTableForLabelId(SQLiteDatabase db) {
        Log.d("MsgDatabaseHelper","updateMessageSummaryTableForLabelId...");
        db.beginTransaction();
        try {
            Log.d("MsgDatabaseHelper","updateMessageSummaryTableForLabelId...beginTransaction");
            // The old table is renamed and copied rather than altered in place, so every value
            // passes through the SELECT and its label_id can be rewritten.
            db.execSQL("ALTER TABLE message_summary RENAME TO tmp_table;");
            db.execSQL("CREATE TABLE message_summary (_id INTEGER PRIMARY KEY AUTOINCREMENT,mid INTEGER DEFAULT 0,type INTEGER DEFAULT 0,label_id LONG DEFAULT 0,date INTEGER DEFAULT 0,thread_id INTEGER DEFAULT 0,read INTEGER DEFAULT 0,locked INTEGER DEFAULT 0,sr_stat INTEGER DEFAULT 0,dr_stat INTEGER DEFAULT 0,rr_stat INTEGER DEFAULT 0,sub_cs INTEGER DEFAULT 0,mms_type INTEGER DEFAULT 0,msg_box INTEGER DEFAULT 0,subject TEXT DEFAULT NULL,text_body TEXT DEFAULT NULL,address TEXT DEFAULT NULL,att_type INTEGER DEFAULT 0,complex INTEGER DEFAULT 0,img_id INTEGER DEFAULT 0);");
            // Label ids were stored with '#' delimiters before; strip them while copying
            db.execSQL("INSERT INTO  message_summary( _id ,mid ,type ,label_id ,date ,thread_id ,read ,locked ,sr_stat ,dr_stat ,rr_stat ,sub_cs ,mms_type ,msg_box ,subject ,text_body ,address ,att_type ,complex ,img_id ) SELECT _id ,mid ,type , trim(label_id, '#')  ,date ,thread_id ,read ,locked ,sr_stat ,dr_stat ,rr_stat ,sub_cs ,mms_type ,msg_box ,subject ,text_body ,address ,att_type ,complex ,img_id FROM tmp_table;");
            db.execSQL("DROP TABLE tmp_table;");
            db.setTransactionSuccessful();
        } finally {
            Log.d("MsgDatabaseHelper","updateMessageSummaryTableForLabelId...endTransaction");
            db.endTransaction();
        }
    }
    private void createCaltelixMsgTable(SQLiteDatabase db) {
        Log.d("MsgDatabaseHelper","createMrBeanTable...");
        // The columns mime_type, read, seen, text_body and address are copied by the insert
        // trigger, and send_status defaults to 1.
        db.execSQL("CREATE TABLE caltelix_msg_bean (_id INTEGER PRIMARY KEY,type  INTEGER DEFAULT 0,mime_type TEXT DEFAULT NULL,address  TEXT DEFAULT NULL,date  LONG DEFAULT 0,thread_id INTEGER DEFAULT 0,read INTEGER DEFAULT 0,seen INTEGER DEFAULT 0,text_body TEXT DEFAULT NULL,download_url TEXT DEFAULT NULL,title_text TEXT DEFAULT NULL,send_status INTEGER DEFAULT 1);");
    }
    
    private void createSmsDraftTable(SQLiteDatabase db) {
        Log.d("MsgDatabaseHelper","createSmsDraftTable...");
        // Rows here appear in message_summary only through the sms_draft triggers.
        db.execSQL("CREATE TABLE sms_draft (_id INTEGER PRIMARY KEY,address TEXT DEFAULT NULL,body TEXT DEFAULT NULL,date INTEGER DEFAULT 0,mime_type TEXT DEFAULT NULL);");
    }

    private void createThreadSummaryTable(SQLiteDatabase db) {
        Log.d("MsgDatabaseHelper","createThreadSummaryTable...");
        // read starts at 1 and error at 0 for a thread with no rows, matching what the
        // message_summary triggers compute when a thread has no unread or failed messages.
        db.execSQL("CREATE TABLE thread_summary (_id INTEGER PRIMARY KEY,thread_id INTEGER DEFAULT 0,thread_type INTEGER DEFAULT 0,mime_type TEXT DEFAULT NULL,date  LONG DEFAULT 0,address  TEXT DEFAULT NULL,message_count  INTEGER DEFAULT 0,recipient_ids TEXT DEFAULT NULL,snippet TEXT DEFAULT NULL,snippet_cs INTEGER DEFAULT 0,read  INTEGER DEFAULT 1,error  INTEGER DEFAULT 0,data  TEXT DEFAULT NULL,has_attachment  INTEGER DEFAULT 0);");
    }

    /**
     * Seeds one fixed contact row whose name is the localized assistant label, the same string the
     * assistant insert trigger writes into message_summary.name.
     */
    private void initCaltelixContactTable(SQLiteDatabase db) {
        Log.d("MsgDatabaseHelper","initCaltelixContactTable...");
        Context context = MmsApp.getApplication().getApplicationContext();
        ContentValues values = new ContentValues();
        values.put("address", "CALTELIX_ADDR:caltelix_msg_bean_addr");
        values.put("name", context.getResources().getString(R.string.caltelix_assistant));
        db.insert("caltelix_msg_contact", null, values);
    }

    private void createRecentContactTable(SQLiteDatabase db) {
        Log.d("MsgDatabaseHelper","createRecentContactTable...");
        // The preference flag under this key is reset to false each time recent_contact is
        // created, on a fresh install or at the version 7 upgrade.
        PreferenceHelper.putRecentContactInit(mContext, "com.caltelix.msg.is_first_init_recent_contact", false);
        db.execSQL("CREATE TABLE recent_contact (_id INTEGER PRIMARY KEY,count INTEGER DEFAULT 0,address  TEXT DEFAULT NULL);");
    }

    private void createLabelsTable(SQLiteDatabase db) {
        Log.d("MsgDatabaseHelper","createLabelsTable...");
        db.execSQL("CREATE TABLE labels (_id INTEGER PRIMARY KEY,name TEXT,type INTEGER DEFAULT 0);");

        // The system labels are seeded as soon as the table exists, so rows in labels are present
        // from the first open.
        initSystemLabels(db);
    }

    private void initSystemLabels(SQLiteDatabase db) {
        Log.d("MsgDatabaseHelper","initSystemLabels...");
        // Hashtable iteration order is unspecified, but each row sets its own _id from the map
        // key, so the stored ids do not depend on that order.
        Hashtable<Integer, String> systemLabels = Label.sSystemLabels;
        Set<Map.Entry<Integer, String>> set = systemLabels.entrySet();
        for (Map.Entry<Integer, String> entry : set) {
            String labelName = entry.getValue();
            int labelId = entry.getKey();
            ContentValues values = new ContentValues();
            values.put("_id", labelId);
            values.put("name", labelName);
            // Type 1 marks these rows as system labels in the table.
            values.put("type", 1);
            db.insert("labels", null, values);
        }
    }

    private void createTimeMessageTable(SQLiteDatabase db) {
        Log.d("MsgDatabaseHelper","createTimeMessageTable...");
        db.execSQL("CREATE TABLE time_message (_id INTEGER PRIMARY KEY AUTOINCREMENT,address TEXT,recipients TEXT,body TEXT,date INTEGER DEFAULT 0,send_date INTEGER DEFAULT 0,first_date INTEGER DEFAULT 0,day_of_month INTEGER,action_on_overdue INTEGER,type INTEGER DEFAULT 0,cycle_type INTEGER DEFAULT 0,cycle_unit INTEGER,cycle_period INTEGER,cycle_number INTEGER DEFAULT 0,noti_type INTEGER DEFAULT 0,status INTEGER DEFAULT 0,priority INTEGER DEFAULT 0);");
    }
    
    private void createTemplateTable(SQLiteDatabase db) {
        Log.d("MsgDatabaseHelper","createTemplateTable...");
        db.execSQL("CREATE TABLE template (_id INTEGER PRIMARY KEY AUTOINCREMENT,subject TEXT,content TEXT,version TEXT,class TEXT,date INTEGER DEFAULT 0,has_hodler INTEGER DEFAULT 0,type INTEGER DEFAULT 0,description TEXT );");   
    }
    private void createPhraseTable(SQLiteDatabase db) {
        Log.d("MsgDatabaseHelper","createPhraseTable...");
        db.execSQL("CREATE TABLE phrase (_id INTEGER PRIMARY KEY AUTOINCREMENT,content TEXT,hit_times INTEGER DEFAULT 0);");      
    }
    private void initPhrase(SQLiteDatabase db) {
        Log.d("MsgDatabaseHelper","initPhrase...");
        // Phrases come from a string-array resource, so the seeded text follows the locale active
        // when the table is created.
        final String[] phrases = mContext.getResources().getStringArray(R.array.phrase);
        // One ContentValues is reused; clear() empties it on each pass so only the current phrase
        // is inserted.
        ContentValues values = new ContentValues(1);
        for (int i = 0; i < phrases.length; i++) {
            values.clear();
            values.put("content", phrases[i]);
            // Rows are inserted in array order, so AUTOINCREMENT gives the first phrase the lowest
            // _id.
            db.insert("phrase", "content", values);
        }
    }
    
    /**
     * Called by onCreate only, after message_summary exists.
     */
    private void createIndexes(SQLiteDatabase db) {
        Log.d("MsgDatabaseHelper","createIndexes...");
        //add index for message_summary
        db.execSQL("CREATE INDEX message_summary_date_index ON message_summary (date);");
        // The draft and assistant triggers look up mirror rows by mid on every update and delete,
        // which this index serves.
        db.execSQL("CREATE INDEX message_summary_mid_index ON message_summary (mid);");
    }
}
