package com.caltelix.msg.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.caltelix.msg.PhoneStubs;
import com.caltelix.msg.provider.MessageSummary;
import com.caltelix.msg.provider.ProviderService;
import com.caltelix.msg.provider.ProviderTests;
import com.caltelix.msg.util.PreferenceHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Test support for the thread, reading and popup screens: the phone stand-ins and a fresh app
 * database (the first-run copy done), an SMS service for SmsManager, the app's summary filled
 * by ProviderService, and the screen the app starts next.
 */
public final class ComposeTests {
    private ComposeTests() {
    }

    static Context setUp() throws Exception {
        Context context = ProviderTests.setUp();
        // Marks the first-run copy as done, so screens open directly instead of going to the copy
        // on a fresh database.
        PreferenceHelper.getDefPref(context).edit().putBoolean("need_init_db", false).commit();
        PhoneStubs.giveSmsService();
        return context;
    }

    /** Lets ProviderService copy the phone's messages until the summary holds count rows. */
    static void syncSummary(int count) throws Exception {
        // The service is created but never sent a start command. It is destroyed whether or not
        // count was reached, so callers must check the summary themselves.
        ServiceController<ProviderService> service =
                Robolectric.buildService(ProviderService.class).create();
        // Up to 100 polls, 50 ms apart (about 5 s).
        for (int i = 0; i < 100 && rows() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        service.destroy();
    }

    private static int rows() {
        android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MessageSummary.CONTENT_URI, new String[] { "_id" }, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /** The next screen the app started, waiting up to 5 s for one started off the main thread. */
    public static Intent nextStarted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 100; i++) {
            // Idles first, so a start posted to the main thread is seen before sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(50);
        }
        // Gives up after about 5 s. Callers then fail on getComponent of null.
        return null;
    }
}
