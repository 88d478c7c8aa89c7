package ru.selvetix.infrastructure.geocoding;

import android.content.Context;
import android.location.Address;

import java.io.IOException;
import java.util.List;

/**
 * Геокодер платформы (android.location.Geocoder): весь ответ - одна страница.
 */
class PlatformGeocoder implements Geocoder {
	private final android.location.Geocoder geocoder;

	PlatformGeocoder(Context context) {
		geocoder = new android.location.Geocoder(context);
	}

	@Override
	public GeocoderResult getFromLocationName(String query, int max) throws IOException {
		GeocoderResult result = new GeocoderResult();
		List<Address> found = geocoder.getFromLocationName(query, max);
		if (found != null) {
			result.addAll(found);
		}
		result.setTotalResults(result.size());
		return result;
	}
}
