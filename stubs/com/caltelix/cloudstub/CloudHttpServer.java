/*
 * Stand-in for the download side of the app's cloud server: the JDK's HTTP server on 127.0.0.1
 * (a free port) serving what a run puts in it (theme pictures, release files), each with its
 * Content-Length and Content-Type, and 404 for anything else. It keeps the paths asked for.
 */
package com.caltelix.cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudHttpServer {
	private HttpServer mServer;
	private final Map<String, byte[]> mBodies = new HashMap<String, byte[]>();
	private final Map<String, String> mTypes = new HashMap<String, String>();
	private final List<String> mRequests = new ArrayList<String>();

	public void start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				byte[] body;
				String type;
				synchronized (CloudHttpServer.this) {
					mRequests.add(path);
					body = mBodies.get(path);
					type = mTypes.get(path);
				}
				if (body == null) {
					ex.sendResponseHeaders(404, -1);
				} else {
					ex.getResponseHeaders().set("Content-Type", type);
					ex.sendResponseHeaders(200, body.length);
					OutputStream os = ex.getResponseBody();
					os.write(body);
					os.close();
				}
				ex.close();
			}
		});
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Serves the bytes under the path (e.g. "/themes/a.png") and returns its URL. */
	public synchronized String put(String path, String contentType, byte[] body) {
		mBodies.put(path, body);
		mTypes.put(path, contentType);
		return url(path);
	}

	public String url(String path) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
	}

	public synchronized List<String> getRequests() {
		return new ArrayList<String>(mRequests);
	}
}
