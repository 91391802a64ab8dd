/*
 * Tests the SlideBar letter index both alone and inside the contact picker. The first test lays
 * the bar out 270 px tall, touches it at given y positions and checks three things: the letter
 * shown in the TextView, that view hidden on release, and the listener's calls. It also checks
 * that touches are refused while the search text is not empty. The second test adds two stub
 * contacts per letter from A to Z, opens PickContactsActivity and touches the middle of M until
 * the list scrolls to M's first contact.
 */
package com.caltelix.msg.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.PhoneStubs;
import com.caltelix.msg.R;
import com.caltelix.msg.cache.Cache;
import com.caltelix.msg.ui.PickContactsActivity;

@RunWith(AppTestRunner.class)
public class SlideBarTest {

    /**
     * Each listener call appends the letter, its position and a space, so the whole call history
     * is checked as one string.
     */
    private String mHeard = "";

    private static boolean touch(SlideBar bar, int action, float y) {
        long t = SystemClock.uptimeMillis();
        // x stays at 10 px, inside the bar; only y selects the letter.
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

        // y 5 falls in the first 10 px slot, '#' at position 0; the move to y 35 lands in slot 3
        // (35 / 10 = 3), which is 'C'.
        touch(bar, MotionEvent.ACTION_DOWN, 5);
        touch(bar, MotionEvent.ACTION_MOVE, 35);
        assertEquals("C", letter.getText().toString());
        // After release the letter view is hidden, and the history holds only two calls: '#' at 0
        // and 'C' at 3.
        touch(bar, MotionEvent.ACTION_UP, 35);
        assertEquals(View.GONE, letter.getVisibility());
        assertEquals("#0 C3 ", mHeard);

        // With "ann" as content, onTouchEvent returns false and adds no call; after an empty
        // string, y 15 hits slot 1, 'A'.
        bar.setSlideBarEnableHasContent("ann", listener);
        assertFalse(touch(bar, MotionEvent.ACTION_DOWN, 15));
        bar.setSlideBarEnableHasContent("", listener);
        touch(bar, MotionEvent.ACTION_DOWN, 15);
        assertEquals("#0 C3 A1 ", mHeard);
    }

    @Test
    public void theContactPickersIndexScrollsToTheContactsOfALetter() throws Exception {
        PhoneStubs.register();
        // the letter map is static for the process: an earlier test's contacts must not stand in
        Cache.mSectionContentMap.clear();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (char c = 'A'; c <= 'Z'; c++) {
            // Names are the letter followed by "lan" and "va", and 1000 + c adds the char code to
            // the number, so 'A' gives 1380001065 and 1390001065.
            PhoneStubs.addContact(resolver, c + "lan", "1380000" + (1000 + c));
            PhoneStubs.addContact(resolver, c + "va", "1390000" + (1000 + c));
        }
        Activity activity = Robolectric.buildActivity(PickContactsActivity.class,
                new Intent("com.caltelix.msg.PICK_CONTACTS")).setup().get();
        View contacts = ((TabActivity) activity).getTabHost().getCurrentView();
        ListView list = (ListView) contacts.findViewById(android.R.id.list);
        SlideBar bar = (SlideBar) contacts.findViewById(R.id.slide_bar);
        layout(contacts);
        // M's slot comes after '#' and the 12 letters A to L, so its centre is (1 + 12 + 0.5) slot
        // heights of height / 27; a 270 px bar would put it at 135 px.
        float m = (1 + 'M' - 'A' + 0.5f) * bar.getHeight() / 27;

        // The index of the contacts is read off the main thread when the picker opens.
        for (int i = 0; i < 50 && list.getFirstVisiblePosition() == 0; i++) {
            // The touch is repeated up to 50 times, 20 ms apart, with a fresh layout each round,
            // until the list leaves position 0.
            Thread.sleep(20);
            touch(bar, MotionEvent.ACTION_DOWN, m);
            touch(bar, MotionEvent.ACTION_UP, m);
            shadowOf(Looper.getMainLooper()).idle();
            layout(contacts);
        }

        // Two rows for each of the 12 letters before M put M's first contact at position 24.
        assertEquals(2 * ('M' - 'A'), list.getFirstVisiblePosition());
    }

    /**
     * The picker's tab content has no window to size it, so it is measured and laid out at 320×400
     * by hand; the bar's height comes from this layout.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 400);
    }
}
