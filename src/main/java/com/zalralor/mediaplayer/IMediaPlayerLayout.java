/*
 * Contract for a media-player layout: loading and updating settings, attaching and cleanup,
 * remembered play state and visibility.
 */
package com.zalralor.mediaplayer;

public interface IMediaPlayerLayout {

	public void updateMusicSettings();
	public void loadSettings();
	public void cleanup();
	public void attach();
	public void reattach();
	public void setWasPlaying(boolean wasPlaying);
	public boolean wasPlaying();
	public void setLayoutVisibility(int layoutVisibility);
	
}
