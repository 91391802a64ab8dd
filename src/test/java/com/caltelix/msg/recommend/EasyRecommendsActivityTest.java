package com.caltelix.msg.recommend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.caldalin.ezsdk.push.EasyPush;
import com.caldalin.ezsdk.push.EasyPushService;
import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.R;
import com.caltelix.recommendstub.RecommendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The recommended apps: the screen binds EasyPushService, which asks the recommendation server
 * (the loopback stand-in, reached under the code's own host name through the run's hosts file)
 * and the screen lists what it answers, leaving out the apps that are installed.
 */
@RunWith(AppTestRunner.class)
public class EasyRecommendsActivityTest {
	static {
		// Takes effect only where the JVM has resolved no name yet; the build's argLine sets it
		// for the whole run.
		if (System.getProperty("jdk.net.hosts.file") == null) {
			System.setProperty("jdk.net.hosts.file", "src/test/resources/hosts");
		}
	}

	private RecommendServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = new RecommendServer();
		mServer.start("127.0.0.1", 80);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void listsTheServersAppsThatAreNotInstalled() throws Exception {
		mServer.setList(RecommendServer.APP_LIST, Arrays.asList(
				new RecommendServer.App("Star Notes", "0", "4.5", "org.example.notes", "Example Labs", "2.1", "notes.png"),
				new RecommendServer.App("Weather Now", "0", "4.0", "org.example.weather", "Sky Soft", "1.0", "weather.png")));
		Application app = RuntimeEnvironment.getApplication();
		ResolveInfo installed = new ResolveInfo();
		installed.activityInfo = new ActivityInfo();
		installed.activityInfo.packageName = "org.example.weather";
		installed.activityInfo.name = "org.example.weather.Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent().setPackage("org.example.weather"), installed);
		EasyPushService service = Robolectric.setupService(EasyPushService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, EasyPushService.class), service.onBind(null));

		EasyRecommendsActivity activity = Robolectric.buildActivity(EasyRecommendsActivity.class)
				.setup().get();
		ListView list = (ListView) activity.findViewById(R.id.applist);
		long end = System.currentTimeMillis() + 10000;
		while ((list.getAdapter() == null || list.getAdapter().getCount() == 0)
				&& System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}

		ListAdapter adapter = list.getAdapter();
		assertEquals(1, adapter.getCount());
		assertEquals("Star Notes", ((EasyPush.ApplicationItem) adapter.getItem(0)).getTitle());
		assertEquals(Arrays.asList("com.caltelix.msg"), mServer.getRequestedPackages());

		// a list that another app broadcasts under the same action is not taken
		EasyPush.ApplicationItem other = new EasyPush.ApplicationItem();
		other.setValue("Free Coins", "0", "5.0", "org.example.coins", null, "Coins Inc", "1.0",
				null, null, null, null, null);
		PackageInfo otherApp = new PackageInfo();
		otherApp.packageName = "org.example.coins";
		shadowOf(app.getPackageManager()).installPackage(otherApp);
		app.createPackageContext("org.example.coins", 0).sendBroadcast(
				new Intent("com.caldalin.ezsdk.applist_finished")
				.putExtra("easylist", new ArrayList<EasyPush.ApplicationItem>(Arrays.asList(other))));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
	}
}
