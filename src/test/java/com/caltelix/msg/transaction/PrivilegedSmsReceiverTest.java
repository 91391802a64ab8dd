/*
 * Feeds an ordered SMS_RECEIVED broadcast carrying a hand-built PDU, checks that the message lands
 * unread in the phone's inbox, then starts SmsObserverService from the queued start intent and
 * polls for the new-message notification. deliverPdu has package access so that other tests in the
 * package can build PDUs with it.
 */
package com.caltelix.msg.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Telephony;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.PhoneStubs;
import com.caltelix.msg.common.SmsObserverService;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class PrivilegedSmsReceiverTest {

    /** A GSM SMS-DELIVER PDU (no SMSC, international sender, 7-bit text). */
    static byte[] deliverPdu(String number, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);
        out.write(0x04);
        // The sender length counts digits, not bytes.
        out.write(number.length());
        out.write(0x91);
        // An odd digit count is padded with F so the digits pair up. Each pair packs its first
        // digit into the low nibble, so "15" becomes 0x51.
        String digits = number.length() % 2 == 1 ? number + "F" : number;
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Character.digit(digits.charAt(i), 16)
                    | (Character.digit(digits.charAt(i + 1), 16) << 4));
        }
        // Protocol identifier 0, then data coding scheme 0, which selects the GSM 7-bit default
        // alphabet used below.
        out.write(0x00);
        out.write(0x00);
        out.write(new byte[] { 0x62, 0x21, 0x41, 0x01, 0x00, 0x00, 0x00 }, 0, 7);
        // The user data length counts characters (septets), not bytes.
        out.write(text.length());
        int bits = 0;
        int acc = 0;
        // Each character's low 7 bits go above the bits still pending, and the low byte is written
        // whenever 8 or more are pending. For "see you at noon", 15 characters make 105 bits: the
        // loop writes 13 bytes, and the 1 bit left over goes out below.
        for (int i = 0; i < text.length(); i++) {
            acc |= (text.charAt(i) & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(acc & 0xff);
                acc >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            out.write(acc & 0xff);
        }
        return out.toByteArray();
    }

    @Test
    public void receivedSmsLandsInInboxAndPostsTheNotification() throws Exception {
        PhoneStubs.register();
        Context context = RuntimeEnvironment.getApplication();
        // BROADCAST_SMS is granted to the app before it sends the SMS broadcast.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.BROADCAST_SMS");
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        sms.putExtra("pdus", new Object[] { deliverPdu("15550001", "see you at noon") });
        sms.putExtra("format", "3gpp");
        // Sent ordered, as SMS_RECEIVED is, and then delivered by idling the main looper.
        context.sendOrderedBroadcast(sms, null);
        shadowOf(Looper.getMainLooper()).idle();

        Cursor c = context.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[] { "address", "body", "read" }, null, null, null);
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The stored address gains a leading '+', because the 0x91 type of address marks the
            // number as international.
            assertEquals("+15550001", c.getString(0));
            assertEquals("see you at noon", c.getString(1));
            // A read value of 0 means the new message is stored unread.
            assertEquals(0, c.getInt(2));
        } finally {
            c.close();
        }

        // The receiver hands on to SmsObserverService, which posts the notification.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SmsObserverService.class.getName(), started.getComponent().getClassName());
        // The service is built and started by hand from the recorded intent, since nothing runs it
        // on its own here.
        Robolectric.buildService(SmsObserverService.class, started).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        // Polls up to 100 times, 50 ms apart, idling the main looper, until the notification under
        // NEW_MESSAGE_NOTIFICATION_ID appears.
        for (int i = 0; i < 100 && notification == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            notification = shadowOf(nm).getNotification(
                    MessagingNotification.NEW_MESSAGE_NOTIFICATION_ID);
        }
        assertNotNull(notification);
        // The notification's text is the message body.
        assertEquals("see you at noon", shadowOf(notification).getContentText().toString());
    }
}
