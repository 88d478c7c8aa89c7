/*
 * Declares one hook for passing touch events on to a scale gesture detector.
 */
package ru.ralsavik.android.timespan.gestures;

import android.view.MotionEvent;

public interface ScaleGestureDetectorWrapper {

    public boolean onTouchEvent(MotionEvent ev);
}
