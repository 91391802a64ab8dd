/*
 * Starts cloud jobs from the intent, menu item or screen that triggers them, then runs the started
 * XmppClientService or XNotificationService through a CloudRig. Each test waits for the events
 * that listeners ("ui", "update" or a screen name) hear before checking the CloudServer, the rig's
 * HTTP server, the app's "caltelix" preferences and LocalStorage. Jobs answer asynchronously, so
 * each check follows a CloudRig.await for the event that ends its job. Before a repeated update
 * check, "updater.expire" is removed so the check runs again. Each test instance has its own rig,
 * started in setUp and stopped in tearDown.
 */
package com.caltelix.msg.cloud.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.view.WindowManagerGlobal;
import android.widget.EditText;

import client.core.model.Event;

import com.caltelix.cloudstub.CloudServer;
import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.MmsApp;
import com.caltelix.msg.R;
import com.caltelix.msg.cloud.data.ThemeMetaInfo;
import com.caltelix.msg.cloud.event.EeLanguageVersionCheck;
import com.caltelix.msg.cloud.event.EsBackupUserSettings;
import com.caltelix.msg.cloud.event.EeVersionCheck;
import com.caltelix.msg.cloud.event.EsDownload;
import com.caltelix.msg.cloud.event.EsFeedback;
import com.caltelix.msg.cloud.event.EsGetThemes;
import com.caltelix.msg.cloud.event.EsLanguageVersionCheck;
import com.caltelix.msg.cloud.event.EsLogin;
import com.caltelix.msg.cloud.event.EsMrBeanProject;
import com.caltelix.msg.cloud.event.EsSendMrBeanMsg;
import com.caltelix.msg.cloud.event.EsUploadLog;
import com.caltelix.msg.cloud.event.EsVersionCheck;
import com.caltelix.msg.log.MessagingLog;
import com.caltelix.msg.provider.CaltelixMsg;
import com.caltelix.msg.ui.MessageUtils;
import com.caltelix.msg.ui.ScheduleMessageListActivity;
import com.caltelix.msg.ui.UserFeedbackActivity;
import com.caltelix.msg.util.CloudUtils;
import com.caltelix.msg.util.PreferenceHelper;
import com.caltelix.msg.util.Storage;
import com.caltelix.storage.LocalStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The cloud jobs from the intent or screen that starts them, through XmppClientService, the
 * projects and LocalStorage, against the cloud stand-ins.
 */
@RunWith(AppTestRunner.class)
public class CloudJobsTest {
	/**
	 * Prefix of the service's intent actions; the job name is appended to it, as with
	 * ACTION_REQ_REL_TYPE below.
	 */
	private static final String ACTION = "com.caltelix.msg.cloud.intent.action.";

	private final CloudRig mRig = new CloudRig();
	/**
	 * The app's "caltelix" preferences, read back for the saved uid and the updater.* and
	 * lang.updater.* release values.
	 */
	private SharedPreferences mCaltelix;

	@Before
	public void setUp() throws Exception {
		mRig.start();
		mCaltelix = mRig.app.getSharedPreferences("caltelix", Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() {
		mRig.stop();
	}

	/** Runs the update check as the main screen's resume does, until its last answer arrives. */
	private void checkUpdate(List<Event> ui) throws Exception {
		// loginCaltelixCloud starts the service, and runStartedService runs it. The wait ends on
		// the language check's success or failure event, whichever arrives.
		CloudUtils.loginCaltelixCloud(mRig.app);
		mRig.runStartedService(XmppClientService.class);
		CloudRig.await(ui, EsLanguageVersionCheck.class, EeLanguageVersionCheck.class);
	}

	@Test
	public void firstCloudActionRegistersAndARefusedLoginRegistersAgain() throws Exception {
		List<Event> ui = mRig.listen("ui");
		checkUpdate(ui);
		CloudRig.await(ui, EsLogin.class);
		String uid = mCaltelix.getString("uid", null);
		assertEquals(mRig.server.getUids().toString(), uid, mRig.server.getUids().get(0));

		// a uid the server refuses (e.g. after the server lost it): the login task gets EeSASLAuth
		LocalStorage.getInstance().saveUid("424242");
		mCaltelix.edit().remove("updater.expire").commit();
		checkUpdate(ui);
		CloudRig.await(ui, EsLogin.class);
		assertEquals(2, mRig.server.getUids().size());
		String again = mCaltelix.getString("uid", null);
		assertTrue(mRig.server.getUids().contains(again) && !again.equals(uid));
	}

	@Test
	public void updateCheckStoresNewerReleasesAndTheNoticeDownloadsTheRelease() throws Exception {
		// The APK body is 5000 bytes with a nonzero last byte. Comparing the downloaded file byte
		// for byte then shows the whole body arrived, not just its start.
		byte[] apk = new byte[5000];
		apk[4999] = 7;
		String url = mRig.http.put("/msg-2.0.apk", "application/vnd.android.package-archive", apk);
		mRig.server.setRelease(0, "2.0", "fixes", url, 20);
		mRig.server.setLanguageRelease("en_us", "1.1", "more words", 1234L, url, 7);
		List<Event> ui = mRig.listen("ui");
		checkUpdate(ui);
		assertEquals(20, mCaltelix.getInt("updater.rel.id", 0));
		assertEquals(url, mCaltelix.getString("updater.rel.urls", null));
		assertEquals(7, mCaltelix.getInt("lang.updater.rel.id", 0));
		assertFalse(LocalStorage.getInstance().isExpired());

		// an older release is ignored; this check is the scheduled-messages menu's "check update",
		// the menu without the pro key
		mRig.server.setRelease(0, "1.9", "old", url, 15);
		mCaltelix.edit().remove("updater.expire").commit();
		// The check-update item is expected only on the menu without the pro key, so this
		// precondition is asserted first.
		assertFalse(MmsApp.IS_PRO_KEY_INSTALLED);
		ScheduleMessageListActivity list = Robolectric.buildActivity(ScheduleMessageListActivity.class).setup().get();
		list.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, null);
		// After the options menu opens, every root view in WindowManagerGlobal is searched for the
		// check-update item, and the item is clicked. The click starts the check that
		// runStartedService then runs.
		for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
			View item = WindowManagerGlobal.getInstance().getRootView(name).findViewById(R.id.menu_checkupdate);
			if (item != null) {
				item.performClick();
			}
		}
		mRig.runStartedService(XmppClientService.class);
		CloudRig.await(ui, EsVersionCheck.class); // the stand-in's answer
		CloudRig.await(ui, EsLanguageVersionCheck.class, EeLanguageVersionCheck.class);
		assertFalse(LocalStorage.getInstance().isExpired());
		// Build 20 and its note remain stored, because the offered build 15 is older.
		assertEquals(20, mCaltelix.getInt("updater.rel.id", 0));
		assertEquals("fixes", mCaltelix.getString("updater.rel.note", null));

		// the upgrade notice's download: the server answers once the notification service is up
		XNotificationService service;
		List<Event> update;
		// The download start, the service run and the "update" listener are all done while holding
		// mRig.http's lock. The listener is therefore in place before the file can be served.
		synchronized (mRig.http) {
			MessageUtils.downloadCaltelixReleaseNewVersion(mRig.app, LocalStorage.getInstance().getNewRelease());
			service = mRig.runStartedService(XNotificationService.class);
			update = mRig.listen("update");
		}
		assertEquals(1, shadowOf((NotificationManager) mRig.app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().size());
		// The saved file must equal the APK bytes. The service then stops itself and starts an
		// activity with the package-archive type.
		EsDownload done = (EsDownload) CloudRig.await(update, EsDownload.class);
		assertArrayEquals(apk, Files.readAllBytes(done.getPath().toPath()));
		assertTrue(shadowOf(service).isStoppedBySelf());
		Intent install = shadowOf(mRig.app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void onlineThemesAreStoredWithTheirThumbnails() throws Exception {
		byte[] pic = "blue picture".getBytes();
		String detail = mRig.http.put("/blue-d1.png", "image/png", pic);
		String detail2 = mRig.http.put("/blue2-d1.png", "image/png", "blue2 picture".getBytes());
		// the first id holds the second as a prefix: both are kept
		mRig.server.addTheme("com.caltelix.theme.blue2", "Blue 2", "1.0", 4, "http://127.0.0.1:1/blue2.apk",
				"http://127.0.0.1:1/blue2-t1.png", detail2);
		mRig.server.addTheme("com.caltelix.theme.blue", "Blue", "1.0", 3, "http://127.0.0.1:1/blue.apk",
				"http://127.0.0.1:1/blue-t1.png", detail);
		List<Event> ui = mRig.listen("ui");
		// The grid listener hears one EsDownload per theme detail picture, so it is awaited twice.
		List<Event> grid = mRig.listen("ThemeGridScreen");

		XmppClientService.startCheckNewThemes(mRig.app);
		mRig.runStartedService(XmppClientService.class);
		CloudRig.await(ui, EsGetThemes.class);
		ArrayList<ThemeMetaInfo> themes = LocalStorage.getInstance().getThemes();
		assertEquals(2, themes.size());
		assertEquals("Blue", LocalStorage.getInstance().loadTheme("com.caltelix.theme.blue").getDisplayName());

		CloudRig.await(grid, EsDownload.class);
		CloudRig.await(grid, EsDownload.class);
		// The thumbnail file is named by the storage location, the package name and "Thumbnail".
		// Reading blue's bytes from blue's file shows that the ids "blue" and "blue2" were kept
		// apart.
		File thumb = new File(Storage.getStorageLocation(mRig.app, 0) + "com.caltelix.theme.blueThumbnail");
		assertArrayEquals(pic, Files.readAllBytes(thumb.toPath()));
	}

	@Test
	public void feedbackFromItsScreenArrivesAtTheServer() throws Exception {
		List<Event> ui = mRig.listen("ui");
		UserFeedbackActivity screen = Robolectric.buildActivity(UserFeedbackActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.content)).setText("the popup flickers");
		screen.findViewById(R.id.feedback).performClick();
		mRig.runStartedService(XmppClientService.class);

		CloudRig.await(ui, EsFeedback.class);
		assertTrue(mRig.server.getReceived(CloudServer.NS_FEEDBACK).get(0).fields.get("content")
				.contains("the popup flickers"));
		assertNull(LocalStorage.getInstance().getUserFeedbackMsg());
	}

	@Test
	public void logUploadFromTheMenuArrivesAndItsResultIsShown() throws Exception {
		// Writes a one-line log into the SMS log folder. The upload dialog's positive button
		// starts the upload, and idleMain runs the main-thread work the click posted.
		File dir = new File(MessagingLog.CALTELIX_LOG_ROOT_DIR_ABSOLUTE_PATH, "SMS");
		dir.mkdirs();
		File file = new File(dir, "sms.log");
		FileOutputStream out = new FileOutputStream(file);
		out.write("sent to 555\n".getBytes());
		out.close();
		Activity menuScreen = Robolectric.buildActivity(Activity.class).setup().get();
		MessageUtils.showLogUploadDialog(menuScreen);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		CloudRig.idleMain();

		XmppClientService service = mRig.runStartedService(XmppClientService.class);
		List<Event> heard = mRig.listen("XmppClientService");
		// the service stays until the result arrives, else it would not hear it
		assertFalse(shadowOf(service).isStoppedBySelf());
		CloudRig.await(heard, EsUploadLog.class);
		CloudServer.Received log = mRig.server.getReceived(CloudServer.NS_LOG).get(0);
		assertEquals("SMS", log.fields.get("type"));
		// The file's trailing newline is not part of the uploaded content.
		assertEquals("sent to 555", log.fields.get("content"));
		// Idling the main thread again lets the toast posted for the result appear. By then the
		// service has stopped itself.
		CloudRig.idleMain();
		assertEquals(mRig.app.getString(R.string.log_upload_successed), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(service).isStoppedBySelf());
		file.delete();
	}

	@Test
	public void releaseTypeSettingsBackupAndAssistantMessagesReachTheServer() throws Exception {
		List<Event> ui = mRig.listen("ui");
		// the beta request; a setting changed meanwhile is backed up on the way
		PreferenceHelper.setSyncSettingsData(mRig.app, "pref_key_popup_activity", Boolean.TRUE);
		mRig.server.setRelease(1, "2.1b", "beta", "http://127.0.0.1:1/b.apk", 21);
		// With ":type" 1 and ":mail", the server records release type 1 for the saved uid, and the
		// version check then stores beta build 21.
		Intent intent = new Intent(mRig.app, XmppClientService.class).setAction(ACTION + "ACTION_REQ_REL_TYPE");
		mRig.app.startService(intent.putExtra(":type", 1).putExtra(":mail", "me@example.com"));
		mRig.runStartedService(XmppClientService.class);
		CloudRig.await(ui, EsVersionCheck.class);
		CloudRig.await(ui, EsBackupUserSettings.class);
		assertEquals(1, mRig.server.getReleaseType(mCaltelix.getString("uid", null)));
		assertEquals(21, mCaltelix.getInt("updater.rel.id", 0));
		List<CloudServer.Received> settings = mRig.server.getReceived(CloudServer.NS_SETTING);
		assertTrue(settings.get(0).fields.get("settings").contains("pref_key_popup_activity"));
		assertEquals("", PreferenceHelper.getBackupSettingsData(mRig.app));

		// two messages written to the assistant: each is sent with its own text
		for (String text : new String[] { "hello", "how do I back up?" }) {
			ContentValues values = new ContentValues();
			values.put("type", 0);
			values.put("mime_type", "com.caltelix.msg.item/chat");
			values.put("text_body", text);
			values.put("send_status", 0);
			mRig.app.getContentResolver().insert(CaltelixMsg.CONTENT_URI, values);
		}
		XmppClientService.startSendMrBeanMsg(mRig.app);
		mRig.runStartedService(XmppClientService.class);
		CloudRig.await(ui, EsSendMrBeanMsg.class);
		CloudRig.await(ui, EsSendMrBeanMsg.class);
		CloudRig.await(ui, EsMrBeanProject.class);
		List<String> sent = new ArrayList<String>();
		for (CloudServer.Received r : mRig.server.getReceived(CloudServer.NS_FEEDBACK)) {
			sent.add(r.fields.get("content"));
		}
		assertTrue(sent.toString(), sent.contains("hello") && sent.contains("how do I back up?"));
		assertTrue(LocalStorage.getInstance().getMrBeanUnsendMsgs().isEmpty());
	}

	@Test
	public void aServerErrorOrNoAnswerEndsTheUpdateCheckWithNothingStored() throws Exception {
		mRig.server.setRelease(0, "2.0", "fixes", "http://127.0.0.1:1/a.apk", 20);
		// The version request gets an error answer, and the language request gets no answer at
		// all. The 300 ms reply timeout makes the second request fail quickly, so both failure
		// events arrive.
		mRig.server.answerError(CloudServer.NS_VERSION);
		mRig.server.ignore(CloudServer.NS_LANG_VERSION);
		int timeout = SmackConfiguration.getPacketReplyTimeout();
		SmackConfiguration.setPacketReplyTimeout(300);
		try {
			List<Event> ui = mRig.listen("ui");
			CloudUtils.loginCaltelixCloud(mRig.app);
			mRig.runStartedService(XmppClientService.class);
			CloudRig.await(ui, EeVersionCheck.class);
			CloudRig.await(ui, EeLanguageVersionCheck.class);
		} finally {
			SmackConfiguration.setPacketReplyTimeout(timeout);
		}
		// Neither failure stores a release id, so the default 0 comes back.
		assertEquals(0, mCaltelix.getInt("updater.rel.id", 0));
		// not counted as a completed check: the next resume checks again
		assertTrue(LocalStorage.getInstance().isExpired());
	}
}
