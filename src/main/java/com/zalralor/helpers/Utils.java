/*
 * Static helpers: screen width, a blank-string test, the network check, a sleep that keeps the
 * interrupt flag, and the placeholder drawable.
 */
package com.zalralor.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.manageapps.app_68494.R;

public class Utils {

	public static int getDeviceWidth() {
		return App.get().getResources().getDisplayMetrics().widthPixels;
	}

	public static boolean isEmpty(String s) {
		// A string of only spaces counts as empty, as does null.
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNetworkUp() {
		ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// False when there is no active network, and when there is one that is not connected.
		return info != null && info.isConnected();
	}

	/**
	 * Sleeps without throwing; an interrupt is kept on the thread for its owner to see.
	 */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interrupt flag is set again, so a loop that checks isInterrupted() after this
			// sleep still stops.
			Thread.currentThread().interrupt();
		}
	}

	public static int getPlaceholderId() {
		return R.drawable.icon;
	}
}
