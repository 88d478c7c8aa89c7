package ru.selvetix.infrastructure.geocoding;

import android.content.Context;
import android.location.Address;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Locale;

/**
 * HTTP-геокодер Яндекса (версия 1.x, ответ в JSON), постранично: results и skip.
 */
class YandexGeocoder implements PagedGeocoder {
	static final String URL_PREFERENCE = "yandex_geocoder_url";
	static final String DEFAULT_URL = "https://geocode-maps.yandex.ru/1.x/";

	private final String baseUrl;
	private int first = 0;

	YandexGeocoder(Context context) {
		baseUrl = PreferenceManager.getDefaultSharedPreferences(context).getString(URL_PREFERENCE, DEFAULT_URL);
	}

	@Override
	public void setResponseBegin(int first) {
		this.first = first;
	}

	@Override
	public GeocoderResult getFromLocationName(String query, int max) throws IOException {
		URL url = new URL(baseUrl + "?geocode=" + URLEncoder.encode(query, "UTF-8")
				+ "&format=json&results=" + max + "&skip=" + first);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("Geocoder answered " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				body.write(buf, 0, n);
			}
			return parse(body.toString("UTF-8"));
		} catch (JSONException e) {
			throw new IOException(e);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Разбирает ответ геокодера: общее число найденного (found) и адреса страницы.
	 * Координаты в Point.pos идут в порядке "долгота широта".
	 */
	static GeocoderResult parse(String json) throws JSONException {
		JSONObject collection = new JSONObject(json).getJSONObject("response").getJSONObject("GeoObjectCollection");
		GeocoderResult result = new GeocoderResult();
		result.setTotalResults(collection.getJSONObject("metaDataProperty")
				.getJSONObject("GeocoderResponseMetaData").getInt("found"));
		JSONArray members = collection.optJSONArray("featureMember");
		for (int i = 0; members != null && i < members.length(); i++) {
			JSONObject geo = members.getJSONObject(i).getJSONObject("GeoObject");
			Address addr = new Address(Locale.getDefault());
			String[] pos = geo.getJSONObject("Point").getString("pos").trim().split("\\s+");
			addr.setLongitude(Double.parseDouble(pos[0]));
			addr.setLatitude(Double.parseDouble(pos[1]));
			addr.setFeatureName(geo.optString("name", null));
			// Уровни адреса могут пропускаться (город прямо в области и т.п.), поэтому ищем их вглубь.
			JSONObject country = find(geo, "Country");
			JSONObject admin = find(country, "AdministrativeArea");
			JSONObject locality = find(country, "Locality");
			addr.setCountryName(name(country, "CountryName"));
			addr.setAdminArea(name(admin, "AdministrativeAreaName"));
			addr.setSubAdminArea(name(find(admin, "SubAdministrativeArea"), "SubAdministrativeAreaName"));
			addr.setLocality(name(locality, "LocalityName"));
			addr.setThoroughfare(name(find(locality, "Thoroughfare"), "ThoroughfareName"));
			result.add(addr);
		}
		return result;
	}

	private static String name(JSONObject o, String key) {
		return o == null ? null : o.optString(key, null);
	}

	private static JSONObject find(JSONObject o, String key) {
		if (o == null) {
			return null;
		}
		JSONObject found = o.optJSONObject(key);
		for (Iterator<String> keys = o.keys(); found == null && keys.hasNext(); ) {
			found = find(o.optJSONObject(keys.next()), key);
		}
		return found;
	}
}
