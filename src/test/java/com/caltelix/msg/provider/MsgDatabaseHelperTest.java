/*
 * Checks that the database triggers keep a thread's summary row in step with its messages.
 * Inserting, marking read and re-dating message summaries in thread 7 updates its message_count,
 * snippet, read and error columns. These are read back through ProviderTests.dump, and each test
 * starts with a fresh database from ProviderTests.setUp.
 */
package com.caltelix.msg.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import com.caltelix.msg.AppTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class MsgDatabaseHelperTest {
    private static final String[] THREAD = { "message_count", "snippet", "read", "error" };
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = ProviderTests.setUp();
    }

    /**
     * Adds a message summary to thread 7. An MMS (type 2) carries its text in subject, an SMS in
     * text_body.
     */
    private long addSummary(int type, int labelId, int msgBox, int read, long date, String text) {
        ContentValues values = new ContentValues();
        values.put("thread_id", 7);
        values.put("type", type);
        values.put("label_id", labelId);
        values.put("msg_box", msgBox);
        values.put("read", read);
        values.put("date", date);
        values.put(type == 2 ? "subject" : "text_body", text);
        return ContentUris.parseId(mContext.getContentResolver().insert(MessageSummary.CONTENT_URI,
                values));
    }

    @Test
    public void triggersKeepTheThreadsCountSnippetReadAndErrorFlags() {
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues thread = new ContentValues();
        thread.put("_id", 7);
        resolver.insert(ThreadSummary.CONTENT_URI, thread);
        android.net.Uri uri = ContentUris.withAppendedId(ThreadSummary.CONTENT_URI, 7);

        long unread = addSummary(1, 1, 1, 0, 1000, "hello");
        // Two rows but a count of 1: the draft (label 4, draft_box in the label table) is left out
        // of the count, yet it still becomes the snippet. read stays 0 because the first message
        // is unread.
        addSummary(1, 4, 3, 1, 2000, "a draft");
        assertEquals("message_count=1 snippet=a draft read=0 error=0 \n",
                ProviderTests.dump(uri, THREAD, null));

        addSummary(2, 3, 2, 1, 3000, "an mms subject");
        // Count 3 is the first message plus these two. The snippet follows the last inserted row,
        // "failed", even though the MMS dated 3000 is newer. error becomes 1 from the failed
        // message in box 5.
        addSummary(1, 2, 5, 1, 2500, "failed");
        assertEquals("message_count=3 snippet=failed read=0 error=1 \n",
                ProviderTests.dump(uri, THREAD, null));

        // Marking the only unread row read sets the thread's read to 1. Re-dating the MMS to 4000,
        // now the newest, makes its subject the snippet, while the failed row keeps error at 1.
        ContentValues read = new ContentValues();
        read.put("read", 1);
        resolver.update(ContentUris.withAppendedId(MessageSummary.CONTENT_URI, unread), read,
                null, null);
        ContentValues date = new ContentValues();
        date.put("date", 4000);
        resolver.update(MessageSummary.CONTENT_URI, date, "type = 2", null);
        assertEquals("message_count=3 snippet=an mms subject read=1 error=1 \n",
                ProviderTests.dump(uri, THREAD, null));
    }
}
