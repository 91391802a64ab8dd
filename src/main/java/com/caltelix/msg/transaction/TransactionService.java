/*
 * Runs each start request on one HandlerThread, so transactions execute one at a time and off the
 * main thread. onStartCommand wraps the intent together with its start id in a Message.
 * handleMessage dispatches type 1 to retrieve and always calls stopSelf with that id. retrieve
 * reads the content location from the notification row, downloads the body with httpGet, and
 * parses it as a PDU. It then persists the PDU to the MMS inbox and deletes the notification.
 * onCreate must build the handler before any start request is posted, and onDestroy ends the
 * worker's looper.
 */
package com.caltelix.msg.transaction;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Telephony;
import android.util.Log;

import com.caltelix.google.android.mms.MmsException;
import com.caltelix.google.android.mms.pdu.GenericPdu;
import com.caltelix.google.android.mms.pdu.PduHeaders;
import com.caltelix.google.android.mms.pdu.PduParser;
import com.caltelix.google.android.mms.pdu.PduPersister;
import com.caltelix.msg.MmsConfig;
import com.caltelix.msg.util.SqliteWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs MMS transactions on a worker thread. Type 1 (retrieve; extra "uri" = the MMS notification
 * in content://mms): the message is fetched from the notification's content location at the
 * message centre, stored in the MMS inbox, and the notification row is removed; a failure raises
 * the download-failed notification and leaves the notification row for another try.
 */
public class TransactionService extends Service {
    /**
     * Compared with the intent's "type" extra in handleMessage.
     */
    public static final int RETRIEVE_TRANSACTION = 1;

    private static final String TAG = "TransactionService";

    private Looper mServiceLooper;
    private Handler mServiceHandler;

    @Override
    public void onCreate() {
        // A single worker thread serves all requests, so a slow download delays the ones queued
        // behind it.
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new Handler(mServiceLooper) {
            @Override
            public void handleMessage(Message msg) {
                Intent intent = (Intent) msg.obj;
                try {
                    // A missing type extra reads as -1 and is logged as unknown.
                    if (intent.getIntExtra("type", -1) == RETRIEVE_TRANSACTION) {
                        String uri = intent.getStringExtra("uri");
                        // Without a uri extra nothing runs, but the finally block still stops this
                        // start id.
                        if (uri != null) {
                            retrieve(Uri.parse(uri));
                        }
                    } else {
                        Log.w(TAG, "unknown transaction: " + intent);
                    }
                } finally {
                    // stopSelf(startId) stops the service only if startId is the newest one. With
                    // starts 1 and 2 queued, finishing 1 keeps the service alive, and finishing 2
                    // stops it.
                    stopSelf(msg.arg1);
                }
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no work, so that start is closed at once.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
        // Not restarted if killed; the notification row stays in place for a later retrieve.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper ends the worker thread and drops any messages still queued.
        mServiceLooper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Returns the stored message's uri, or null when the download failed. */
    Uri retrieve(Uri notificationUri) {
        Log.v(TAG, "retrieve: " + notificationUri);
        // Missing location, HTTP, parse and persist errors all end in the same catch block.
        try {
            String contentLocation = getContentLocation(notificationUri);
            if (contentLocation == null) {
                throw new MmsException("no content location in " + notificationUri);
            }
            byte[] data = httpGet(contentLocation);
            GenericPdu pdu = new PduParser(data).parse();
            // A null result or any other PDU type, such as another notification, counts as a
            // failed download.
            if (pdu == null || pdu.getMessageType() != PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF) {
                throw new MmsException("no retrieve-conf from " + contentLocation);
            }
            // Persisted before the notification is deleted; if persisting throws, the notification
            // row survives for another try.
            Uri msgUri = PduPersister.getPduPersister(this).persist(pdu,
                    Telephony.Mms.Inbox.CONTENT_URI);
            SqliteWrapper.delete(this, notificationUri, null, null);
            Log.v(TAG, "retrieved " + notificationUri + " as " + msgUri);
            return msgUri;
        } catch (Exception e) {
            Log.e(TAG, "retrieve failed: " + notificationUri, e);
            MessagingNotification.notifyDownloadFailed(this);
            return null;
        }
    }

    private String getContentLocation(Uri uri) {
        Cursor cursor = SqliteWrapper.query(this, uri,
                new String[] { Telephony.Mms.CONTENT_LOCATION }, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first row is read; no row gives null, which retrieve turns into an
            // MmsException.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private byte[] httpGet(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Both the connect and read timeouts are 60 seconds.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("Accept", "*/*, application/vnd.wap.mms-message");
            int status = connection.getResponseCode();
            // Any status other than 200, for example 404, aborts the download.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                // The size is checked after each chunk of up to 4096 bytes. With a limit of
                // 300000, a 300001-byte body throws once its last chunk is written.
                if (out.size() > MmsConfig.getMaxMessageSize()) {
                    throw new IOException("MMS larger than " + MmsConfig.getMaxMessageSize());
                }
            }
            in.close();
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
