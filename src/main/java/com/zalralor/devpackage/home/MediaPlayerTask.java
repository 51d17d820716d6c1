/*
 * Starts the music player service and its notification service together, and keeps a static
 * reference to the running player. MediaPlayerService fills that reference in its own onCreate and
 * clears it in onDestroy, so other code reads the player through getMediaStreamer.
 */
package com.zalralor.devpackage.home;

import android.content.Context;
import android.content.Intent;

import com.zalralor.mediaplayer.MediaPlayerNotificationService;
import com.zalralor.mediaplayer.MediaPlayerService;

/**
 * Starts the player and its notification, and hands the running player to MediaPlayerHelper.
 */
public class MediaPlayerTask {

	/**
	 * Set only by MediaPlayerService: to itself when it is created, and back to null when it is
	 * destroyed.
	 */
	private static MediaPlayerService mediaStreamer;

	public static void start(Context context) {
		// Calling start again while the services run does not make new instances; it only delivers
		// another start command.
		context.startService(new Intent(context, MediaPlayerService.class));
		context.startService(new Intent(context, MediaPlayerNotificationService.class));
	}

	/**
	 * The running player; null while none runs.
	 */
	public static MediaPlayerService getMediaStreamer() {
		return mediaStreamer;
	}

	public static void setMediaStreamer(MediaPlayerService service) {
		mediaStreamer = service;
	}
}
