/*
 * Observer with empty methods, so a subclass overrides only the callback it needs.
 */
package com.zalralor.mediaplayer;

import com.zalralor.constants.MediaPlayerStates;

/**
 * An observer that ignores everything; override what you need.
 */
public abstract class MediaPlayerObserverAdapter implements IMediaPlayerObserver {

	@Override
	public void handleStateChanged(MediaPlayerStates state) {
	}

	@Override
	public void handleNetworkStateChanged(boolean isConnected) {
	}
}
