package ru.selvetix.infrastructure.map;

import com.google.android.maps.GeoPoint;

import ru.selvetix.infrastructure.entities.HippoPoint;

/**
 * A map of one provider as the activities use it: centre, zoom, mode, the places drawn as circles of
 * their radius, and taps on the map.
 */
public interface MapWrapper {

	/**
	 * Called once the provider's map can take calls; runWhenReady actions run after it.
	 */
	interface OnMapReadyListener {
		void mapReady(MapWrapper map);
	}

	/**
	 * clickPoint is the tapped position on the map.
	 */
	interface OnClickListener {
		void onClick(MapWrapper map, GeoPoint clickPoint);
	}

	void setOnMapReadyListener(OnMapReadyListener listener);

	void setOnClickHandler(OnClickListener listener);

	/** Runs the action once the map is ready, after its OnMapReadyListener (at once when it is ready already). */
	void runWhenReady(Runnable action);

	void setCenter(GeoPoint center);

	GeoPoint getCenter();

	void setZoom(int zoom);

	int getZoom();

	/** true shows the satellite view, false the scheme. */
	void setMode(boolean satellite);

	boolean isSatellite();

	/** Shows each of the points; null or empty shows nothing more. */
	void showPoints(HippoPoint[] points);

	/**
	 * Shows the place as a circle of its radius, replacing a shown point with the same id.
	 */
	void showPoint(HippoPoint point);

	/** Shows a place as a circle of the radius (metres); a point with the same id is replaced. */
	void showPoint(int id, GeoPoint position, int radius);

	void clearPoints();

	void pause();

	void resume();

	/**
	 * After destroy the map sends nothing more to its view.
	 */
	void destroy();
}
