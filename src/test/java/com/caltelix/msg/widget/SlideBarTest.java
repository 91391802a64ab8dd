package com.caltelix.msg.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import com.caltelix.msg.AppTestRunner;

@RunWith(AppTestRunner.class)
public class SlideBarTest {

    private String mHeard = "";

    private static boolean touch(SlideBar bar, int action, float y) {
        long t = SystemClock.uptimeMillis();
        return bar.onTouchEvent(MotionEvent.obtain(t, t, action, 10, y, 0));
    }

    @Test
    public void touchingALetterJumpsThereUntilTheSearchBoxHoldsText() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        SlideBar bar = new SlideBar(activity, Robolectric.buildAttributeSet().build());
        bar.layout(0, 0, 30, 270); // "#A..Z": 27 letters, 10 px each
        TextView letter = new TextView(activity);
        SlideBar.OnClickListener listener = new SlideBar.OnClickListener() {
            @Override
            public void onClick(char c, int position) {
                mHeard += c + "" + position + " ";
            }
        };
        bar.setOnClickListener(listener);
        bar.setTextView(letter);

        touch(bar, MotionEvent.ACTION_DOWN, 5);
        touch(bar, MotionEvent.ACTION_MOVE, 35);
        assertEquals("C", letter.getText().toString());
        touch(bar, MotionEvent.ACTION_UP, 35);
        assertEquals(View.GONE, letter.getVisibility());
        assertEquals("#0 C3 ", mHeard);

        bar.setSlideBarEnableHasContent("ann", listener);
        assertFalse(touch(bar, MotionEvent.ACTION_DOWN, 15));
        bar.setSlideBarEnableHasContent("", listener);
        touch(bar, MotionEvent.ACTION_DOWN, 15);
        assertEquals("#0 C3 A1 ", mHeard);
    }
}
