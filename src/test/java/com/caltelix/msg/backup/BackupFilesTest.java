/*
 * Round-trips SMS and summary backups through their parsers using files in a JUnit temporary
 * folder, and checks how the backup folder is set up at the external storage root. The SMS test
 * writes one item with write, then appends a second to the same file with writeIncrease, and parse
 * reads both back. Each read compares text fields exactly, so any change the writer or parser
 * makes to a character fails the test.
 */
package com.caltelix.msg.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import com.caltelix.msg.AppTestRunner;

@RunWith(AppTestRunner.class)
public class BackupFilesTest {

    @Rule
    public TemporaryFolder mDir = new TemporaryFolder();

    /**
     * Only address and body vary between calls; date and type are fixed, so the tests depend only
     * on the text that goes in.
     */
    private static SmsItem sms(String address, String body) {
        SmsItem item = new SmsItem();
        item.mAddress = address;
        item.mBody = body;
        item.mDate = "1000";
        item.mType = "1";
        return item;
    }

    /** An emoji in the full backup and a "]]>" in an appended message come back as written. */
    @Test
    public void smsBodiesSurviveFullAndAppendedBackup() throws Exception {
        File file = mDir.newFile("sms.xml");
        SmsBackupParser parser = new SmsBackupParser();
        ArrayList<SmsItem> items = new ArrayList<SmsItem>();
        // The two escapes form one surrogate pair, so a writer that splits or drops either half
        // changes the body.
        items.add(sms("5551234", "smile \uD83D\uDE00"));
        parser.write(file, items);
        items.clear();
        // "]]>" ends an XML CDATA section, so this body checks that the appended record still
        // parses to the same text.
        items.add(sms("5559876", "a]]>b"));
        parser.writeIncrease(file, items);

        FileInputStream in = new FileInputStream(file);
        ArrayList<SmsItem> read = parser.parse(in);
        in.close();
        // The full-backup item comes first and the appended one second, so write and writeIncrease
        // together must keep that order.
        assertEquals(2, read.size());
        assertEquals("smile \uD83D\uDE00", read.get(0).mBody);
        assertEquals("a]]>b", read.get(1).mBody);
    }

    /** A summary's name and description keep their markup characters and non-ASCII text. */
    @Test
    public void summaryKeepsMarkupAndNonAsciiText() throws Exception {
        SummaryDesc desc = new SummaryDesc();
        // Both "&" and "<" are reserved in XML and must be escaped on write to come back
        // unchanged.
        desc.setName("Tom & Jerry <3");
        desc.setDescription("\u65e5\u8a18 \u00e9t\u00e9");
        File file = mDir.newFile("summary.xml");
        new SummaryParser().write(file, desc);

        FileInputStream in = new FileInputStream(file);
        SummaryDesc read = new SummaryParser().parse(in);
        in.close();
        assertEquals("Tom & Jerry <3", read.getName());
        assertEquals("\u65e5\u8a18 \u00e9t\u00e9", read.getDescription());
    }

    /** A file in the way of the backup folder is cleared; the backups in the other folder stay. */
    @Test
    public void blockedBackupFolderKeepsEarlierBackups() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File earlier = new File(root, "caltelix/caltelix_msg/caltelix_msg_20140305090702/summary.xml");
        earlier.getParentFile().mkdirs();
        earlier.createNewFile();
        // A plain file is placed at the storage root before getBackupDir runs, while the earlier
        // backup already sits under the lowercase folder.
        new File(root, "CALTELIX").createNewFile();

        assertTrue(new File(BackupRestoreUtils.getBackupDir(1000)).isDirectory());
        assertTrue(earlier.exists());
    }
}
