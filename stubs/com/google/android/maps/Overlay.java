// Stand-in for the Google Maps add-on (com.google.android.maps), which no package registry serves.
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Something drawn over a MapView that may take the taps on it.
 */
public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** Called with the map point under a tap; true when the overlay took it. */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
