/*
 * Checks the text form of schedule sets and the two minute counts taken from them. Each spec lists
 * groups split by ";", each a string of day digits (0 to 6), a colon, then ranges of minutes from
 * midnight. till and end parse a spec and measure it from the same fixed moment, so each expected
 * number can be traced by hand from minute 630 of day 3.
 */
package ru.ralsavik.android.timespan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class TimeSpanGroupCollectionTest {
    private static int till(String spec) {
        // The moment is built afresh on every call, so no test can shift it for another.
        return TimeSpanGroupCollection.getMinutesTillBecomeActive(TimeSpanGroup.parseSet(spec), now());
    }

    private static int end(String spec) {
        return TimeSpanGroupCollection.tillMaxContinuousRangeEnd(TimeSpanGroup.parseSet(spec), now());
    }

    /** Wednesday (day 3), 10:30. */
    private static Calendar now() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.JANUARY, 3, 10, 30);
        return c;
    }

    @Test
    public void textFormRoundTripsMergingTouchingRanges() {
        TreeSet<TimeSpanGroup> set = TimeSpanGroup.parseSet("12345:600-700,540-600,800-900;06:");
        // The ranges come out sorted, and 540-600 merges with 600-700 because they touch at 600;
        // the "06:" group also sorts ahead of the weekday group.
        assertEquals("06:;12345:540-700,800-900", TimeSpanGroup.formatSet(set));
        assertEquals(set, TimeSpanGroup.parseSet(TimeSpanGroup.formatSet(set)));
        assertEquals(0, TimeSpanGroup.parseSet(null).size() + TimeSpanGroup.parseSet("").size());
    }

    @Test
    public void minutesTillBecomeActive() {
        assertEquals(0, till(""));                    // anytime
        assertEquals(0, till("3:600-660"));           // active now
        assertEquals(90, till("3:720-780"));          // later today
        // 810 minutes are left of Wednesday (1440 - 630), then 540 more until 9:00 on Thursday.
        assertEquals(1350, till("4:540-600"));        // tomorrow 9:00
        assertEquals(2790, till("5:540-600"));        // Friday 9:00
        // Wednesday's 9:00 has passed, so the next one is 810 + 6 × 1440 + 540 = 9990 minutes
        // away.
        assertEquals(9990, till("3:540-600"));        // today's range is over: next week
        assertEquals(810, till("4:"));                // days with no hours: all Thursday
        assertEquals(Integer.MAX_VALUE, till(":540-600;:")); // no days
    }

    @Test
    public void continuousRangeEnd() {
        assertEquals(30, end("3:600-660"));
        // The two Wednesday groups join at 700, so the range runs on to 800: 800 - 630 = 170.
        assertEquals(170, end("3:600-700;6:0-60;3:700-800"));   // two groups touching
        // The rest of Wednesday (810) plus Thursday's first 120 minutes.
        assertEquals(930, end("3:600-1440;4:0-120"));          // across midnight
        assertEquals(810, end("3:"));                          // all Wednesday
        assertEquals(-1, end("3:720-780"));                    // none active now
        assertEquals(-1, end("0123456:0-1440"));               // never ends
    }
}
