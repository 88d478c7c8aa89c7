/*
 * Draws and edits the ranges of one TimeSpanGroup on a horizontal strip. A minute maps to x as
 * (minute - offset) * pxPerMinute, and minuteAt inverts that for touches. The group object is
 * shared with the editing activity. Range arrays are changed in place, and after a change onChange
 * runs so the activity can refresh. Every touch goes to both the scale detector and the gesture
 * detector. Lifting the finger after a drag normalizes the group and finds the selection again.
 */
package ru.ralsavik.android.timespan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import ru.ralsavik.android.timespan.gestures.ScaleGestureDetectorImpl;
import ru.ralsavik.android.timespan.gestures.ScaleGestureDetectorWrapper;
import ru.ralsavik.android.timespan.gestures.SimpliestScaleListener;

/**
 * The day 0..24 h as a strip with the group's ranges. A tap on an empty place adds a one-hour
 * range there, a tap on a range selects it, dragging the selected range moves it (by 15 minutes),
 * dragging elsewhere scrolls, a long press deletes a range, a pinch zooms.
 */
public class TimeStripView extends View {
    /**
     * Step in minutes by which a dragged range moves.
     */
    private static final int SNAP = 15;
    private static final int DAY = TimeSpanGroup.DAY_MINUTES;

    private TimeSpanGroup group = new TimeSpanGroup();
    private Runnable onChange;
    /**
     * 1 shows the whole day across the width; kept between 1 and 8.
     */
    private float scale = 1f;
    /**
     * Minute at the left edge, kept between 0 and DAY - DAY / scale so the view stays inside the
     * day: at scale 2 it spans 720 minutes and offset stays within 0..720.
     */
    private float offset = 0f;
    /**
     * The range array itself from the group's list, matched by identity; it is drawn in orange and
     * moved by drags.
     */
    private int[] selected;
    /**
     * Copy of the selected range taken at the press, non-null only during a drag; shifts are
     * measured from it so rounding does not add up.
     */
    private int[] dragFrom;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private final ScaleGestureDetectorWrapper scaler;

    public TimeStripView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A drag starts only on the range that is already selected; a press elsewhere
                // leaves this null so the scroll pans the strip.
                dragFrom = selected != null && rangeAt(minuteAt(e.getX())) == selected ? selected.clone() : null;
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int minute = minuteAt(e.getX());
                selected = rangeAt(minute);
                if (selected == null) {
                    // Snaps to the start of the tapped hour, held so the range ends by 1440: a tap
                    // at 605 gives 600-660, and one at 1430 gives 1380-1440.
                    int start = Math.min(minute / 60 * 60, DAY - 60);
                    // addRange normalizes, so the new hour may merge into a touching neighbour;
                    // looking it up by its start selects whichever range now holds it.
                    group.addRange(start, start + 60);
                    selected = rangeAt(start);
                    changed();
                }
                invalidate();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int[] r = rangeAt(minuteAt(e.getX()));
                if (r != null) {
                    // Removing one range cannot create an overlap, so no normalize is needed.
                    group.getRanges().remove(r);
                    selected = null;
                    dragFrom = null;
                    changed();
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Multi-finger moves belong to the pinch.
                if (e2.getPointerCount() > 1) return false;
                if (dragFrom != null) {
                    int len = dragFrom[1] - dragFrom[0];
                    // Total finger travel since the press, in minutes, rounded to a multiple of
                    // 15: at 1 px per minute, 22 px gives 22 / 15 ≈ 1.47, which rounds to 1, so 15
                    // minutes.
                    int shift = Math.round((e2.getX() - e1.getX()) / pxPerMinute() / SNAP) * SNAP;
                    // Keeps the length and stays inside the day: a 60-minute range can start no
                    // later than 1380.
                    selected[0] = Math.max(0, Math.min(DAY - len, dragFrom[0] + shift));
                    selected[1] = selected[0] + len;
                } else {
                    // dx is positive when the finger moves left, which raises the offset so the
                    // content follows the finger.
                    setOffset(offset + dx / pxPerMinute());
                }
                invalidate();
                return true;
            }
        });
        // Taps come one by one: no double-tap detection swallowing a quick second tap.
        gestures.setOnDoubleTapListener(null);
        scaler = new ScaleGestureDetectorImpl(context, new SimpliestScaleListener() {
            @Override
            public void onScale(float scaleFactor) {
                // Zooms about the middle of the strip.
                float middle = offset + getWidth() / 2f / pxPerMinute();
                scale = Math.max(1f, Math.min(8f, scale * scaleFactor));
                // Keeps the middle minute in place: at 1440 px wide, going from scale 1 to 2 moves
                // the offset from 0 to 720 - 360 = 360.
                setOffset(middle - getWidth() / 2f / pxPerMinute());
                invalidate();
            }
        });
    }

    /**
     * The group is used as given, so the strip's edits land in the caller's object.
     */
    void setGroup(TimeSpanGroup group, Runnable onChange) {
        this.group = group;
        this.onChange = onChange;
        invalidate();
    }

    private void changed() {
        invalidate();
        if (onChange != null) onChange.run();
    }

    private float pxPerMinute() {
        // The width is held at 1 or more so nothing divides by zero before layout; 720 px at scale
        // 1 gives 0.5 px per minute.
        return Math.max(1, getWidth()) * scale / DAY;
    }

    private void setOffset(float value) {
        offset = Math.max(0f, Math.min(DAY - DAY / scale, value));
    }

    private int minuteAt(float x) {
        // Clamped to 0..1439, so touches past either end hit the first or last minute.
        return Math.max(0, Math.min(DAY - 1, (int) (offset + x / pxPerMinute())));
    }

    private int[] rangeAt(int minute) {
        for (int[] r : group.getRanges()) {
            if (r[0] <= minute && minute < r[1]) return r;
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        scaler.onTouchEvent(ev);
        gestures.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && dragFrom != null) {
            // A moved range may now touch or overlap another: merge them.
            int start = selected[0];
            group.normalize();
            selected = rangeAt(start);
            dragFrom = null;
            changed();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), ppm = pxPerMinute(), bar = h * 0.7f;
        paint.setColor(0xFFDDDDDD);
        canvas.drawRect(0, 0, w, h, paint);
        for (int[] r : group.getRanges()) {
            paint.setColor(r == selected ? 0xFFFF8800 : 0xFF3366CC);
            canvas.drawRect((r[0] - offset) * ppm, 0, (r[1] - offset) * ppm, bar, paint);
        }
        paint.setColor(0xFF000000);
        paint.setTextSize(h * 0.22f);
        // Hour labels every 3 hours below 2x, every 2 hours below 4x, and every hour from 4x.
        int step = scale >= 4 ? 1 : scale >= 2 ? 2 : 3;
        for (int hour = 0; hour <= 24; hour++) {
            float x = (hour * 60 - offset) * ppm;
            canvas.drawLine(x, bar, x, bar + h * 0.08f, paint);
            if (hour % step == 0) canvas.drawText(String.valueOf(hour), x + 2, h - 2, paint);
        }
    }
}
