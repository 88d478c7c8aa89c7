package ru.ralsavik.android.timespan.gestures;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * The platform's ScaleGestureDetector behind the wrapper: each scale step goes to the listener as
 * its scale factor.
 */
public class ScaleGestureDetectorImpl implements ScaleGestureDetectorWrapper {
    private final ScaleGestureDetector detector;

    public ScaleGestureDetectorImpl(Context context, final SimpliestScaleListener listener) {
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                listener.onScale(d.getScaleFactor());
                // true lets the detector take this step as the new base, so each factor passed on
                // is relative to the last one.
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return detector.onTouchEvent(ev);
    }
}
