/*
 * Lets the user choose when a scheduled message is sent and how it repeats, then hands that choice
 * back to the calling activity. The repeat spinner position is used directly as a unit code, and
 * switchLayout shows the matching layout of pickers. Every date picker, time picker and weekday
 * toggle writes into the shared mCalendar or mWeekDays and then calls updateStatus, which
 * refreshes the description and the completed button. initialize must run after initViewResource,
 * because setting the spinner selection reaches the spinner listener and lays out the chosen unit.
 * The send time, unit and weekday mask are saved across instance state and returned on completion.
 */
package com.caltelix.msg.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.caltelix.msg.R;
import com.caltelix.msg.common.CommonLib;
import com.caltelix.msg.theme.ThemeManager;
import com.caltelix.msg.util.ScheduleUtils;
import com.caltelix.msg.widget.DatePicker;
import com.caltelix.msg.widget.TimePicker;

import java.util.Calendar;
import java.util.TimeZone;

public class SetupScheduleTimeActivity extends BaseThemeActivity implements TimePicker.OnTimeChangedListener{
    /**
     * One time picker per repeat layout; each is looked up inside its own group, since they share
     * the id R.id.time.
     */
    private TimePicker mTimePickerN,mTimePickerD,mTimePickerW,mTimePickerM,mTimePickerY;
    /**
     * Date pickers for the non, day, month and year layouts; the week layout has none, so unit 2
     * never reads a date.
     */
    private DatePicker mDatePickerN,mDatePickerD,mDatePickerM,mDatePickerY;
    
    private ViewGroup mNonLayout,mDayLayout,mWeekLayout,mMonthLayout,mYearLayout;
    /**
     * Reassigned in switchLayout to the parent row of whichever layout was switched to last, so it
     * only refers to that layout.
     */
    private LinearLayout mParent;
    
    private ToggleButton mMonday,mTuesday,mWednesday,mThursday,mFriday,mSaturday,mSunday;
    
    private TextView mDescription;
    private TextView mScheduleDate,mScheduleTime;
    
    /**
     * The single holder of the chosen send time: every picker listener writes into it, and the
     * completed button and updateStatus read its millis.
     */
    private Calendar mCalendar=Calendar.getInstance(TimeZone.getDefault());
    
    /**
     * Bit mask of chosen weekdays, bit 0 for Monday up to bit 6 for Sunday; for example, Monday
     * plus Friday gives 1 | 0x10 = 17.
     */
    private int mWeekDays;
    
    private Spinner mRepeatSpinner;
    /**
     * Repeat unit, equal to the spinner position; only the value 2 adds the weekday mask to the
     * result.
     */
    private int mUnit;
    private Button mCompletedButton,mCancleButton;
    
    private TextView mTextView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.setup_schedule_time);
        
        initViewResource();
        initialize(savedInstanceState);
    }
    
    /**
     * Looks up every view once and wires all listeners; initialize is called only after this so
     * that the spinner listener is in place when the selection is set.
     */
    private void initViewResource(){
        mNonLayout=(ViewGroup)this.findViewById(R.id.layout_non);
        mDayLayout=(ViewGroup)this.findViewById(R.id.layout_day_week);
        mWeekLayout=(ViewGroup)this.findViewById(R.id.layout_week);
        mMonthLayout=(ViewGroup)this.findViewById(R.id.layout_month);
        mYearLayout=(ViewGroup)this.findViewById(R.id.layout_year);
        
        mTimePickerN=(TimePicker)mNonLayout.findViewById(R.id.time);
        mDatePickerN=(DatePicker)mNonLayout.findViewById(R.id.date);
        mTimePickerD=(TimePicker)mDayLayout.findViewById(R.id.time);
        mDatePickerD=(DatePicker)mDayLayout.findViewById(R.id.date);
        mTimePickerW=(TimePicker)mWeekLayout.findViewById(R.id.time);
        mTimePickerM=(TimePicker)mMonthLayout.findViewById(R.id.time);
        mDatePickerM=(DatePicker)mMonthLayout.findViewById(R.id.date);
        mTimePickerY=(TimePicker)mYearLayout.findViewById(R.id.time);
        mDatePickerY=(DatePicker)mYearLayout.findViewById(R.id.date);
        
        mMonday=(ToggleButton)this.findViewById(R.id.mondy);
        mTuesday=(ToggleButton)this.findViewById(R.id.tuesday);
        mWednesday=(ToggleButton)this.findViewById(R.id.wednesday);
        mThursday=(ToggleButton)this.findViewById(R.id.thursday);
        mFriday=(ToggleButton)this.findViewById(R.id.friday);
        mSaturday=(ToggleButton)this.findViewById(R.id.saturday);
        mSunday=(ToggleButton)this.findViewById(R.id.sunday);
        
        mDescription=(TextView)this.findViewById(R.id.description);
        mScheduleDate=(TextView)this.findViewById(R.id.schedule_date);
        mScheduleTime=(TextView)this.findViewById(R.id.schedule_time);
        
        mRepeatSpinner=(Spinner)this.findViewById(R.id.repeat);
        mCompletedButton=(Button)this.findViewById(R.id.completed);
        mCancleButton=(Button)this.findViewById(R.id.cancle);

        mTextView = (TextView) findViewById(R.id.repeatText);
        
        ThemeManager.applyButton(mCompletedButton);
        ThemeManager.applyButton(mCancleButton);
        ThemeManager.applyTextContentColor(mTextView);
        
        mRepeatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // Lays out the new unit first, then stores mUnit, because updateStatus reads mUnit
                // and must see the new value.
                int unit=getUnit(position);
                switchLayout(unit);
                mUnit=unit;
                
                updateStatus();
            }

            public void onNothingSelected(AdapterView<?> parent) {
                
            }
            
        });
        
        // each weekday is one bit of mWeekDays, kept within the low 7 bits
        mMonday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            // Checking ORs in bit 0; unchecking ANDs with 0x7e, which keeps bits 1 to 6 and drops
            // bit 0 and anything above bit 6, e.g. 0x13 becomes 0x12.
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if(isChecked){
                    mWeekDays|=1;
                }else{
                    mWeekDays&=0x7e;
                }
                
                updateStatus();
            }
            
        });
        mTuesday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if(isChecked){
                    mWeekDays|=2;
                }else{
                    // Each handler follows the same pattern: its mask is 0x7f with its own bit
                    // cleared, so 0x7d drops only Tuesday's bit 1.
                    mWeekDays&=0x7d;
                }
                
                updateStatus();
            }
            });
        mWednesday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if(isChecked){
                    mWeekDays|=4;
                }else{
                    mWeekDays&=0x7b;
                }
                
                updateStatus();
            }
            });
        mThursday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if(isChecked){
                    mWeekDays|=8;
                }else{
                    mWeekDays&=0x77;
                }
                
                updateStatus();
            }
            });
        mFriday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if(isChecked){
                    mWeekDays|=0x10;
                }else{
                    mWeekDays&=0x6f;
                }
                
                updateStatus();
            }
            });
        mSaturday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if(isChecked){
                    mWeekDays|=0x20;
                }else{
                    mWeekDays&=0x5f;
                }
                
                updateStatus();
            }
            });
        mSunday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if(isChecked){
                    mWeekDays|=0x40;
                }else{
                    // 0x3f clears Sunday's bit 6; Monday to Saturday are kept.
                    mWeekDays&=0x3f;
                }
                
                updateStatus();
            }
            });
        
        mCompletedButton.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                if (getCurrentFocus() != null) {
                    getCurrentFocus().clearFocus();
                }
                
                // The result always carries the send time in millis and the unit, and it carries
                // the weekday mask only when the unit is 2. It uses the same keys that initialize
                // reads and onSaveInstanceState writes.
                Intent data = new Intent();
                data.putExtra("com.caltelix.msg.schedule.SEND_TIME", mCalendar.getTimeInMillis());
                data.putExtra("com.caltelix.msg.schedule.UNIT",mUnit);
                if(mUnit == 2)
                    data.putExtra("com.caltelix.msg.schedule.CYCLE_NUMBERS",
                                             mWeekDays);
                setResult(RESULT_OK,data);
                finish();
            }
            
        });
        
        mCancleButton.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                // Cancelling returns no data, so the caller keeps its previous schedule.
                setResult(RESULT_CANCELED);
                finish();
            }
            
        });
    }
    
    /**
     * Hides all five layouts, then shows the one for the unit; a unit outside 0 to 4 leaves all of
     * them hidden. Each case re-initialises its pickers from mCalendar, so switching units shows
     * the current time rather than stale picker values.
     */
    private void switchLayout(int unit){
        mNonLayout.setVisibility(View.GONE);
        mDayLayout.setVisibility(View.GONE);
        mWeekLayout.setVisibility(View.GONE);
        mMonthLayout.setVisibility(View.GONE);
        mYearLayout.setVisibility(View.GONE);
        
        switch(unit){
            case 0:{
                mTimePickerN.setIs24HourView(true);
                // Calendar.HOUR runs from 0 to 11, so PM adds 12 to give the 24-hour value. For
                // example, 3:00 PM has HOUR 3 and AM_PM 1, giving 15, while 12:30 AM has HOUR 0
                // and gives 0.
                mTimePickerN.init(mCalendar.get(Calendar.AM_PM) == 0 ?
                        mCalendar.get(Calendar.HOUR) : mCalendar.get(Calendar.HOUR) + 12,
                                    mCalendar.get(Calendar.MINUTE),this);
        
                // Units 0 and 1 share mDatePickListenterD_W_N, which copies the picked year, month
                // and day straight into mCalendar.
                mDatePickerN.init(mCalendar.get(Calendar.YEAR),
                                           mCalendar.get(Calendar.MONTH),
                                           mCalendar.get(Calendar.DATE),
                                           mDatePickListenterD_W_N);
                
                mNonLayout.setVisibility(View.VISIBLE);
                mScheduleDate.setVisibility(View.VISIBLE);
            }break;
            
            case 1:{
                mTimePickerD.setIs24HourView(true);
                mTimePickerD.init(mCalendar.get(Calendar.AM_PM) == 0 ?
                        mCalendar.get(Calendar.HOUR) : mCalendar.get(Calendar.HOUR) + 12,
                                    mCalendar.get(Calendar.MINUTE),this);
                
                mDatePickerD.init(mCalendar.get(Calendar.YEAR),
                        mCalendar.get(Calendar.MONTH),
                        mCalendar.get(Calendar.DATE),
                        mDatePickListenterD_W_N);
               
                mParent = (LinearLayout) mDayLayout.findViewById(R.id.parent);
                
                mParent = (LinearLayout) mDayLayout.findViewById(R.id.parent);
                View yearPickerD = mDayLayout.findViewById(R.id.year);
                View monthPickerD = mDayLayout.findViewById(R.id.month);
                View dayPickerD = mDayLayout.findViewById(R.id.day);
                
                // a daily repeat needs no date, so the date fields are removed
                mParent.removeView(yearPickerD);
                mParent.removeView(monthPickerD);
                mParent.removeView(dayPickerD);
                
                // The schedule date label is hidden for units 1 and 2 and shown for units 0, 3 and
                // 4.
                mDayLayout.setVisibility(View.VISIBLE);
                mScheduleDate.setVisibility(View.GONE);
            }break;
            
            case 2:{
                mTimePickerW.setIs24HourView(true);
                mTimePickerW.init(mCalendar.get(Calendar.AM_PM) == 0 ?
                        mCalendar.get(Calendar.HOUR) : mCalendar.get(Calendar.HOUR) + 12,
                                    mCalendar.get(Calendar.MINUTE),this);
                // setChecked re-runs a toggle's listener only when its state changes; the listener
                // then writes the same bit back into mWeekDays and refreshes the status.
                mWeekLayout.setVisibility(View.VISIBLE);
                mMonday.setChecked(ScheduleUtils.hasWeekDay(mWeekDays, 1));
                mTuesday.setChecked(ScheduleUtils.hasWeekDay(mWeekDays, 2));
                mWednesday.setChecked(ScheduleUtils.hasWeekDay(mWeekDays, 4));
                mThursday.setChecked(ScheduleUtils.hasWeekDay(mWeekDays, 8));
                mFriday.setChecked(ScheduleUtils.hasWeekDay(mWeekDays, 16));
                mSaturday.setChecked(ScheduleUtils.hasWeekDay(mWeekDays, 32));
                mSunday.setChecked(ScheduleUtils.hasWeekDay(mWeekDays, 64));
                
                // The week layout's date fields are removed in the same way as the day layout's,
                // leaving only the time picker and the toggles.
                mParent = (LinearLayout) mWeekLayout.findViewById(R.id.parent);
                View yearPickerW = mWeekLayout.findViewById(R.id.year);
                View monthPickerW = mWeekLayout.findViewById(R.id.month);
                View dayPickerW = mWeekLayout.findViewById(R.id.day);
                
                // a weekly repeat is chosen by weekdays, so the date fields are removed
                mParent.removeView(yearPickerW);
                mParent.removeView(monthPickerW);
                mParent.removeView(dayPickerW);
                mScheduleDate.setVisibility(View.GONE);
            }break;
            
            case 3:{
                
                mTimePickerM.setIs24HourView(true);
                mTimePickerM.init(mCalendar.get(Calendar.AM_PM) == 0 ?
                        mCalendar.get(Calendar.HOUR) : mCalendar.get(Calendar.HOUR) + 12,
                                    mCalendar.get(Calendar.MINUTE),this);
                // The month layout reports date changes through mDatePickListenterM, which picks
                // the month itself instead of using the picker's month.
                mDatePickerM.init(mCalendar.get(Calendar.YEAR),
                                              Calendar.AUGUST,
                                              mCalendar.get(Calendar.DATE),
                                              mDatePickListenterM);
                
                mParent = (LinearLayout) mMonthLayout.findViewById(R.id.parent);
                View yearPickerM = mMonthLayout.findViewById(R.id.year);
                View monthPickerM = mMonthLayout.findViewById(R.id.month);
                
                // a monthly repeat only needs the day of month
                mParent.removeView(yearPickerM);
                mParent.removeView(monthPickerM);
                mMonthLayout.setVisibility(View.VISIBLE);
                mScheduleDate.setVisibility(View.VISIBLE);
            }break;
            
            case 4:{
                
                mTimePickerY.setIs24HourView(true);
                mTimePickerY.init(mCalendar.get(Calendar.AM_PM) == 0 ?
                        mCalendar.get(Calendar.HOUR) : mCalendar.get(Calendar.HOUR) + 12,
                                    mCalendar.get(Calendar.MINUTE),this);
                mDatePickerY.init(2008,
                                            mCalendar.get(Calendar.MONTH),
                                            mCalendar.get(Calendar.DATE),
                                            mDatePickListenterY);
                // Only the year field is removed here, so a yearly repeat is chosen by month and
                // day, and mDatePickListenterY supplies the year.
                mParent = (LinearLayout) mYearLayout.findViewById(R.id.parent);
                View yearPickerY = mYearLayout.findViewById(R.id.year);
                mParent.removeView(yearPickerY);
                mYearLayout.setVisibility(View.VISIBLE);
                mScheduleDate.setVisibility(View.VISIBLE);
            }break;
        }
    }
    
    /**
     * Rebuilds the description from the send time, unit and mask through
     * ComposeScheduleMessageActivity.getRepeatDescription. In weekly mode, the completed button
     * follows ScheduleUtils.hasWeekDay(127, mWeekDays); every other unit leaves it enabled.
     */
    private void updateStatus(){
        mDescription.setText(ComposeScheduleMessageActivity.
                                          getRepeatDescription(this,
                                                       mCalendar.getTimeInMillis(),
                                                       mUnit,
                                                       mWeekDays));
        if(mUnit==2){
            if(ScheduleUtils.hasWeekDay(127, mWeekDays)){
                mCompletedButton.setEnabled(true);
            }else{
                mCompletedButton.setEnabled(false);
            }
        }else{
            mCompletedButton.setEnabled(true);
        }
    }
    
    private DatePicker.OnDateChangedListener mDatePickListenterD_W_N=new DatePicker.OnDateChangedListener(){

        public void onDateChanged(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
         
            mCalendar.set(Calendar.YEAR, year);
            mCalendar.set(Calendar.MONTH, monthOfYear);
            mCalendar.set(Calendar.DATE, dayOfMonth);
            
            updateStatus();
        }
        
    };
    
    /**
     * Accepts any day, but warns when it is above 28. It then starts from the current month in a
     * fresh calendar and moves forward until a month has at least that many days. For example, day
     * 31 chosen in April, which has 30 days, gives May.
     */
    private DatePicker.OnDateChangedListener mDatePickListenterM=new DatePicker.OnDateChangedListener(){

        public void onDateChanged(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
            if (dayOfMonth > 28) {
                Toast.makeText(SetupScheduleTimeActivity.this.getApplicationContext(),
                SetupScheduleTimeActivity.this.getString(R.string.day_of_month_over),
                0).show();
            }
            int value = dayOfMonth;
            // A separate calendar is used so that stepping through months never disturbs mCalendar
            // before the result is known.
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            int monthNow = calendar.get(Calendar.MONTH);
            int monthMaxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            if (value <= monthMaxDays) {
                calendar.set(Calendar.MONTH, monthNow);
            } else {
                // move ahead until a month is long enough for the chosen day
                while (value > monthMaxDays) {
                    calendar.add(Calendar.MONTH, 1);
                    monthMaxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                }
            }
            // Only the month and day are copied; mCalendar keeps its year.
            mCalendar.set(Calendar.MONTH,calendar.get(Calendar.MONTH));
            mCalendar.set(Calendar.DATE,dayOfMonth);
            
            updateStatus();
        }  
        
    };
    
    /**
     * Ignores the year from the picker and uses the current year, keeping only the picked month
     * and day.
     */
    private DatePicker.OnDateChangedListener mDatePickListenterY=new DatePicker.OnDateChangedListener(){

        public void onDateChanged(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
                Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                calendar.setTimeInMillis(System.currentTimeMillis());
                int baseYear = calendar.get(Calendar.YEAR);
                int currentMonth = monthOfYear;
                int currentDay = dayOfMonth;
                
                // February 29th only exists in leap years, so find the next one
                if ((currentMonth == 1) && (currentDay == 29)) {
                    Toast.makeText(SetupScheduleTimeActivity.this.getApplicationContext(),
                    SetupScheduleTimeActivity.this.getString(R.string.day_of_february_over),
                    0).show();
                    boolean isLeapYear = CommonLib.isLeapYear(baseYear);
                    while (!isLeapYear) {
                        baseYear++;
                        isLeapYear = CommonLib.isLeapYear(baseYear);
                    }
                }
                mCalendar.set(Calendar.YEAR, baseYear);
                mCalendar.set(Calendar.MONTH, monthOfYear);
                mCalendar.set(Calendar.DATE, dayOfMonth);
                
                updateStatus();
        }  
        
    };

    /**
     * Every time picker is initialised with this activity as its listener, so all five report here
     * with a 24-hour hour.
     */
    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        mCalendar.set(Calendar.MINUTE, minute);
        
        updateStatus();
    }
    
    /**
     * A saved bundle takes precedence over the launching intent, and both use the same keys. The
     * defaults are the current time, the value ScheduleUtils.getWeekDay gives for today's
     * DAY_OF_WEEK, and unit 0.
     */
    private void initialize(Bundle bundle){
        int curWeekDay=ScheduleUtils.getWeekDay(mCalendar.get(Calendar.DAY_OF_WEEK));
        if (bundle != null) {
            long millis=bundle.getLong("com.caltelix.msg.schedule.SEND_TIME", System.currentTimeMillis());
            mCalendar.setTimeInMillis(millis);
            mWeekDays=bundle.getInt("com.caltelix.msg.schedule.CYCLE_NUMBERS",
                                                                         curWeekDay);
            mUnit=bundle.getInt("com.caltelix.msg.schedule.UNIT",0);
        
            // Setting the selection reaches the spinner listener, which lays out the restored unit
            // and refreshes the status.
            mRepeatSpinner.setSelection(getPosition(mUnit));
        } else {
            Intent i = getIntent();  
            long millis=i.getLongExtra("com.caltelix.msg.schedule.SEND_TIME", System.currentTimeMillis());
            mCalendar.setTimeInMillis(millis);
            mWeekDays=i.getIntExtra("com.caltelix.msg.schedule.CYCLE_NUMBERS",
                                                          curWeekDay);
            mUnit=i.getIntExtra("com.caltelix.msg.schedule.UNIT",0);
            
            mRepeatSpinner.setSelection(getPosition(mUnit));
        }
    }
    
    /**
     * The send time, the unit and the weekday mask are written here, so a restore in initialize
     * keeps them.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("com.caltelix.msg.schedule.SEND_TIME", mCalendar.getTimeInMillis());
        outState.putInt("com.caltelix.msg.schedule.CYCLE_NUMBERS", mWeekDays);
        outState.putInt("com.caltelix.msg.schedule.UNIT", mUnit);
    }
    
    /**
     * The spinner position and the unit code are the same number, so the spinner entries must stay
     * in the order of the unit cases in switchLayout.
     */
    public static int getUnit(int position) {
        return position;
    }
    
    /**
     * The inverse of getUnit, used to turn a stored unit back into a spinner position.
     */
    public static int getPosition(int unit) {
        return unit;
    }
}
