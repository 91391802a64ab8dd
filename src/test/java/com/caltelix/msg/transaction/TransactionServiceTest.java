package com.caltelix.msg.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.PhoneStubs;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.RetrieveConf;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The message centre is the JDK's HTTP server on 127.0.0.1 serving a retrieve-conf PDU. */
@RunWith(AppTestRunner.class)
public class TransactionServiceTest {
    private Context mContext;
    private HttpServer mServer;
    private byte[] mRetrieveConf;

    @Before
    public void setUp() throws Exception {
        PhoneStubs.register();
        mContext = RuntimeEnvironment.getApplication();
        RetrieveConf conf = new RetrieveConf();
        conf.setFrom(new EncodedStringValue("+15550002"));
        conf.setSubject(new EncodedStringValue("Holiday"));
        conf.setTransactionId("T1".getBytes());
        conf.setDate(1700000000L);
        conf.setContentType("application/vnd.wap.multipart.related".getBytes());
        PduPart text = new PduPart();
        text.setContentType("text/plain".getBytes());
        text.setCharset(106);
        text.setContentLocation("text_0.txt".getBytes());
        text.setData("greetings from the sea".getBytes());
        PduBody body = new PduBody();
        body.addPart(text);
        conf.setBody(body);
        mRetrieveConf = new PduComposer(mContext, conf).make();

        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/mms/1", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                exchange.getResponseHeaders().add("Content-Type", "application/vnd.wap.mms-message");
                exchange.sendResponseHeaders(200, mRetrieveConf.length);
                OutputStream out = exchange.getResponseBody();
                out.write(mRetrieveConf);
                out.close();
            }
        });
        mServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private Uri notificationInd(String path) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Mms.MESSAGE_TYPE, 130);
        values.put(Telephony.Mms.CONTENT_LOCATION,
                "http://127.0.0.1:" + mServer.getAddress().getPort() + path);
        values.put(Telephony.Mms.TRANSACTION_ID, "T1");
        return mContext.getContentResolver().insert(Telephony.Mms.Inbox.CONTENT_URI, values);
    }

    private Cursor mms(int messageType) {
        return mContext.getContentResolver().query(Telephony.Mms.CONTENT_URI,
                new String[] { Telephony.Mms._ID, Telephony.Mms.SUBJECT }, "m_type = ?",
                new String[] { String.valueOf(messageType) }, null);
    }

    private void retrieve(Uri ind) throws Exception {
        Intent intent = new Intent(mContext, TransactionService.class);
        intent.putExtra("uri", ind.toString());
        intent.putExtra("type", 1);
        Robolectric.buildService(TransactionService.class, intent).create().startCommand(0, 1);
    }

    private boolean waitFor(int messageType, int count) throws Exception {
        for (int i = 0; i < 100; i++) {
            Cursor c = mms(messageType);
            int n = c.getCount();
            c.close();
            if (n == count) {
                return true;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return false;
    }

    @Test
    public void notificationIsRetrievedFromTheMessageCentreAndStored() throws Exception {
        retrieve(notificationInd("/mms/1"));

        assertEquals(true, waitFor(132, 1));
        assertEquals(true, waitFor(130, 0));
        Cursor c = mms(132);
        c.moveToFirst();
        assertEquals("Holiday", c.getString(1));
        c.close();
    }

    @Test
    public void failedDownloadKeepsTheNotificationAndSaysSo() throws Exception {
        retrieve(notificationInd("/mms/missing"));

        NotificationManager nm = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 100 && shadowOf(nm).getNotification(
                MessagingNotification.DOWNLOAD_FAILED_NOTIFICATION_ID) == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(shadowOf(nm).getNotification(
                MessagingNotification.DOWNLOAD_FAILED_NOTIFICATION_ID));
        assertEquals(true, waitFor(130, 1));
        Cursor c = mms(132);
        assertEquals(0, c.getCount());
        c.close();
    }
}
