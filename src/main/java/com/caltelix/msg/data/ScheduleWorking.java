/*
 * Holds the editable state of one scheduled text message for ComposeScheduleMessageActivity and
 * turns it into stored rows and service starts. State comes in from an existing row (loadFromUri),
 * from intent extras (loadFromExtra) or from a saved bundle (readInstanceState), and the setters
 * then change it. send() calls save() to insert one row per recipient, deletes the row being
 * edited, and starts ScheduleService once per new row with its send time. Loading from a row calls
 * ScheduleUtils.cancelAlarmTimed for it and records it in mEditUri. Either send() or
 * discardModification() ends that edit, and the latter passes the row to
 * ScheduleUtils.scheduleMessage.
 */
package com.caltelix.msg.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;

import com.caltelix.msg.provider.ScheduleMessage;
import com.caltelix.msg.transaction.ScheduleService;
import com.caltelix.msg.ui.ComposeScheduleMessageActivity;
import com.caltelix.msg.ui.MessageUtils;
import com.caltelix.msg.util.ScheduleUtils;
import com.caltelix.msg.util.SqliteWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class ScheduleWorking {
    /**
     * Starts as an empty list, not null. The loaders clear and refill this same instance, while
     * setRecipients replaces it.
     */
    private ContactList mRecipients = new ContactList();
    private String mText;
    // Whether to still send the message when its scheduled time is overdue
    private boolean mOverdueSend = true;
    /**
     * Holds the chosen send time in the default time zone. save() zeroes its seconds and
     * milliseconds in place, so send() later reads the truncated value.
     */
    private Calendar mCalendar = Calendar.getInstance(TimeZone.getDefault());
    private int mType = 1;
    private int mUnit = 1;
    /**
     * Every setting defaults to 1 until a loader overwrites it. A cycle type of 1 uses the
     * calendar time as is, while any other value goes through ScheduleUtils.calculateNextSendTime.
     */
    private int mPeroid = 1;
    private int mCycleType = 1;
    /**
     * Only written to the row, as cycle_number, when the unit is 2. The loaders also read it only
     * in that case.
     */
    private int mWeekDays = 0;
    /**
     * Set by discardModification and never reset; once it is true, send() returns without saving
     * anything.
     */
    private boolean mDiscard = false;
    /**
     * Non-null only after a successful loadFromUri. send() deletes this row after inserting the
     * replacement rows.
     */
    private Uri mEditUri;

    private ComposeScheduleMessageActivity mActivity;

    public ScheduleWorking(ComposeScheduleMessageActivity activity) {
        mActivity = activity;
    }

    @Override
	public String toString() {
        return "recipients:" + mRecipients.toString() +
               " text:" + mText +
               " overdueSend:" + mOverdueSend +
               " calendar:" + mCalendar.toString() +
               " unit:" + mUnit +
               " peroid:" + mPeroid;
    }

    /**
     * A null list clears the current instance. Any other list swaps in a new ContactList, so a
     * list obtained earlier from getRecipients no longer tracks changes. The log line shows the
     * old recipients.
     */
    public void setRecipients(List<String> list) {
        if (list == null) {
            mRecipients.clear();
        } else {
            Log.v("ScheduleWorking", "setRecipients() mRecipients:" +
                    mRecipients);
            mRecipients = ContactList.getByNumbers(list, true);
        }
    }

    public int getWeekDays() {
        return mWeekDays;
    }

    /**
     * When ScheduleUtils.isValidWeekDays rejects the value, the previous days are kept and false
     * is returned.
     */
    public boolean setWeekDays(int days) {
        boolean result = false;
        if (ScheduleUtils.isValidWeekDays(days)) {
            mWeekDays = days;
            result = true;
        }
        return result;
    }
    
    public ContactList getRecipients() {
        return mRecipients;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public void setCycleType(int cycleType) {
        mCycleType = cycleType;
    }

    public int getCycleType() {
        return mCycleType;
    }

    public void setOverdueSend(boolean send) {
        mOverdueSend = send;
    }

    public boolean isOverdueSend() {
        return mOverdueSend;
    }

    public void setSendMillis(long date) {
        mCalendar.setTimeInMillis(date);
    }

    public static String getFullTime(Context context, long time) {
        return MessageUtils.formatTimeStampString(context, time, true);
    }

    /**
     * getDayTime and getWeekTime use identical flags and show only the time of day.
     */
    public static String getDayTime(Context context, long time) {
        return DateUtils.formatDateTime(context, time,
                DateUtils.FORMAT_SHOW_TIME);
    }

    public static String getWeekTime(Context context, long time) {
        return DateUtils.formatDateTime(context, time,
                DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Shows the date and time but leaves out the year.
     */
    public static String getYearTime(Context context, long time) {
        return DateUtils.formatDateTime(context, time,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE);
    }

    public Calendar getCalendar() {
        return mCalendar;
    }

    public void setUnit(int unit) {
        mUnit = unit;
        Log.v("ScheduleWorking", "setUnit() mUnit:" + mUnit);
    }

    public int getUnit() {
        return mUnit;
    }

    /**
     * Needs both recipients and non-empty text, whereas hasContent needs either one. For example,
     * a recipient with blank text gives false here and true from hasContent.
     */
    public boolean hasContentToSend() {
        boolean hasRecipients = hasRecipients();
        boolean hasText = !MessageUtils.isEmptyText(mText);
        return hasRecipients && hasText;
    }

    public boolean hasContent() {
        boolean hasRecipients = hasRecipients();
        boolean hasText = !MessageUtils.isEmptyText(mText);
        return hasRecipients || hasText;
    }

    public boolean hasRecipients() {
        return (mRecipients != null && mRecipients.size() > 0);
    }

    public void send() {
        Log.v("ScheduleWorking", "send()");
        if (mDiscard) {
            Log.e("ScheduleWorking", "The schedule message is discarded, can not send.");
            return;
        }

        // Rows are inserted before the edited row is deleted, so the old row is removed only after
        // its replacements are written. With no recipients, nothing is inserted and no service is
        // started.
        ArrayList<Uri> uris = save();
        if (mEditUri != null) {
            SqliteWrapper.delete(mActivity, mEditUri, null, null);
        }

        for (Uri uri : uris) {
            Intent intent = new Intent(mActivity, ScheduleService.class);
            intent.setAction("com.caltelix.msg.timing.TIMING_ACTION");
            intent.setData(uri);
            // mCalendar has already been truncated to the minute by save(), and the cyclic
            // adjustment below repeats the one save() made for send_date.
            long sendTime = mCalendar.getTimeInMillis();
            if (mCycleType != 1) {
                // Cyclic schedule message, send date should be the first date
                // after current time.
                sendTime = ScheduleUtils.calculateNextSendTime(sendTime, mUnit, mWeekDays);
            }
            intent.putExtra("com.caltelix.msg.schedule.SEND_TIME", sendTime);
            mActivity.startService(intent);
        }
    }

    /**
     * One ContentValues is shared by every insert, and only "address" changes per recipient. The
     * returned URIs follow recipient order.
     */
    private ArrayList<Uri> save() {
        ContentValues vals = new ContentValues(20);
        vals.put("body", mText);
        vals.put("recipients", mRecipients.serialize());
        vals.put("action_on_overdue", mOverdueSend ? 1 : 0);
        // Make a correction for second and millisecond.
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);
        long sendTime = mCalendar.getTimeInMillis();
        if (mCycleType != 1) {
            // Cyclic schedule message, send date should be the first date
            // after current time.
            sendTime = ScheduleUtils.calculateNextSendTime(sendTime, mUnit, mWeekDays);
        }
        // first_date and send_date start out equal. For a cyclic message both hold the computed
        // next send time rather than the chosen time.
        vals.put("first_date", sendTime);
        vals.put("send_date", sendTime);
        vals.put("date", System.currentTimeMillis());
        // Taken from the calendar, so it reflects the chosen date even when sendTime was moved by
        // the cyclic calculation.
        vals.put("day_of_month", mCalendar.get(Calendar.DAY_OF_MONTH));
        vals.put("type", mType);
        vals.put("cycle_type", mCycleType);
        vals.put("cycle_unit", mUnit);
        vals.put("cycle_period", mPeroid);
        // For other units, cycle_number is left out of the insert entirely.
        if (mUnit == 2) {
            vals.put("cycle_number", mWeekDays);
        }
        vals.put("noti_type", 1);
        vals.put("status", 1);
        vals.put("priority", 4);

        int len = mRecipients.size();
        ArrayList<Uri> uris = new ArrayList<Uri>(len);
        for (int i = 0; i < len; i++) {
            vals.put("address", mRecipients.get(i).getNumber());
            Uri uri = SqliteWrapper.insert(mActivity, ScheduleMessage.CONTENT_URI, vals);
            uris.add(uri);
            Log.v("ScheduleWorking", "save() insert-> uri:" + uri +
                    " address:" + mRecipients.get(i).getNumber() + " length:" + len);
        }

        return uris;
    }

    /**
     * The flag is set first, so any later send() on this object does nothing. The edited row is
     * handed to scheduleMessage before the activity closes.
     */
    public void discardModification() {
        mDiscard = true;
        if (mEditUri != null) {
            ScheduleUtils.scheduleMessage(mActivity, mEditUri);
        }
        mActivity.finish();
    }

    /**
     * The keys here must match those read in readInstanceState. mEditUri and mDiscard are not
     * written to the bundle.
     */
    public void saveInstanceState(Bundle outState) {
        Log.v("ScheduleWorking", "saveInstanceState() bundle:" + outState);
        outState.putString("recipients", mRecipients.serialize());
        outState.putString("body", mText);
        outState.putBoolean("overdueSend", mOverdueSend);
        outState.putLong("sendDate", mCalendar.getTimeInMillis());
        outState.putInt("type", mType);
        outState.putInt("cycleType", mCycleType);
        outState.putInt("cycleUnit", mUnit);
        outState.putInt("cyclePeroid", mPeroid);
        outState.putInt("weekDays", mWeekDays);
    }

    /**
     * Refills the existing recipient list in place. Unlike the other loaders, this reads weekDays
     * whatever the unit is, and any missing int key reads as 0.
     */
    public void readInstanceState(Bundle outState) {
        Log.v("ScheduleWorking", "readInstanceState() bundle:" + outState);
        ContactList recipients = ContactList.getByNumbers(
                outState.getString("recipients"), true, true);
        mRecipients.clear();
        for (Contact contact : recipients) {
            mRecipients.add(contact);
        }
        mText = outState.getString("body");
        mOverdueSend = outState.getBoolean("overdueSend");
        mCalendar.setTimeInMillis(outState.getLong("sendDate"));
        mType = outState.getInt("type");
        mCycleType = outState.getInt("cycleType");
        mUnit = outState.getInt("cycleUnit");
        mPeroid = outState.getInt("cyclePeroid");
        mWeekDays = outState.getInt("weekDays");
    }

    /**
     * Returns false for a URI that is not a schedule URI, a null or empty cursor, or any exception
     * while reading. It returns true only after every field is read, the alarm call is made and
     * mEditUri is set.
     */
    public boolean loadFromUri(Uri uri) {
        Log.v("ScheduleWorking", "loadFromUri() uri:" + uri);
        if (!ScheduleUtils.isScheduleUri(uri)) {
            return false;
        }

        Cursor cursor = SqliteWrapper.query(mActivity, uri, null, null, null, null);
        if (cursor == null) {
            return false;
        }

        try {
            if (!cursor.moveToFirst()) {
                return false;
            }
            ContactList recipients = ContactList.getByNumbers(
                    cursor.getString(cursor.getColumnIndex("address")), false, false);
            mRecipients.clear();
            for (Contact contact : recipients) {
                mRecipients.add(contact);
            }
            mText = cursor.getString(cursor.getColumnIndex("body"));
            mOverdueSend = cursor.getInt(
                    cursor.getColumnIndex("action_on_overdue")) == 1;
            mCalendar.setTimeInMillis(cursor.getLong(
                    cursor.getColumnIndex("send_date")));
            mType = cursor.getInt(cursor.getColumnIndex("type"));
            mCycleType = cursor.getInt(
                    cursor.getColumnIndex("cycle_type"));
            mUnit = cursor.getInt(
                    cursor.getColumnIndex("cycle_unit"));
            mPeroid = cursor.getInt(
                    cursor.getColumnIndex("cycle_period"));
            // For other units, mWeekDays keeps whatever value it already had.
            if (mUnit == 2) {
                mWeekDays = cursor.getInt(
                        cursor.getColumnIndex("cycle_number"));
            }
            // This runs only after every column has been read, so a failure while reading leaves
            // mEditUri unchanged.
            ScheduleUtils.cancelAlarmTimed(mActivity, uri);
            mEditUri = uri;
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // The cursor is closed on every path once the query has returned one, including the
            // early false return.
            cursor.close();
        }
        return false;
    }

    /**
     * Returns false only for a null intent; any non-null intent gives true, whatever extras it
     * carries. Recipients are replaced only when their extra is present, while a missing text
     * extra sets mText to null.
     */
    public boolean loadFromExtra(Intent intent) {
        Log.v("ScheduleWorking", "loadFromExtra() intent:" + intent);
        if (intent != null) {
            String recipients = intent.getStringExtra("com.caltelix.msg.schedule.RECIPIENTS");
            if (recipients != null) {
                ContactList contactList = ContactList.getByNumbers(recipients, false, false);
                mRecipients.clear();
                for (Contact contact : contactList) {
                    mRecipients.add(contact);
                }
            }
            mText = intent.getStringExtra("com.caltelix.msg.schedule.TEXT");
            // A missing extra defaults to 1, which means overdue sending is on.
            mOverdueSend = intent.getIntExtra("com.caltelix.msg.schedule.ACTION_ON_OVERDUE",
                    1) ==
                    1;
            mCalendar.setTimeInMillis(intent.getLongExtra
                    ("com.caltelix.msg.schedule.SEND_TIME", System.currentTimeMillis()));
            mType = intent.getIntExtra("com.caltelix.msg.schedule.TYPE", 1);
            mCycleType = intent.getIntExtra("com.caltelix.msg.schedule.CYCLE_TYPE",
                    1);
            mUnit = intent.getIntExtra("com.caltelix.msg.schedule.UNIT",
                    1);
            mPeroid = intent.getIntExtra("com.caltelix.msg.schedule.PEROID",
                    1);
            if (mUnit == 2) {
                // A missing extra gives a weekday value of 1, not 0.
                mWeekDays = intent.getIntExtra("com.caltelix.msg.schedule.CYCLE_NUMBERS", 1);
            }
            return true;
        }
        return false;
    }
}
