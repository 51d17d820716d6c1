/*
 * Callbacks from MediaPlayerService; both are called on the main thread.
 */
package com.zalralor.mediaplayer;

import com.zalralor.constants.MediaPlayerStates;

/**
 * Hears the player's changes of state and of the network.
 */
public interface IMediaPlayerObserver {

	void handleStateChanged(MediaPlayerStates state);

	void handleNetworkStateChanged(boolean isConnected);
}
