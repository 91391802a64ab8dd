/*
 * Checks the first-run copy. InitDbService copies the phone's SMS and MMS into the app's thread
 * and message summaries, clears need_init_db and then broadcasts INIT_DB_FINISHED.
 */
package com.caltelix.msg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Telephony;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.provider.MessageSummary;
import com.caltelix.msg.provider.ProviderTests;
import com.caltelix.msg.provider.ThreadSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(AppTestRunner.class)
public class InitDbServiceTest {
    @Test
    public void copiesThePhonesThreadsAndMessagesOnce() throws Exception {
        Context context = ProviderTests.setUp();
        // One phone thread gets inbox, sent and draft SMS; a second number gets one MMS.
        ProviderTests.addSms(Telephony.Sms.Inbox.CONTENT_URI, "5550001", "hello", 1000, 1);
        ProviderTests.addSms(Telephony.Sms.Sent.CONTENT_URI, "5550001", "hi back", 2000, 1);
        ProviderTests.addSms(Telephony.Sms.Draft.CONTENT_URI, "5550001", "unsent", 2500, 1);
        ProviderTests.addMms("5550002", "photos", "see these", 3);
        long smsThread = Telephony.Threads.getOrCreateThreadId(context, "5550001");
        long mmsThread = Telephony.Threads.getOrCreateThreadId(context, "5550002");

        // Only create is called; the copy finishes by itself, and the loop waits for the flag to
        // clear, idling the main looper every 50 ms for up to about 5 s.
        Robolectric.buildService(InitDbService.class).create();
        for (int i = 0; i < 100 && PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("need_init_db", true); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("need_init_db", true));
        // The draft gives the SMS thread its snippet but is filed apart below with thread_id 0,
        // which leaves two counted messages.
        assertEquals("_id=" + smsThread + " message_count=2 snippet=unsent \n"
                + "_id=" + mmsThread + " message_count=1 snippet=photos \n",
                ProviderTests.dump(ThreadSummary.CONTENT_URI,
                        new String[] { "_id", "message_count", "snippet" }, null));
        // Expected in this order: inbox and sent SMS with labels 1 and 3, the MMS as type 2 with
        // label 1, then the draft as type 5 with label 4 and no thread.
        assertEquals("type=1 label_id=1 thread_id=" + smsThread + " text_body=hello \n"
                + "type=1 label_id=3 thread_id=" + smsThread + " text_body=hi back \n"
                + "type=2 label_id=1 thread_id=" + mmsThread + " text_body=see these \n"
                + "type=5 label_id=4 thread_id=0 text_body=unsent \n",
                ProviderTests.dump(MessageSummary.CONTENT_URI,
                        new String[] { "type", "label_id", "thread_id", "text_body" }, null));
        // Only the last broadcast is checked, so other broadcasts sent during the copy do not
        // affect the result.
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.caltelix.msg.action.INIT_DB_FINISHED",
                broadcasts.get(broadcasts.size() - 1).getAction());
    }
}
