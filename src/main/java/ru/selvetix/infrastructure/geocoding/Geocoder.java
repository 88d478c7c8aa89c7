package ru.selvetix.infrastructure.geocoding;

import java.io.IOException;

/**
 * Ищет адреса по строке запроса.
 */
public interface Geocoder {
	GeocoderResult getFromLocationName(String query, int max) throws IOException;
}
