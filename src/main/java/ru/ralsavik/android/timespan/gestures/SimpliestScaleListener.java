/*
 * Callback interface that takes only the scale factor of a scale step.
 */
package ru.ralsavik.android.timespan.gestures;

public interface SimpliestScaleListener {
    public void onScale(float scaleFactor);
}
