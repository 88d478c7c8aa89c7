package ru.selvetix.infrastructure.map;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

import ru.selvetix.infrastructure.entities.HippoPoint;

/**
 * The listeners and the ready state that both map implementations share.
 */
abstract class AbstractMapWrapper implements MapWrapper {

	protected OnMapReadyListener readyListener;
	protected OnClickListener clickListener;
	protected boolean ready;
	protected boolean destroyed;
	private final List<Runnable> whenReady = new ArrayList<Runnable>();

	@Override
	public void setOnMapReadyListener(OnMapReadyListener listener) {
		readyListener = listener;
	}

	@Override
	public void setOnClickHandler(OnClickListener listener) {
		clickListener = listener;
	}

	@Override
	public void runWhenReady(Runnable action) {
		if (ready) action.run();
		else whenReady.add(action);
	}

	/** The implementation calls this once its map can be used. */
	protected void fireReady() {
		if (ready || destroyed) return;
		ready = true;
		if (readyListener != null) readyListener.mapReady(this);
		for (Runnable action : whenReady) action.run();
		whenReady.clear();
	}

	protected void fireClick(GeoPoint point) {
		if (!destroyed && clickListener != null) clickListener.onClick(this, point);
	}

	@Override
	public void showPoints(HippoPoint[] points) {
		if (points == null) return;
		for (HippoPoint point : points) showPoint(point);
	}

	@Override
	public void showPoint(HippoPoint point) {
		showPoint(point.getId(), point.toGeoPoint(), (int) point.getRadius());
	}

	@Override
	public void destroy() {
		destroyed = true;
		readyListener = null;
		clickListener = null;
		whenReady.clear();
	}
}
