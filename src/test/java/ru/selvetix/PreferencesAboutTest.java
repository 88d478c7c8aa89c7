/*
 * Drives the settings screen, the about dialog, the application's crash handler and the analytics
 * hooks through Robolectric, checking what each leaves behind: stored preferences, broadcasts and
 * service starts, dialog text, report files and journal entries.
 */
package ru.selvetix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.selvetix.service.HippoService;

@RunWith(RobolectricTestRunner.class)
public class PreferencesAboutTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void changingASettingTellsTheMapTabAndTheService() {
		Preferences activity = Robolectric.buildActivity(Preferences.class).setup().get();
		activity.getListView().performItemClick(null, 2, 0); // "Use GPS", under its category
		// The read defaults to true, so this passes only if the click stored false under the key.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("use_gps", true));

		// Only the newest broadcast is checked, so any sent earlier don't matter; its package is
		// set to the app's own, which keeps delivery inside the app.
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		Intent updated = broadcasts.get(broadcasts.size() - 1);
		assertEquals("ru.selvetix.preferences.UPDATED", updated.getAction());
		assertEquals(app.getPackageName(), updated.getPackage());
		// The same change must also reach the service, as a start request aimed at HippoService
		// with the preferences-updated action.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(HippoService.PREFERENCES_UPDATED_ACTION, service.getAction());
		assertEquals(HippoService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void aboutShowsTheVersion() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.aboutItem);
		TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.txtVersion);
		assertEquals("Version 1.0", version.getText().toString());
	}

	@Test
	public void crashIsReportedThenPassedOn() throws Exception {
		// The default handler is global to the JVM, so it is saved here and restored in the
		// finally block, keeping the recorder and the reporter away from other tests.
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> passedOn = new ArrayList<Throwable>();
		try {
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
			app.onCreate(); // HippoApplication binds the reporter over the handler in place
			Thread thread = new Thread(() -> { throw new IllegalStateException("boom"); });
			// join returns only after the thread dies, and the uncaught handler runs on that
			// thread before it ends, so the recorded exception is visible afterwards.
			thread.start();
			thread.join();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
		assertEquals("boom", passedOn.get(0).getMessage());
		// Exactly one report file is expected in the files directory.
		File[] reports = app.getFilesDir().listFiles();
		assertEquals(1, reports.length);
		String report = new String(Files.readAllBytes(reports[0].toPath()), "UTF-8");
		assertTrue(report.contains("Version: 1.0"));
		assertTrue(report.contains(Build.MODEL));
		assertTrue(report.contains("IllegalStateException: boom"));
	}

	@Test
	public void activitySessionAndEventAreRecorded() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Only the tail is compared, so entries logged before this activity don't matter.
		List<String> journal = FlurryAgent.getJournal();
		assertEquals(Arrays.asList("session start MainActivity", "event MainActivity"),
				journal.subList(journal.size() - 2, journal.size()));
		// Pausing and stopping must add the matching session end as the newest entry.
		controller.pause().stop();
		journal = FlurryAgent.getJournal();
		assertEquals("session end MainActivity", journal.get(journal.size() - 1));
	}
}
