/*
 * Checks the home screen's music list against a backend serving one hand-written feed of two
 * songs, and checks that a failing backend shows the feed error text instead. Each list item reads
 * as title, a dash and the artist. Tapping an item opens the song detail with its guid, artist and
 * title as extras.
 */
package com.zalralor.devpackage.home;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zalralor.devpackage.music.MusicDetailActivity;

import net.manageapps.app_68494.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import contentbackend.ContentBackendRule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Rule
	public ContentBackendRule backend = new ContentBackendRule(twoSongs());

	private static File twoSongs() {
		try {
			File dir = Files.createTempDirectory("backend").toFile();
			new File(dir, "music").mkdirs();
			// The list feed at music/0.json: a rows array whose objects carry guid, title and
			// artist.
			Files.write(new File(dir, "music/0.json").toPath(), ("{\"rows\": ["
					+ "{\"guid\": \"a1\", \"title\": \"First\", \"artist\": \"Ann\"},"
					+ "{\"guid\": \"b2\", \"title\": \"Second\", \"artist\": \"Bob\"}]}").getBytes(StandardCharsets.UTF_8));
			return dir;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void listsTheSongsAndATapOpensTheSong() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = home.findViewById(R.id.music_list);
		// The list fills asynchronously, so the test polls until both rows arrive.
		ContentBackendRule.await(() -> list.getCount() == 2);
		assertEquals("First – Ann", list.getItemAtPosition(0));
		assertEquals("Second – Bob", list.getItemAtPosition(1));

		// Position 1 is the second song, Bob's.
		list.performItemClick(null, 1, 1);
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(MusicDetailActivity.class.getName(), started.getComponent().getClassName());
		// The detail screen gets the guid, with the artist and song title under their own keys.
		assertEquals("b2", started.getStringExtra("guid"));
		assertEquals("Bob", started.getStringExtra("artist"));
		assertEquals("Second", started.getStringExtra("song"));
	}

	@Test
	public void aFeedErrorShowsAMessageInsteadOfTheList() throws Exception {
		// Stopping the backend before the screen starts makes the feed request fail.
		backend.stop();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		TextView message = home.findViewById(R.id.message);
		ContentBackendRule.await(() -> home.getString(R.string.feed_error).equals(message.getText().toString()));
		// The failed load leaves the list empty.
		assertEquals(0, ((ListView) home.findViewById(R.id.music_list)).getCount());
	}
}
