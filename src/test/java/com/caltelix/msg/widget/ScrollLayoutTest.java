/*
 * Exercises ScrollLayout and its SlipView subclass on a fixed 480×800 layout. withPages adds plain
 * child views and lays them out. swipe feeds a horizontal down, move, move, up gesture. The
 * listeners append what they hear to the shared mHeard list in call order. The tests cover page
 * switching by call, a left swipe that advances one page and reports its distance, and a blocked
 * layout that stays on its page yet still reports the gesture.
 */
package com.caltelix.msg.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import com.caltelix.msg.AppTestRunner;

@RunWith(AppTestRunner.class)
public class ScrollLayoutTest {

    private Activity mActivity;
    /**
     * Every listener appends here, so the indexes asserted below rely on the order the callbacks
     * fire in.
     */
    private final List<Object> mHeard = new ArrayList<Object>();

    @Before
    public void setUp() {
        mActivity = Robolectric.setupActivity(Activity.class);
    }

    private <T extends ScrollLayout> T withPages(T layout, int pages) {
        for (int i = 0; i < pages; i++) {
            View page = new View(mActivity);
            // Ids start at 100, so page 1 has id 101, which the slip listener's id callback
            // reports.
            page.setId(100 + i);
            layout.addView(page);
        }
        // Exact specs fix the layout at 480×800 without a window, so pages have a known size for
        // the switch and swipe checks.
        layout.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 480, 800);
        return layout;
    }

    private void swipe(ScrollLayout layout, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 400, 0));
        // A midpoint move comes between down and up, 20 ms apart, so from 400 to 100 the layout
        // sees moves to 250 and then to 100 before the release at 50 ms.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 400, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, toX, 400, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 400, 0));
    }

    @Test
    public void slipViewSwitchesBetweenItsTwoPagesAndTellsTheListener() {
        final SlipView slip = withPages(new SlipView(mActivity, null), 2);
        slip.setOnViewSlipListener(new SlipView.OnViewSlipListener() {
            @Override
            public void onViewSlipped(View currentView) {
                mHeard.add(currentView);
            }

            @Override
            public void onViewSlipped(int viewId) {
                mHeard.add(viewId);
            }
        });

        slip.switchToPage(1);
        assertEquals(1, slip.getCurScreen());
        // Both slip callbacks fire, the view callback first and the id callback second: the page-1
        // child, then 101.
        assertSame(slip.getChildAt(1), mHeard.get(0));
        assertEquals(101, mHeard.get(1));

        // Switching to the page already shown gives no new callbacks, so mHeard keeps its two
        // entries.
        slip.switchToPage(1);
        assertEquals(1, slip.getCurScreen());
        assertEquals(2, mHeard.size());

        // -1 lies before the first page, yet the layout ends on page 0, and only the view
        // callback's entry is checked here.
        slip.switchToPage(-1);
        assertEquals(0, slip.getCurScreen());
        assertSame(slip.getChildAt(0), mHeard.get(2));
    }

    @Test
    public void aLeftSwipeTurnsToTheNextPageAndReportsTheGesture() {
        ScrollLayout layout = withPages(new ScrollLayout(mActivity, null), 3);
        layout.setScrollListener(new ScrollLayout.ScrollListener() {
            @Override
            public void changed(int which) {
                mHeard.add(which);
            }
        });
        layout.setOnTouchMovedListener(new ScrollLayout.TouchMovedListener() {
            @Override
            public void moved(float dX, float dY, float vX, float vY) {
                mHeard.add(dX);
            }
        });

        swipe(layout, 400, 100);

        assertEquals(1, layout.getCurScreen());
        // The touch report comes before the page change is announced; dX is the end x minus the
        // start x, 100 − 400 = −300.
        assertEquals(-300f, mHeard.get(0));
        assertEquals(1, mHeard.get(1));
    }

    @Test
    public void blockedLayoutKeepsItsPageButStillReportsTheGesture() {
        ScrollLayout layout = withPages(new ScrollLayout(mActivity, null), 3);
        // Blocking keeps the page at 0, and the single recorded entry shows that the touch
        // listener is still called once for the swipe.
        layout.setBlockAllTouchEventFlag(true);
        layout.setOnTouchMovedListener(new ScrollLayout.TouchMovedListener() {
            @Override
            public void moved(float dX, float dY, float vX, float vY) {
                mHeard.add(dX);
            }
        });

        swipe(layout, 400, 100);

        assertEquals(0, layout.getCurScreen());
        assertEquals(1, mHeard.size());
    }
}
