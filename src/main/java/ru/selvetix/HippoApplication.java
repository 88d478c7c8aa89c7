/*
 * Binds the error reporter to the application before the remaining application start-up runs.
 */
package ru.selvetix;

import android.app.Application;

import ru.ralsavik.android.roboerrorreporter.RoboErrorReporter;

public class HippoApplication extends Application {
	@Override
	public void onCreate() {
	  RoboErrorReporter.bindReporter(this);
	  super.onCreate();
	}	
}
