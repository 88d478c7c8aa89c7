package ru.selvetix.infrastructure.map;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.android.maps.GeoPoint;

import ru.selvetix.GeoSearchActivity;
import ru.selvetix.R;

/**
 * Binds the controls of layout search_controls in the activity to a map: zoom, mode, the device's
 * location and the address search.
 */
public class MapControlsWrapper {

	public static final int REQUEST_SEARCH = 2;
	private static final String STATE_SATELLITE = "mapControls.satellite";
	private static final String STATE_ZOOM = "mapControls.zoom";
	private static final String STATE_QUERY = "mapControls.query";

	private final Activity activity;
	private final MapWrapper map;
	private final ImageButton btnMapMode;
	private final EditText edtSearchQuery;
	private final View[] buttons;

	public MapControlsWrapper(Activity activity, MapWrapper map) {
		this.activity = activity;
		this.map = map;
		btnMapMode = (ImageButton) activity.findViewById(R.id.btnMapMode);
		edtSearchQuery = (EditText) activity.findViewById(R.id.edtSearchQuery);
		buttons = new View[] { activity.findViewById(R.id.zoomUp), activity.findViewById(R.id.zoomDown),
				btnMapMode, activity.findViewById(R.id.btnMyLocation),
				activity.findViewById(R.id.btnWhereAmI), activity.findViewById(R.id.btnDoSearch) };

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onControlClick(v.getId());
			}
		};
		for (View button : buttons) button.setOnClickListener(listener);

		// the map's ready listener may set its mode: show it once it has run
		map.runWhenReady(new Runnable() {
			@Override
			public void run() {
				updateModeImage();
			}
		});
	}

	private void onControlClick(int id) {
		if (id == R.id.zoomUp) {
			map.setZoom(map.getZoom() + 1);
		} else if (id == R.id.zoomDown) {
			map.setZoom(map.getZoom() - 1);
		} else if (id == R.id.btnMapMode) {
			map.setMode(!map.isSatellite());
			updateModeImage();
		} else if (id == R.id.btnMyLocation || id == R.id.btnWhereAmI) {
			Location last = LocationUtility.getLastLocation(activity);
			map.setCenter(last != null ? LocationUtility.pointFromLocation(last) : LocationUtility.getDefaultPoint());
		} else if (id == R.id.btnDoSearch) {
			String query = edtSearchQuery.getText().toString().trim();
			if (query.length() > 0) {
				Intent search = new Intent(activity, GeoSearchActivity.class);
				search.putExtra(GeoSearchActivity.SEARCH_QUERY_EXTRA, query);
				activity.startActivityForResult(search, REQUEST_SEARCH);
			}
		}
	}

	// the button shows the mode it switches to
	private void updateModeImage() {
		btnMapMode.setImageResource(map.isSatellite() ? R.drawable.ic_map_vector : R.drawable.ic_map_sat);
	}

	public void saveState(Bundle state) {
		state.putBoolean(STATE_SATELLITE, map.isSatellite());
		state.putInt(STATE_ZOOM, map.getZoom());
		state.putString(STATE_QUERY, edtSearchQuery.getText().toString());
	}

	/** Puts back a saved state (null on a fresh start); mode and zoom once the map is ready. */
	public void restoreState(final Bundle state) {
		if (state == null || !state.containsKey(STATE_ZOOM)) return;
		edtSearchQuery.setText(state.getString(STATE_QUERY));
		map.runWhenReady(new Runnable() {
			@Override
			public void run() {
				map.setMode(state.getBoolean(STATE_SATELLITE));
				map.setZoom(state.getInt(STATE_ZOOM));
				updateModeImage();
			}
		});
	}

	/** Centres the map on a search result; null when the extras hold none. */
	public GeoPoint showSelectedLocation(Bundle extras) {
		if (extras == null || !extras.containsKey(GeoSearchActivity.SEARCH_RESULT_LATITUDE)
				|| !extras.containsKey(GeoSearchActivity.SEARCH_RESULT_LONGITUDE))
			return null;
		GeoPoint point = new GeoPoint(
				(int) Math.round(extras.getDouble(GeoSearchActivity.SEARCH_RESULT_LATITUDE) * 1E6),
				(int) Math.round(extras.getDouble(GeoSearchActivity.SEARCH_RESULT_LONGITUDE) * 1E6));
		map.setCenter(point);
		return point;
	}

	public void pause() {
	}

	public void resume() {
		updateModeImage();
	}

	public void destroy() {
		for (View button : buttons) button.setOnClickListener(null);
	}
}
