// Stands in for the Flurry analytics SDK: records locally in memory, sends nothing.
package com.flurry.android;

import android.util.Log;

/** Local logging. */
final class z {
	static void d(String tag, String message) {
		Log.d(tag, message);
	}
}
