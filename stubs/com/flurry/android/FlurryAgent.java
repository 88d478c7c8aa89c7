// Stands in for the Flurry analytics SDK: records locally in memory, sends nothing.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Each started context opens its session and ends it; the journal keeps the latest records in
 * order: "session start NAME", "event EVENT", "session end NAME" (NAME: the context's class).
 */
public final class FlurryAgent {
	private static final int JOURNAL_SIZE = 100;
	private static final FlurryAgent agent = new FlurryAgent();
	private static boolean logEnabled = true;
	private static boolean reportLocation = true;

	private final List<String> journal = new ArrayList<String>();

	public static void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	public static void setReportLocation(boolean report) {
		reportLocation = report;
	}

	public static void onStartSession(Context context, String apiKey) {
		new b(agent, context).run();
	}

	public static void onEndSession(Context context) {
		new d(agent, context, false).run();
	}

	public static void onEvent(String eventId) {
		agent.record("event " + eventId);
	}

	/** What was recorded so far (a copy). */
	public static List<String> getJournal() {
		synchronized (agent) {
			return new ArrayList<String>(agent.journal);
		}
	}

	static void access$1100(FlurryAgent agent, Context context) {
		agent.record("session start " + context.getClass().getSimpleName());
	}

	/** The flag is the SDK's; nothing here depends on it. */
	static void access$1200(FlurryAgent agent, Context context, boolean flag) {
		agent.record("session end " + context.getClass().getSimpleName());
	}

	private synchronized void record(String entry) {
		if (journal.size() == JOURNAL_SIZE) {
			journal.remove(0);
		}
		journal.add(entry);
	}
}
