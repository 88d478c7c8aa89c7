package ru.ralsavik.android.timespan;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;

/**
 * Rules over a schedule (a collection of groups) at the device's local time now. The week is laid
 * out minute by minute from Sunday 00:00, so ranges that touch, also across midnight and across
 * the end of the week, run on as one.
 */
public class TimeSpanGroupCollection {
    /**
     * 7 * 1440 = 10080 minutes.
     */
    private static final int WEEK_MINUTES = 7 * TimeSpanGroup.DAY_MINUTES;

    /**
     * 0 when active now (an empty schedule means "anytime"), else minutes till the next start,
     * Integer.MAX_VALUE when it never starts.
     */
    public static int getMinutesTillBecomeActive(Collection<TimeSpanGroup> groups) {
        return getMinutesTillBecomeActive(groups, Calendar.getInstance());
    }

    static int getMinutesTillBecomeActive(Collection<TimeSpanGroup> groups, Calendar now) {
        if (groups.isEmpty()) return 0;
        boolean[] week = week(groups);
        int from = minuteOfWeek(now);
        // Scans at most one week, wrapping from Saturday night to Sunday 00:00.
        for (int i = 0; i < WEEK_MINUTES; i++) {
            if (week[(from + i) % WEEK_MINUTES]) return i;
        }
        // Reached only when no group has any day set.
        return Integer.MAX_VALUE;
    }

    /**
     * Minutes till the end of the continuous run of active minutes that holds now; -1 when
     * nothing is active now or the run never ends.
     */
    public static int tillMaxContinuousRangeEnd(Collection<TimeSpanGroup> groups) {
        return tillMaxContinuousRangeEnd(groups, Calendar.getInstance());
    }

    static int tillMaxContinuousRangeEnd(Collection<TimeSpanGroup> groups, Calendar now) {
        boolean[] week = week(groups);
        int from = minuteOfWeek(now);
        for (int i = 0; i < WEEK_MINUTES; i++) {
            // i == 0 means now is not active, hence -1.
            if (!week[(from + i) % WEEK_MINUTES]) return i > 0 ? i : -1;
        }
        // The whole week is active, so the run has no end.
        return -1;
    }

    private static int minuteOfWeek(Calendar now) {
        // Monday 09:30 gives (2 - 1) * 1440 + 9 * 60 + 30 = 2010.
        return (now.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY) * TimeSpanGroup.DAY_MINUTES
                + now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    }

    private static boolean[] week(Collection<TimeSpanGroup> groups) {
        boolean[] week = new boolean[WEEK_MINUTES];
        for (TimeSpanGroup g : groups) {
            for (int d = 0; d < 7; d++) {
                if (!g.hasDay(d)) continue;
                // Days with no time ranges are active through the whole day.
                if (g.getRanges().isEmpty()) Arrays.fill(week, d * TimeSpanGroup.DAY_MINUTES, (d + 1) * TimeSpanGroup.DAY_MINUTES, true);
                for (int[] r : g.getRanges()) {
                    // An end of at most 1440 keeps the index inside day d.
                    for (int m = r[0]; m < r[1]; m++) week[d * TimeSpanGroup.DAY_MINUTES + m] = true;
                }
            }
        }
        return week;
    }
}
