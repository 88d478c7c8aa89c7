/*
 * Starts a Flurry session for the activity with logging and location reporting off, then records
 * the named event.
 */
package ru.selvetix.flurry;

import android.app.Activity;

import com.flurry.android.FlurryAgent;

public class FlurryHelper {
	public static void initFlurry(Activity activity, String eventName) {
		FlurryAgent.setLogEnabled(false);
		FlurryAgent.setReportLocation(false);
		FlurryAgent.onStartSession(activity, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onEvent(eventName);
	}
}
