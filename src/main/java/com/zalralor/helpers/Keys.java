/*
 * Reads a string resource through the application context. The key resources hold field names for
 * row lookups.
 */
package com.zalralor.helpers;

/**
 * A key resource's value is the name of the field it stands for.
 */
public class Keys {

	public static String get(int resId) {
		return App.get().getString(resId);
	}
}
