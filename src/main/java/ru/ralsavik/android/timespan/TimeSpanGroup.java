package ru.ralsavik.android.timespan;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * Days of the week (0..6, Sunday first, as Calendar.DAY_OF_WEEK - 1 and the day_labels array)
 * and time ranges within a day in minutes from midnight, [start, end), 0 <= start < end <= 1440.
 * Ranges are kept sorted, overlapping and touching ones merged, so the text form is canonical:
 * "12345:540-1080,1200-1260" (days, then ranges); groups of a set are joined by ';'.
 */
public class TimeSpanGroup implements Comparable<TimeSpanGroup> {
    /**
     * Minutes in a day: the upper bound of a range end and the width of one day in the week
     * layout.
     */
    public static final int DAY_MINUTES = 1440;

    /**
     * Indexed 0..6; hasDay and setDay throw for any other index.
     */
    private final boolean[] days = new boolean[7];
    private final List<int[]> ranges = new ArrayList<int[]>();

    public boolean hasDay(int day) {
        return days[day];
    }

    public void setDay(int day, boolean on) {
        days[day] = on;
    }

    /**
     * The ranges themselves; the editor's strip changes them in place and calls normalize().
     */
    List<int[]> getRanges() {
        // The live list: a caller that changes it must call normalize() to restore order and
        // merging.
        return ranges;
    }

    public void addRange(int start, int end) {
        // Clamped to 0..1440, e.g. addRange(-30, 60) keeps 0-60. An empty or inverted range is
        // dropped by normalize().
        ranges.add(new int[]{Math.max(0, start), Math.min(DAY_MINUTES, end)});
        normalize();
    }

    /**
     * Sorts the ranges and merges those that overlap or touch.
     */
    void normalize() {
        // Works on a copy because ranges is cleared and refilled below.
        List<int[]> sorted = new ArrayList<int[]>(ranges);
        Collections.sort(sorted, new Comparator<int[]>() {
            @Override
            public int compare(int[] a, int[] b) {
                return a[0] != b[0] ? a[0] - b[0] : a[1] - b[1];
            }
        });
        ranges.clear();
        for (int[] r : sorted) {
            // Empty or inverted ranges are dropped.
            if (r[0] >= r[1]) continue;
            int[] last = ranges.isEmpty() ? null : ranges.get(ranges.size() - 1);
            // <= merges touching ranges too: 540-600 and 600-660 become 540-660. The kept array is
            // extended in place, so any reference held to it now covers the merged range.
            if (last != null && r[0] <= last[1]) {
                last[1] = Math.max(last[1], r[1]);
            } else {
                ranges.add(r);
            }
        }
    }

    /**
     * The group in words: its days ("Every day", "Weekdays", "Weekend" or day labels from the
     * configured first day of the week) and its ranges as HH:MM–HH:MM.
     */
    public String describe(Context context) {
        String[] labels = context.getResources().getStringArray(R.array.day_labels);
        // The offset only rotates the display order; day indexes stay Sunday = 0.
        int first = context.getResources().getInteger(R.integer.weekStartOffset);
        StringBuilder sb = new StringBuilder();
        String mask = daysText();
        // daysText lists days in ascending order, so "06" is Sunday with Saturday.
        if (mask.equals("0123456")) {
            sb.append(context.getString(R.string.everyday));
        } else if (mask.equals("12345")) {
            sb.append(context.getString(R.string.weekdays));
        } else if (mask.equals("06")) {
            sb.append(context.getString(R.string.weekend));
        } else {
            for (int i = 0; i < 7; i++) {
                int d = (i + first) % 7;
                if (days[d]) sb.append(sb.length() > 0 ? ", " : "").append(labels[d]);
            }
        }
        for (int i = 0; i < ranges.size(); i++) {
            int[] r = ranges.get(i);
            // 540-1080 reads 09:00–18:00; an end of 1440 reads 24:00.
            sb.append(i == 0 ? " " : ", ").append(String.format("%02d:%02d\u2013%02d:%02d", r[0] / 60, r[0] % 60, r[1] / 60, r[1] % 60));
        }
        // trim drops the leading space left when no day is set.
        return sb.toString().trim();
    }

    private String daysText() {
        StringBuilder sb = new StringBuilder();
        for (int d = 0; d < 7; d++) if (days[d]) sb.append(d);
        return sb.toString();
    }

    @Override
    public String toString() {
        // The canonical text, e.g. "12345:540-1080"; an empty group is ":". Ordering, equality and
        // hashing all rest on it.
        StringBuilder sb = new StringBuilder(daysText()).append(':');
        for (int i = 0; i < ranges.size(); i++) {
            int[] r = ranges.get(i);
            sb.append(i == 0 ? "" : ",").append(r[0]).append('-').append(r[1]);
        }
        return sb.toString();
    }

    /**
     * text must contain ':' and its day characters must be digits 0..6. A bad number throws
     * NumberFormatException. Ranges are normalized here but not clamped to the day.
     */
    static TimeSpanGroup parse(String text) {
        TimeSpanGroup group = new TimeSpanGroup();
        int colon = text.indexOf(':');
        for (char c : text.substring(0, colon).toCharArray()) group.days[c - '0'] = true;
        for (String r : text.substring(colon + 1).split(",")) {
            int dash = r.indexOf('-');
            // dash > 0 skips empty parts, such as the one after "12345:".
            if (dash > 0) group.ranges.add(new int[]{Integer.parseInt(r.substring(0, dash).trim()), Integer.parseInt(r.substring(dash + 1).trim())});
        }
        group.normalize();
        return group;
    }

    /**
     * null or blank text gives an empty set; groups with equal text collapse into one.
     */
    public static TreeSet<TimeSpanGroup> parseSet(String text) {
        TreeSet<TimeSpanGroup> set = new TreeSet<TimeSpanGroup>();
        if (text != null) {
            for (String g : text.split(";")) {
                if (g.trim().length() > 0) set.add(parse(g.trim()));
            }
        }
        return set;
    }

    public static String formatSet(Collection<TimeSpanGroup> groups) {
        StringBuilder sb = new StringBuilder();
        for (TimeSpanGroup g : groups) sb.append(sb.length() > 0 ? ";" : "").append(g);
        return sb.toString();
    }

    @Override
    public int compareTo(TimeSpanGroup another) {
        // Compared by text, consistent with equals. A group changed while inside a TreeSet no
        // longer sits at its sorted place.
        return toString().compareTo(another.toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TimeSpanGroup && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
