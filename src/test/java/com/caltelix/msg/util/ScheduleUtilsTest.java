package com.caltelix.msg.util;

import static org.junit.Assert.assertEquals;

import com.caltelix.msg.AppTestRunner;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The repeat rules: the next send time of a repeating scheduled message, from now. */
@RunWith(AppTestRunner.class)
public class ScheduleUtilsTest {

    private static Calendar today(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** The week-day mask bit: Monday 1 ... Sunday 64. */
    private static int bit(Calendar c) {
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7: Monday gives (2 + 5) % 7 = 0, bit 1;
        // Sunday gives (1 + 5) % 7 = 6, bit 64.
        return 1 << ((c.get(Calendar.DAY_OF_WEEK) + 5) % 7);
    }

    /** Weekly on two week days (neither today): the nearer one, at the first date's time. */
    @Test
    public void weeklyOnTwoDaysGoesToTheNearerDay() {
        Calendar first = today(9, 30);
        Calendar near = (Calendar) first.clone();
        near.add(Calendar.DAY_OF_MONTH, 2);
        Calendar far = (Calendar) first.clone();
        // Two and five days ahead, so neither is today and the nearer one comes first.
        far.add(Calendar.DAY_OF_MONTH, 5);

        assertEquals(near.getTimeInMillis(), ScheduleUtils.calculateNextSendTime(
                first.getTimeInMillis(), 2, bit(far) | bit(near)));
    }

    /**
     * Monthly from a day already past this month: that day of the next month. ScheduleUtils reads
     * the real clock, so this passes on any date, but the year rolls over only in December.
     */
    @Test
    public void monthlyGoesToTheSameDayOfTheNextMonth() {
        Calendar first = today(0, 0);
        // Day 1 at 00:00 is before now on any date except the first millisecond of a month.
        first.set(Calendar.DAY_OF_MONTH, 1);
        Calendar next = (Calendar) first.clone();
        // Calendar.add moves into the next year when the month is December.
        next.add(Calendar.MONTH, 1);

        assertEquals(next.getTimeInMillis(),
                ScheduleUtils.calculateNextSendTime(first.getTimeInMillis(), 3, 0));
    }
}
