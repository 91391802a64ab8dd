/*
 * Checks that a TimePickerPreference set up with 21:00 shows that time as its summary. It then
 * moves the dialog's minute picker to 30, presses the first button and checks that the listener
 * given to init receives hour 21 and minute 30.
 */
package com.caltelix.msg.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.R;

@RunWith(AppTestRunner.class)
public class TimePickerPreferenceTest {

    private int[] mChosen;

    @Test
    public void theTimeConfirmedInTheDialogGoesToTheListener() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        TimePickerPreference pref = new TimePickerPreference(activity,
                Robolectric.buildAttributeSet().build());
        pref.init(21, 0, new TimePickerPreference.onTimeChangedListener() {
            @Override
            public void onTimeChange(int hourOfDay, int minute) {
                mChosen = new int[] { hourOfDay, minute };
            }
        }, "Start time");
        assertEquals("21:00", pref.getSummary());

        // Preference.onClick is protected, so it is called by reflection to open the time dialog.
        ReflectionHelpers.callInstanceMethod(pref, "onClick");
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker picker = (TimePicker) dialog.findViewById(R.id.timepicker_input);
        NumberPicker minute = (NumberPicker) picker.findViewById(R.id.minute);
        minute.setValue(30);
        // NumberPicker.setValue doesn't fire the change callback, so notifyChange is called by
        // reflection with old value 0 and new value 30 to let the TimePicker take the minute.
        ReflectionHelpers.callInstanceMethod(minute, "notifyChange",
                ReflectionHelpers.ClassParameter.from(int.class, 0),
                ReflectionHelpers.ClassParameter.from(int.class, 30));
        // button1 is the dialog's confirm button; the listener gets the hour from init unchanged
        // along with the new minute.
        dialog.findViewById(R.id.button1).performClick();

        assertEquals(21, mChosen[0]);
        assertEquals(30, mChosen[1]);
    }
}
