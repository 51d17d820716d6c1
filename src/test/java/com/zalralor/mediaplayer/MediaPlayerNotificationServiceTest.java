/*
 * Checks that MediaPlayerNotificationService mirrors the player started through MediaPlayerHelper.
 * It checks that the service posts a notification showing the current song, whose tap opens
 * MusicDetailActivity, and that the action intents it receives drive the player. Each test creates
 * a MediaPlayerService and the notifier fresh, plays songs served by the ContentBackendRule
 * backend, and then polls the system NotificationManager. Both services are created in
 * startServices and destroyed in stopServices, the notifier first. Nothing in the test needs to
 * run before the player service exists.
 */
package com.zalralor.mediaplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.zalralor.devpackage.music.MusicDetailActivity;
import com.zalralor.helpers.App;
import com.zalralor.helpers.PreferenceManager;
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

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import contentbackend.ContentBackendRule;

import static com.zalralor.mediaplayer.MediaPlayerServiceTest.song;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerNotificationServiceTest {

	@Rule
	public ContentBackendRule backend = new ContentBackendRule();

	private ServiceController<MediaPlayerService> player;
	private ServiceController<MediaPlayerNotificationService> notifier;
	private final MediaPlayerHelper helper = new MediaPlayerHelper();

	@Before
	public void startServices() {
		// Every data source is reported as 60 000 ms long with a preparation delay of 0, so
		// prepare completes without the clock having to move.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		PreferenceManager.get().setBoolean("has_music_section", true);
		player = Robolectric.buildService(MediaPlayerService.class).create();
		// The notifier is created after the player and destroyed before it in stopServices.
		notifier = Robolectric.buildService(MediaPlayerNotificationService.class).create();
	}

	@After
	public void stopServices() {
		notifier.destroy();
		player.destroy();
	}

	/**
	 * Looks the notification up by the hash of the service's TAG, the id the tests expect it
	 * under; null while nothing is shown or once it is cancelled.
	 */
	private static Notification shown() {
		NotificationManager nm = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(MediaPlayerNotificationService.TAG.hashCode());
	}

	private static String text(Notification notification, int viewId) {
		// Inflates the expanded RemoteViews into a throwaway parent to read one label; a
		// notification without bigContentView or without that view id ends in a
		// NullPointerException here.
		return ((TextView) notification.bigContentView.apply(App.get(), new FrameLayout(App.get()))
				.findViewById(viewId)).getText().toString();
	}

	private void command(String action) {
		// Delivers the action straight to the notifier's onStartCommand with flags 0 and start id
		// 1, rather than through a PendingIntent.
		notifier.withIntent(new Intent(action)).startCommand(0, 1);
	}

	@Test
	public void playingPostsTheSongAndItsButtonsPauseAndSkip() throws Exception {
		helper.startStreamingList(Arrays.asList(song("s2", "/audio/s2.wav"), song("s1", "/audio/s1.wav")));
		ContentBackendRule.await(() -> shown() != null);
		assertEquals("Song s2", text(shown(), R.id.track));
		assertEquals("Artist s2", text(shown(), R.id.artist));
		// Robolectric's shadow exposes the Intent kept in the PendingIntent; a tap must open the
		// detail screen for the current song's guid.
		Intent tap = shadowOf(shown().contentIntent).getSavedIntent();
		assertEquals(MusicDetailActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("s2", tap.getStringExtra("guid"));

		// Pause takes effect synchronously: isPaused is asserted with no await.
		command(MediaPlayerNotificationService.ACTION_PAUSE);
		assertTrue(helper.isPaused());
		command(MediaPlayerNotificationService.ACTION_NEXT);
		// s2 was first in the list, so next moves to s1; both the player state and the redrawn
		// title must update before the await times out.
		ContentBackendRule.await(() -> helper.isPlaying() && "Song s1".equals(text(shown(), R.id.track)));
	}

	@Test
	public void cancelAndANetworkChangeRemoveIt() throws Exception {
		helper.startStreaming(new DataRow(JsonParser.parseString(
				"{\"guid\": \"s2\", \"list_image\": \"/images/s2.png\", \"music_url\": \"/audio/s2.wav\"}").getAsJsonObject()));
		ContentBackendRule.await(() -> shown() != null);
		// Cancelled while its thumbnail loads: neither the thumbnail nor a next control brings it back.
		command(MediaPlayerNotificationService.ACTION_CANCEL);
		assertTrue(helper.isPaused());
		player.get().addPlaylist(Arrays.asList(song("s1", "/audio/s1.wav")));
		// About one second of both looper clock and real time, 50 turns of 20 ms, gives the
		// thumbnail download and any queued update the chance to repost before the check that
		// nothing is shown.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		assertNull(shown());

		command(MediaPlayerNotificationService.ACTION_PLAY);
		ContentBackendRule.await(() -> shown() != null);
		// After play, the service must not have left the foreground state.
		assertFalse(shadowOf(notifier.get()).isForegroundStopped());
		// Sent through the app context so any receiver the service registered gets it; the await
		// then gives its handling time to run on the looper.
		App.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ContentBackendRule.await(() -> shown() == null);
	}
}
