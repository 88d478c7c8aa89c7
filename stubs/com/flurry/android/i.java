// Stands in for the Flurry analytics SDK: records locally in memory, sends nothing.
package com.flurry.android;

/** One record: its kind and when it happened (ms since the session began). */
final class i {
	final byte a;
	final long b;

	i(byte kind, long time) {
		this.a = kind;
		this.b = time;
	}
}
