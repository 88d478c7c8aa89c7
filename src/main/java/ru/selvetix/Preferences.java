/*
 * Settings screen whose change listener is registered only between onResume and onPause. A change
 * to any key sends a broadcast limited to this package and then calls
 * HippoService.notifyServiceOnPreferencesChanged.
 */
package ru.selvetix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import ru.selvetix.service.HippoService;

/**
 * The settings screen. Every change tells the map tab (broadcast) and the running service.
 */
public class Preferences extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen is built from the preferences XML resource.
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		// Unregistered before the base onPause, matching the registration in onResume.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// setPackage limits delivery to this app's own receivers.
		sendBroadcast(new Intent("ru.selvetix.preferences.UPDATED").setPackage(getPackageName()));
		HippoService.notifyServiceOnPreferencesChanged(this);
	}
}
