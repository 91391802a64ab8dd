package com.caltelix.msg;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

import com.caltelix.cloudstub.CloudServer;
import com.caltelix.msg.provider.ProviderTests;
import com.caltelix.msg.ui.ConversationList;
import com.caltelix.msg.ui.GuideBaseActivity;
import com.caltelix.msg.ui.ScreenTests;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The start: runs the app as Android does (the Application, then the manifest's launcher
 * activity, then each screen that one starts in its place) and prints what each screen shows.
 * On a first run the guide comes up; the user skips it, and the copy of the phone's messages
 * leads to the main screen. Messages for the phone:
 * -Dstart.messages="5551234|Hello there;5559876|See you" (address|body, put in the phone's inbox
 * before the start); -Dstart.search=text then searches them from the main screen.
 */
@RunWith(AppTestRunner.class)
public class StartTest {

    @After
    public void tearDown() throws Exception {
        ScreenTests.tearDown();
    }

    @Test
    public void start() throws Exception {
        Context app = ScreenTests.setUp();
        // The property is empty by default. "" splits into one piece without "|", which is
        // skipped, so no message is added.
        String messages = System.getProperty("start.messages", "");
        // Each message is dated one millisecond after the previous one, so the inbox order follows
        // the property's order.
        long date = System.currentTimeMillis();
        Map<String, String> latest = new HashMap<String, String>(); // number: its last body
        for (String message : messages.split(";")) {
            // The limit of 2 keeps any further "|" in the body: "555|a|b" gives address 555 and
            // body "a|b".
            String[] parts = message.split("\\|", 2);
            if (parts.length == 2) {
                ProviderTests.addSms(Telephony.Sms.Inbox.CONTENT_URI, parts[0], parts[1], date++, 0);
                // A later message to the same number replaces the earlier body, since the
                // conversation line shows only the latest.
                latest.put(parts[0], parts[1]);
            }
        }
        // the manifest's launcher (MAIN/LAUNCHER) is the one every start opens
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = ScreenTests.show(launch);
        // At most 5 screens may come before the main one. A loop of screens ends here and fails
        // the assert below.
        for (int step = 0; shown != null && !(shown instanceof ConversationList) && step < 5; step++) {
            System.out.println("SCREEN " + shown.getClass().getName() + ": " + ScreenTests.texts(shown));
            if (shown instanceof GuideBaseActivity) {
                shadowOf(shown).clickMenuItem(2); // the guide's "skip"
            }
            shown = ScreenTests.next();
        }
        assertTrue(String.valueOf(shown), shown instanceof ConversationList);
        String texts = ScreenTests.texts(shown);
        System.out.println("SCREEN " + shown.getClass().getName() + ": " + texts);
        // 3 s after the resume the app signs in to its cloud: the stand-in, through its setting
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        CloudServer cloud = ScreenTests.cloud();
        // This waits up to 100 rounds of 50 ms, about 5 s, for the sign-in, which completes
        // outside the main looper.
        for (int i = 0; i < 100 && cloud.getUids().isEmpty(); i++) {
            ScreenTests.settle();
            Thread.sleep(50);
        }
        System.out.println("CLOUD (stand-in on " + cloud.getAddress() + ") users " + cloud.getUids());
        // one line per conversation: each number's latest message
        for (String body : latest.values()) {
            assertTrue(texts, texts.contains(body));
        }
        // -Dstart.search=text: the search key, the text typed in Android's search, its results
        String search = System.getProperty("start.search", "");
        if (search.length() > 0) {
            shown = ScreenTests.search(shown, search);
            System.out.println("SCREEN " + shown.getClass().getName() + ": " + ScreenTests.texts(shown));
        }
    }
}
