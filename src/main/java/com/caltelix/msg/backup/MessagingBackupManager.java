/*
 * Backs up SMS and MMS from the message_summary provider into XML files and restores them into the
 * Sms, Mms and message_summary tables. Backup reads summary rows into SmsItem or MmsItem lists and
 * writes them through SmsBackupParser or MmsBackupParser. Restore parses those lists back, reports
 * progress to a Handler, and inserts rows through the telephony providers. Each public entry point
 * stores its file name in a field, runs a private worker that reads that field, then clears it, so
 * calls on one instance must not overlap. The static sCache is shared by every instance and is
 * cleared before and after each backup pass.
 */
package com.caltelix.msg.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;
import android.provider.Telephony.Threads;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.caltelix.google.android.mms.MmsException;
import com.caltelix.google.android.mms.pdu.GenericPdu;
import com.caltelix.google.android.mms.pdu.PduParser;
import com.caltelix.google.android.mms.pdu.PduPersister;
import com.caltelix.msg.R;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.data.ContactList;
import com.caltelix.msg.provider.Label;
import com.caltelix.msg.provider.MessageSummary;
import com.caltelix.msg.provider.ProviderService;
import com.caltelix.msg.provider.ThreadSummary;
import com.caltelix.msg.ui.MessageUtils;
import com.caltelix.msg.util.LabelUtils;
import com.caltelix.msg.util.SqliteWrapper;
import com.caltelix.storage.LocalStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;

/**
 * One instance holds per-call state in fields, so it is meant to run one backup or restore at a
 * time.
 */
public class MessagingBackupManager {
    private static final String LOG_TAG = "MessagingBackupManager";

    /**
     * Used for every provider query, string lookup, wake lock and alarm in this class.
     */
    private Context mContext = null;

    /**
     * Always true here, so every verbose log below is written.
     */
    private boolean mDebugMode = true;

    /**
     * Set only while smsBackup(String, boolean) runs a worker, and read by smsBackup() and
     * smsBackupIncrease().
     */
    private String mSmsBackupFileName = null;

    /**
     * Set only while smsRecover(String, Handler) runs smsRecover(Handler).
     */
    private String mSmsRecoverFileName = null;

    /**
     * Set only while mmsBackup(File) runs mmsBackup().
     */
    private String mMmsBackupFileName = null;

    private String mMmsRecoverFileName = null;

    /**
     * 0 means the last SMS backup wrote its file, and 2 means the parser threw while writing.
     */
    private int mSmsBackupSuccess = 0;

    /**
     * The SMS restore worker sets this to 1 when it completes, 2 when the file is missing and 3 on
     * an IOException.
     */
    private int mSmsRecoverSuccess = 0;

    /**
     * Maps a provider thread id to its serialized recipient list. A null value is also stored, so
     * containsKey stops a failed lookup from being repeated within one pass.
     */
    private static HashMap<Long, String> sCache = new HashMap<Long, String>();

    public MessagingBackupManager(Context context) {
        mContext = context;
    }

    /**
     * Requires the path to exist, be a regular file and be writable. This check is used before
     * restore too, so a read-only restore file is rejected.
     */
    private boolean checkFile(String fileName) {
        File file = new File(fileName);
        if (mDebugMode) {
            Log.v(LOG_TAG, fileName + ": exist?<" + file.exists() + "> is file?<" + file.isFile()
                    + "> write?<" + file.canWrite() + "> read?<" + file.canRead() + "> ");
        }

        return file.exists() && file.isFile() && file.canWrite();
    }

    /**
     * Returns 2 when the file cannot be created or written; otherwise it returns
     * mSmsBackupSuccess, which is reset to 0 here and set to 2 when writing the file fails.
     */
    public int smsBackup(String fileName, boolean isAutoBackup) {
        // isExist is taken before createNewFile, because createNewFile leaves an empty file. A
        // file that exists but has length 0 counts as absent, so a full backup is done instead of
        // an append.
        File file = new File(fileName);

        boolean isExist = file.exists() && file.length() != 0;

        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return 2;
        }

        // createNewFile does nothing when the file already exists, so the writability check here
        // decides whether the path can be used.
        if (!checkFile(fileName)) {
            return 2;
        } else {
            mSmsBackupFileName = fileName;
            mSmsBackupSuccess = 0;

            // On the auto path, a non-empty file gets only the messages newer than the last
            // summary date. Otherwise a full backup is written, followed by a summary, a notice
            // message and the next alarm.
            if (isAutoBackup) {
                if (isExist) {
                    smsBackupIncrease();
                } else {
                    smsBackup();
                    // A failed full backup reschedules the alarm and returns 2 without recording a
                    // summary.
                    if (mSmsBackupSuccess != 0) {
                        mSmsBackupFileName = null;
                        BackupRestoreUtils.setAlarmToAutoIncrease(mContext);
                        return mSmsBackupSuccess;
                    }

                    // The date is taken after the full backup finishes, so the next incremental
                    // pass selects only rows dated after this moment.
                    long date = System.currentTimeMillis();
                    int count = MessageUtils
                            .getMessageSummaryCountBesidesCaltelixAssistant(mContext);
                    // When nothing was counted, this returns 0 without writing a summary or a
                    // notice and without scheduling an alarm.
                    if (0 == count) {
                        return mSmsBackupSuccess;
                    }

                    // write the time and count of this backup
                    BackupRestoreUtils.backupWriteSummary(mContext, date, count);

                    // Formats the backup time with both date and time, following the context's
                    // locale settings.
                    int format_flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
                    String back_date_full = DateUtils.formatDateTime(mContext, date, format_flags);

                    LocalStorage.getInstance().saveMrBeanMsg(
                            mContext.getString(R.string.sms_auto_backup_notify_in_mrbean, count)
                                    + back_date_full);

                    // schedule the next incremental backup
                    BackupRestoreUtils.setAlarmToAutoIncrease(mContext);
                }

            } else {
                // A manual backup always writes the whole set and records no summary or alarm.
                smsBackup();
            }
            mSmsBackupFileName = null;
        }
        return mSmsBackupSuccess;
    }

    /**
     * Appends to the existing file only the rows dated after the last recorded backup, then stores
     * a cumulative count. For example, with 120 in the summary and 5 new rows, the new summary
     * holds 125.
     */
    private void smsBackupIncrease() {
        if (mDebugMode) {
            Log.v(LOG_TAG, "SMS backup from file: " + mSmsBackupFileName);
        }

        // With no summary, lastDate stays 0 and preCount stays 0, so the date clause matches every
        // row of the selected types.
        SummaryDesc summaryDesc = BackupRestoreUtils.getAutoBackupData(mContext);
        long lastDate = 0;
        int preCount = 0;
        if (summaryDesc != null) {
            lastDate = summaryDesc.getDate();

            preCount = summaryDesc.getSmsCount();
        }

        // only messages newer than the last backup
        Cursor cursor = SqliteWrapper.query(mContext, MessageSummary.CONTENT_URI, null,
                " ( date > " + lastDate + " )  AND  ( type == 5 OR type == 1 ) ", null, "date ASC");

        // Built from a cursor that has at least one row. An empty result falls through to the
        // no-new-messages branch, which still refreshes the summary.
        ArrayList<SmsItem> itemList = new ArrayList<SmsItem>();
        if (cursor != null && cursor.getCount() > 0) {
            try {
                // Recipient lookups are cached only for this loop; clearing the cache on both
                // sides keeps thread data from an earlier pass out of it.
                sCache.clear();
                while (cursor.moveToNext()) {
                    SmsItem item = new SmsItem();
                    item.mAddress = cursor.getString(cursor.getColumnIndex("address"));
                    item.mBody = cursor.getString(cursor.getColumnIndex("text_body"));
                    // The date is kept as a decimal string of the stored long, and the restore
                    // side parses it back with Long.valueOf.
                    item.mDate = ""
                            + cursor.getLong(cursor.getColumnIndex("date"));
                    if (cursor.getString(
                            cursor.getColumnIndex("name")) == null) {
                        item.mName = "";
                    } else {
                        item.mName = ""
                                + cursor.getString(cursor.getColumnIndex("name"));
                    }
                    item.mProtocol = "0";
                    item.mRead = ""
                            + cursor.getInt(cursor.getColumnIndex("read"));
                    item.mStatus = ""
                            + cursor.getInt(cursor.getColumnIndex("dr_stat"));
                    item.mSubject = cursor.getString(cursor.getColumnIndex("subject"));

                    // The item type is chosen from label_id. Above 32, the label name and msg_box
                    // are mapped through LabelUtils.getSpecialLabel; exactly 4 gives "3"; any
                    // other value gives the msg_box number. For example, label_id 4 and msg_box 1
                    // give mType "3".
                    int labelId = cursor.getInt(cursor.getColumnIndex("label_id"));
                    if (labelId > 32) {
                        String labelName = Label.getLabelNameById(mContext, labelId);
                        int type = cursor.getInt(cursor.getColumnIndex("msg_box"));
                        item.mType = LabelUtils.getSpecialLabel(labelName, type);
                    } else if (labelId == 4) {
                        item.mType = String.valueOf(3);
                    } else {
                        item.mType = ""
                                + cursor.getInt(cursor.getColumnIndex("msg_box"));
                    }
                    // thread_id in message_summary is an _id into ThreadSummary. getMmsThreadId
                    // turns it into the provider thread id, or 0 when no row matches.
                    long mmsThreadId = 0;
                    long smsThreadId = cursor
                            .getLong(cursor.getColumnIndex("thread_id"));

                    mmsThreadId = getMmsThreadId(smsThreadId);
                    // For label 4, mGroup holds the thread id as a decimal string instead of
                    // addresses. On restore, type "3" writes that string straight into THREAD_ID.
                    if (labelId != 4) {
                        item.mGroup = getGroupAddress(mmsThreadId);
                        // fall back to the sender address
                        if (TextUtils.isEmpty(item.mGroup)) {
                            item.mGroup = item.mAddress;
                        }
                        if (mDebugMode) {
                            Log.v(LOG_TAG, "backup-query position: " + cursor.getPosition()
                                    + " sms: " + item.toString());
                        }
                    }
                    else {
                        item.mGroup = String.valueOf(mmsThreadId);
                    }

                    itemList.add(item);
                }
                sCache.clear();
            } finally {
                cursor.close();
            }
        }

        if (itemList.size() > 0) {
            SmsBackupParser parser = new SmsBackupParser();
            try {
                // writeIncrease appends to the file that already exists, unlike write, which the
                // full backup uses.
                parser.writeIncrease(new File(mSmsBackupFileName), itemList);

                // The count adds this pass to the previous total rather than counting the database
                // again.
                int count = preCount + itemList.size();
                long date = System.currentTimeMillis();

                BackupRestoreUtils.backupWriteSummary(mContext, date, count);
                int format_flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
                String back_date_full = DateUtils.formatDateTime(mContext, date, format_flags);

                LocalStorage.getInstance().saveMrBeanMsg(
                        mContext.getString(R.string.sms_auto_backup_notify_in_mrbean, count)
                                + back_date_full);

                // schedule the next incremental backup
                BackupRestoreUtils.setAlarmToAutoIncrease(mContext);
            } catch (Exception e) {
                // On a write failure, no summary is written, so the next pass selects the same
                // date range again. The alarm is still rescheduled.
                e.printStackTrace();
                mSmsBackupSuccess = 2;
                // schedule the next incremental backup
                BackupRestoreUtils.setAlarmToAutoIncrease(mContext);
            }
        } else {
            // With no new rows, the summary date moves to now and keeps the previous count, so the
            // next pass starts from this time.
            long date = System.currentTimeMillis();
            BackupRestoreUtils.backupWriteSummary(mContext, date, preCount);

            LocalStorage.getInstance().saveMrBeanMsg(
                    mContext.getString(R.string.sms_auto_backup_notify_in_mrbean_no_new_sms));
            BackupRestoreUtils.setAlarmToAutoIncrease(mContext);
        }
    }

    /**
     * Returns 2 when checkFile fails; otherwise it returns whatever the worker left in
     * mSmsRecoverSuccess.
     */
    public int smsRecover(String fileName, Handler handler) {
        if (!checkFile(fileName)) {
            return 2;
        } else {
            mSmsRecoverFileName = fileName;
            smsRecover(handler);
            mSmsRecoverFileName = null;
        }
        return mSmsRecoverSuccess;
    }

    /**
     * Writes mms.xml into the given directory, listing each MMS with its date, read flag, label
     * and the name of its PDU file. Any failure returns silently, since this method returns
     * nothing.
     */
    public void mmsBackup(File zipTmpDir) {
        String fileName = zipTmpDir.getPath() + File.separator + "mms.xml";
        File file = new File(fileName);

        try {

            file.createNewFile();
        } catch (IOException e) {

            return;
        }

        if (!checkFile(fileName)) {
            return ;
        } else {
            mMmsBackupFileName = fileName;
            mmsBackup();
            mMmsBackupFileName = null;
        }
    }

    /**
     * Replaces every stored MMS with the ones listed in the XML file. The Handler receives what=1
     * with arg1 set to the step count and obj set to a label, then one what=0 per finished step.
     * The provider service is stopped first, and the wake lock is held until the finally block.
     */
    public void mmsRecover(String fileName, Handler handler) {
        if (mDebugMode) {
            Log.v(LOG_TAG, "mms recover: " + fileName);
        }
        PowerManager.WakeLock wl = CommonLib.acquireWakeLock(mContext);

        try {
            Log.d(LOG_TAG, "mmsRecover START...");
            ProviderService.stopProviderService(mContext);
            FileInputStream fil = new FileInputStream(fileName);
            MmsBackupParser parser = new MmsBackupParser();
            ArrayList<MmsItem> itemList = parser.parse(fil);

            if (fil != null) {
                fil.close();
            }
            // An empty or null list returns here, before any delete, so the existing MMS are left
            // in place.
            if (itemList == null || itemList.size() < 1) {
                return;
            }

            int totalCount = itemList.size();

            Message msg = Message.obtain();
            msg.what = 1;
            // arg1 2 matches the two what=0 messages sent after the two deletes below.
            msg.arg1 = 2;
            msg.obj = mContext.getString(R.string.sms_restore_first_step);
            handler.sendMessage(msg);

            // All existing MMS rows are deleted, so the restore replaces the stored set rather
            // than merging with it.
            SqliteWrapper.delete(mContext, Mms.CONTENT_URI, null, null);

            // delete obsolete threads from threadset
            SqliteWrapper.delete(mContext, Threads.OBSOLETE_THREADS_URI, null, null);
            handler.sendEmptyMessage(0);

            // delete mms rows from message_summary
            SqliteWrapper.delete(mContext, MessageSummary.CONTENT_URI, "type = 2", null);
            handler.sendEmptyMessage(0);

            msg = Message.obtain();
            msg.what = 1;
            // Every loop iteration sends exactly one what=0, skipped items included, so progress
            // reaches totalCount.
            msg.arg1 = totalCount;
            msg.obj = mContext.getString(R.string.sms_restore_second_step);

            handler.sendMessage(msg);

            PduPersister p = PduPersister.getPduPersister(mContext);
            for (int index = 0; index < totalCount; index++) {
                MmsItem mmsItem = itemList.get(index);
                ContentValues data = new ContentValues();

                String date = mmsItem.mDate;
                String read = mmsItem.mRead;
                String label_id = mmsItem.mLabelId;
                // PDU file names in the XML are resolved against the directory that holds the XML
                // file, for example dir/mms.xml plus 42.pdu gives dir/42.pdu.
                String pduAbsoluteFileName = new File(fileName).getParent() + File.separator
                        + mmsItem.mPduFile;
                // Items whose canonical PDU path falls outside the XML file's directory, such as a
                // name containing "../", are logged and skipped.
                if (!isInsideDirectory(new File(fileName).getAbsoluteFile().getParentFile(),
                        new File(pduAbsoluteFileName))) {
                    Log.e(LOG_TAG, "PDU file outside backup directory: " + mmsItem.mPduFile);
                    handler.sendEmptyMessage(0);
                    continue;
                }

                // A missing date becomes the current time in milliseconds, and a missing read flag
                // becomes 0. label_id is checked, but nothing is done with it.
                if (isEmptyIntField(date)) {
                    date = "" + System.currentTimeMillis();
                }
                if (isEmptyIntField(read)) {
                    read = "0";
                }
                if (isEmptyIntField(label_id)) {

                }

                Log.d(LOG_TAG, "start persisit pdu ");
                // loadPdu returns null when the file cannot be opened, and the parse runs only on
                // a non-null buffer.
                byte[] pdu = loadPdu(pduAbsoluteFileName);
                // A PDU that fails to load or parse is skipped; items after it are still
                // restored.
                GenericPdu parsedPdu = pdu == null ? null : new PduParser(pdu).parse();
                if (parsedPdu == null) {
					Log.e(LOG_TAG, "Parse pdu failed ");
					handler.sendEmptyMessage(0);
					continue;
				}

                Uri newPdu = null;
                // get message type
                int messageType = parsedPdu.getMessageType();
                Uri box;
                // The PDU message type picks the box: 128 goes to Sent, 130, 132 and 136 go to
                // Inbox, and any other type goes to Draft.
                switch (messageType) {
                    case 128:
                        box = Mms.Sent.CONTENT_URI;
                        break;

                    case 130:
                    case 132:
                    case 136:
                        box = Mms.Inbox.CONTENT_URI;
                        break;

                    default:
                        Log.v(LOG_TAG, "Unknown Message TYPE: " + parsedPdu.getMessageType());
                        Log.v(LOG_TAG, "Anyway, save it into Draft.");
                        box = Mms.Draft.CONTENT_URI;
                        break;
                }
                // A parse failure skips one item, but an MmsException thrown by persist reaches
                // the outer catch and ends the loop for every remaining item.
                newPdu = p.persist(parsedPdu, box);
                mmsItem.mUri = newPdu;

                // restore the original date (in seconds) and read state
                data.put(Mms.DATE, Long.valueOf(date) / 1000);
                // The backed-up date is in milliseconds and is divided by 1000 above. For example,
                // "12345678" is stored as 12345.
                data.put(Mms.READ, Integer.valueOf(read));
                Log.d(LOG_TAG, "start update mms ");
                SqliteWrapper.update(mContext, mmsItem.mUri, data, null, null);
                Log.d(LOG_TAG, "end update mms ");
                handler.sendEmptyMessage(0);
            }

        } catch (FileNotFoundException e) {
            // Every failure is logged or printed and the method returns normally. The finally
            // block releases the wake lock on all paths, including the early return.
            if (mDebugMode) {
                Log.e(LOG_TAG, mSmsRecoverFileName + "not exist!!!", e);
            }
        } catch (IOException e) {
            if (mDebugMode) {
                Log.e(LOG_TAG, "IOException during recover SMS!!!", e);
            }
        } catch (MmsException e) {
            e.printStackTrace();
        } finally {
            CommonLib.releaseWakeLock(wl);
        }
        Log.d(LOG_TAG, "mmsRecover END...");
    }

    /**
     * Compares canonical paths, so "." and ".." segments and symbolic links are resolved before
     * the prefix test. getCanonicalPath can throw IOException, which in mmsRecover ends the whole
     * restore.
     */
    private static boolean isInsideDirectory(File baseDir, File target) throws IOException {
        String base = baseDir.getCanonicalPath();
        // The trailing separator stops a sibling that shares the prefix from matching. For
        // example, base /a/bak accepts /a/bak/1.pdu but not /a/bak2/1.pdu.
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return target.getCanonicalPath().startsWith(base);
    }

    /**
     * Sizes the buffer from available() and reads it in a single call. An exception is printed and
     * the buffer is returned as it stands, which is null if the file could not be opened.
     */
    private byte[] loadPdu(String inFile) {
        byte[] buffer = null;
        try {
            FileInputStream fin = new FileInputStream(inFile);
            int length = fin.available();
            buffer = new byte[length];
            fin.read(buffer, 0, length);
            fin.close();
        } catch (Exception e) {
            e.printStackTrace();

        }
        return buffer;

    }

    /**
     * Writes every summary row of type 5 or 1 in ascending date order to a new file. Progress goes
     * through ProgressHandlerObserver, with the row count as the maximum and one step per row.
     */
    private void smsBackup() {
        if (mDebugMode) {
            Log.v(LOG_TAG, "SMS backup from file: " + mSmsBackupFileName);
        }

        Cursor cursor = SqliteWrapper.query(mContext, MessageSummary.CONTENT_URI, null,
                "type == 5 OR type == 1", null, "date ASC");
        ArrayList<SmsItem> itemList = new ArrayList<SmsItem>();
        // Unlike the incremental pass, a cursor with no rows still sets the progress maximum, here
        // to 0.
        if (cursor != null) {
            try {
                sCache.clear();
                int max = cursor.getCount();
                ProgressHandlerObserver.setMax(mContext, max);
                int count = 0;
                while (cursor.moveToNext()) {
                    SmsItem item = new SmsItem();
                    item.mAddress = cursor.getString(cursor.getColumnIndex("address"));
                    item.mBody = cursor.getString(cursor.getColumnIndex("text_body"));
                    item.mDate = "" + cursor.getLong(cursor.getColumnIndex("date"));
                    if (cursor.getString(cursor.getColumnIndex("name")) == null) {
                        item.mName = "";
                    } else {
                        item.mName = "" + cursor.getString(cursor.getColumnIndex("name"));
                    }
                    item.mProtocol = "0";
                    item.mRead = ""+cursor.getInt(cursor.getColumnIndex("read"));
                    item.mStatus = "" + cursor.getInt(cursor.getColumnIndex("dr_stat"));
                    item.mSubject = cursor.getString(cursor.getColumnIndex("subject"));

                    int labelId = cursor.getInt(cursor.getColumnIndex("label_id"));
                    if (labelId > 32) {
                        String labelName = Label.getLabelNameById(mContext, labelId);
                        int type = cursor.getInt(cursor.getColumnIndex("msg_box"));
                        item.mType = LabelUtils.getSpecialLabel(labelName, type);
                    } else if (labelId == 4) {
                        item.mType = String.valueOf(3);
                    } else {
                        item.mType = "" + cursor.getInt(cursor.getColumnIndex("msg_box"));
                    }
                    long mmsThreadId = 0;
                    long smsThreadId = cursor
                            .getLong(cursor.getColumnIndex("thread_id"));

                    mmsThreadId = getMmsThreadId(smsThreadId);
                    if (labelId != 4) {
                        item.mGroup = getGroupAddress(mmsThreadId);
                        // fall back to the sender address
                        if (TextUtils.isEmpty(item.mGroup)) {
                            item.mGroup = item.mAddress;
                        }
                        if (mDebugMode) {
                            Log.v(LOG_TAG, "backup-query position: " + cursor.getPosition()
                                    + " sms: " + item.toString());
                        }
                    }
                    else {
                        item.mGroup = String.valueOf(mmsThreadId);
                    }

                    itemList.add(item);
                    ProgressHandlerObserver.publishProgress(mContext, ++count);
                }
                sCache.clear();
            } finally {
                cursor.close();
            }
        }

        // With no rows, nothing is written, so the created file stays as it was and
        // mSmsBackupSuccess stays 0.
        if (itemList.size() > 0) {
            SmsBackupParser parser = new SmsBackupParser();
            try {
                parser.write(new File(mSmsBackupFileName), itemList);
            } catch (Exception e) {
                e.printStackTrace();
                mSmsBackupSuccess = 2;
            }
        }
    }

    /**
     * Looks up the ThreadSummary row whose _id matches and returns its thread_id column. It
     * returns 0 when the cursor is null or has no row.
     */
    private long getMmsThreadId(long smsThreadId) {
        Cursor thdCur = SqliteWrapper.query(mContext, ThreadSummary.CONTENT_URI, new String[] { "thread_id" }
                , "_id = " + smsThreadId, null, "_id limit 1");
        long threadId = 0;
        if (thdCur != null) {
            try {
                if (thdCur.moveToNext()) {
                    threadId = thdCur.getLong(0);
                }
            } finally {
                thdCur.close();
            }
        }
        return threadId;
    }

    /**
     * Reads the type 2 summary rows, which the restore side treats as MMS. Each item points to its
     * message URI and to a PDU file named after mid, for example mid 42 gives "42.pdu". Write
     * errors are printed and not reported to the caller.
     */
    private void mmsBackup() {
        if (mDebugMode) {
            Log.v(LOG_TAG, "MMS backup");
        }

        Cursor cursor = SqliteWrapper.query(mContext, MessageSummary.CONTENT_URI, new String[] {
             "mid", "date", "read"
             , "label_id" },
                "type=2", null, "date ASC");

        ArrayList<MmsItem> itemList = new ArrayList<MmsItem>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    MmsItem item = new MmsItem();
                    item.mDate = "" + cursor.getLong(cursor.getColumnIndex("date"));
                    item.mRead = ""+cursor.getInt(cursor.getColumnIndex("read"));
                    item.mLabelId = ""+cursor.getInt(cursor.getColumnIndex("label_id"));
                    long mid = cursor.getLong(cursor.getColumnIndex("mid"));
                    // The URI is kept on the item for the parser, and the PDU file name is derived
                    // from the same mid.
                    item.mUri = MessageSummary.getMessageUri(2, mid);
                    String pduFileName = mid + ".pdu";
                    item.mPduFile = pduFileName;

                    itemList.add(item);
                    if (mDebugMode) {
                        Log.v(LOG_TAG, "mmsItem: " + item.toString());
                    }
                }
            } finally {
                cursor.close();
            }
        }

        // write xml file
        if (itemList.size() > 0) {
            MmsBackupParser parser = new MmsBackupParser();
            try {
                parser.write(new File(mMmsBackupFileName), itemList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the serialized recipient list of a provider thread and caches it per id. It returns
     * null when there is no cursor, no row, or the thread type is 0, and callers then fall back to
     * the sender address.
     */
    private String getGroupAddress(long threadId) {
        String recipients = null;

        if (sCache.containsKey(threadId)) {
            recipients = sCache.get(threadId);
        } else {

            Cursor cursor = SqliteWrapper.query(mContext,
                    Threads.CONTENT_URI.buildUpon()
                            .appendQueryParameter("simple", "true").build(),
                    new String[] { Threads.RECIPIENT_IDS, Threads.TYPE },
                    "_id=" + threadId, null, null);
            if (cursor != null) {
                try {
                    // A missing thread row caches null, so later rows in the same thread skip the
                    // query.
                    if (cursor.moveToFirst() == false) {
                        sCache.put(threadId, recipients);
                        return recipients;
                    }

                    // threads of type 0 get no group address
                    int type = cursor.getInt(cursor.getColumnIndex(Threads.TYPE));
                    if (type == 0) {
                        sCache.put(threadId, null);
                    } else {
                        ContactList recipientList = ContactList.getByIds(
                                cursor.getString(cursor.getColumnIndex(Threads.RECIPIENT_IDS)),
                                false);
                        // The serialized list is what restore later splits on commas and
                        // semicolons to rebuild the thread.
                        recipients = recipientList.serialize();
                        sCache.put(threadId, recipients);
                    }

                } finally {
                    cursor.close();
                }
            } else {
                // put a null value to cache to avoid null lookup again
                sCache.put(threadId, recipients);
            }

        }

        return recipients;
    }

    /**
     * Runs in two reported steps. First it creates one thread id per distinct group, then it
     * inserts each message into Sms and gathers its summary row. The summary rows are written in
     * one transaction at the end. Duplicates already in the database are skipped, and each skip
     * sends what=2 to the handler.
     */
    private void smsRecover(Handler handler) {

        if (mDebugMode) {
            Log.v(LOG_TAG, "SMS recover from file: " + mSmsRecoverFileName);
        }
        PowerManager.WakeLock wl = CommonLib.acquireWakeLock(mContext);
        try {
            Log.d(LOG_TAG, "smsRecover START...");
            FileInputStream fil = new FileInputStream(mSmsRecoverFileName);

            SmsBackupParser parser = new SmsBackupParser();
            ArrayList<SmsItem> itemList = parser.parse(fil);

            if (fil != null) {
                fil.close();
            }
            // An empty or unparsable list returns here with no deletes or inserts.
            if (itemList == null || itemList.size() < 1) {
                return;
            }
            int totalCount = itemList.size();

            // get group address and create thread ids
            LinkedHashSet<String> groupAddresses = new LinkedHashSet<String>();
            // The LinkedHashSet drops repeated groups and keeps their file order, so each distinct
            // group gets one getOrCreateThreadId call. Empty groups fall back to the sender
            // address first.
            for (SmsItem item : itemList) {
                if (item.mType != "4") {
                    if (TextUtils.isEmpty(item.mGroup)) {
                        item.mGroup = item.mAddress;
                    }
                    groupAddresses.add(item.mGroup);
                }
            }

            Message msg = Message.obtain();
            msg.what = 1;
            // arg1 reserves one step for getCurrentMsgDate and one per group that goes through
            // thread creation.
            msg.arg1 = groupAddresses.size() + 2;
            msg.obj = mContext.getString(R.string.sms_restore_first_step);
            handler.sendMessage(msg);

            // Maps a date string to a flag. Flag 0 skips any item with that date, and flag 1 skips
            // it only when hasSmsContainThisItem also matches the address.
            HashMap<String, Integer> lastDateMap = MessageUtils.getCurrentMsgDate(mContext);
            handler.sendEmptyMessage(0);
            // create thread ids in step one
            Hashtable<String, Long> newGroupMap = new Hashtable<String, Long>();
            for (String group : groupAddresses) {
                if (!TextUtils.isEmpty(group)) {
                    // Commas become semicolons before splitting, so "111,222;333" yields the three
                    // addresses 111, 222 and 333.
                    String[] addresses = group.replace(',', ';').split(";");
                    newGroupMap.put(group, MessageUtils.getOrCreateThreadId(mContext, addresses));
                    handler.sendEmptyMessage(0);
                }
            }

            Message message = Message.obtain();
            message.what = 1;
            // arg1 covers one step per item here, and the handler is also passed to
            // excuteInsertInTransaction below.
            message.arg1 = totalCount * 2;
            message.obj = mContext.getString(R.string.sms_restore_second_step);

            handler.sendMessage(message);

            ArrayList<ContentValues> values = new ArrayList<ContentValues>();
            int itemLabelId = 0;
            for (int i = 0; i < totalCount; i++) {
                boolean isSpam = false;
                SmsItem item = itemList.get(i);
                try {
                    if (lastDateMap.containsKey(String.valueOf(item.mDate))) {
                        if (lastDateMap.get(String.valueOf(item.mDate)) == 0) {
                            handler.sendEmptyMessage(2);
                            continue;
                        } else if (lastDateMap.get(String.valueOf(item.mDate)) == 1) {
                            if (MessageUtils.hasSmsContainThisItem(mContext, item.mAddress, item.mDate)) {
                                handler.sendEmptyMessage(2);
                                continue;
                            }
                        }
                    }
                } catch (Exception e1) {
                    // If the duplicate check throws, the exception is printed and the item is
                    // still inserted.
                    e1.printStackTrace();
                }

                // insert sms into new db
                ContentValues smsValues = new ContentValues();
                String body;
                if (item.mBody != null) {
                    // The regex turns each CRLF pair into a single newline, and a null body is
                    // stored as an empty string.
                    body = item.mBody.replaceAll("\\r\\n", "\n");
                } else {
                    body = "";
                }
                String date = item.mDate;
                String protocol = item.mProtocol;
                String readStatus = item.mRead;
                String status = item.mStatus;
                String type = item.mType;
                String smsAddress = item.mAddress;
                String subject = item.mSubject;
                String mCallerName = item.mName;

                if (smsAddress == null) {
                    smsAddress = "";
                }
                // Each empty, null or "null" field gets a default, so the Integer and Long parsing
                // below does not see an empty string. For example, a missing status becomes
                // Sms.STATUS_NONE.
                if (isEmptyIntField(date)) {
                    date = "" + System.currentTimeMillis();
                }
                if (isEmptyIntField(protocol)) {
                    protocol = "0";
                }
                if (isEmptyIntField(mCallerName)) {
                    mCallerName = "";
                }
                if (isEmptyIntField(readStatus)) {
                    readStatus = "0";
                }
                if (isEmptyIntField(status)) {
                    status = String.valueOf(Sms.STATUS_NONE); // -1
                }
                if (isEmptyIntField(type)) {
                    type = "0";
                }
                smsValues.put(Sms.ADDRESS, smsAddress);
                smsValues.put(Sms.DATE, Long.valueOf(date));
                smsValues.put(Sms.PROTOCOL, Integer.valueOf(protocol));
                smsValues.put(Sms.READ, Integer.valueOf(readStatus));
                smsValues.put(Sms.STATUS, Integer.valueOf(status));
                // A non-numeric type is a label name, and LabelUtils.getSpecialSmsType maps it to
                // the SMS type value. A numeric "3" marks the item as spam, so it gets a summary
                // row but no Sms row.
                boolean isDigit = TextUtils.isDigitsOnly(type);
                if (isDigit) {
                    smsValues.put(Sms.TYPE, Integer.valueOf(type));
                    // type 3 is only kept in message_summary, not inserted into sms
                    if (3 == Integer.valueOf(type)) {
                        isSpam = true;
                    }
                } else {
                    smsValues.put(Sms.TYPE, LabelUtils.getSpecialSmsType(type));
                }

                smsValues.put(Sms.BODY, body);
                // The type string is also looked up as a label name. When no label has that name
                // (-1), a user label with that name is created.
                itemLabelId = Label.getLabelIdByName(mContext, type);
                if (-1 == itemLabelId) {
                    itemLabelId = LabelUtils.creatUserLable(mContext, type);
                }
                try {
                    String group = item.mGroup;

                    // For type "3", mGroup already holds a thread id string from the backup. Other
                    // types use the id made in step one, or create one from the single address and
                    // cache it under that address.
                    if (type.equals("3")) {
                        smsValues.put(Sms.THREAD_ID, group);
                    } else {
                        if (newGroupMap.containsKey(group)) {
                            smsValues.put(Sms.THREAD_ID, newGroupMap.get(group));
                        } else {
                            long threadId = Threads.getOrCreateThreadId(mContext, smsAddress);
                            smsValues.put(Sms.THREAD_ID, threadId);
                            newGroupMap.put(smsAddress, threadId);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!isSpam) {
                    // The last path segment of the inserted URI is the new Sms row id. It is
                    // stored as _ID so the summary values built next can refer to it.
                    smsValues.put(Sms._ID, SqliteWrapper.insert(mContext, Sms.CONTENT_URI, smsValues).getLastPathSegment());
                }

                ContentValues summaryValues = MessageSummary
                        .getSummaryValuesForSmsRestore(mContext, smsValues, itemLabelId);
                // A null summary adds no row, but the progress step below is still sent.
                if (summaryValues != null) {
                    summaryValues.put("name", mCallerName);
                    values.add(summaryValues);
                }
                handler.sendEmptyMessage(0);
            }

            // All summary rows go in through one transaction after the loop, so a failure here
            // happens after every Sms row has already been inserted.
            CommonLib.excuteInsertInTransaction(mContext, "message_summary", values, handler);

            // Clears the cached label names, because labels may have been created during this
            // restore.
            Label.setCacheLabelNameToNull();

            // Set only when the whole sequence completes. The two catches below set 2 and 3.
            mSmsRecoverSuccess = 1;
        } catch (FileNotFoundException e) {
            if (mDebugMode) {
                Log.e(LOG_TAG, mSmsRecoverFileName + "not exist!!!", e);
            }
            mSmsRecoverSuccess = 2;
        } catch (IOException e) {
            if (mDebugMode) {
                Log.e(LOG_TAG, "IOException during recover SMS!!!", e);
            }
            mSmsRecoverSuccess = 3;
        } finally {
            CommonLib.releaseWakeLock(wl);
        }
    }

    /**
     * True for null, for "", and for the literal "null" in any case, such as "NULL". It is also
     * applied to text fields like the caller name.
     */
    private boolean isEmptyIntField(String str) {
        return str == null || str.length() == 0 || "null".equalsIgnoreCase(str);
    }
}
