/*
 * Stand-in for the app's cloud server (XMPP), which can't be had: a small XMPP server on 127.0.0.1
 * (a free port) that Smack 3.2.1 can use. It speaks the stream, SASL PLAIN, in-band registration
 * (jabber:iq:register, issuing a new uid), bind, session and an empty roster, and answers the app's
 * own namespaces (com:caltelix:*) from what a run gives it: releases per release type, language
 * releases, themes. It keeps what the app sends (registrations, device info, settings, feedback,
 * logs, release-type requests) for the run to read. A run can make one namespace answer an error
 * or not answer at all. The app reaches it through its own setting only (default pref
 * config_server "127.0.0.1:PORT" with the marker file that LocalStorage checks).
 */
package com.caltelix.cloudstub;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.util.Base64;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

public class CloudServer {
	public static final String NS_INFO = "com:caltelix:us:info";
	public static final String NS_SETTING = "com:caltelix:us:setting";
	public static final String NS_VERSION = "com:caltelix:version";
	public static final String NS_LANG_VERSION = "com:caltelix:lang:version";
	public static final String NS_PREVIEW = "com:caltelix:service:preview";
	public static final String NS_FEEDBACK = "com:caltelix:sms:feedback";
	public static final String NS_LOG = "com:caltelix:service:uploadLog";
	public static final String NS_PARTICIPATION = "com:caltelix:participation";
	public static final String NS_REGISTER = "jabber:iq:register";

	private static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
	private static final String NS_BIND = "urn:ietf:params:xml:ns:xmpp-bind";
	private static final String NS_SESSION = "urn:ietf:params:xml:ns:xmpp-session";
	private static final String NS_ROSTER = "jabber:iq:roster";

	/** One thing the app sent, as the server read it: who sent it and its fields. */
	public static class Received {
		public final String uid;
		public final Map<String, String> fields = new LinkedHashMap<String, String>();

		Received(String uid) {
			this.uid = uid;
		}
	}

	private ServerSocket mServerSocket;
	private final List<Socket> mSockets = Collections.synchronizedList(new ArrayList<Socket>());
	private int mNextUid = 10001;
	private int mNextStreamId = 1;

	private final Map<String, String> mPasswords = new HashMap<String, String>();
	private final Map<String, Integer> mReleaseTypes = new HashMap<String, Integer>();
	private final Map<Integer, String> mReleases = new HashMap<Integer, String>();
	private final Map<String, String> mLangReleases = new HashMap<String, String>();
	private final List<String> mThemes = new ArrayList<String>();
	private final Map<String, List<Received>> mReceived = new HashMap<String, List<Received>>();
	private final Set<String> mErrorNamespaces = new HashSet<String>();
	private final Set<String> mSilentNamespaces = new HashSet<String>();

	public synchronized void start() throws IOException {
		mServerSocket = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread("cloudstub-accept") {
			public void run() {
				while (true) {
					final Socket s;
					try {
						s = mServerSocket.accept();
					} catch (IOException e) {
						return;
					}
					mSockets.add(s);
					new Thread("cloudstub-session") {
						public void run() {
							try {
								new Session(s).run();
							} catch (Exception e) {
								// the client went away or sent what no XMPP client sends
							} finally {
								close(s);
							}
						}
					}.start();
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return mServerSocket.getLocalPort();
	}

	/** The value for the app's config_server setting. */
	public String getAddress() {
		return "127.0.0.1:" + getPort();
	}

	public void stop() {
		close(mServerSocket);
		synchronized (mSockets) {
			for (Socket s : mSockets) {
				close(s);
			}
		}
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null) c.close();
		} catch (IOException e) {
		}
	}

	// ---- what a run gives the server

	/** The release answered to users of that release type (0 is stable). */
	public synchronized void setRelease(int type, String version, String note, String url, int buildId) {
		mReleases.put(type, "<version>" + esc(version) + "</version>"
				+ "<releaseNote>" + Base64.encodeBytes(note.getBytes()) + "</releaseNote>"
				+ "<URL>" + esc(url) + "</URL>"
				+ "<buildId>" + buildId + "</buildId>"
				+ "<versionType>" + type + "</versionType>");
	}

	/** The release answered to clients whose language is that name (e.g. "en_us"). */
	public synchronized void setLanguageRelease(String language, String version, String note, long date, String url,
			int buildId) {
		mLangReleases.put(language, "<language>" + esc(language) + "</language>"
				+ "<version>" + esc(version) + "</version>"
				+ "<releaseNote>" + esc(note) + "</releaseNote>"
				+ "<releaseDate>" + date + "</releaseDate>"
				+ "<URL>" + esc(url) + "</URL>"
				+ "<buildId>" + buildId + "</buildId>");
	}

	/** Adds a theme to the preview list; the url lists are separated by spaces. */
	public synchronized void addTheme(String pkg, String name, String version, int buildId, String downloadUrl,
			String thumbnailUrls, String detailPicUrls) {
		mThemes.add("<url><service>" + esc(pkg) + "</service>"
				+ "<downloadUrl>" + esc(downloadUrl) + "</downloadUrl>"
				+ "<thumbnailsUrl>" + esc(thumbnailUrls) + "</thumbnailsUrl>"
				+ "<detailPicUrl>" + esc(detailPicUrls) + "</detailPicUrl>"
				+ "<version>" + esc(version) + "</version>"
				+ "<buildId>" + buildId + "</buildId>"
				+ "<name>" + esc(name) + "</name></url>");
	}

	/** From now on the namespace is answered with an error (internal-server-error). */
	public synchronized void answerError(String namespace) {
		mErrorNamespaces.add(namespace);
	}

	/** From now on requests in the namespace get no answer. */
	public synchronized void ignore(String namespace) {
		mSilentNamespaces.add(namespace);
	}

	// ---- what the server keeps

	public synchronized List<String> getUids() {
		return new ArrayList<String>(mPasswords.keySet());
	}

	public synchronized String getPassword(String uid) {
		return mPasswords.get(uid);
	}

	public synchronized int getReleaseType(String uid) {
		Integer type = mReleaseTypes.get(uid);
		return type == null ? 0 : type;
	}

	/**
	 * What arrived in a namespace, oldest first. Base64 fields (feedback content and email,
	 * settingName, participation email) are decoded; a log upload gives one entry per content
	 * (fields type and content).
	 */
	public synchronized List<Received> getReceived(String namespace) {
		List<Received> list = mReceived.get(namespace);
		return list == null ? new ArrayList<Received>() : new ArrayList<Received>(list);
	}

	private synchronized Received keep(String namespace, String uid) {
		List<Received> list = mReceived.get(namespace);
		if (list == null) {
			list = new ArrayList<Received>();
			mReceived.put(namespace, list);
		}
		Received r = new Received(uid);
		list.add(r);
		return r;
	}

	private static String esc(String s) {
		return s == null ? "" : StringUtils.escapeForXML(s);
	}

	private static String decode(String b64) {
		if (b64 == null) return null;
		byte[] bytes = Base64.decode(b64);
		return bytes == null ? null : new String(bytes);
	}

	/** An element read from the stream: its name, namespace, attributes, text and children. */
	static class El {
		String name;
		String ns;
		Map<String, String> attrs = new HashMap<String, String>();
		StringBuilder text = new StringBuilder();
		List<El> children = new ArrayList<El>();

		El child(String n) {
			for (El c : children) {
				if (c.name.equals(n)) return c;
			}
			return null;
		}

		String childText(String n) {
			El c = child(n);
			return c == null ? null : c.content();
		}

		/** The text, or the markup of the children when there are any. */
		String content() {
			if (children.isEmpty()) return text.toString().trim();
			StringBuilder sb = new StringBuilder();
			for (El c : children) {
				c.write(sb);
			}
			return sb.toString();
		}

		void write(StringBuilder sb) {
			sb.append('<').append(name);
			for (Map.Entry<String, String> a : attrs.entrySet()) {
				sb.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
			}
			sb.append('>').append(esc(text.toString()));
			for (El c : children) {
				c.write(sb);
			}
			sb.append("</").append(name).append('>');
		}
	}

	private static El read(XmlPullParser p) throws Exception {
		El e = new El();
		e.name = p.getName();
		e.ns = p.getNamespace();
		for (int i = 0; i < p.getAttributeCount(); i++) {
			e.attrs.put(p.getAttributeName(i), p.getAttributeValue(i));
		}
		while (true) {
			int ev = p.next();
			if (ev == XmlPullParser.START_TAG) {
				e.children.add(read(p));
			} else if (ev == XmlPullParser.TEXT) {
				e.text.append(p.getText());
			} else if (ev == XmlPullParser.END_TAG) {
				return e;
			} else if (ev == XmlPullParser.END_DOCUMENT) {
				throw new IOException("stream ended inside " + e.name);
			}
		}
	}

	/** One client connection. */
	private class Session {
		private final Reader mReader;
		private final Writer mWriter;
		private String mDomain = "127.0.0.1";
		private String mUid = null;

		Session(Socket s) throws IOException {
			mReader = new InputStreamReader(s.getInputStream(), "UTF-8");
			mWriter = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
		}

		private XmlPullParser newParser() throws Exception {
			XmlPullParser p = new MXParser();
			p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			p.setInput(mReader);
			return p;
		}

		void run() throws Exception {
			XmlPullParser p = newParser();
			while (true) {
				int ev = p.next();
				if (ev == XmlPullParser.START_TAG) {
					if ("stream".equals(p.getName())) {
						openStream(p);
					} else if (handle(read(p))) {
						// SASL success: the client opens a new stream on the same socket
						p = newParser();
					}
				} else if (ev == XmlPullParser.END_TAG && "stream".equals(p.getName())) {
					send("</stream:stream>");
					return;
				} else if (ev == XmlPullParser.END_DOCUMENT) {
					return;
				}
			}
		}

		private void send(String xml) throws IOException {
			synchronized (mWriter) {
				mWriter.write(xml);
				mWriter.flush();
			}
		}

		private void openStream(XmlPullParser p) throws IOException {
			String to = p.getAttributeValue(null, "to");
			if (to != null && to.length() > 0) mDomain = to;
			int id;
			synchronized (CloudServer.this) {
				id = mNextStreamId++;
			}
			StringBuilder sb = new StringBuilder();
			sb.append("<?xml version='1.0'?><stream:stream xmlns='jabber:client'"
					+ " xmlns:stream='http://etherx.jabber.org/streams' id='cloudstub").append(id)
					.append("' from='").append(esc(mDomain)).append("' version='1.0'>");
			sb.append("<stream:features>");
			if (mUid == null) {
				sb.append("<mechanisms xmlns='" + NS_SASL + "'><mechanism>PLAIN</mechanism></mechanisms>");
				sb.append("<register xmlns='http://jabber.org/features/iq-register'/>");
			} else {
				sb.append("<bind xmlns='" + NS_BIND + "'/><session xmlns='" + NS_SESSION + "'/>");
			}
			sb.append("</stream:features>");
			send(sb.toString());
		}

		/** Returns true when the stream restarts (after a SASL success). */
		private boolean handle(El e) throws IOException {
			if ("auth".equals(e.name) && NS_SASL.equals(e.ns)) {
				return auth(e);
			}
			if ("iq".equals(e.name)) {
				iq(e);
			}
			// presence and messages need nothing from this server
			return false;
		}

		private boolean auth(El e) throws IOException {
			String uid = null;
			boolean ok = false;
			if ("PLAIN".equals(e.attrs.get("mechanism"))) {
				String plain = decode(e.text.toString().trim());
				String[] parts = plain == null ? new String[0] : plain.split("\u0000", -1);
				if (parts.length == 3) {
					uid = parts[1];
					synchronized (CloudServer.this) {
						String pw = mPasswords.get(uid);
						ok = pw != null && pw.equals(parts[2]);
					}
				}
			}
			if (!ok) {
				send("<failure xmlns='" + NS_SASL + "'><not-authorized/></failure>");
				return false;
			}
			mUid = uid;
			send("<success xmlns='" + NS_SASL + "'/>");
			return true;
		}

		private void iq(El iq) throws IOException {
			String id = iq.attrs.get("id");
			String type = iq.attrs.get("type");
			El q = iq.children.isEmpty() ? null : iq.children.get(0);
			String ns = q == null ? "" : q.ns;
			if (!"get".equals(type) && !"set".equals(type)) {
				return; // results and errors from the client
			}
			synchronized (CloudServer.this) {
				if (mSilentNamespaces.contains(ns)) return;
				if (mErrorNamespaces.contains(ns)) {
					error(id, "wait", "internal-server-error", "500");
					return;
				}
			}
			if (NS_REGISTER.equals(ns)) {
				register(id, type, q);
			} else if (NS_BIND.equals(ns) && mUid != null) {
				String res = q.childText("resource");
				result(id, "<bind xmlns='" + NS_BIND + "'><jid>" + esc(mUid + "@" + mDomain + "/" + res)
						+ "</jid></bind>");
			} else if (NS_SESSION.equals(ns) && mUid != null) {
				result(id, "");
			} else if (NS_ROSTER.equals(ns) && mUid != null) {
				result(id, "<query xmlns='" + NS_ROSTER + "'/>");
			} else if (ns.startsWith("com:caltelix:") && mUid != null) {
				caltelix(id, type, ns, q);
			} else if (mUid == null) {
				error(id, "auth", "not-authorized", "401");
			} else {
				error(id, "cancel", "service-unavailable", "503");
			}
		}

		private void register(String id, String type, El q) throws IOException {
			if ("get".equals(type)) {
				result(id, "<query xmlns='" + NS_REGISTER + "'><instructions>Choose a password</instructions>"
						+ "<username/><password/></query>");
				return;
			}
			String password = q.childText("password");
			if (password == null || password.length() == 0) {
				error(id, "modify", "not-acceptable", "406");
				return;
			}
			String uid;
			synchronized (CloudServer.this) {
				uid = String.valueOf(mNextUid++);
				mPasswords.put(uid, password);
			}
			Received r = keep(NS_REGISTER, uid);
			for (El c : q.children) {
				r.fields.put(c.name, c.content());
			}
			result(id, "<query xmlns='" + NS_REGISTER + "'><username>" + uid + "</username></query>");
		}

		private void caltelix(String id, String type, String ns, El q) throws IOException {
			String reply = null;
			if ("get".equals(type)) {
				synchronized (CloudServer.this) {
					if (NS_VERSION.equals(ns)) {
						Integer relType = mReleaseTypes.get(mUid);
						String rel = mReleases.get(relType == null ? 0 : relType);
						reply = rel == null ? "" : rel;
					} else if (NS_LANG_VERSION.equals(ns)) {
						String rel = mLangReleases.get(languageOf(q));
						reply = rel == null ? "" : rel;
					} else if (NS_PREVIEW.equals(ns) && "theme".equals(q.childText("type"))) {
						StringBuilder sb = new StringBuilder();
						for (String t : mThemes) {
							sb.append(t);
						}
						reply = sb.toString();
					}
				}
			} else {
				reply = keepSet(ns, q);
			}
			if (reply == null) {
				error(id, "cancel", "feature-not-implemented", "501");
			} else {
				result(id, "<query xmlns='" + ns + "'>" + reply + "</query>");
			}
		}

		/** The name of the language plugin a version request names. */
		private String languageOf(El q) {
			El lang = q.child("language");
			if (lang == null) return null;
			El plugin = lang.child("plugin");
			return plugin == null ? lang.content() : plugin.attrs.get("name");
		}

		/** Keeps what a SET carries; returns the reply's content, or null for an unknown namespace. */
		private String keepSet(String ns, El q) {
			if (NS_LOG.equals(ns)) {
				El contents = q.child("contents");
				if (contents != null) {
					for (El c : contents.children) {
						Received r = keep(ns, mUid);
						r.fields.put("type", c.attrs.get("type"));
						r.fields.put("content", c.text.toString().trim());
					}
				}
				return "";
			}
			if (!NS_INFO.equals(ns) && !NS_SETTING.equals(ns) && !NS_FEEDBACK.equals(ns)
					&& !NS_PARTICIPATION.equals(ns)) {
				return null;
			}
			Received r = keep(ns, mUid);
			for (El c : q.children) {
				String value = c.content();
				if (NS_FEEDBACK.equals(ns) || "settingName".equals(c.name) || "email".equals(c.name)) {
					value = decode(value);
				}
				r.fields.put(c.name, value);
			}
			if (NS_PARTICIPATION.equals(ns)) {
				synchronized (CloudServer.this) {
					mReleaseTypes.put(mUid, Integer.valueOf(r.fields.get("userType").trim()));
				}
			}
			return "";
		}

		private void result(String id, String child) throws IOException {
			send("<iq type='result' id='" + esc(id) + "'" + to() + " from='" + esc(mDomain) + "'>" + child + "</iq>");
		}

		private void error(String id, String type, String condition, String code) throws IOException {
			send("<iq type='error' id='" + esc(id) + "'" + to() + " from='" + esc(mDomain) + "'>"
					+ "<error code='" + code + "' type='" + type + "'><" + condition
					+ " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
		}

		private String to() {
			return mUid == null ? "" : " to='" + esc(mUid + "@" + mDomain) + "'";
		}
	}
}
