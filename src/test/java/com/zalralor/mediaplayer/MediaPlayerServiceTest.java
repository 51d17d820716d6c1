/*
 * Exercises MediaPlayerService through MediaPlayerHelper against the backend from
 * ContentBackendRule. It covers a song downloaded into the cache before it plays, a DownloadThread
 * run directly, moving through a playlist to its end, a live stream whose title comes from its
 * metadata, and the detail screen's play button. Two lists are shared with callbacks: heard
 * collects every state the observer is told of, and sources collects every DataSource the shadow
 * player prepares. Each test gets a fresh service and helper, and the observer is registered after
 * the service exists and removed before it is destroyed.
 */
package com.zalralor.mediaplayer;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.devpackage.music.MusicDetailActivity;
import com.zalralor.helpers.App;
import com.zalralor.helpers.UrlUtils;
import com.zalralor.models.DataRow;

import net.manageapps.app_68494.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import contentbackend.ContentBackendRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {

	@Rule
	public ContentBackendRule backend = new ContentBackendRule();

	/**
	 * A CopyOnWriteArrayList, because states may be added from another thread while a test reads
	 * the list.
	 */
	private final List<MediaPlayerStates> heard = new CopyOnWriteArrayList<>();
	private final IMediaPlayerObserver observer = new MediaPlayerObserverAdapter() {
		@Override
		public void handleStateChanged(MediaPlayerStates state) {
			heard.add(state);
		}
	};
	/**
	 * In the order the shadow player was asked to prepare them; sources.get(0) belongs to the
	 * first song played.
	 */
	private final List<DataSource> sources = new CopyOnWriteArrayList<>();
	private ServiceController<MediaPlayerService> service;
	private MediaPlayerHelper helper;

	/**
	 * The artist and title are built from the guid: song("s2", ...) gives title "Song s2" and
	 * artist "Artist s2", which the notification test checks too. The strings are spliced into the
	 * JSON unescaped, so guid and url must not contain quotes.
	 */
	static DataRow song(String guid, String musicUrl) {
		return new DataRow(JsonParser.parseString("{\"guid\": \"" + guid + "\", \"artist\": \"Artist " + guid + "\", \"title\": \"Song " + guid
				+ "\", \"music_url\": \"" + musicUrl + "\"}").getAsJsonObject());
	}

	@Before
	public void startService() {
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
			sources.add(source);
			// 1000 ms with no preparation delay is short enough for the playlist test to reach
			// COMPLETED within await's 30 s.
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		service = Robolectric.buildService(MediaPlayerService.class).create();
		helper = new MediaPlayerHelper();
		helper.registerObserver(observer);
	}

	@After
	public void stopService() {
		helper.unRegisterObserver(observer);
		service.destroy();
	}

	@Test
	public void aSongIsDownloadedToTheCacheAndPlays() throws Exception {
		helper.startStreaming(song("s1", "/audio/s1.wav"));
		ContentBackendRule.await(() -> helper.isPlaying());
		// The order is exact: a single song gives HIDE_NEXT between LOADING and PLAYING, and no
		// other state before playing.
		assertEquals(Arrays.asList(MediaPlayerStates.LOADING, MediaPlayerStates.HIDE_NEXT, MediaPlayerStates.PLAYING), heard);
		// The cached file is named by guid with an .mp3 suffix even though the served file is a
		// .wav.
		File cached = new File(App.get().getCacheDir(), DownloadThread.SAVE_DIR + "/s1.mp3");
		assertEquals(DataSource.toDataSource(cached.getPath()), sources.get(0));
		// By the time it plays, at least BUFFER_BEFORE_PLAY bytes must already be on disk.
		assertTrue(cached.length() >= DownloadThread.BUFFER_BEFORE_PLAY);

		// togglePlay switches synchronously, so both directions are checked without waiting.
		helper.togglePlay();
		assertTrue(helper.isPaused());
		assertEquals(MediaPlayerStates.PAUSED, helper.getPlayerState());
		helper.togglePlay();
		assertTrue(helper.isPlaying());
	}

	@Test
	public void aDownloadedSongsFileDescriptorCanBeRead() throws Exception {
		// run() is called on the test thread instead of starting a thread, so the download has
		// finished when it returns; the empty callback ignores completion.
		DownloadThread download = new DownloadThread(App.get(), new Handler(Looper.getMainLooper()), song("s2", "/audio/s2.wav"), () -> {});
		download.run();
		assertTrue(download.isDone());
		// A WAV file begins with the ASCII "RIFF", so reading 'R' first shows the descriptor reads
		// the downloaded data from its start.
		assertEquals('R', new FileInputStream(download.getFd()).read());
	}

	@Test
	public void nextPlaysTheSecondSongAndTheListsEndIsCompleted() throws Exception {
		helper.startStreamingList(Arrays.asList(song("s2", "/audio/s2.wav"), song("s1", "/audio/s1.wav")));
		ContentBackendRule.await(() -> helper.isPlaying());
		// With a second song queued the player announces SHOW_NEXT; heard only accumulates, hence
		// contains rather than equals.
		assertTrue(heard.contains(MediaPlayerStates.SHOW_NEXT));
		assertEquals("Song s2", helper.getCurrentTitle());

		helper.next();
		// The current item switches to s1 at once, before s1 is playing.
		assertEquals("s1", helper.getCurrentPlayingItem().getValue(R.string.K_GUID));
		ContentBackendRule.await(() -> helper.isPlaying());
		// s1 is the last item, so HIDE_NEXT follows.
		assertTrue(heard.contains(MediaPlayerStates.HIDE_NEXT));

		// A 1000 ms song ends after about 50 of await's 20 ms clock steps, and the end of the list
		// must leave the player in COMPLETED.
		ContentBackendRule.await(() -> helper.getPlayerState() == MediaPlayerStates.COMPLETED);
	}

	@Test
	public void aLiveStreamPlaysFromItsUrlWithItsStreamTitle() throws Exception {
		helper.startStreaming(song("radio", "/stream/radio"));
		// Both conditions are awaited because the title comes from the stream's metadata, reported
		// as REFRESH_TITLE, rather than from the row's "Song radio".
		ContentBackendRule.await(() -> helper.isPlaying() && heard.contains(MediaPlayerStates.REFRESH_TITLE));
		// A /stream/ URL is handed to the player as its absolute URL rather than as a cached file.
		assertEquals(DataSource.toDataSource(UrlUtils.absolute("/stream/radio")), sources.get(0));
		assertEquals("Harbour Radio - Morning show", helper.getCurrentTitle());
		// A live stream reports progress 0, whatever argument is passed, here 42.
		assertEquals(0, helper.getProgress(42));
	}

	@Test
	public void theDetailScreensPlayControlStreamsItsSong() throws Exception {
		Intent intent = new Intent(App.get(), MusicDetailActivity.class).putExtra("guid", "s2");
		MusicDetailActivity detail = Robolectric.buildActivity(MusicDetailActivity.class, intent).setup().get();
		TextView title = detail.findViewById(R.id.news_title);
		Button playPause = detail.findViewById(R.id.play_pause);
		// The title is filled in from the backend's data for guid s2, so the test waits for it
		// before clicking.
		ContentBackendRule.await(() -> "Paper Boats".equals(title.getText().toString()));

		playPause.performClick();
		// The button's label follows the player: it reads "Pause" while playing.
		ContentBackendRule.await(() -> helper.isPlaying() && "Pause".equals(playPause.getText().toString()));
		assertTrue(helper.isStreamAlreadyPlaying("s2"));
		playPause.performClick();
		// The second click pauses synchronously and relabels the button "Play" in the same step.
		assertTrue(helper.isPaused());
		assertEquals("Play", playPause.getText().toString());
	}
}
