/*
 * Sends through SmsMessageSender into Robolectric's SmsManager shadow, then fires the recorded
 * sent PendingIntent with a result code to act as the radio's answer. A success moves the row from
 * the outbox to the sent box, and a generic failure moves it to the failed box and posts the
 * failure notification. setUp registers the phone stubs and provides an SMS service before any
 * send.
 */
package com.caltelix.msg.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.PhoneStubs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(AppTestRunner.class)
public class SmsMessageSenderTest {
    private Context mContext;

    @Before
    public void setUp() {
        PhoneStubs.register();
        mContext = RuntimeEnvironment.getApplication();
        PhoneStubs.giveSmsService();
    }

    private ShadowSmsManager.TextMultipartParams send(String text) throws Exception {
        // The recipient is given with a space, and the destination asserted below as "5550001"
        // shows the space is removed before sending.
        new SmsMessageSender(mContext, new String[] { "555 0001" }, text, 0).sendMessage(1);
        ShadowSmsManager.TextMultipartParams params =
                shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertNotNull(params);
        return params;
    }

    private int count(Uri box) {
        // A null projection returns every column, but only the row count is used.
        Cursor c = mContext.getContentResolver().query(box, null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void sentMessageReachesSmsManagerAndOnSuccessTheSentBox() throws Exception {
        ShadowSmsManager.TextMultipartParams params = send("hello there");
        assertEquals("5550001", params.getDestinationAddress());
        assertEquals("hello there", params.getParts().get(0));
        // Until the send result arrives, the message waits in the outbox.
        assertEquals(1, count(Telephony.Sms.Outbox.CONTENT_URI));

        // The last part's sent intent is fired. For this one-part text it is the only one, and
        // firing it with RESULT_OK makes the row move to the sent box.
        params.getSentIntents().get(params.getSentIntents().size() - 1)
                .send(mContext, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, count(Telephony.Sms.Outbox.CONTENT_URI));
        assertEquals(1, count(Telephony.Sms.Sent.CONTENT_URI));
    }

    @Test
    public void failedSendGoesToFailedAndRaisesTheNotification() throws Exception {
        ShadowSmsManager.TextMultipartParams params = send("not going");
        // RESULT_ERROR_GENERIC_FAILURE stands in for the radio reporting a failed send.
        params.getSentIntents().get(params.getSentIntents().size() - 1)
                .send(mContext, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        shadowOf(Looper.getMainLooper()).idle();

        // The failed box is reached by appending "failed" to the SMS content URI, and the failure
        // notification is looked up by MESSAGE_FAILED_NOTIFICATION_ID.
        assertEquals(1, count(Telephony.Sms.CONTENT_URI.buildUpon().appendPath("failed").build()));
        NotificationManager nm = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(
                MessagingNotification.MESSAGE_FAILED_NOTIFICATION_ID));
    }
}
