package ru.ralsavik.android.roboerrorreporter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes a crash report (app version, device, stack trace) to a file in the app's files folder,
 * then hands the exception to the handler that was installed before.
 */
public class RoboErrorReporter implements Thread.UncaughtExceptionHandler {
	private final Context context;
	private final Thread.UncaughtExceptionHandler previous;

	private RoboErrorReporter(Context context, Thread.UncaughtExceptionHandler previous) {
		this.context = context;
		this.previous = previous;
	}

	/**
	 * Installs the reporter as the default handler for all threads. It keeps the given context for
	 * as long as it stays installed.
	 */
	public static void bindReporter(Context context) {
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// A second bind replaces the first reporter instead of chaining to it.
		if (previous instanceof RoboErrorReporter) {
			previous = ((RoboErrorReporter) previous).previous;
		}
		Thread.setDefaultUncaughtExceptionHandler(new RoboErrorReporter(context, previous));
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			writeReport(thread, ex);
		} catch (Throwable ignored) {
			// The report is best effort; the previous handler still gets the exception.
		}
		// previous is null when no default handler was set before bind; the exception then goes no
		// further than the report.
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}

	private void writeReport(Thread thread, Throwable ex) throws IOException {
		String version;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "unknown";
		}
		// One file per crash, named crash-<milliseconds>.txt, so reports do not overwrite each
		// other.
		File file = new File(context.getFilesDir(), "crash-" + System.currentTimeMillis() + ".txt");
		PrintWriter out = new PrintWriter(new FileWriter(file));
		try {
			out.println("Version: " + version);
			out.println("Device: " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
					+ " (SDK " + Build.VERSION.SDK_INT + ")");
			out.println("Thread: " + thread.getName());
			ex.printStackTrace(out);
		} finally {
			// Closed in finally so the file is released even when writing stops partway.
			out.close();
		}
	}
}
