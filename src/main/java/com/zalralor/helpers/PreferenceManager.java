/*
 * Wraps the app's default SharedPreferences for boolean reads and writes; it needs App to be
 * created already.
 */
package com.zalralor.helpers;

import android.content.SharedPreferences;

/**
 * The app's default shared preferences.
 */
public class PreferenceManager {

	private final SharedPreferences prefs;

	private PreferenceManager() {
		prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(App.get());
	}

	public static PreferenceManager get() {
		// Each call builds a new wrapper, but every wrapper reads the same default preferences.
		return new PreferenceManager();
	}

	public boolean getBoolean(String key) {
		// A key that was never set reads as false.
		return getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public void setBoolean(String key, boolean value) {
		// apply() returns at once, without a result, and the disk write happens later; the new
		// value is readable immediately.
		prefs.edit().putBoolean(key, value).apply();
	}
}
