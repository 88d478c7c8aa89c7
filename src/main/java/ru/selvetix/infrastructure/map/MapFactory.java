package ru.selvetix.infrastructure.map;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.maps.MapView;

import java.util.HashMap;
import java.util.Map;

import ru.selvetix.R;

/**
 * Builds the map named by the "map_provider" preference into a container.
 */
public class MapFactory {

	private static final String GOOGLE = "Google";
	private static final String YANDEX = "Yandex";

	private static final Map<String, Integer> layouts = new HashMap<String, Integer>();

	public static void registerImplementationLayout(String name, int layoutId) {
		layouts.put(name, layoutId);
	}

	/** An unknown or unregistered provider name gives the default provider. */
	public static MapWrapper build(ViewCache cache, Activity activity, FrameLayout container) {
		String name = activity.getString(R.string.defaultMapProvider);
		String chosen = PreferenceManager.getDefaultSharedPreferences(activity).getString("map_provider", name);
		if ((GOOGLE.equals(chosen) || YANDEX.equals(chosen)) && layouts.containsKey(chosen))
			name = chosen;

		View view = cache.getView(layouts.get(name), container);
		container.removeAllViews();
		if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
		container.addView(view);

		if (YANDEX.equals(name)) return new YandexMapWrapper(activity, (WebView) view);
		return new GoogleMapWrapper((MapView) view);
	}
}
