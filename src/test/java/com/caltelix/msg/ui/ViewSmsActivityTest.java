/*
 * Checks that an inbox SMS opens in ViewSmsActivity and that a leftward fling steps to the
 * sender's older message. The transition effect is off, so the text changes right after the fling.
 */
package com.caltelix.msg.ui;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Telephony;
import android.view.MotionEvent;
import android.widget.TextView;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.R;
import com.caltelix.msg.provider.ProviderTests;
import com.caltelix.msg.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class ViewSmsActivityTest {
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        // The preference is written after ComposeTests.setUp, so any settings that setUp resets do
        // not undo it.
        mContext = ComposeTests.setUp();
        // switch messages without the transition effect
        PreferenceHelper.getDefPref(mContext).edit()
                .putString("pref_key_trans_effect_setting", "0").commit();
    }

    /** A sideways fling: a leftward one steps to the older message. */
    private static void fling(ViewSmsActivity activity, float fromX, float toX) {
        // All three events share one down time and the row y = 300. For 400 to 50, the move is at
        // 225 and the lift 40 ms after the press, 350 px to the left.
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE,
                (fromX + toX) / 2, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    /** An inbox SMS opens from its folder; a fling steps to the folder's older message. */
    @Test
    public void smsOpensAndStepsToTheOlderOne() throws Exception {
        // Both messages share one sender and differ only in time, 1000 and 2000; the id of the
        // newer one opens the viewer.
        ProviderTests.addSms(Telephony.Sms.Inbox.CONTENT_URI, "5550001", "first", 1000, 1);
        long newer = ProviderTests.addSms(Telephony.Sms.Inbox.CONTENT_URI, "5550001", "second",
                2000, 1);
        ComposeTests.syncSummary(2);

        MessageUtils.viewSms(mContext,
                ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, newer), 1L);
        // The viewer is built from the intent that viewSms started, not started directly, so the
        // extras it reads are the app's own.
        Intent intent = ComposeTests.nextStarted();
        ViewSmsActivity activity = Robolectric.buildActivity(ViewSmsActivity.class, intent)
                .setup().get();
        assertEquals("second", ((TextView) activity.findViewById(R.id.text)).getText().toString());

        fling(activity, 400, 50);
        // After the fling the same activity shows the older message.
        assertEquals("first", ((TextView) activity.findViewById(R.id.text)).getText().toString());
    }
}
