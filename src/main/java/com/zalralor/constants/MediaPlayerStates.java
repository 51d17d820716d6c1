/*
 * Plain named values for the media player, with no fields or methods.
 */
package com.zalralor.constants;

public enum MediaPlayerStates {
	IDLE,
	LOADING,
	PLAYING,
	PAUSED,
	COMPLETED,
	DESTROYED,
	REFRESH_TITLE,
	SHOW_NEXT,
	HIDE_NEXT,
	REWIND_PLUS,
	REWIND_MINUS
}
