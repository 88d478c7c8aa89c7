// Stand-in for the Google Maps add-on (com.google.android.maps), which no package registry serves.
package com.google.android.maps;

import android.app.Activity;

/**
 * The activity base that hosts a MapView.
 */
public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
