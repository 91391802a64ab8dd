/*
 * Tests MMS download end to end against a local HTTP server. setUp composes a retrieve-conf PDU
 * with one text part and serves it at /mms/1 on a port the system picks. notificationInd stores a
 * notification row in the phone's MMS Inbox that points at that server, and the app's
 * TransactionService fetches it. The first test drives the whole path from the inbox list's
 * download dialog to opening the stored message. The second starts the service directly on a path
 * with no handler, then checks the failure notification and that the notification row stays; both
 * tests poll because the download finishes off the main thread.
 */
package com.caltelix.msg.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.widget.CursorAdapter;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.provider.MessageSummary;
import com.caltelix.msg.provider.ProviderTests;
import com.caltelix.msg.ui.ScreenTests;
import com.caltelix.msg.ui.ViewMmsActivity;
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
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The message centre is the JDK's HTTP server on 127.0.0.1 serving a retrieve-conf PDU. */
@RunWith(AppTestRunner.class)
public class TransactionServiceTest {
    private Context mContext;
    private HttpServer mServer;
    /**
     * Bytes of the composed PDU, built again in each setUp and written whole by the /mms/1
     * handler.
     */
    private byte[] mRetrieveConf;

    @Before
    public void setUp() throws Exception {
        mContext = ScreenTests.setUp();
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
        // The PDU is encoded before the server starts, so the handler always has the array; its
        // length becomes the fixed Content-Length of the response.
        mRetrieveConf = new PduComposer(mContext, conf).make();

        // Port 0 lets the system choose a free port, which notificationInd reads back through
        // getAddress; a backlog of 0 takes the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this context is registered, so a request for another path such as /mms/missing
        // matches none and the server answers 404.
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
    public void tearDown() throws Exception {
        // stop(0) closes the listener at once without waiting for open exchanges, and runs before
        // the shared screen teardown.
        mServer.stop(0);
        ScreenTests.tearDown();
    }

    /**
     * Inserts a phone MMS row of type 130 whose content location is this test's server plus the
     * given path; its transaction id equals the one set in the PDU. The returned URI's last
     * segment is the row id.
     */
    private Uri notificationInd(String path) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Mms.MESSAGE_TYPE, 130);
        values.put(Telephony.Mms.CONTENT_LOCATION,
                "http://127.0.0.1:" + mServer.getAddress().getPort() + path);
        values.put(Telephony.Mms.TRANSACTION_ID, "T1");
        return mContext.getContentResolver().insert(Telephony.Mms.Inbox.CONTENT_URI, values);
    }

    /**
     * Phone MMS rows of one message type, with the id in column 0 and the subject in column 1; the
     * caller closes the cursor.
     */
    private Cursor mms(int messageType) {
        return mContext.getContentResolver().query(Telephony.Mms.CONTENT_URI,
                new String[] { Telephony.Mms._ID, Telephony.Mms.SUBJECT }, "m_type = ?",
                new String[] { String.valueOf(messageType) }, null);
    }

    /**
     * Starts TransactionService without the list screens: buildService creates it and delivers a
     * single start command with start id 1, carrying the notification's URI as a string.
     */
    private void retrieve(Uri ind) throws Exception {
        Intent intent = new Intent(mContext, TransactionService.class);
        intent.putExtra("uri", ind.toString());
        intent.putExtra("type", 1);
        Robolectric.buildService(TransactionService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s), for exactly count rows of the type, idling
     * the main looper between tries so posted work runs. It returns false on timeout instead of
     * throwing. Because the match is exact, waitFor(130, 0) keeps polling while any notification
     * row remains.
     */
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

    /**
     * From the start: the notification in the Inbox folder is tapped and Download chosen; the
     * message centre's MMS replaces it, is listed once and opens from the list.
     */
    @Test
    public void notificationIsRetrievedFromTheMessageCentreAndStored() throws Exception {
        String ind = notificationInd("/mms/1").getLastPathSegment();
        // mmsRows with tap true both checks that the notification's row is the only MMS row listed
        // and taps it, which brings up the alert dialog clicked next.
        ListActivity inbox = (ListActivity) ScreenTests.openFolder(ScreenTests.start(), 1);
        assertEquals(ind + " ", mmsRows(inbox, true));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenTests.settle();

        // Both counts are polled because retrieval runs off the main thread: one stored message of
        // type 132 must appear and no type-130 row may remain.
        assertEquals(true, waitFor(132, 1));
        assertEquals(true, waitFor(130, 0));
        Cursor c = mms(132);
        c.moveToFirst();
        assertEquals("Holiday", c.getString(1));
        // The stored message's id, which the list's mid column, the summary row and the opened
        // screen's data URI are all compared with.
        String mid = c.getString(0);
        c.close();
        // the app's copy of the phone's messages follows 500 ms after their change
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Up to 100 rounds of settle plus 20 ms until the list shows only the new message; the
        // assert after the loop reports the last state if it never does.
        for (int i = 0; i < 100 && !(mid + " ").equals(mmsRows(inbox, false)); i++) {
            ScreenTests.settle();
            Thread.sleep(20);
        }
        assertEquals(mid + " ", mmsRows(inbox, false));
        // The expected dump holds a single MMS summary row for this id, so the message was copied
        // into the app's summary once.
        assertEquals("mid=" + mid + " \n",
                ProviderTests.dump(MessageSummary.CONTENT_URI, new String[] { "mid" }, "type = 2"));
        // Tapping the row starts the viewer, and ScreenTests.next hands back that started screen.
        mmsRows(inbox, true);
        Activity opened = ScreenTests.next();
        assertEquals(ViewMmsActivity.class, opened.getClass());
        assertEquals(mid, opened.getIntent().getData().getLastPathSegment());
        String texts = ScreenTests.texts(opened);
        assertTrue(texts, texts.contains("greetings from the sea"));
    }

    /** The message ids of the list's MMS rows (summary type 2); taps them when asked. */
    private static String mmsRows(ListActivity list, boolean tap) {
        CursorAdapter adapter = (CursorAdapter) list.getListAdapter();
        Cursor c = adapter.getCursor();
        StringBuilder mids = new StringBuilder();
        // A list whose cursor is still null yields an empty string instead of throwing.
        for (int i = 0; c != null && i < adapter.getCount(); i++) {
            c.moveToPosition(i);
            // Rows of other types are skipped but keep their positions, so i stays the adapter
            // position.
            if (c.getInt(c.getColumnIndex("type")) == 2) {
                mids.append(c.getString(c.getColumnIndex("mid"))).append(' ');
                if (tap) {
                    // as the list does, whose id lookup puts the adapter's cursor on the row
                    list.getListView().performItemClick(null, i + list.getListView().getHeaderViewsCount(),
                            adapter.getItemId(i));
                }
            }
        }
        return mids.toString();
    }

    @Test
    public void failedDownloadKeepsTheNotificationAndSaysSo() throws Exception {
        // No context serves this path, so the download gets a 404.
        retrieve(notificationInd("/mms/missing"));

        NotificationManager nm = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls the shadowed NotificationManager up to 100 times at 50 ms; the assert after the
        // loop fails if the failure notification never appears.
        for (int i = 0; i < 100 && shadowOf(nm).getNotification(
                MessagingNotification.DOWNLOAD_FAILED_NOTIFICATION_ID) == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(shadowOf(nm).getNotification(
                MessagingNotification.DOWNLOAD_FAILED_NOTIFICATION_ID));
        // The notification row must still be there, and no type-132 message may have been stored.
        assertEquals(true, waitFor(130, 1));
        Cursor c = mms(132);
        assertEquals(0, c.getCount());
        c.close();
    }
}
