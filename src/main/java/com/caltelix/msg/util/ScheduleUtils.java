/*
 * Gathers the schedule-message helpers: queries on the ScheduleMessage provider, starting
 * ScheduleService with a message URI, action and time, cancelling that service's alarm, status-bar
 * notices for overdue and sent messages, weekday bitmask conversions and next-send-time arithmetic
 * for repeating messages. The two notice methods share one static receiver and one static delete
 * Intent. Whichever method posts first calls initNotiDeleteReceiver, which registers the receiver
 * and sets the Intent, and later posts reuse it. Both notices carry the same delete PendingIntent,
 * so clearing either one broadcasts the action, and OnDeletedReceiver then cancels ids 6545 and
 * 6546 together.
 */
package com.caltelix.msg.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.caltelix.msg.R;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.language.LanguageManager;
import com.caltelix.msg.provider.ScheduleMessage;
import com.caltelix.msg.transaction.ScheduleService;
import com.caltelix.msg.ui.ComposeScheduleMessageActivity;
import com.caltelix.msg.ui.LabelMessageListActivity;
import com.caltelix.msg.ui.MessageUtils;
import com.caltelix.msg.ui.ScheduleMessageListActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class ScheduleUtils {

    /**
     * Column order here fixes the indexes in Overdue: status 0, body 1, type 2.
     */
    private static final String[] OVERDUE_PROJECTION = new String[] {
            "status", "body", "type"
    };

    private static OnDeletedReceiver sNotificationDeletedReceiver = new OnDeletedReceiver();

    /**
     * Stays null until initNotiDeleteReceiver runs; both notice methods test it for null to decide
     * whether the receiver still needs registering.
     */
    private static Intent sNotificationOnDeleteIntent;

    /**
     * Asks the provider for count(_id) over every schedule row and returns true only for a count
     * above zero. A null or empty cursor, or an exception while reading, yields false, and any
     * cursor obtained is closed.
     */
    public static boolean hasScheduleMessage(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(ScheduleMessage.CONTENT_URI, new String[] {
            "count(_id)"
        }, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int count = cursor.getInt(0);
                    if (count > 0) {
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return false;

    }

    /**
     * Rebuilds the service Intent with the send action and the message URI as data, then cancels
     * the matching alarm. PendingIntent matching compares action, data, component and request code
     * 0 but not extras, so no send-time extra is needed here.
     */
    public static void cancelAlarmTimed(Context context, Uri msgUri) {
        Intent intent = new Intent(context, ScheduleService.class);
        intent.setAction("com.caltelix.msg.timing.SEND_TIMING_MESSAGE_ACTION");
        intent.setData(msgUri);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(PendingIntent.getService(context, 0, intent, 0));
        Log.v("ScheduleUtils", "cancel timing->Intent:" + intent + " type:" + intent.getType());
    }

    /**
     * Removes the notice posted under 6545 by updateOverdueNotification.
     */
    public static void cancelOverdueNotification(Context context) {
        NotificationManager nm = (NotificationManager)context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        nm.cancel(6545);
    }

    /**
     * Counts rows with status 2 and posts or replaces the notice under id 6545. With no matching
     * row, or a failed query, it returns without posting and leaves any earlier notice in place.
     * With one row, the title is the plural text and the body and ticker are that row's body. With
     * three rows, the title is the app label and the body and ticker are the plural text for 3.
     */
    public static void updateOverdueNotification(Context context) {
        Log.v("ScheduleUtils", "updateOverdueNotification()");
        String title;
        String body;
        String ticker;
        Cursor c = SqliteWrapper.query(context, ScheduleMessage.CONTENT_URI,
                OVERDUE_PROJECTION, "status=2", null, null);
        if (c == null) {
            return;
        }
        try {
            if (!c.moveToFirst()) {
                return;
            }
            // getCount covers every matched row, while the body comes from the first row only.
            int overdueCount = c.getCount();
            body = c.getString(Overdue.BODY);
            title = context.getResources().getQuantityString(
                    R.plurals.has_overdue_schedule_message, overdueCount,
                    overdueCount);
            if (overdueCount == 1) {
                ticker = body;
            } else {
                ticker = body = title;
                title = context.getString(R.string.app_label);
            }
        } catch (Exception e) {
            // A read failure skips the notice; the finally block still closes the cursor.
            e.printStackTrace();
            return;
        } finally {
            c.close();
        }
        Notification notification = new Notification(R.drawable.stat_notify_sms_failed, ticker,
                System.currentTimeMillis());

        Intent scheduleIntent = new Intent(context, ScheduleMessageListActivity.class);
        scheduleIntent.putExtra("com.caltelix.msg.SCHEDULE_FILTER", 2);
        scheduleIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent for this activity
        // Intent and request code 0, so the filter extra is never stale.
        PendingIntent pending = PendingIntent.getActivity(context, 0,
                scheduleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(context, title, body, pending);
        MessageUtils.setNotificationNoises(context, notification, null);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The first notice posted by either method registers the receiver.
        if (sNotificationOnDeleteIntent == null) {
            initNotiDeleteReceiver(context);
        }
        // The same context, request code 0 and an equal Intent give the same broadcast
        // PendingIntent on every call, so both notices share it.
        notification.deleteIntent = PendingIntent.getBroadcast(context, 0, sNotificationOnDeleteIntent, 0);
        NotificationManager nm = (NotificationManager)context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(6545, notification);
    }

    /**
     * Registers the receiver for the delete action and only then sets the static Intent; callers
     * rely on that Intent being non-null afterwards to skip this method.
     */
    public static void initNotiDeleteReceiver(Context context) {
        IntentFilter deletedFilter = new IntentFilter();
        deletedFilter.addAction("com.android.mms.NOTIFICATION_DELETED_ACTION");
        // The application context outlives the service or screen that posts the notification.
        context.getApplicationContext().registerReceiver(sNotificationDeletedReceiver, deletedFilter);
        sNotificationOnDeleteIntent = new Intent("com.android.mms.NOTIFICATION_DELETED_ACTION");
    }

    /**
     * Posts a fixed notice under id 6546, apart from the overdue id so both can show at once. Its
     * strings come from LanguageManager.getLangResources() rather than the context, and the ticker
     * and body use the same string.
     */
    public static void updateSentNotification(Context context) {
        Log.v("ScheduleUtils", "updateSentNotification()");
        Resources res = LanguageManager.getLangResources();
        String ticker = res.getString(R.string.schedule_message_sent_successful);
        String title = res.getString(R.string.schedule_message);
        String body = res.getString(R.string.schedule_message_sent_successful);
        Notification notification = new Notification(
                R.drawable.schedule_send_ok_notify, ticker,
                System.currentTimeMillis());

        Intent timingIntent = new Intent(context,
                LabelMessageListActivity.class);
        timingIntent.putExtra("com.caltelix.msg.LABEL_ID",
                Long.valueOf(3L));
        timingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent pending = PendingIntent.getActivity(context, 0,
                timingIntent, PendingIntent.FLAG_ONE_SHOT);
        notification.setLatestEventInfo(context, title, body, pending);
        MessageUtils.setNotificationNoises(context, notification, null);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        if (sNotificationOnDeleteIntent == null) {
            initNotiDeleteReceiver(context);
        }
        notification.deleteIntent = PendingIntent.getBroadcast(context, 0, sNotificationOnDeleteIntent, 0);
        NotificationManager nm = (NotificationManager)context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(6546, notification);
    }

    /**
     * Starts ScheduleService at once with the send action, the message URI and the given time;
     * cancelAlarmTimed builds an Intent with this same action and data.
     */
    public static void sendMessage(Context context, Uri uri, long when) {
        processScheduleTransaction(context, uri, when,
                "com.caltelix.msg.timing.SEND_TIMING_MESSAGE_ACTION");
    }

    /**
     * Reads send_date from the row at uri and starts the service with the timing action and that
     * time. A null cursor, no row or a read failure starts nothing.
     */
    public static void scheduleMessage(Context context, Uri uri) {
        Cursor c = SqliteWrapper.query(context, uri,
                new String[] {
                    "send_date"
                }, null, null, null);
        if (c == null) {
            return;
        }
        try {
            if (c.moveToFirst()) {
                long when = c.getLong(0);
                processScheduleTransaction(context, uri, when,
                        "com.caltelix.msg.timing.TIMING_ACTION");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            c.close();
        }
    }

    /**
     * sendMessage and scheduleMessage both go through here and differ only in the action and in
     * where the time comes from; the time travels in the SEND_TIME extra.
     */
    private static void processScheduleTransaction(Context context,
            Uri scheduleUri, long when, String action) {
        Intent intent = new Intent(context, ScheduleService.class);
        intent.setAction(action);
        intent.setData(scheduleUri);
        intent.putExtra("com.caltelix.msg.schedule.SEND_TIME", when);
        context.startService(intent);
    }

    /**
     * Substring test on the string form: any URI that contains ScheduleMessage.CONTENT_URI, such
     * as that URI followed by /5, counts. A null URI gives false.
     */
    public static boolean isScheduleUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        String mUri = uri.toString();
        return mUri.contains(ScheduleMessage.CONTENT_URI.toString());
    }

    public static void editScheduleMessage(Context context, Uri msgUri) {
        Intent intent = new Intent(context, ComposeScheduleMessageActivity.class);
        intent.setData(msgUri);
        context.startActivity(intent);
    }

    public static void createScheduleMessage(Context context) {
        Intent intent = new Intent(context, ComposeScheduleMessageActivity.class);
        context.startActivity(intent);
    }

    /**
     * tabIndex goes into the same SCHEDULE_FILTER extra that the overdue notice sets to 2.
     */
    public static void toScheduleMessagesList(Context context, int tabIndex) {
        Intent intent = new Intent(context, ScheduleMessageListActivity.class);
        intent.putExtra("com.caltelix.msg.SCHEDULE_FILTER", tabIndex);
        context.startActivity(intent);
    }

    // Bit flags: 1=Mon, 2=Tue, 4=Wed, 8=Thu, 16=Fri, 32=Sat, 64=Sun
    public static ArrayList<Integer> getDaysOfWeek(int keyValue) {
        // Returns Calendar day constants in bit order, Monday first, one per set bit; bits above
        // 64 are ignored. Example: 65 = 1 + 64 gives [MONDAY, SUNDAY]. A value of 0 gives an empty
        // list, which calculateNextSendTime turns into -1.
        ArrayList<Integer> days = new ArrayList<Integer>(7);
        if ((keyValue & 1) == 1) {
            days.add(Calendar.MONDAY);
        }
        if ((keyValue & 2) == 2) {
            days.add(Calendar.TUESDAY);
        }
        if ((keyValue & 4) == 4) {
            days.add(Calendar.WEDNESDAY);
        }
        if ((keyValue & 8) == 8) {
            days.add(Calendar.THURSDAY);
        }
        if ((keyValue & 16) == 16) {
            days.add(Calendar.FRIDAY);
        }
        if ((keyValue & 32) == 32) {
            days.add(Calendar.SATURDAY);
        }
        if ((keyValue & 64) == 64) {
            days.add(Calendar.SUNDAY);
        }
        return days;

    }

    /**
     * Joins localized day names in bit order, each with a comma in front, then strips the first
     * comma. Example: 5 = 1 + 4 builds ,Mon,Wed from the monday and wednesday strings and returns
     * Mon,Wed. A value of 0 returns the empty string.
     */
    public static String getWeekDaysText(Context context, int keyValue) {
        String days = "";
        if ((keyValue & 1) == 1) {
            days += "," + context.getString(R.string.monday);
        }
        if ((keyValue & 2) == 2) {
            days += "," + context.getString(R.string.tuesday);
        }
        if ((keyValue & 4) == 4) {
            days += "," + context.getString(R.string.wednesday);
        }
        if ((keyValue & 8) == 8) {
            days += "," + context.getString(R.string.thursday);
        }
        if ((keyValue & 16) == 16) {
            days += "," + context.getString(R.string.friday);
        }
        if ((keyValue & 32) == 32) {
            days += "," + context.getString(R.string.saturday);
        }
        if ((keyValue & 64) == 64) {
            days += "," + context.getString(R.string.sunday);
        }
        days = MessageUtils.isEmptyText(days) ? "" : days.substring(1, days.length());
        return days;
    }

    /**
     * Inverse of getDaysOfWeek for a single day: Calendar.SUNDAY maps to 64 and Calendar.WEDNESDAY
     * to 4, and any value that is not a day constant gives 0.
     */
    public static int getWeekDay(int value) {
        int weekDay = 0;
        switch (value) {
            case Calendar.MONDAY:
                weekDay = 1;
                break;
            case Calendar.TUESDAY:
                weekDay = 2;
                break;
            case Calendar.WEDNESDAY:
                weekDay = 4;
                break;
            case Calendar.THURSDAY:
                weekDay = 8;
                break;
            case Calendar.FRIDAY:
                weekDay = 16;
                break;
            case Calendar.SATURDAY:
                weekDay = 32;
                break;
            case Calendar.SUNDAY:
                weekDay = 64;
                break;
        }
        return weekDay;
    }

    /**
     * 0..127 is every combination of the seven day bits.
     */
    public static boolean isValidWeekDays(int days) {
        return days >= 0 && days <= 127;
    }

    /**
     * Both sides are masked to the seven day bits, and value may hold several days. keyValue 5
     * with value 4 gives true, with value 2 gives false, and 129 with 1 gives true.
     */
    public static boolean hasWeekDay(int keyValue, int value) {
        return (keyValue & 0x7f & (value & 0x7f)) > 0;

    }

    /**
     * Rewrites the passed calendar. Seconds and milliseconds are zeroed before the first reading.
     * Then, on a lenient calendar as getInstance returns, day 0 rolls back to midnight on the last
     * day of the previous month. The difference is the day of month in days plus the hours and
     * minutes; for example, the 3rd at 10:30 gives 3 days and 10.5 hours in milliseconds, with
     * month and year ignored.
     */
    public static long getDHMStoMillis(Calendar calendar) {
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long withoutSMillis = calendar.getTimeInMillis();
        calendar.set(Calendar.DAY_OF_MONTH, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        long withoutDHMMillis = calendar.getTimeInMillis();
        return withoutSMillis - withoutDHMMillis;

    }

    /**
     * Same scheme one level up: month 0 and day 0 roll back to 31 December of the previous year,
     * so the result is the day of the year plus hours and minutes. For example, 29 February at
     * 10:00 gives 60 days and 10 hours. The calendar is rewritten, so callers must read its fields
     * first.
     */
    public static long getMDHMStoMillis(Calendar calendar) {
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long withoutSMillis = calendar.getTimeInMillis();
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        long withoutMDHMMillis = calendar.getTimeInMillis();
        return withoutSMillis - withoutMDHMMillis;

    }

    // 计算下一次发送时间
    public static long calculateNextSendTime(long oldWhen, int timerMode, int multiCycle) {
        // Keeps oldWhen's time of day and places it on or after the current date, according to
        // timerMode. Mode 1 gives today, or tomorrow once that time has passed. Mode 2 gives the
        // first day from today whose weekday is in the multiCycle mask and whose time is still
        // ahead. Mode 3 gives oldWhen's day of month in this or a later month, and mode 4 gives
        // oldWhen's month and day in this or a later year. Other modes, and mode 2 with an empty
        // mask, return -1.
        Calendar calendarOld = Calendar.getInstance(TimeZone.getDefault());
        calendarOld.setTimeInMillis(oldWhen);
        Calendar newCalendar = Calendar.getInstance(TimeZone.getDefault());
        long newMillis = -1;
        Log.v("ScheduleUtils", "calculateNextSendTime() oldWhen:" + oldWhen + " newMillis:" + newCalendar);
        switch (timerMode) {
            case 1:
                newCalendar.set(Calendar.HOUR_OF_DAY, calendarOld.get(Calendar.HOUR_OF_DAY));
                newCalendar.set(Calendar.MINUTE, calendarOld.get(Calendar.MINUTE));
                newCalendar.set(Calendar.SECOND, calendarOld.get(Calendar.SECOND));
                newCalendar.set(Calendar.MILLISECOND, calendarOld.get(Calendar.MILLISECOND));
                newMillis = newCalendar.getTimeInMillis();
                Log.v("ScheduleUtils",
                        "calculateNextSendTime() new millis:" + newMillis
                                + " cur:" + System.currentTimeMillis());
                // Uses <= so a time equal to now also moves on a day. With oldWhen at 08:00 and
                // now 09:00, today's 08:00 has passed and tomorrow's 08:00 is returned.
                if (newMillis <= System.currentTimeMillis()) {
                    newCalendar.add(Calendar.DAY_OF_MONTH, 1);
                    newMillis = newCalendar.getTimeInMillis();
                }
                break;
            case 2:
                ArrayList<Integer> days = getDaysOfWeek(multiCycle);
                // 如果从周中选择的时间日期没有选择，直接保存卡住，不发送
                if (days.size() < 1) {
                    newMillis = -1;
                    break;
                }
                newCalendar.set(Calendar.HOUR_OF_DAY, calendarOld.get(Calendar.HOUR_OF_DAY));
                newCalendar.set(Calendar.MINUTE, calendarOld.get(Calendar.MINUTE));
                newCalendar.set(Calendar.SECOND, calendarOld.get(Calendar.SECOND));
                newCalendar.set(Calendar.MILLISECOND, calendarOld.get(Calendar.MILLISECOND));
                // Ends within eight checked days, because the list is non-empty and only today's
                // candidate can already be past. Example: mask 17 (Monday, Friday), time 09:00 and
                // now Wednesday 10:00 checks Wednesday and Thursday, then returns Friday 09:00.
                while (true) {
                    int day_of_week = newCalendar.get(Calendar.DAY_OF_WEEK);
                    if (days.contains(day_of_week)
                            && newCalendar.getTimeInMillis() > System.currentTimeMillis()) {
                        newMillis = newCalendar.getTimeInMillis();
                        break;
                    }
                    // Adding to DAY_OF_WEEK moves the date forward one day, across month and year
                    // ends.
                    newCalendar.add(Calendar.DAY_OF_WEEK, 1);
                }
                break;
            case 3:
                // Read before getDHMStoMillis(calendarOld) below, which rewrites that calendar.
                int day_of_month = calendarOld.get(Calendar.DAY_OF_MONTH);
                newCalendar.set(Calendar.HOUR_OF_DAY, calendarOld.get(Calendar.HOUR_OF_DAY));
                newCalendar.set(Calendar.MINUTE, calendarOld.get(Calendar.MINUTE));
                newCalendar.set(Calendar.SECOND, calendarOld.get(Calendar.SECOND));
                newCalendar.set(Calendar.MILLISECOND, calendarOld.get(Calendar.MILLISECOND));

                long nowDHMSMillis = getDHMStoMillis(Calendar.getInstance(TimeZone
                        .getDefault()));
                long lastDHMSMillis = getDHMStoMillis(calendarOld);

                // Compares day of month plus hour and minute, with seconds dropped. An old send on
                // the 15th at 08:00 and a current day of the 20th give true, so the send moves to
                // a later month.
                boolean overDuedTime = nowDHMSMillis >= lastDHMSMillis;
                int biggestDay = newCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                if (overDuedTime) {
                    newCalendar.add(Calendar.MONTH, 1);
                    biggestDay = newCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);

                    // Skips months shorter than day_of_month, and add clamps the day. With day 30
                    // and now 31 January, the first add gives February, which is too short, so one
                    // more month gives March and the 30th is set below.
                    while (biggestDay < day_of_month) {
                        newCalendar.add(Calendar.MONTH, 1);
                        biggestDay = newCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    }
                } else {

                    // The day is still ahead this month, but the month may lack it: day 31 on the
                    // 10th of a 30-day month advances to the next month that has a 31st.
                    if (biggestDay < day_of_month) {
                        while (biggestDay < day_of_month) {
                            newCalendar.add(Calendar.MONTH, 1);
                            biggestDay = newCalendar
                                    .getActualMaximum(Calendar.DAY_OF_MONTH);
                        }
                    }
                }
                // Both branches leave biggestDay >= day_of_month, so setting the day here does not
                // roll into the following month.
                newCalendar.set(Calendar.DAY_OF_MONTH, day_of_month);
                newMillis = newCalendar.getTimeInMillis();
                break;
            case 4:
                newCalendar.set(Calendar.HOUR_OF_DAY, calendarOld.get(Calendar.HOUR_OF_DAY));
                newCalendar.set(Calendar.MINUTE, calendarOld.get(Calendar.MINUTE));
                newCalendar.set(Calendar.SECOND, calendarOld.get(Calendar.SECOND));
                newCalendar.set(Calendar.MILLISECOND, calendarOld.get(Calendar.MILLISECOND));

                int month = calendarOld.get(Calendar.MONTH);
                int dayOfMonth = calendarOld.get(Calendar.DAY_OF_MONTH);

                // 如果是2月29日,则将它定位到后续年的闰年上
                if (month == 1 && dayOfMonth == 29) {

                    Calendar nowCalendar = Calendar.getInstance(TimeZone.getDefault());
                    int nowYear = nowCalendar.get(Calendar.YEAR);
                    boolean isLeap = CommonLib.isLeapYear(nowYear);
                    // True once the current point in the year has reached oldWhen's 29 February at
                    // its hour and minute. Both calls rewrite their calendars, so month,
                    // dayOfMonth and nowYear are read beforehand.
                    boolean sameDay = getMDHMStoMillis(calendarOld) <= getMDHMStoMillis(nowCalendar);
                    // 如果今年是闰年且比较的月日没有超出,则使用今年的
                    if (isLeap && !sameDay) {
                        newCalendar.set(Calendar.YEAR, nowYear);
                    } else {
                        // Searches upward from next year for the first year that
                        // CommonLib.isLeapYear accepts, so the send lands on the next available 29
                        // February.
                        int location = nowYear + 1;
                        isLeap = CommonLib.isLeapYear(location);
                        while (!isLeap) {
                            location++;
                            isLeap = CommonLib.isLeapYear(location);
                        }
                        newCalendar.set(Calendar.YEAR, location);
                    }
                    newCalendar.set(Calendar.MONTH, month);
                    newCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    newMillis = newCalendar.getTimeInMillis();
                }
                // 其它年度循环,直接使用旧的月日即可
                else {
                    newCalendar.set(Calendar.MONTH, calendarOld.get(Calendar.MONTH));
                    newCalendar.set(Calendar.DAY_OF_MONTH, calendarOld.get(Calendar.DAY_OF_MONTH));
                    newMillis = newCalendar.getTimeInMillis();
                    // Same <= rule as mode 1: a month, day and time already reached this year
                    // moves one year on.
                    if (newMillis <= System.currentTimeMillis()) {
                        newCalendar.add(Calendar.YEAR, 1);
                        newMillis = newCalendar.getTimeInMillis();
                    }
                }

                break;
        }
        return newMillis;
    }

    /**
     * Column indexes into OVERDUE_PROJECTION; only BODY is read in this file.
     */
    private static final class Overdue {
        private static int STATUS = 0;

        private static int BODY = 1;

        private static int TYPE = 2;
    }

    /**
     * Handles the delete broadcast by cancelling both notice ids, so clearing either the overdue
     * or the sent notice also removes the other.
     */
    public static class OnDeletedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager nm = (NotificationManager)context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(6545);
            nm.cancel(6546);
        }
    }

}
