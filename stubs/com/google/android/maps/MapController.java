// Stand-in for the Google Maps add-on (com.google.android.maps), which no package registry serves.
package com.google.android.maps;

/**
 * Moves and zooms the MapView it belongs to.
 */
public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView.moveTo(point);
    }

    /** Returns the zoom level set, kept within the map's levels. */
    public int setZoom(int zoomLevel) {
        return mapView.zoomTo(zoomLevel);
    }
}
