/*
 * Checks that HttpGetTask still saves a download when the server sends no Content-Length. A
 * one-shot local socket answers a single request with an HTTP/1.0 reply and then closes, so the
 * body ends with the connection. The test then checks the returned event and the saved file's
 * bytes.
 */
package com.caltelix.msg.cloud.task;

import static org.junit.Assert.assertEquals;

import client.core.model.Event;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.cloud.event.EsDownload;

import java.io.File;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** A server that sends no Content-Length (the body ends with the connection) still gives the file. */
@RunWith(AppTestRunner.class)
public class HttpGetTaskTest {

	@Test
	public void aDownloadWithoutContentLengthIsSaved() throws Exception {
		// Port 0 lets the system pick a free port, which is read back with getLocalPort for the
		// url. A backlog of 1 is enough for the single connection.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread answer = new Thread() {
			public void run() {
				try {
					Socket s = server.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					// readLine returns an empty string at the blank line that ends the request
					// headers. A null there, from a connection dropped early, throws and ends the
					// thread through the catch.
					while (in.readLine().length() > 0) {
						// reads the request up to its blank line
					}
					OutputStream out = s.getOutputStream();
					// The reply has no Content-Length header, so under HTTP/1.0 the socket close
					// is what marks the end of the nine-byte body "no length".
					out.write("HTTP/1.0 200 OK\r\nContent-Type: image/png\r\n\r\nno length".getBytes());
					s.close();
				} catch (Exception e) {
				}
			}
		};
		answer.start();
		File to = new File(RuntimeEnvironment.getApplication().getCacheDir(), "t.png");
		// call runs the download on the test thread. It can only finish reading once the answer
		// thread has closed its socket.
		Event ev = new HttpGetTask(RuntimeEnvironment.getApplication(),
				"http://127.0.0.1:" + server.getLocalPort() + "/t.png", to.getPath()).call();
		server.close();
		// The event itself is the assertion message, so a failure shows which other event came
		// back.
		assertEquals(String.valueOf(ev), EsDownload.class, ev.getClass());
		assertEquals("no length", new String(Files.readAllBytes(to.toPath())));
	}
}
