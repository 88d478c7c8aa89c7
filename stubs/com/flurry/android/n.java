// Stands in for the Flurry analytics SDK: records locally in memory, sends nothing.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Keeps the records handed to it; the market launch only records its target. */
final class n {
	static final String a = "FlurryAgent";
	private final List<Object> records = new ArrayList<Object>();
	private final long start = System.currentTimeMillis();

	static void access$1100(n agent, Context context, String target) {
		agent.a("market " + target);
	}

	long i() {
		return System.currentTimeMillis() - start;
	}

	synchronized void a(Object record) {
		records.add(record);
	}
}
