// Stand-in for the Google Maps add-on (com.google.android.maps), which no package registry serves.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A map without tiles: keeps its centre, zoom and satellite mode, paints a plain background and its
 * overlays, pans when dragged and hands a tap to the overlays as the map point under it.
 */
public class MapView extends FrameLayout {
    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;
    private static final int MAX_LAT_E6 = 85051128;

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection(this);
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoom = MIN_ZOOM;
    private boolean satellite;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setClickable(true);
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return projection;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoom;
    }

    public boolean isSatellite() {
        return satellite;
    }

    public void setSatellite(boolean on) {
        satellite = on;
        invalidate();
    }

    void moveTo(GeoPoint point) {
        int lat = Math.max(-MAX_LAT_E6, Math.min(MAX_LAT_E6, point.getLatitudeE6()));
        center = new GeoPoint(lat, point.getLongitudeE6());
        invalidate();
    }

    int zoomTo(int level) {
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
        invalidate();
        return zoom;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(satellite ? Color.rgb(60, 70, 50) : Color.rgb(238, 234, 224));
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = lastX = event.getX();
            downY = lastY = event.getY();
            dragging = false;
            return true;
        case MotionEvent.ACTION_MOVE:
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            dragging |= Math.hypot(event.getX() - downX, event.getY() - downY) > slop;
            if (dragging) {
                // the point now under the finger is the one that was under it before
                GeoPoint c = projection.fromPixels(
                        Math.round(getWidth() / 2f + lastX - event.getX()),
                        Math.round(getHeight() / 2f + lastY - event.getY()));
                moveTo(c);
                lastX = event.getX();
                lastY = event.getY();
            }
            return true;
        case MotionEvent.ACTION_UP:
            if (!dragging) {
                GeoPoint p = projection.fromPixels(Math.round(event.getX()), Math.round(event.getY()));
                for (int i = overlays.size() - 1; i >= 0; i--) {
                    if (overlays.get(i).onTap(p, this)) break;
                }
            }
            return true;
        default:
            return super.onTouchEvent(event);
        }
    }
}
