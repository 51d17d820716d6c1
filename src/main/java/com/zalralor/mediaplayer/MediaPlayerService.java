/*
 * Started service that plays a playlist of DataRows. A start call replaces the playlist and runs
 * play, which stops whatever was running, sets LOADING, and probes the item's URL on a daemon
 * thread. A live stream is handed straight to prepare, while the thread stays behind reading
 * titles. Any other item is downloaded first, and prepare runs from playDownload or from
 * waitForDownload's polling. onPrepared sets PLAYING, onCompletion moves to the next item, and
 * errors fall back to IDLE. Each state change and event goes to the static observer list, and the
 * background threads send their work back to the main thread through handler.
 */
package com.zalralor.mediaplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;

import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.devpackage.home.MediaPlayerTask;
import com.zalralor.framework.AbstractService;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.L;
import com.zalralor.helpers.Strings;
import com.zalralor.helpers.ThreadFactory;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

import net.manageapps.app_68494.R;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays a playlist of songs. A song is downloaded into the cache by DownloadThread and plays from
 * there once DownloadThread.BUFFER_BEFORE_PLAY bytes are in (or the whole song, when it is
 * shorter); a live MPEG stream (ShoutCast/Icecast) plays from its url while its ICY metadata is
 * read for the song title. Observers hear every state and network change.
 */
public class MediaPlayerService extends AbstractService implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public static final String TAG = MediaPlayerService.class.getName();
	/**
	 * 15 s jump used by rewindPlus and rewindMinus.
	 */
	public static final int REWIND_STEP_MS = 15000;
	/**
	 * How often waitForDownload checks whether the download has finished.
	 */
	private static final int DOWNLOAD_CHECK_MS = 500;
	/**
	 * The lazy group stops at the first "';". For example, "StreamTitle='A - B';StreamUrl='';"
	 * gives "A - B".
	 */
	private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");
	/**
	 * Static, so observers can register before the service exists and stay registered after it is
	 * destroyed. Copy-on-write lets an observer unregister during a notification without breaking
	 * the loop.
	 */
	private static final List<IMediaPlayerObserver> observers = new CopyOnWriteArrayList<>();

	/**
	 * Bound to the main looper, so work posted from the stream thread touches the player and the
	 * state only on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MediaSessionCompat mediaSession;
	private MediaPlayer mediaPlayer;
	private MediaPlayerStates playerState = MediaPlayerStates.IDLE;
	private List<DataRow> playlist = new ArrayList<>();
	/**
	 * -1 until a list is started.
	 */
	private int currentIndex = -1;
	private DownloadThread downloadThread;
	/**
	 * Volatile, because the stream thread compares it with itself to learn whether it is still the
	 * current one, and stopPlayer clears it from the main thread.
	 */
	private volatile Thread streamThread;
	private volatile boolean mpegStream;
	private volatile String shoutCastSongTitle = "";

	private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Registering for CONNECTIVITY_ACTION delivers the last sticky broadcast at once.
			// Skipping it means observers hear only real changes after registration.
			if (!isInitialStickyBroadcast()) {
				boolean isConnected = Utils.isNetworkUp();
				for (IMediaPlayerObserver observer : observers) {
					observer.handleNetworkStateChanged(isConnected);
				}
			}
		}
	};

	public static void registerObserver(IMediaPlayerObserver observer) {
		// Without this check, an observer registered twice would get every callback twice.
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	public static void unRegisterObserver(IMediaPlayerObserver observer) {
		observers.remove(observer);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mediaSession = new MediaSessionCompat(this, TAG);
		mediaSession.setActive(true);
		// Unregistered in onDestroy, so the receiver lives only as long as the service.
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		MediaPlayerTask.setMediaStreamer(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is ignored; START_STICKY asks the system to recreate the service if it kills
		// it.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Releases the player and ends the threads first. The shared reference is cleared before
		// DESTROYED is announced, so observers reacting to it find no streamer.
		stopPlayer();
		unregisterReceiver(networkReceiver);
		mediaSession.release();
		MediaPlayerTask.setMediaStreamer(null);
		setPlayerState(MediaPlayerStates.DESTROYED);
		super.onDestroy();
	}

	public MediaSessionCompat.Token getMediaSessionToken() {
		return mediaSession.getSessionToken();
	}

	public void startStreaming(DataRow item) {
		List<DataRow> list = new ArrayList<>();
		list.add(item);
		startStreamingList(list);
	}

	public void startStreamingList(List<DataRow> list) {
		// The list is copied, so later changes to the caller's list do not change the playlist.
		playlist = new ArrayList<>(list);
		currentIndex = 0;
		startStreaming();
	}

	public void addPlaylist(List<DataRow> list) {
		playlist.addAll(list);
		// An item may now follow the current one, so the next control is announced again.
		notifyNextControls();
	}

	/**
	 * Plays the current item of the playlist from its start.
	 */
	public void startStreaming() {
		if (playlist.isEmpty()) {
			return;
		}
		// Raises -1 to 0, for example when addPlaylist filled the list before any start.
		currentIndex = Math.max(currentIndex, 0);
		play(playlist.get(currentIndex));
	}

	/**
	 * The next item, or COMPLETED when the list is at its end.
	 */
	public void playNextItem() {
		// For example, with 3 items at index 2, 3 < 3 is false, so the player stops and reports
		// COMPLETED.
		if (currentIndex + 1 < playlist.size()) {
			currentIndex++;
			startStreaming();
		} else {
			stopPlayer();
			setPlayerState(MediaPlayerStates.COMPLETED);
		}
	}

	public void pause() {
		// PLAYING is set only in onPrepared, when mediaPlayer exists, so these state checks also
		// keep a null player from being touched.
		if (isPlaying()) {
			mediaPlayer.pause();
			setPlayerState(MediaPlayerStates.PAUSED);
		}
	}

	public void resume() {
		if (isPaused()) {
			mediaPlayer.start();
			setPlayerState(MediaPlayerStates.PLAYING);
		}
	}

	public void seekTo(int positionMs) {
		if (isPlaying() || isPaused()) {
			mediaPlayer.seekTo(positionMs);
		}
	}

	public void rewindPlus() {
		if (isPlaying() || isPaused()) {
			// For example, at 50 s of a 60 s song this seeks to min(65000, 60000) = 60000.
			// REWIND_PLUS is announced without changing playerState.
			seekTo(Math.min(mediaPlayer.getCurrentPosition() + REWIND_STEP_MS, mediaPlayer.getDuration()));
			notifyObservers(MediaPlayerStates.REWIND_PLUS);
		}
	}

	public void rewindMinus() {
		if (isPlaying() || isPaused()) {
			// For example, at 10 s this seeks to max(-5000, 0) = 0.
			seekTo(Math.max(mediaPlayer.getCurrentPosition() - REWIND_STEP_MS, 0));
			notifyObservers(MediaPlayerStates.REWIND_MINUS);
		}
	}

	public boolean isPlaying() {
		return playerState == MediaPlayerStates.PLAYING;
	}

	public boolean isPaused() {
		return playerState == MediaPlayerStates.PAUSED;
	}

	public MediaPlayerStates getPlayerState() {
		return playerState;
	}

	public DataRow getCurrentPlayingItem() {
		// Null before any list starts, or if the index is past the end of the list.
		return currentIndex >= 0 && currentIndex < playlist.size() ? playlist.get(currentIndex) : null;
	}

	public List<DataRow> getCurrentPlaylist() {
		// Returns the service's own list; changing it changes what plays next.
		return playlist;
	}

	/**
	 * The position in the song, in ms.
	 */
	public int getProgress() {
		// 0 while LOADING, IDLE or COMPLETED, when no prepared player exists.
		return isPlaying() || isPaused() ? mediaPlayer.getCurrentPosition() : 0;
	}

	/**
	 * The position in the song as m:ss.
	 */
	public String getElapsedTime() {
		// For example, 125000 ms gives 125 s and the text "2:05".
		int seconds = getProgress() / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	public boolean getMpegStream() {
		return mpegStream;
	}

	public String getShoutCastSongTitle() {
		return shoutCastSongTitle;
	}

	/**
	 * Asks the item's url for ICY metadata: a live stream answers with icy-metaint and plays from
	 * its url, anything else is downloaded first.
	 */
	private void play(final DataRow item) {
		// The previous player, download and stream thread are ended before the new item starts.
		// The stream flag and title are reset so the old stream's title is not shown.
		stopPlayer();
		mpegStream = false;
		shoutCastSongTitle = "";
		setPlayerState(MediaPlayerStates.LOADING);
		notifyNextControls();
		final String url = item.getValue(R.string.K_MUSIC_URL);
		// Opening the connection blocks and Android forbids network access on the main thread, so
		// the probe runs on a daemon thread.
		streamThread = ThreadFactory.newThread(() -> {
			try {
				URLConnection connection = HttpClient.get().makeUrlConnection(url);
				// Asks the server to interleave metadata with the audio. It must be set before
				// getHeaderField, which sends the request.
				connection.setRequestProperty("Icy-MetaData", "1");
				String metaInt = connection.getHeaderField("icy-metaint");
				if (metaInt == null) {
					// Without icy-metaint only the headers were needed, so the body is closed, and
					// the download is started on the main thread.
					connection.getInputStream().close();
					handler.post(() -> download(item));
				} else {
					mpegStream = true;
					// The player opens its own connection to this URL; this connection is kept
					// only for reading metadata.
					handler.post(() -> prepare(connection.getURL().toString()));
					// Blocks this thread until stopPlayer interrupts it or replaces it.
					readStreamTitles(connection.getInputStream(), Integer.parseInt(metaInt.trim()));
				}
			} catch (Exception e) {
				L.w(TAG, url, e);
				handler.post(() -> onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
			}
		}, Strings.build(TAG, "->stream"));
		streamThread.start();
	}

	/**
	 * Each metaInt bytes of audio are followed by one length byte and length * 16 bytes of
	 * metadata, e.g. "StreamTitle='Artist - Song';".
	 */
	private void readStreamTitles(InputStream is, int metaInt) throws Exception {
		// The loop runs only while this thread is not interrupted and is still streamThread, so a
		// replaced stream stops reading.
		Thread self = Thread.currentThread();
		try (DataInputStream in = new DataInputStream(is)) {
			while (!self.isInterrupted() && streamThread == self) {
				in.skipBytes(metaInt);
				// For example, a length byte of 2 reads 32 bytes of metadata. A length of 0 reads
				// nothing, and the loop skips to the next audio block.
				byte[] meta = new byte[in.readUnsignedByte() * 16];
				in.readFully(meta);
				Matcher m = STREAM_TITLE.matcher(new String(meta, "UTF-8"));
				// A title is posted only when it changed and this thread is still current, so an
				// old stream cannot overwrite the title of a new one.
				if (m.find() && !m.group(1).equals(shoutCastSongTitle) && streamThread == self) {
					shoutCastSongTitle = m.group(1);
					handler.post(() -> notifyObservers(MediaPlayerStates.REFRESH_TITLE));
				}
			}
		}
	}

	private void download(DataRow item) {
		// The download thread is given the handler and playDownload; waitForDownload covers a song
		// shorter than the buffer.
		downloadThread = new DownloadThread(this, handler, item, playDownload);
		downloadThread.start();
		handler.postDelayed(waitForDownload, DOWNLOAD_CHECK_MS);
	}

	private final Runnable playDownload = () -> {
		// stopPlayer nulls downloadThread, so a late run after a stop does nothing.
		if (downloadThread != null) {
			prepare(downloadThread.getPath());
		}
	};

	/**
	 * DownloadThread starts playback once enough bytes are in; a shorter song plays once it is done.
	 */
	private final Runnable waitForDownload = new Runnable() {
		@Override
		public void run() {
			// Polling stops once a player exists, meaning playDownload has already prepared it, or
			// once stopPlayer has dropped the download.
			if (downloadThread != null && mediaPlayer == null) {
				if (downloadThread.isDone()) {
					playDownload.run();
				} else {
					handler.postDelayed(this, DOWNLOAD_CHECK_MS);
				}
			}
		}
	};

	private void prepare(String source) {
		// Both playDownload and waitForDownload may reach this method for the same item; the
		// second call returns here, so only one player is made.
		if (mediaPlayer != null) {
			return;
		}
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setDataSource(source);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			L.e(TAG, source, e);
			// A player that was only partly set up is released by onError through stopPlayer.
			onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setPlayerState(MediaPlayerStates.PLAYING);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Plays the next item, or sets COMPLETED at the end of the list.
		playNextItem();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		L.e(TAG, Strings.build("Player error ", String.valueOf(what), "/", String.valueOf(extra)));
		stopPlayer();
		setPlayerState(MediaPlayerStates.IDLE);
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion
		// afterwards.
		return true;
	}

	private void stopPlayer() {
		// Pending callbacks are removed first, so a queued playDownload cannot prepare a player
		// after the stop.
		handler.removeCallbacks(playDownload);
		handler.removeCallbacks(waitForDownload);
		if (downloadThread != null) {
			// done() is called on the download thread before it is dropped.
			downloadThread.done();
			downloadThread = null;
		}
		if (streamThread != null) {
			// Interrupting the stream thread and clearing the field both end readStreamTitles'
			// loop.
			streamThread.interrupt();
			streamThread = null;
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void setPlayerState(MediaPlayerStates state) {
		// Every stored state is announced at the same time it is set.
		playerState = state;
		notifyObservers(state);
	}

	private void notifyNextControls() {
		// For example, index 0 of 2 items gives SHOW_NEXT, and index 1 of 2 gives HIDE_NEXT.
		notifyObservers(currentIndex + 1 < playlist.size() ? MediaPlayerStates.SHOW_NEXT : MediaPlayerStates.HIDE_NEXT);
	}

	/**
	 * Announces events such as REWIND_PLUS or REFRESH_TITLE without changing playerState.
	 */
	private void notifyObservers(MediaPlayerStates state) {
		for (IMediaPlayerObserver observer : observers) {
			observer.handleStateChanged(state);
		}
	}
}
