package ru.selvetix.infrastructure.geocoding;

import android.content.Context;
import android.preference.PreferenceManager;

import ru.selvetix.R;

public class GeocoderFactory {
	static final String GEOCODER_PREFERENCE = "geocoder";

	/**
	 * Геокодер, выбранный в настройках: первое имя из geocoderNames - геокодер платформы, второе - Яндекс.
	 */
	public static Geocoder build(Context context) throws IllegalArgumentException {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(GEOCODER_PREFERENCE,
				context.getString(R.string.defaultGeocodingProvider));
		String[] names = context.getResources().getStringArray(R.array.geocoderNames);
		if (names[0].equals(name)) {
			return new PlatformGeocoder(context);
		}
		if (names[1].equals(name)) {
			return new YandexGeocoder(context);
		}
		throw new IllegalArgumentException("Unknown geocoder: " + name);
	}
}
