package com.caltelix.msg;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs the app as Android does (the Application, then the manifest's launcher
 * activity, then each screen that one starts in its place) and prints what the screen shows.
 * Messages for the phone: -Dstart.messages="5551234|Hello there;5559876|See you" (address|body,
 * put in the phone's inbox before the start).
 */
@RunWith(AppTestRunner.class)
public class StartTest {

    @Test
    public void start() throws Exception {
        PhoneStubs.register();
        Application app = RuntimeEnvironment.getApplication();
        String messages = System.getProperty("start.messages", "");
        long date = System.currentTimeMillis();
        for (String message : messages.split(";")) {
            String[] parts = message.split("\\|", 2);
            if (parts.length == 2) {
                ContentValues values = new ContentValues();
                values.put("address", parts[0]);
                values.put("body", parts[1]);
                values.put("date", date++);
                values.put("read", 0);
                app.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
            }
        }
        // the manifest's launcher (MAIN/LAUNCHER) is the one every start opens
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class.forName(launch.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            System.out.println("START: the launcher activity " + launch.getComponent().getClassName()
                    + " is not in the build yet (see pom.xml's staging excludes)");
            return;
        }
        Activity shown = show(launch);
        assertNotNull(shown);
    }

    /** Starts the activity of the intent and follows the screens it starts while it finishes. */
    @SuppressWarnings("unchecked")
    private static Activity show(Intent intent) throws Exception {
        Activity activity = null;
        for (int hop = 0; intent != null && hop < 5; hop++) {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
                    intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent)
                    .setup();
            activity = controller.get();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null || !activity.isFinishing()) {
                break;
            }
            intent = next;
        }
        System.out.println("SCREEN " + activity.getClass().getName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "  ");
        return activity;
    }

    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(indent + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
