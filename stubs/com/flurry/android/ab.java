// Stands in for the Flurry analytics SDK: records locally in memory, sends nothing.
package com.flurry.android;

import android.content.Context;

/** The state that the market-launch runnable t reads. */
final class ab {
	String a;
	Context b;
	n c;
	n d;
}
