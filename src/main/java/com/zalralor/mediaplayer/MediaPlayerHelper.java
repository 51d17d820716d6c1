/*
 * Wraps the MediaPlayerService instance obtained from MediaPlayerTask, so callers can issue
 * playback commands without checking for it. Each guarded method first calls
 * updateMediaPlayerService, which looks the service up only while none is cached. While no service
 * exists, these methods do nothing or return a default such as null, 0, false, IDLE or an empty
 * title. Observer registration goes to static methods of the service and needs no instance.
 * getElapsedTime and getProgress() use the cached field directly, so they need an earlier
 * successful lookup.
 */
package com.zalralor.mediaplayer;

import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.widget.SeekBar;

import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.devpackage.home.MediaPlayerTask;
import com.zalralor.models.DataRow;

import java.util.List;

import net.manageapps.app_68494.R;

/**
 * 
 *  Helper Class for accessing the media player service.
 */

public class MediaPlayerHelper{
	
	public static final String TAG = MediaPlayerHelper.class.getName();
	
	private MediaPlayerService mediaPlayerService;	

	public MediaPlayerHelper(){
		updateMediaPlayerService();
	}
	
	public MediaSessionCompat.Token getMediaSessionToken() {
		if (mediaPlayerService != null) {
			return mediaPlayerService.getMediaSessionToken();
		}
		
		return null;
	}
	
	public void registerObserver(IMediaPlayerObserver observer) {
		MediaPlayerService.registerObserver(observer);
	}
	
	public void unRegisterObserver(IMediaPlayerObserver observer) {
		MediaPlayerService.unRegisterObserver(observer);
	}

	/**
	 * Once found, the reference is kept for the helper's lifetime and is not looked up again.
	 */
	private boolean updateMediaPlayerService(){	
		if(mediaPlayerService == null){
			mediaPlayerService = MediaPlayerTask.getMediaStreamer(); 
		}
		return mediaPlayerService != null;
	}

	void addPlaylist(List<DataRow> inputList){
		if(updateMediaPlayerService()){
			mediaPlayerService.addPlaylist(inputList);
		}
	}

	void startStreaming() {
		if(updateMediaPlayerService()){
			mediaPlayerService.startStreaming();
		}
	}
	
	public void startStreaming(DataRow item) {
		if(updateMediaPlayerService()){
			mediaPlayerService.startStreaming(item);
		}
	}
	
	void pause() {
		if(updateMediaPlayerService()){
			mediaPlayerService.pause();
		}
	}	

	void next(){
		Log.i(TAG, "--play next");
		if(updateMediaPlayerService()){
			Log.i(TAG, "--play next - playNextItem");
			mediaPlayerService.playNextItem();
		}
	}

	public DataRow getCurrentPlayingItem(){
		if(updateMediaPlayerService()){
			return mediaPlayerService.getCurrentPlayingItem();
		}
		return null;
	}

	public int getPlaylistCount(){
		if(updateMediaPlayerService()){
			List<DataRow>list = mediaPlayerService.getCurrentPlaylist();
			if(list != null){
				return list.size();
			}
		}
		return 0;
	}

	String getCurrentTitle(){
		try{
			if(updateMediaPlayerService()){
				// For an MPEG stream with a non-empty stream title, that title wins; otherwise the
				// playing item's K_TITLE is used. Any exception is logged and gives "".
				if(mediaPlayerService.getMpegStream() && !mediaPlayerService.getShoutCastSongTitle().isEmpty()){
					return mediaPlayerService.getShoutCastSongTitle();
				}else{
					DataRow item = mediaPlayerService.getCurrentPlayingItem();
					return item.getValue(R.string.K_TITLE);
				}
			}
		}catch(Exception e){
			Log.w(TAG, "", e);
		}
		return "";
	}
	
	/**
	 * MPEG streams always report 0, so a live stream's seek position stays at the start; other
	 * items get the passed value back.
	 */
	int getProgress(int seekProgress){
		if(updateMediaPlayerService()){
			if(mediaPlayerService.getMpegStream()){
				return 0;
			}
		}
		return seekProgress;
	}

	public boolean isPlaying() {
		if(updateMediaPlayerService()){
			return mediaPlayerService.isPlaying();
		}
		return false;
	}	
	
	public boolean isPaused() {
		if(updateMediaPlayerService()){
			return mediaPlayerService.isPaused();
		}
		return false;
	}	

	public void playNextItem(){
		if(updateMediaPlayerService()){
			mediaPlayerService.playNextItem();
		}
	}		
	
	void seek(int progress) {
		if(updateMediaPlayerService()){
			mediaPlayerService.seekTo(progress);
		}
	}
	
	public void seek(SeekBar seekBar){
		if(updateMediaPlayerService()){
			// Seeking happens only while playing, and a progress of 0 is ignored, so dragging to
			// the very start does nothing.
			if(mediaPlayerService.isPlaying()){
				int progress = seekBar.getProgress();
				if(progress > 0){
					mediaPlayerService.seekTo(progress);
				}
			}
		}
	}

	MediaPlayerStates getPlayerState() {
		if(updateMediaPlayerService()){
			return mediaPlayerService.getPlayerState();
		}
		return MediaPlayerStates.IDLE;
	}

	public void togglePlay() {
		if(updateMediaPlayerService()){
			// If paused, playback resumes; if idle and not playing, streaming starts; if playing,
			// it pauses. Any other non-playing state leaves it unchanged.
			if(!mediaPlayerService.isPlaying() && mediaPlayerService.getPlayerState() == MediaPlayerStates.PAUSED){
				mediaPlayerService.resume();
			}else if(!mediaPlayerService.isPlaying() && mediaPlayerService.getPlayerState() == MediaPlayerStates.IDLE){
				mediaPlayerService.startStreaming();
			}else if(mediaPlayerService.isPlaying()){
				mediaPlayerService.pause();
			}
		}
	}
	
	String getElapsedTime(){
		return mediaPlayerService.getElapsedTime();
	}

	int getProgress(){
		return mediaPlayerService.getProgress();
	}

	public boolean isStreamAlreadyPlaying(String guid) {
		DataRow playingItem = getCurrentPlayingItem();
		// A playing item without a GUID counts as not playing; otherwise the match needs exact
		// string equality with guid.
		if(playingItem != null && playingItem.getValue(R.string.K_GUID) != null && playingItem.getValue(R.string.K_GUID).equals(guid)){
			return true;
		}else{
			return false;
		}
	}

	public void startStreamingList(List<DataRow> list) {
		if(updateMediaPlayerService()){
			mediaPlayerService.startStreamingList(list);
		}
	}

	public void rewindPlus() {
		if(updateMediaPlayerService()){
			mediaPlayerService.rewindPlus();
		}
	}
	
	public void rewindMinus() {
		if(updateMediaPlayerService()){
			mediaPlayerService.rewindMinus();
		}
	}

}
