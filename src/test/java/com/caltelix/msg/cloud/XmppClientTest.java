/*
 * Drives XmppClient's register, login, update-check, theme, feedback and log requests against a
 * local CloudServer, then checks both the returned Event and what the server recorded. setUp
 * starts a new server and stores its address as config_server, after creating the marker file.
 * Only then are LocalStorage and ClientInfo initialised. tearDown stops the server, releases the
 * client singleton and removes the preference. Tests that need a session use registerAndLogin,
 * which logs in with the uid the server issued.
 */
package com.caltelix.msg.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Environment;

import client.core.model.Event;

import com.caltelix.cloudstub.CloudServer;
import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.cloud.data.CaltelixLog;
import com.caltelix.msg.cloud.data.CaltelixRelease;
import com.caltelix.msg.cloud.data.Feedback;
import com.caltelix.msg.cloud.data.OnlineThemeMetaInfo;
import com.caltelix.msg.cloud.event.EeLanguageVersionCheck;
import com.caltelix.msg.cloud.event.EeVersionCheck;
import com.caltelix.msg.cloud.event.EsFeedback;
import com.caltelix.msg.cloud.event.EsGetThemes;
import com.caltelix.msg.cloud.event.EsLanguageVersionCheck;
import com.caltelix.msg.cloud.event.EsRegister;
import com.caltelix.msg.cloud.event.EsRequestVersionType;
import com.caltelix.msg.cloud.event.EsUploadLog;
import com.caltelix.msg.cloud.event.EsVersionCheck;
import com.caltelix.msg.phone.ClientInfo;
import com.caltelix.msg.util.PreferenceHelper;
import com.caltelix.storage.LocalStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * XmppClient against the cloud server stand-in, reached through the app's own server setting
 * (marker file and default pref config_server).
 */
@RunWith(AppTestRunner.class)
public class XmppClientTest {
	/**
	 * A new server is made in each setUp, so its uid list, stored passwords and received requests
	 * start empty in every test.
	 */
	private CloudServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = new CloudServer();
		mServer.start();
		Context context = RuntimeEnvironment.getApplication();
		File marker = new File(Environment.getExternalStorageDirectory(), "caltelix_config_ip");
		// The parent directory is made first, because createNewFile throws if the directory does
		// not exist.
		marker.getParentFile().mkdirs();
		marker.createNewFile();
		// the app's own default preferences (PreferenceHelper keeps one instance for the process)
		PreferenceHelper.getDefPref(context).edit().putString("config_server", mServer.getAddress()).commit();
		LocalStorage.getInstance().init(context);
		ClientInfo.getInstance().init(context);
		ClientInfo.getInstance().update();
	}

	@After
	public void tearDown() {
		mServer.stop(); // first, as in ScreenTests.tearDown
		XmppClient.release();
		// Without this removal the address of the stopped server would remain in the process-wide
		// preferences for the next test.
		PreferenceHelper.getDefPref(RuntimeEnvironment.getApplication()).edit().remove("config_server")
				.commit();
	}

	/** Registers a new user and logs in with the uid the server issued. */
	private String registerAndLogin() throws XMPPException {
		// Registers with empty attributes. The reply must be EsRegister, and its uid becomes the
		// login name, used with the same key.
		Event ev = XmppClient.getInstance().createAccount("1", "key-1", new HashMap<String, String>());
		assertTrue(String.valueOf(ev), ev instanceof EsRegister);
		String uid = ((EsRegister) ev).getUid();
		XmppClient.getInstance().setLoginInfo(uid, "key-1");
		assertTrue(XmppClient.getInstance().login());
		return uid;
	}

	@Test
	public void createAccountThenLoginUsesTheIssuedUid() throws Exception {
		HashMap<String, String> attrs = new HashMap<String, String>();
		attrs.put("source", "1");
		Event ev = XmppClient.getInstance().createAccount("1", "key-1", attrs);
		String uid = ((EsRegister) ev).getUid();
		// The returned uid must equal the first uid the server recorded. The server must also have
		// stored the password "key-1" and received "source" as a field of the register request.
		assertEquals(mServer.getUids().toString(), uid, mServer.getUids().get(0));
		assertEquals("key-1", mServer.getPassword(uid));
		assertEquals("1", mServer.getReceived(CloudServer.NS_REGISTER).get(0).fields.get("source"));

		XmppClient.getInstance().setLoginInfo(uid, "key-1");
		assertTrue(XmppClient.getInstance().login());

		// a refused password throws: the EeSASLAuth path of the login task
		XmppClient.release();
		XmppClient.getInstance().setLoginInfo(uid, "another-key");
		try {
			XmppClient.getInstance().login();
			fail("logged in with a wrong password");
		} catch (XMPPException expected) {
		}
	}

	@Test
	public void checkNewVersionReturnsTheReleaseOfTheUsersType() throws Exception {
		// The first argument is the release type: type 0 gets build 20 and type 1 gets build 21. A
		// new user first receives build 20. After requestVersionType(1, ...) the server records
		// type 1 for the uid, and the next check returns build 21 with its empty note as "".
		mServer.setRelease(0, "2.0", "fixes", "http://127.0.0.1:1/msg-2.0.apk", 20);
		// an empty release note must not lose the answer
		mServer.setRelease(1, "2.1b", "", "http://127.0.0.1:1/msg-2.1b.apk", 21);
		String uid = registerAndLogin();

		CaltelixRelease rel = ((EsVersionCheck) XmppClient.getInstance().checkNewVersion()).getRelease();
		assertEquals(20, rel.getBuildId());
		assertEquals("fixes", rel.getReleaseNote());
		assertEquals("http://127.0.0.1:1/msg-2.0.apk", rel.getUrl());

		Event ev = XmppClient.getInstance().requestVersionType(1, "me@example.com");
		assertTrue(String.valueOf(ev), ev instanceof EsRequestVersionType);
		assertEquals(1, mServer.getReleaseType(uid));
		assertEquals("me@example.com", mServer.getReceived(CloudServer.NS_PARTICIPATION).get(0).fields.get("email"));
		rel = ((EsVersionCheck) XmppClient.getInstance().checkNewVersion()).getRelease();
		assertEquals(21, rel.getBuildId());
		assertEquals(1, rel.getType());
		assertEquals("", rel.getReleaseNote());
	}

	@Test
	public void checkLanguageNewVersionReturnsTheReleaseOfTheLanguage() throws Exception {
		// The language release is found by its name "en_us". Its build id 7 and release date 1234
		// must come back as given.
		mServer.setLanguageRelease("en_us", "1.1", "more words", 1234L, "http://127.0.0.1:1/en.apk", 7);
		registerAndLogin();

		EsLanguageVersionCheck ev = (EsLanguageVersionCheck) XmppClient.getInstance().checkLanguageNewVersion();
		assertEquals("en_us", ev.getRelease().getName());
		assertEquals(7, ev.getRelease().getBuildId());
		assertEquals(1234L, ev.getRelease().getReleaseDate());
	}

	@Test
	public void anErrorNoAnswerOrNoLoginGivesTheFailureEvent() throws Exception {
		// This call runs before any login and already yields EeVersionCheck. After login, an error
		// answer yields the same failure event, and so does an ignored language request once the
		// reply timeout passes.
		assertTrue(XmppClient.getInstance().checkNewVersion() instanceof EeVersionCheck);

		registerAndLogin();
		mServer.answerError(CloudServer.NS_VERSION);
		assertTrue(XmppClient.getInstance().checkNewVersion() instanceof EeVersionCheck);

		mServer.ignore(CloudServer.NS_LANG_VERSION);
		int timeout = SmackConfiguration.getPacketReplyTimeout();
		// The static Smack reply timeout is lowered to 300 ms so the unanswered request fails
		// quickly. The finally block restores it, because the changed value would otherwise carry
		// over into later tests.
		SmackConfiguration.setPacketReplyTimeout(300);
		try {
			assertTrue(XmppClient.getInstance().checkLanguageNewVersion() instanceof EeLanguageVersionCheck);
		} finally {
			SmackConfiguration.setPacketReplyTimeout(timeout);
		}
	}

	@Test
	public void getThemesReturnsTheThemeList() throws Exception {
		// Blue's thumbnail argument holds two space-separated URLs, and getFirstThubnailUrl must
		// return the first. Index 0 is expected to be blue, the theme added first.
		mServer.addTheme("com.caltelix.theme.blue", "Blue", "1.0", 3, "http://127.0.0.1:1/blue.apk",
				"http://127.0.0.1:1/blue-t1.png http://127.0.0.1:1/blue-t2.png", "http://127.0.0.1:1/blue-d1.png");
		mServer.addTheme("com.caltelix.theme.red", "Red", "1.2", 5, "http://127.0.0.1:1/red.apk",
				"http://127.0.0.1:1/red-t1.png", "http://127.0.0.1:1/red-d1.png");
		registerAndLogin();

		EsGetThemes ev = (EsGetThemes) XmppClient.getInstance().getThemes();
		assertEquals(2, ev.getAllThemes().size());
		OnlineThemeMetaInfo blue = (OnlineThemeMetaInfo) ev.getAllThemes().get(0);
		assertEquals("com.caltelix.theme.blue", blue.getPackageName());
		assertEquals("Blue", blue.getDisplayName());
		assertEquals("http://127.0.0.1:1/blue-d1.png", blue.getFirstSnapshotUrl());
		assertEquals("http://127.0.0.1:1/blue-t1.png", blue.getFirstThubnailUrl());
	}

	@Test
	public void feedbackAndLogsArriveAtTheServer() throws Exception {
		String uid = registerAndLogin();

		Feedback fb = new Feedback();
		// The content contains "<", ">" and "&", and the server must receive it unchanged. The log
		// content "sent 3 < 4" below checks the same.
		fb.setContent("the popup <hides> & flickers");
		fb.setEmail("me@example.com");
		assertTrue(XmppClient.getInstance().sendFeedback(fb) instanceof EsFeedback);
		List<CloudServer.Received> got = mServer.getReceived(CloudServer.NS_FEEDBACK);
		assertEquals(uid, got.get(0).uid);
		assertEquals("the popup <hides> & flickers", got.get(0).fields.get("content"));
		assertEquals("me@example.com", got.get(0).fields.get("email"));

		ArrayList<CaltelixLog> logs = new ArrayList<CaltelixLog>();
		CaltelixLog sms = new CaltelixLog();
		sms.setType("SMS");
		sms.setContent("sent 3 < 4");
		logs.add(sms);
		CaltelixLog mms = new CaltelixLog();
		mms.setType("MMS");
		mms.setContent("retrieved");
		logs.add(mms);
		assertTrue(XmppClient.getInstance().sendLog(logs) instanceof EsUploadLog);
		got = mServer.getReceived(CloudServer.NS_LOG);
		// The two logs arrive as two separate received entries, in the order they were added to
		// the list.
		assertEquals(2, got.size());
		assertEquals("SMS", got.get(0).fields.get("type"));
		assertEquals("sent 3 < 4", got.get(0).fields.get("content"));
		assertEquals("MMS", got.get(1).fields.get("type"));
	}
}
