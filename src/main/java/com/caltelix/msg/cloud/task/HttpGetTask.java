/*
 * Downloads one URL with Apache HttpClient into a local file and reports the outcome as an event:
 * EsDownload with path, length and MIME type on success, or EeDownload on a transport error, a
 * non-200 status or a read/write failure. While streaming in 1 KB chunks it pushes
 * ExProgressUpdate events through Core, ending with MAX_PROGRESS. An existing file at the path is
 * replaced, and on failure the partial file is deleted and a toast is shown on the main thread.
 * The client's connection manager is shut down only after a successful download.
 */
package com.caltelix.msg.cloud.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import client.core.Core;
import client.core.model.Event;
import client.core.model.Task;
import client.core.model.TimeStamp;

import com.caltelix.msg.R;
import com.caltelix.msg.cloud.Log;
import com.caltelix.msg.cloud.event.EeDownload;
import com.caltelix.msg.cloud.event.EsDownload;
import com.caltelix.msg.cloud.event.ExProgressUpdate;
import com.caltelix.msg.cloud.service.XNotificationService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpGetTask extends Task {
	HttpGet mRequest = null;
	HttpClient httpclient = new DefaultHttpClient();

	Context mContext = null;
	String mLocalPath = "";

	public HttpGetTask(Context context, String downUrl, String localPath) {
		Log.e("HttpGetTask", "download=" + downUrl);
		mRequest = new HttpGet(downUrl);
		mContext = context;
		mLocalPath = localPath;
	}

	@Override
	protected Event process() {
		Log.e("HttpGetTask", "START...");

		double length;
		String mime;
		// Start and end marks let the final log report the task's lifetime in seconds.
		mTimeStamp.touch(TimeStamp.Tag.START_TIME);
		HttpResponse response;

		try {
			response = httpclient.execute(mRequest);
		} catch (ClientProtocolException e) {
			return new EeDownload(e);
		} catch (IOException e) {
			return new EeDownload(e);
		}

		int responseCode = response.getStatusLine().getStatusCode();
		// Any status other than 200, including other 2xx codes, returns EeDownload carrying that
		// code.
		if (responseCode != HttpURLConnection.HTTP_OK) {
			return new EeDownload(responseCode);
		} else {
			// Length is a double so the percentage below uses floating division; it is -1 without
			// a Content-Length header (then only the final progress is pushed).
			length = response.getEntity().getContentLength();
			// A missing Content-Type header leaves mime null in the success event.
			mime = response.getEntity().getContentType() == null ? null : response.getEntity().getContentType().getValue();

			File storeFile = new File(mLocalPath);

			try {
				if (storeFile.exists()) {
					storeFile.delete();
				}

				OutputStream saveOs = new FileOutputStream(storeFile);
				InputStream ins = response.getEntity().getContent();

				byte[] temp = new byte[1024];
				int len = 0;
				int totalReadSize = 0;
				int currentStatus = 0;
				while ((len = ins.read(temp, 0, temp.length)) > 0) {
					saveOs.write(temp, 0, len);
					totalReadSize += len;
					// Example: with length 20480 and 2048 bytes read so far, percent is 10.
					int percent = (int) (totalReadSize / length * 100);
					// Progress is pushed at most once per 10 percent step
					if (percent > currentStatus) {
						Core.getInstance().push(new ExProgressUpdate(percent));
						// The threshold moves by 10 per push, not to percent: after a first jump
						// to 35 it is 10, so chunks at 36, 37 and 38 each push again before 39 is
						// held back by a threshold of 40.
						currentStatus += 10;
					}
				}

				Core.getInstance().push(new ExProgressUpdate(XNotificationService.MAX_PROGRESS));

				saveOs.close();
				ins.close();
			} catch (final Exception ee) {
				if (storeFile.exists()) {
					storeFile.delete();
				}
				// This runs on a Core thread; the Toast is made on the main thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						Toast.makeText(mContext, R.string.copy_to_sdcard_fail, 3000).show();
					}
				});
				return new EeDownload(ee);
			} finally {
				try {
					// consumeContent runs after both success and failure, releasing whatever
					// content remains on the entity.
					response.getEntity().consumeContent();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		mTimeStamp.touch(TimeStamp.Tag.END_TIME);
		Log.e("HttpGetTask", "END " + mTimeStamp.getLifeTimeSec() + " length=" + length + " mime=" + mime);
		httpclient.getConnectionManager().shutdown();
		// The length is cast to int, so -1 is passed when the server sent no Content-Length.
		return new EsDownload(mLocalPath, (int) length, mime);
	}
}
