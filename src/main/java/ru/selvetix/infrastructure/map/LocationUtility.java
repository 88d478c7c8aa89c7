package ru.selvetix.infrastructure.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.maps.GeoPoint;

/**
 * Last known location of the device and the rule that tells a better fix.
 */
public class LocationUtility {

	private static final long TWO_MINUTES = 2 * 60 * 1000;
	private static final int SIGNIFICANTLY_LESS_ACCURATE = 200;
	// the centre of Yaroslavl
	private static final GeoPoint DEFAULT_POINT = new GeoPoint(57626569, 39893787);

	/** The best of the providers' last known fixes, or null when there is none. */
	public static Location getLastLocation(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : manager.getAllProviders()) {
			Location fix;
			try {
				fix = manager.getLastKnownLocation(provider);
			} catch (SecurityException e) {
				continue;
			}
			if (fix != null && isBetterLocation(fix, best, TWO_MINUTES)) best = fix;
		}
		return best;
	}

	public static GeoPoint pointFromLocation(Location location) {
		return new GeoPoint((int) Math.round(location.getLatitude() * 1E6),
				(int) Math.round(location.getLongitude() * 1E6));
	}

	public static GeoPoint getDefaultPoint() {
		return DEFAULT_POINT;
	}

	/**
	 * Whether the newer fix should replace the current one: a fix more than timeThreshold ms newer
	 * wins and one that much older loses; otherwise the more accurate wins, and a newer one wins
	 * unless it is less accurate, or, from the same provider, significantly less accurate.
	 */
	public static boolean isBetterLocation(Location newer, Location current, long timeThreshold) {
		if (current == null) return true;

		long timeDelta = newer.getTime() - current.getTime();
		if (timeDelta > timeThreshold) return true;
		if (timeDelta < -timeThreshold) return false;

		float accuracyDelta = newer.getAccuracy() - current.getAccuracy();
		boolean isNewer = timeDelta > 0;
		if (accuracyDelta < 0) return true;
		if (isNewer && accuracyDelta == 0) return true;
		boolean sameProvider = newer.getProvider() == null
				? current.getProvider() == null
				: newer.getProvider().equals(current.getProvider());
		return isNewer && accuracyDelta <= SIGNIFICANTLY_LESS_ACCURATE && sameProvider;
	}
}
