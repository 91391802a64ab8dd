/*
 * Checks that a delivery report sent to MessageStatusReceiver updates the STATUS column of the
 * sent message that the intent's data URI names. statusReport builds a minimal 3GPP
 * SMS-STATUS-REPORT PDU. deliveredStatus stores a sent message that asked for a report, broadcasts
 * the report for it, runs the main looper and reads the status back.
 */
package com.caltelix.msg.transaction;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.PhoneStubs;
import com.caltelix.msg.common.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class MessageStatusReceiverTest {
    /** A GSM SMS-STATUS-REPORT PDU for message reference 1 to +15550001 with the given TP-ST. */
    private static byte[] statusReport(int status) {
        // The same seven bytes fill both time fields of the report.
        byte[] time = { 0x62, 0x21, 0x41, 0x01, 0x00, 0x00, 0x00 };
        byte[] pdu = new byte[4 + 6 + 14 + 1];
        int i = 0;
        pdu[i++] = 0x00; // no SMSC
        pdu[i++] = 0x06; // SMS-STATUS-REPORT
        pdu[i++] = 0x01; // message reference
        // The address length counts digits, not bytes: 8 digits pack into 4 bytes.
        pdu[i++] = 8; // recipient: 8 digits, international
        pdu[i++] = (byte) 0x91;
        byte[] digits = { 0x51, 0x55, 0x00, 0x10 }; // 15550001, swapped nibbles
        System.arraycopy(digits, 0, pdu, i, 4);
        i += 4;
        System.arraycopy(time, 0, pdu, i, 7);
        i += 7;
        System.arraycopy(time, 0, pdu, i, 7);
        i += 7;
        // TP-ST comes after the two time fields. With the 5 header bytes, 4 digit bytes and 7 + 7
        // time bytes, it lands at index 23.
        pdu[i] = (byte) status;
        return pdu;
    }

    /** The status of a sent message that asked for a report, after the report came. */
    private static int deliveredStatus(Context context, int tpStatus) {
        // The returned URI is the row the receiver must update, and it also becomes the report
        // intent's data.
        Uri uri = Common.addMessageToUri(context.getContentResolver(),
                Telephony.Sms.Sent.CONTENT_URI, "+15550001", "did it arrive", null,
                System.currentTimeMillis(), true, true, 0);
        Intent report = new Intent(MessageStatusReceiver.MESSAGE_STATUS_RECEIVED_ACTION, uri,
                context, MessageStatusReceiver.class);
        report.putExtra("pdu", statusReport(tpStatus));
        report.putExtra("format", "3gpp");
        context.sendBroadcast(report);
        // The broadcast runs on the main looper, and idling it lets the receiver update the row
        // before the query.
        shadowOf(Looper.getMainLooper()).idle();
        Cursor c = context.getContentResolver().query(uri,
                new String[] { Telephony.Sms.STATUS }, null, null, null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    @Test
    public void deliveryReportSetsTheMessageStatus() {
        PhoneStubs.register();
        Context context = RuntimeEnvironment.getApplication();
        // The phone stubs must be registered before the message is stored. A TP-ST of 0x00 is
        // expected to end as STATUS_COMPLETE.
        assertEquals(Telephony.Sms.STATUS_COMPLETE, deliveredStatus(context, 0x00));
    }
}
