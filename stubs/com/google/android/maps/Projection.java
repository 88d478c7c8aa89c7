// Stand-in for the Google Maps add-on (com.google.android.maps), which no package registry serves.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Turns map points into pixels of a MapView and back: Web Mercator, 256 pixels a tile, at the view's
 * current centre and zoom.
 */
public class Projection {
    private static final double EQUATOR_METERS = 40075016.686;
    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    private double worldSize() {
        return 256.0 * (1 << mapView.getZoomLevel());
    }

    // world pixel of a longitude / latitude (microdegrees)
    private double worldX(int lonE6) {
        return (lonE6 / 1E6 + 180) / 360 * worldSize();
    }

    private double worldY(int latE6) {
        double lat = Math.toRadians(latE6 / 1E6);
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldSize();
    }

    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) out = new Point();
        GeoPoint c = mapView.getMapCenter();
        out.x = (int) Math.round(mapView.getWidth() / 2.0 + worldX(in.getLongitudeE6()) - worldX(c.getLongitudeE6()));
        out.y = (int) Math.round(mapView.getHeight() / 2.0 + worldY(in.getLatitudeE6()) - worldY(c.getLatitudeE6()));
        return out;
    }

    public GeoPoint fromPixels(int x, int y) {
        GeoPoint c = mapView.getMapCenter();
        double wx = worldX(c.getLongitudeE6()) + x - mapView.getWidth() / 2.0;
        double wy = worldY(c.getLatitudeE6()) + y - mapView.getHeight() / 2.0;
        double lon = wx / worldSize() * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize()))));
        lon = ((lon + 540) % 360) - 180;
        return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
    }

    /** Pixels that the given metres take on the equator at the current zoom. */
    public float metersToEquatorPixels(float meters) {
        return (float) (meters * worldSize() / EQUATOR_METERS);
    }
}
