/*
 * Drives scheduled messages through the app's screens and ScheduleService under Robolectric,
 * reading alarms, sent SMS and notifications back from their shadows. Started services are only
 * recorded, so runScheduleService hands each ScheduleService intent to one ServiceController and
 * then idles the looper of the thread named TimeService; tests call it after every step that
 * starts the service. schedule inserts a provider row directly, skipping the compose screen, and
 * openList waits for the list's cursor to load. tearDown destroys the service if a test built one.
 */
package com.caltelix.msg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.WrapperListAdapter;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.R;
import com.caltelix.msg.provider.ScheduleMessage;
import com.caltelix.msg.transaction.ScheduleService;
import com.caltelix.msg.util.ScheduleUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Scheduled messages from the app's screens: written, armed by ScheduleService, sent by their
 * alarm; late alarms make them overdue; deleting one disarms it.
 */
@RunWith(AppTestRunner.class)
public class ScheduleMessageTest {
    private Application mApp;
    /**
     * Built by the first ScheduleService intent and reused for later ones, so the service keeps
     * its state across commands; stays null if none came.
     */
    private ServiceController<ScheduleService> mService;
    /**
     * The list that openList last built, kept so its context menu can be used afterwards.
     */
    private ScheduleMessageListActivity mList;

    @Before
    public void setUp() throws Exception {
        mApp = (Application) ComposeTests.setUp();
    }

    @After
    public void tearDown() {
        if (mService != null) {
            mService.destroy();
        }
    }

    /** Hands each intent the app started for ScheduleService to it and waits for its work. */
    private void runScheduleService() throws Exception {
        // Handles at most 100 intents per call, so a service that keeps restarting itself cannot
        // loop forever; it returns at the first empty queue.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(mApp).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Intents for other services are taken off the queue and dropped.
            if (!ScheduleService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (mService == null) {
                mService = Robolectric.buildService(ScheduleService.class, intent).create();
            }
            // Each command gets a new start id, i + 1, so the first is 1.
            mService.withIntent(intent).startCommand(0, i + 1);
            // The service's work runs on a looper thread named TimeService; idling it makes that
            // work finish before the caller checks alarms or messages.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if ("TimeService".equals(looper.getThread().getName())) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(id);
    }

    /**
     * One row due at when, with send_date and first_date equal and date set to the time of
     * writing; type, cycle_type and status are 1, and action_on_overdue is passed in.
     */
    private Uri schedule(String address, String body, long when, int actionOnOverdue) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("send_date", when);
        values.put("first_date", when);
        values.put("date", System.currentTimeMillis());
        values.put("type", 1);
        values.put("cycle_type", 1);
        values.put("action_on_overdue", actionOnOverdue);
        values.put("status", 1);
        return mApp.getContentResolver().insert(ScheduleMessage.CONTENT_URI, values);
    }

    private int count(Uri uri, String selection) {
        Cursor c = mApp.getContentResolver().query(uri, null, selection, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /** The scheduled list the intent opens, once its cursor has loaded count rows. */
    private ListAdapter openList(Intent intent, int count) throws Exception {
        mList = Robolectric.buildActivity(ScheduleMessageListActivity.class, intent).setup().get();
        ListAdapter adapter = mList.getListView().getAdapter();
        // A list with headers or footers wraps its adapter, so the inner one is read to count only
        // the cursor's rows.
        if (adapter instanceof WrapperListAdapter) {
            adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
        }
        // Polls up to 100 times, sleeping 20 ms for other threads and advancing the looper 20 ms,
        // about two seconds in all, then fails if the count was never reached.
        for (int i = 0; i < 100 && adapter.getCount() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals(count, adapter.getCount());
        return adapter;
    }

    /**
     * Written on the compose screen (recipient picked, text, time an hour ahead): its alarm is set
     * for that time; when it goes off the SMS is sent, and its sent result moves it to sent.
     */
    @Test
    public void oneOffMessageIsSentByItsAlarmAndLandsInSent() throws Exception {
        ComposeScheduleMessageActivity compose = Robolectric.buildActivity(
                ComposeScheduleMessageActivity.class).setup().get();
        compose.findViewById(R.id.recipients).performClick();
        // Tapping the recipients field starts the contact picker; its result is fed back with one
        // number, as if it had been picked.
        Intent pick = shadowOf(compose).getNextStartedActivity();
        assertEquals("com.caltelix.msg.PICK_CONTACTS", pick.getAction());
        shadowOf(compose).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                "com.caltelix.msg.SELECTED_CONTACTS_NUMBER", new ArrayList<String>(Arrays.asList("5550001"))));
        ((EditText) compose.findViewById(R.id.text_editor)).setText("see you at noon");
        // Rounds down to the whole minute, then adds 60 minutes: at 10:07:42 this gives 11:07:00,
        // a time an hour ahead with no seconds.
        long when = (System.currentTimeMillis() / 60000 + 60) * 60000;
        compose.findViewById(R.id.send_time).performClick();
        Intent setup = shadowOf(compose).getNextStartedActivity();
        assertEquals(SetupScheduleTimeActivity.class.getName(), setup.getComponent().getClassName());
        // The time screen's result is fed back with UNIT 0 and that send time.
        shadowOf(compose).receiveResult(setup, Activity.RESULT_OK, new Intent()
                .putExtra("com.caltelix.msg.schedule.SEND_TIME", when)
                .putExtra("com.caltelix.msg.schedule.UNIT", 0));
        compose.findViewById(R.id.send).performClick();
        assertTrue(compose.isFinishing());
        // Sending finishes the compose screen and starts ScheduleService, which sets the alarm
        // checked next.
        runScheduleService();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(when, alarm.triggerAtTime);
        // Sending the alarm's PendingIntent by hand is how the alarm goes off here; the service
        // then sends the SMS.
        alarm.operation.send();
        runScheduleService();
        ShadowSmsManager.TextMultipartParams sms =
                shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("5550001", sms.getDestinationAddress());
        assertEquals("see you at noon", sms.getParts().get(0));

        // The first part's sent intent is fired with RESULT_OK, the success the radio reports;
        // handling it moves the message to the sent box, removes its schedule row and posts
        // notification 6546.
        sms.getSentIntents().get(0).send(mApp, Activity.RESULT_OK, null);
        runScheduleService();
        assertEquals(1, count(Telephony.Sms.Sent.CONTENT_URI, "body = 'see you at noon'"));
        assertEquals(0, count(ScheduleMessage.CONTENT_URI, null));
        assertNotNull(notification(6546));
    }

    /** The time screen's weekly repeat: the checked days as the mask; Done needs one day. */
    @Test
    public void timeScreenReturnsAWeeklyRepeatOnTheCheckedDays() throws Exception {
        // Same rounding as above: the next whole minute, an hour ahead.
        long when = (System.currentTimeMillis() / 60000 + 60) * 60000;
        SetupScheduleTimeActivity setup = Robolectric.buildActivity(SetupScheduleTimeActivity.class,
                new Intent(mApp, SetupScheduleTimeActivity.class)
                        .putExtra("com.caltelix.msg.schedule.SEND_TIME", when)
                        .putExtra("com.caltelix.msg.schedule.UNIT", 2)
                        .putExtra("com.caltelix.msg.schedule.CYCLE_NUMBERS", 1)).setup().get();
        // Idled so that work the screen posted while starting has run before the day buttons are
        // changed.
        shadowOf(Looper.getMainLooper()).idle();
        ((ToggleButton) setup.findViewById(R.id.mondy)).setChecked(false);
        // With Monday cleared and no other day checked, Done is disabled, since a weekly repeat
        // needs at least one day.
        assertFalse(setup.findViewById(R.id.completed).isEnabled());
        ((ToggleButton) setup.findViewById(R.id.tuesday)).setChecked(true);
        ((ToggleButton) setup.findViewById(R.id.friday)).setChecked(true);
        setup.findViewById(R.id.completed).performClick();

        Intent result = shadowOf(setup).getResultIntent();
        assertEquals(2, result.getIntExtra("com.caltelix.msg.schedule.UNIT", 0));
        // Tuesday and Friday checked give the mask 2 | 16, that is 18; UNIT 2 and the send time
        // come back unchanged.
        assertEquals(2 | 16, result.getIntExtra("com.caltelix.msg.schedule.CYCLE_NUMBERS", 0));
        assertEquals(when, result.getLongExtra("com.caltelix.msg.schedule.SEND_TIME", 0));
    }

    /**
     * A message that was not to be sent late, whose alarm comes an hour late (the phone was off),
     * is not sent but marked overdue; its notification opens the overdue list showing it.
     */
    @Test
    public void messageMissedWhileOffBecomesOverdueAndIsListed() throws Exception {
        // Due an hour in the past with action_on_overdue 0, so the send time has already passed
        // when its alarm fires.
        Uri uri = schedule("5550002", "happy birthday", System.currentTimeMillis() - 3600000, 0);
        // Armed directly through ScheduleUtils, which starts ScheduleService; the alarm it sets is
        // then fired at once.
        ScheduleUtils.scheduleMessage(mApp, uri);
        runScheduleService();
        alarms().getNextScheduledAlarm().operation.send();
        runScheduleService();

        // No SMS was sent at all: the last multipart params stay null.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        // The row stays in place, with status 2 where schedule wrote 1.
        assertEquals(1, count(ScheduleMessage.CONTENT_URI, "status = 2"));
        // The notification's PendingIntent is unwrapped to its saved intent, which opens the list
        // showing the overdue message.
        Intent overdue = shadowOf(notification(6545).contentIntent).getSavedIntent();
        ListAdapter list = openList(overdue, 1);
        TextView subject = (TextView) list.getView(0, null, mList.getListView())
                .findViewById(R.id.subject);
        assertEquals("happy birthday", subject.getText().toString());
    }

    /** Deleted from the list's context menu, a scheduled message's alarm goes with it. */
    @Test
    public void deletingAScheduledMessageCancelsItsAlarm() throws Exception {
        // Due an hour ahead with action_on_overdue 1; after arming, exactly one alarm is set.
        Uri uri = schedule("5550003", "later", System.currentTimeMillis() + 3600000, 1);
        ScheduleUtils.scheduleMessage(mApp, uri);
        runScheduleService();
        assertEquals(1, alarms().getScheduledAlarms().size());

        openList(new Intent(mApp, ScheduleMessageListActivity.class), 1).getItemId(0);
        mList.onContextItemSelected(new RoboMenuItem(51));
        // Confirms the delete; idling the main looper lets the work started by the click finish
        // before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The alarm is cancelled together with the row, so both counts drop to 0.
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertEquals(0, count(ScheduleMessage.CONTENT_URI, null));
    }
}
