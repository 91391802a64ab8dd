/*
 * Checks that ProviderService copies a new inbox SMS from the phone provider into the app's
 * message summary and thread summary. The copy does not happen on the test thread, so the test
 * polls: it runs the main looper, sleeps, and re-reads the summary until the row matches or about
 * five seconds pass.
 */
package com.caltelix.msg.provider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Telephony;

import com.caltelix.msg.AppTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

@RunWith(AppTestRunner.class)
public class ProviderServiceTest {
    private static final String[] COLUMNS = { "mid", "type", "label_id", "address", "text_body" };
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = ProviderTests.setUp();
    }

    @Test
    public void aNewSmsInThePhoneReachesTheSummary() throws Exception {
        ServiceController<ProviderService> service =
                Robolectric.buildService(ProviderService.class).create();
        // read 0 makes the message unread, which is why the thread summary shows read=0 below.
        long id = ProviderTests.addSms(Telephony.Sms.Inbox.CONTENT_URI, "5550001", "ping", 1000, 0);

        String expected = "mid=" + id + " type=1 label_id=1 address=5550001 text_body=ping \n";
        String summary = "";
        // The loop runs at most 100 rounds of 50 ms and stops as soon as the dump equals the
        // expected row. On timeout, the assertEquals after it shows the last dump.
        for (int i = 0; i < 100 && !expected.equals(summary); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            summary = ProviderTests.dump(MessageSummary.CONTENT_URI, COLUMNS, null);
        }
        assertEquals(expected, summary);
        assertEquals("snippet=ping read=0 \n", ProviderTests.dump(ThreadSummary.CONTENT_URI,
                new String[] { "snippet", "read" }, null));
        service.destroy();
    }
}
