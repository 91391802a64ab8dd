/*
 * Keeps all state of the message being written in one ScheduleWorking. onCreate loads it from the
 * intent's data row or, failing that, from the extras, and then applies any saved instance state.
 * Each view listener writes its change straight back into that model. Recipients and send time
 * return through onActivityResult, which updates the model and redraws the summary lines from it.
 * Sending validates recipients and text first, and both back and discard go through
 * confirmDiscard.
 */
package com.caltelix.msg.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.caltelix.msg.R;
import com.caltelix.msg.data.ScheduleWorking;
import com.caltelix.msg.util.ScheduleUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Writes a new scheduled message, or edits the one named by the intent's data (a time_message
 * row): recipients from PickContactsActivity, the text, the send time and repeat from
 * SetupScheduleTimeActivity. Sending stores it through ScheduleWorking, which starts
 * ScheduleService to set the alarm.
 */
public class ComposeScheduleMessageActivity extends BaseTitleActivity {
    private static final String TAG = "ComposeScheduleMessageActivity";

    /**
     * Request codes let onActivityResult tell the contact picker's result from the time setup's.
     */
    private static final int REQUEST_CODE_PICK_CONTACTS = 1;
    private static final int REQUEST_CODE_SET_TIME = 2;

    private ScheduleWorking mWorking;
    /**
     * True only when the intent's data row loaded; it chooses the wording of the discard dialog.
     */
    private boolean mEditing;

    private TextView mRecipientsView;
    private TextView mSendTimeView;
    private CheckBox mOverdueSendBox;
    private EditText mTextEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compose_schedule_message);
        setTitle(getString(R.string.timing_send), Gravity.CENTER, 20);

        mWorking = new ScheduleWorking(this);
        Uri uri = getIntent().getData();
        // If loadFromUri fails, the screen falls back to a new message built from the extras.
        mEditing = uri != null && mWorking.loadFromUri(uri);
        if (!mEditing) {
            mWorking.loadFromExtra(getIntent());
        }
        // Saved state is applied after loading, so after recreation it overrides the values read
        // from the row or extras.
        if (savedInstanceState != null) {
            mWorking.readInstanceState(savedInstanceState);
        }
        // Unit 0 is a one-off, as SetupScheduleTimeActivity counts it.
        if (mWorking.getCycleType() == 1) {
            mWorking.setUnit(0);
        }
        Log.v(TAG, "onCreate() editing:" + mEditing + " " + mWorking);

        mRecipientsView = (TextView) findViewById(R.id.recipients);
        mSendTimeView = (TextView) findViewById(R.id.send_time);
        mOverdueSendBox = (CheckBox) findViewById(R.id.overdue_send);
        mTextEditor = (EditText) findViewById(R.id.text_editor);

        // The text is set before the watcher is attached, so the initial fill does not call
        // setText on the model again.
        mTextEditor.setText(mWorking.getText());
        mTextEditor.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                mWorking.setText(s.toString());
            }
        });
        // The box is checked before its listener is set, so loading does not write the flag back.
        mOverdueSendBox.setChecked(mWorking.isOverdueSend());
        mOverdueSendBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mWorking.setOverdueSend(isChecked);
            }
        });
        mRecipientsView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pickContacts();
            }
        });
        mSendTimeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setupSendTime();
            }
        });
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                send();
            }
        });
        findViewById(R.id.discard).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmDiscard();
            }
        });

        // Draws the two summary lines from the loaded model.
        updateRecipients();
        updateSendTime();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with readInstanceState in onCreate so recreation keeps recipients, text and time.
        mWorking.saveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here, so the default close is skipped and confirmDiscard handles
        // leaving.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmDiscard();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an empty result leaves the model unchanged.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_PICK_CONTACTS:
                // The picked numbers replace the whole recipient list rather than adding to it.
                mWorking.setRecipients(data.getStringArrayListExtra(
                        "com.caltelix.msg.SELECTED_CONTACTS_NUMBER"));
                updateRecipients();
                break;
            case REQUEST_CODE_SET_TIME:
                // A missing send time falls back to the current moment.
                mWorking.setSendMillis(data.getLongExtra("com.caltelix.msg.schedule.SEND_TIME",
                        System.currentTimeMillis()));
                int unit = data.getIntExtra("com.caltelix.msg.schedule.UNIT", 0);
                mWorking.setUnit(unit);
                // Unit 0 gives cycle type 1, and any other unit gives 2; unit 3 (month), for
                // example, gives 2. onCreate maps cycle type 1 back to unit 0.
                mWorking.setCycleType(unit == 0 ? 1 : 2);
                // The week-day mask is read only for weekly repeats; other units keep the mask
                // already held.
                if (unit == 2) {
                    mWorking.setWeekDays(data.getIntExtra(
                            "com.caltelix.msg.schedule.CYCLE_NUMBERS", 0));
                }
                updateSendTime();
                break;
        }
    }

    private void pickContacts() {
        Intent intent = new Intent("com.caltelix.msg.PICK_CONTACTS");
        ArrayList<String> numbers = new ArrayList<String>();
        // The current numbers are passed so the picker opens with them already selected.
        for (String number : mWorking.getRecipients().getNumbers()) {
            numbers.add(number);
        }
        intent.putStringArrayListExtra("com.caltelix.msg.SELECTED_CONTACTS_NUMBER", numbers);
        startActivityForResult(intent, REQUEST_CODE_PICK_CONTACTS);
    }

    private void setupSendTime() {
        Intent intent = new Intent(this, SetupScheduleTimeActivity.class);
        intent.putExtra("com.caltelix.msg.schedule.SEND_TIME",
                mWorking.getCalendar().getTimeInMillis());
        intent.putExtra("com.caltelix.msg.schedule.UNIT", mWorking.getUnit());
        // A mask of 0 sends no CYCLE_NUMBERS extra at all.
        if (mWorking.getWeekDays() != 0) {
            intent.putExtra("com.caltelix.msg.schedule.CYCLE_NUMBERS", mWorking.getWeekDays());
        }
        startActivityForResult(intent, REQUEST_CODE_SET_TIME);
    }

    private void updateRecipients() {
        mRecipientsView.setText(mWorking.getRecipients().formatNames(", "));
    }

    private void updateSendTime() {
        mSendTimeView.setText(getRepeatDescription(this, mWorking.getCalendar().getTimeInMillis(),
                mWorking.getUnit(), mWorking.getWeekDays()));
    }

    private void send() {
        // Recipients are checked before text; either failure shows a toast and keeps the screen
        // open.
        if (!mWorking.hasRecipients()) {
            Toast.makeText(this, R.string.no_recipient_to_send, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!mWorking.hasContentToSend()) {
            Toast.makeText(this, R.string.schedule_no_text, Toast.LENGTH_SHORT).show();
            return;
        }
        // The screen closes only after the model has been handed off.
        mWorking.send();
        finish();
    }

    /**
     * Leaving asks first when something was written; discarding an edit re-arms the edited
     * message's alarm (ScheduleWorking.discardModification).
     */
    private void confirmDiscard() {
        // With nothing written, discarding happens at once without a dialog.
        if (!mWorking.hasContent()) {
            mWorking.discardModification();
            return;
        }
        new AlertDialog.Builder(this)
            .setMessage(mEditing ? R.string.dg_msg_confirm_discard_modification
                    : R.string.dg_msg_confirm_discard_schedule_message)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mWorking.discardModification();
                }
            })
            .setNegativeButton(android.R.string.no, null)
            .setCancelable(true)
            .show();
    }

    /**
     * Describes when a scheduled message goes out: unit 1 day, 2 week (cycle is the week-day
     * mask), 3 month, 4 year; any other unit is a one-off at the full time.
     */
    public static String getRepeatDescription(Context context, long time, int unit, int cycle) {
        // Unit 3 for a time on the 15th shows day 15 with the time of day. Units 0, 5 or any other
        // value fall to the one-off text with the full date.
        switch (unit) {
            case 1:
                return context.getString(R.string.schedule_repeat_day_desciption,
                        ScheduleWorking.getDayTime(context, time));
            case 2:
                return context.getString(R.string.schedule_repeat_week_desciption,
                        ScheduleUtils.getWeekDaysText(context, cycle),
                        ScheduleWorking.getWeekTime(context, time));
            case 3:
                // The day of month is taken in the device's default time zone.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(time);
                return context.getString(R.string.schedule_repeat_month_desciption,
                        calendar.get(Calendar.DAY_OF_MONTH),
                        ScheduleWorking.getDayTime(context, time));
            case 4:
                return context.getString(R.string.schedule_repeat_year_desciption,
                        ScheduleWorking.getYearTime(context, time));
            default:
                return context.getString(R.string.schedule_desciption,
                        ScheduleWorking.getFullTime(context, time));
        }
    }
}
