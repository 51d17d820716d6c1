/*
 * Builds screen names and logs analytics events at info level under this class's tag; nothing is
 * sent anywhere.
 */
package com.zalralor.ga;

import com.zalralor.helpers.L;

/**
 * Analytics hits. There is no analytics service here: each hit is logged.
 */
public class GATrackingHelper {

	public static final String TAG = GATrackingHelper.class.getName();

	public static GAScreen getDetailScreenByController(String controller) {
		// For example, controller "music" gives the screen "music_detail".
		return new GAScreen(controller + "_detail");
	}

	public static void trackComment(GAScreen screen) {
		// The screen is written through its toString, which is its name.
		L.i(TAG, "comment on " + screen);
	}

	public static void trackPlayTrack() {
		L.i(TAG, "play track");
	}
}
