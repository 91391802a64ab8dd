/*
 * Checks that the auto-backup broadcast makes MmsSystemEventReceiver write an SMS backup holding a
 * message from the app's MessageSummary table. The test inserts one row, sends ACTION_AUTO_BACKUP
 * to the receiver and then polls the backup file until it holds the closing SMS_LIST tag.
 */
package com.caltelix.msg.transaction;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.PhoneStubs;
import com.caltelix.msg.backup.BackupRestoreUtils;
import com.caltelix.msg.provider.MessageSummary;

import java.io.File;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class MmsSystemEventReceiverTest {
    @Test
    public void autoBackupAlarmWritesTheIncrementalBackup() throws Exception {
        PhoneStubs.register();
        Context context = RuntimeEnvironment.getApplication();
        ContentValues sms = new ContentValues();
        sms.put("mid", 1);
        sms.put("type", 1);
        sms.put("label_id", 1);
        sms.put("msg_box", 1);
        sms.put("address", "5550003");
        sms.put("text_body", "keep this one");
        sms.put("date", System.currentTimeMillis());
        sms.put("read", 1);
        // The row goes into the app's MessageSummary table, not the phone's SMS table, so the
        // backup must read from there.
        context.getContentResolver().insert(MessageSummary.CONTENT_URI, sms);

        context.sendBroadcast(new Intent(MmsSystemEventReceiver.ACTION_AUTO_BACKUP)
                .setClass(context, MmsSystemEventReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();

        File backup = new File(BackupRestoreUtils.getBackupDir(0), "sms/sms.xml");
        String text = "";
        // Polls up to 100 times, 50 ms apart, and idles the main looper each round so that work
        // posted back to it runs. Waiting for the closing tag keeps a half-written file from being
        // taken as complete.
        for (int i = 0; i < 100 && !text.contains("</SMS_LIST>"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            if (backup.exists()) {
                // The "\A" delimiter makes the whole file one token. An empty file has no token
                // and reads as "".
                Scanner scanner = new Scanner(backup, "UTF-8").useDelimiter("\\A");
                text = scanner.hasNext() ? scanner.next() : "";
                scanner.close();
            }
        }
        // The file's text is passed as the message, so a failure shows what was written.
        assertTrue(text, text.contains("keep this one"));
    }
}
