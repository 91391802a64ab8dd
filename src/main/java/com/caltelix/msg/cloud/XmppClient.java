/*
 * Wraps a single Smack XMPPConnection in a lazily created singleton and turns each cloud request
 * into an event object. connect() opens the connection on demand, and login() reuses the
 * connection when it is already authenticated as the same user. Each request builds a packet and
 * sends it through send(), or through sendAndWait() directly for registration. It then maps the
 * reply, or the XMPPException it catches, to its own pair of events, so callers never see the
 * exception. The static block registers the reply parsers before any connection is made.
 */
package com.caltelix.msg.cloud;

import android.text.TextUtils;

import client.core.model.Event;

import com.caltelix.msg.cloud.data.CaltelixLog;
import com.caltelix.msg.cloud.data.Feedback;
import com.caltelix.msg.cloud.data.Settings;
import com.caltelix.msg.cloud.event.EeBackupUserSettings;
import com.caltelix.msg.cloud.event.EeFeedback;
import com.caltelix.msg.cloud.event.EeGetThemes;
import com.caltelix.msg.cloud.event.EeLanguageVersionCheck;
import com.caltelix.msg.cloud.event.EeRegister;
import com.caltelix.msg.cloud.event.EeReportDeviceStatus;
import com.caltelix.msg.cloud.event.EeRequestVersionType;
import com.caltelix.msg.cloud.event.EeSendMrBeanMsg;
import com.caltelix.msg.cloud.event.EeUploadLog;
import com.caltelix.msg.cloud.event.EeVersionCheck;
import com.caltelix.msg.cloud.event.EsBackupUserSettings;
import com.caltelix.msg.cloud.event.EsFeedback;
import com.caltelix.msg.cloud.event.EsGetThemes;
import com.caltelix.msg.cloud.event.EsLanguageVersionCheck;
import com.caltelix.msg.cloud.event.EsRegister;
import com.caltelix.msg.cloud.event.EsReportDeviceStatus;
import com.caltelix.msg.cloud.event.EsRequestVersionType;
import com.caltelix.msg.cloud.event.EsSendMrBeanMsg;
import com.caltelix.msg.cloud.event.EsUploadLog;
import com.caltelix.msg.cloud.event.EsVersionCheck;
import com.caltelix.msg.cloud.packet.CaltelixBackupUserSettingsPacket;
import com.caltelix.msg.cloud.packet.CaltelixCheckLanguageNewVersion;
import com.caltelix.msg.cloud.packet.CaltelixCheckNewVersion;
import com.caltelix.msg.cloud.packet.CaltelixFeedbackPacket;
import com.caltelix.msg.cloud.packet.CaltelixGetThemesPacket;
import com.caltelix.msg.cloud.packet.CaltelixIQWrapper;
import com.caltelix.msg.cloud.packet.CaltelixLogPacket;
import com.caltelix.msg.cloud.packet.CaltelixRequestVersionType;
import com.caltelix.msg.cloud.packet.CaltelixSetClientInfoPacket;
import com.caltelix.msg.cloud.provider.CaltelixGetThemeProvider;
import com.caltelix.msg.cloud.provider.CaltelixLangNewVersionProvider;
import com.caltelix.msg.cloud.provider.CaltelixNewVersionProvider;
import com.caltelix.storage.LocalStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The one connection to the cloud server (Smack). Each request blocks the calling task thread until
 * the server answers, and returns its Es* event, or its Ee* event on an error, on no answer within
 * Smack's reply timeout, or when not logged in. The server address is the app's own setting
 * (LocalStorage.getDebugServerHost/Port).
 */
public class XmppClient {
	private static final String TAG = "XmppClient";

	public static final int RELEASE_TYPE_STABLE = 0;

	private static final String RESOURCE = "caltelix-msg";

	private static XmppClient sInstance = null;

	private XMPPConnection mConnection = null;
	/**
	 * Kept across disconnects, so a later login can reconnect with the same credentials.
	 */
	private String mUsername = null;
	private String mPassword = null;

	static {
		// Registered once when the class loads, so replies in these namespaces are parsed into the
		// custom IQ types that toEvent reads.
		ProviderManager pm = ProviderManager.getInstance();
		pm.addIQProvider("query", "com:caltelix:version", new CaltelixNewVersionProvider());
		pm.addIQProvider("query", "com:caltelix:lang:version", new CaltelixLangNewVersionProvider());
		pm.addIQProvider("query", "com:caltelix:service:preview", new CaltelixGetThemeProvider());
	}

	private XmppClient() {
	}

	/**
	 * Synchronized on the class, as release is, so the two never race over sInstance.
	 */
	public static synchronized XmppClient getInstance() {
		if (sInstance == null) {
			sInstance = new XmppClient();
		}
		return sInstance;
	}

	/**
	 * Closes the connection and drops the instance; the next getInstance() starts afresh.
	 */
	public static synchronized void release() {
		if (sInstance != null) {
			sInstance.disconnect();
			sInstance = null;
		}
	}

	public synchronized void setLoginInfo(String username, String password) {
		mUsername = username;
		mPassword = password;
	}

	/**
	 * Connects when needed and logs in with the login info; true when logged in. A refused
	 * password or a failed connection throws.
	 */
	public synchronized boolean login() throws XMPPException {
		XMPPConnection conn = connect();
		if (conn.isAuthenticated()) {
			// parseName takes the local part of the full JID; for example, alice@host/caltelix-msg
			// gives alice, which is then compared without regard to case.
			if (mUsername.equalsIgnoreCase(StringUtils.parseName(conn.getUser()))) {
				return true;
			}
			// logged in as another user: start a new session
			disconnect();
			// disconnect has cleared mConnection, so connect builds a fresh connection that is not
			// yet authenticated.
			conn = connect();
		}
		conn.login(mUsername, mPassword, RESOURCE);
		Log.e(TAG, "logged in as " + conn.getUser());
		return conn.isAuthenticated();
	}

	public synchronized void disconnect() {
		if (mConnection != null) {
			if (mConnection.isConnected()) {
				mConnection.disconnect();
			}
			// Cleared even when the connection had already dropped, so the next connect builds a
			// new connection instead of returning a closed one.
			mConnection = null;
		}
	}

	private synchronized XMPPConnection connect() throws XMPPException {
		// A connected connection that is not authenticated is returned as well; send refuses it
		// until login succeeds.
		if (mConnection != null && mConnection.isConnected()) {
			return mConnection;
		}
		String host = LocalStorage.getInstance().getDebugServerHost();
		int port = LocalStorage.getInstance().getDebugServerPort();
		ConnectionConfiguration config = new ConnectionConfiguration(host, port);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setCompressionEnabled(false);
		// With reconnection off, a dropped connection stays down until the next connect call
		// builds another one.
		config.setReconnectionAllowed(false);
		XMPPConnection conn = new XMPPConnection(config);
		Log.e(TAG, "connect " + host + ":" + port);
		conn.connect();
		// Stored only after connect succeeds; a failure leaves the previous value, which at this
		// point is null or disconnected.
		mConnection = conn;
		return conn;
	}

	/**
	 * Registers a new account (in-band registration); the server answers the uid it issued in the
	 * username field.
	 */
	public Event createAccount(String username, String password, HashMap<String, String> attrs) {
		// Goes through connect and not send because registration needs a connection but no login.
		try {
			XMPPConnection conn = connect();
			Registration reg = new Registration();
			reg.setType(IQ.Type.SET);
			reg.setTo(conn.getServiceName());
			Map<String, String> fields = new HashMap<String, String>();
			// attrs are copied in first, so the username and password put next always override
			// entries of the same name.
			if (attrs != null) {
				fields.putAll(attrs);
			}
			fields.put("username", username);
			fields.put("password", password);
			reg.setAttributes(fields);

			IQ reply = sendAndWait(conn, reg);
			// A reply of another IQ type, or one with no attributes, counts as carrying no uid.
			Map<String, String> answer = (reply instanceof Registration) ? ((Registration) reply).getAttributes() : null;
			String uid = (answer == null) ? null : answer.get("username");
			if (TextUtils.isEmpty(uid)) {
				return new EeRegister("no uid in the answer");
			}
			Log.e(TAG, "registered uid " + uid);
			return new EsRegister(uid, password);
		} catch (XMPPException e) {
			// Server errors keep their numeric code in the event; local failures such as a timeout
			// or a lost connection carry only the message.
			if (e.getXMPPError() != null) {
				return new EeRegister(e.getXMPPError().getCode(), e.toString());
			}
			return new EeRegister(e.toString());
		}
	}

	/**
	 * Reports the changed device attributes; with no change (null) there is nothing to send and
	 * the report counts as done.
	 */
	public Event setClientInfo(ArrayList<String> keys) {
		// Only null skips the send; an empty list still goes out as a packet.
		if (keys == null) {
			return new EsReportDeviceStatus("no change");
		}
		try {
			// Needs a logged-in session; without one, send throws and the report becomes the Ee
			// event.
			send(new CaltelixSetClientInfoPacket(keys));
			return new EsReportDeviceStatus("reported");
		} catch (XMPPException e) {
			EeReportDeviceStatus ev = new EeReportDeviceStatus();
			ev.setDesc(e.toString());
			return ev;
		}
	}

	public Event checkNewVersion() {
		try {
			// A reply with no event made by a provider, such as a bare result, becomes the
			// no-release success event.
			return toEvent(send(new CaltelixCheckNewVersion()), new EsVersionCheck("no release"));
		} catch (XMPPException e) {
			return new EeVersionCheck(e.toString());
		}
	}

	public Event checkLanguageNewVersion() {
		try {
			return toEvent(send(new CaltelixCheckLanguageNewVersion()), new EsLanguageVersionCheck("no release"));
		} catch (XMPPException e) {
			return new EeLanguageVersionCheck(e.toString());
		}
	}

	public Event getThemes() {
		try {
			return toEvent(send(new CaltelixGetThemesPacket()), new EsGetThemes());
		} catch (XMPPException e) {
			return new EeGetThemes(e.toString());
		}
	}

	public Event sendFeedback(Feedback feedback) {
		try {
			send(new CaltelixFeedbackPacket(feedback));
			return new EsFeedback();
		} catch (XMPPException e) {
			return new EeFeedback(e.toString());
		}
	}

	/**
	 * An assistant message goes to the server as feedback.
	 */
	public Event sendFeedbackMessage(Feedback feedback) {
		try {
			// Sends the same packet as sendFeedback; only the resulting event classes differ, so
			// listeners can tell the two apart.
			send(new CaltelixFeedbackPacket(feedback));
			return new EsSendMrBeanMsg();
		} catch (XMPPException e) {
			return new EeSendMrBeanMsg(e.toString());
		}
	}

	public Event sendLog(ArrayList<CaltelixLog> logs) {
		try {
			send(new CaltelixLogPacket(logs));
			return new EsUploadLog();
		} catch (XMPPException e) {
			return new EeUploadLog(e.toString());
		}
	}

	public Event requestVersionType(int type, String email) {
		try {
			send(new CaltelixRequestVersionType(type, email));
			return new EsRequestVersionType();
		} catch (XMPPException e) {
			return new EeRequestVersionType(e.toString());
		}
	}

	public Event backupUserSettings(Settings settings) {
		try {
			send(new CaltelixBackupUserSettingsPacket(settings));
			return new EsBackupUserSettings("backed up");
		} catch (XMPPException e) {
			return new EeBackupUserSettings(e.toString());
		}
	}

	/**
	 * The event a reply provider made, or the given one when the reply carried no query.
	 */
	private static Event toEvent(IQ reply, Event empty) {
		// A reply of any other IQ type, or a wrapper whose event is null, falls through to the
		// given default.
		if (reply instanceof CaltelixIQWrapper && ((CaltelixIQWrapper) reply).toEvent() != null) {
			return ((CaltelixIQWrapper) reply).toEvent();
		}
		return empty;
	}

	/**
	 * Sends a request of the logged-in session and waits for its answer.
	 */
	private IQ send(IQ packet) throws XMPPException {
		// Read once into a local, so a concurrent disconnect that nulls mConnection cannot change
		// it between the check and the send.
		XMPPConnection conn = mConnection;
		if (conn == null || !conn.isAuthenticated()) {
			throw new XMPPException("not logged in");
		}
		return sendAndWait(conn, packet);
	}

	private static IQ sendAndWait(XMPPConnection conn, IQ packet) throws XMPPException {
		// The collector is created before sending, so a fast reply cannot arrive unseen; it
		// matches on the packet id.
		PacketCollector collector = conn.createPacketCollector(new PacketIDFilter(packet.getPacketID()));
		IQ reply;
		try {
			conn.sendPacket(packet);
			// Waits up to Smack's reply timeout and returns null if no reply came.
			reply = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		} catch (IllegalStateException e) {
			// the connection closed meanwhile
			throw new XMPPException(e.getMessage());
		} finally {
			// Cancelled on every path, so the connection stops queueing packets for this id.
			collector.cancel();
		}
		// A timeout becomes an exception, so every caller that gets a return value gets a non-null
		// reply.
		if (reply == null) {
			throw new XMPPException("no answer from the server");
		}
		if (reply.getType() == IQ.Type.ERROR) {
			// An error reply becomes an XMPPException that carries the server's XMPPError, whose
			// code createAccount passes on.
			throw new XMPPException(reply.getError());
		}
		return reply;
	}
}
