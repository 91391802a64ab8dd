/*
 * Checks the app's own thread table, which ThreadSummary.getOrCreateThreadId fills in two ways: by
 * copying a phone thread and keeping its id, or by creating an app thread for an address and a
 * MIME type. Each test starts from ProviderTests.setUp and reads rows back through
 * ProviderTests.dump, whose "column=value" text, one line per row, is what the asserts compare.
 * The second test also checks that deleting the assistant's thread deletes its messages with it.
 */
package com.caltelix.msg.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;

import com.caltelix.msg.AppTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ThreadSummaryProviderTest {
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = ProviderTests.setUp();
    }

    @Test
    public void getOrCreateCopiesThePhonesThreadOnceAndMakesTheAppsOwn() {
        ProviderTests.addSms(Telephony.Sms.Inbox.CONTENT_URI, "5550001", "hi", 1000, 0);
        // The phone thread must exist first, because the copy below is asked for by that phone
        // thread id.
        long phoneThread = Telephony.Threads.getOrCreateThreadId(mContext, "5550001");

        // A copied phone thread keeps the phone's id, and asking again by address finds that row
        // instead of making a second one.
        long id = ThreadSummary.getOrCreateThreadId(mContext, phoneThread);
        assertEquals(phoneThread, id);
        assertEquals(id, ThreadSummary.getOrCreateThreadId(mContext, "5550001"));
        // A thread id of 0 plus a MIME type makes a thread tied to no phone thread (thread_id=0,
        // thread_type=1 in the dump), and the same address and type return the same row again.
        long own = ThreadSummary.getOrCreateThreadId(mContext, "5550001", 0, "com.caltelix.msg.thread/x");
        assertEquals(own, ThreadSummary.getOrCreateThreadId(mContext, "5550001", 0, "com.caltelix.msg.thread/x"));
        // The copy's snippet comes from the phone SMS "hi"; the app's own thread has no message
        // yet, so its snippet is null.
        assertEquals("_id=" + id + " thread_id=" + phoneThread + " thread_type=2 snippet=hi \n"
                + "_id=" + own + " thread_id=0 thread_type=1 snippet=null \n",
                ProviderTests.dump(ThreadSummary.CONTENT_URI,
                        new String[] { "_id", "thread_id", "thread_type", "snippet" }, null));
    }

    @Test
    public void assistantMessagesShareOneThreadThatDeletesWithThem() {
        CaltelixMsg.initCaltelixMsgTable(mContext);
        CaltelixMsg.saveMsg(mContext, "com.caltelix.msg.item/update", 1, "version 2 is out");
        // A second init after saveMsg must not add another welcome message: the dump expects
        // exactly the welcome text and the update.
        CaltelixMsg.initCaltelixMsgTable(mContext);

        String[] columns = { "type", "label_id", "name", "text_body" };
        assertEquals("type=4 label_id=1 name=Caltelix Assistant text_body="
                + mContext.getString(com.caltelix.msg.R.string.welcome_bean) + " \n"
                + "type=4 label_id=1 name=Caltelix Assistant text_body=version 2 is out \n",
                ProviderTests.dump(MessageSummary.CONTENT_URI, columns, null));
        // Both assistant messages sit in the one thread found by the assistant address and
        // THREAD_MIME_TYPE, so message_count is 2 and the snippet is the later text.
        long thread = ThreadSummary.getOrCreateThreadId(mContext, CaltelixContact.ADDRESS, 0,
                CaltelixMsg.THREAD_MIME_TYPE);
        Uri uri = ContentUris.withAppendedId(ThreadSummary.CONTENT_URI, thread);
        assertEquals("message_count=2 snippet=version 2 is out read=0 \n", ProviderTests.dump(uri,
                new String[] { "message_count", "snippet", "read" }, null));

        // The delete returns 2, the number of messages removed, and the two dumps after it show
        // both the message table and the thread table empty.
        assertEquals(2, mContext.getContentResolver().delete(uri, null, null));
        assertEquals("", ProviderTests.dump(CaltelixMsg.CONTENT_URI, new String[] { "_id" }, null));
        assertEquals("", ProviderTests.dump(ThreadSummary.CONTENT_URI, new String[] { "_id" }, null));
    }
}
