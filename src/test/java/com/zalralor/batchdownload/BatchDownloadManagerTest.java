/*
 * Runs batch downloads against a local content backend that serves a temporary copy of the sample
 * data. Progress is read from the notification the manager posts under its TAG's hash code.
 * Between runs the test edits that copy. First it hides one news detail feed and empties a music
 * detail feed, so the run must end unfinished. Then it restores both, so the second run sets the
 * finished flag and leaves every feed and image on disk. A third run is stopped midway to check
 * that its threads end quickly.
 */
package com.zalralor.batchdownload;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.zalralor.config.ConfigManager;
import com.zalralor.dataaccess.DataAccess;
import com.zalralor.devpackage.home.HomeActivity;
import com.zalralor.helpers.App;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.UrlUtils;

import net.manageapps.app_68494.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import contentbackend.ContentBackendRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BatchDownloadManagerTest {

	/**
	 * A copy, because the test renames and rewrites files and the sample data must stay as it is;
	 * it is made once per class and served by the rule.
	 */
	private static final File DATA = copyOfSampleData();

	@Rule
	public ContentBackendRule backend = new ContentBackendRule(DATA);

	private static File copyOfSampleData() {
		try {
			Path to = Files.createTempDirectory("backend");
			Path from = ContentBackendRule.SAMPLE_DATA.toPath();
			try (Stream<Path> files = Files.walk(from)) {
				for (Path file : (Iterable<Path>) files::iterator) {
					// The walk gives each directory before its contents, so directories are copied
					// into place before their files; the root itself resolves to the temp
					// directory.
					Files.copy(file, to.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			return to.toFile();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String notice() {
		NotificationManager nm = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(BatchDownloadManager.TAG.hashCode());
		// No notification reads as the empty string, so the waits below keep polling instead of
		// failing.
		return notification == null ? "" : notification.extras.getString(Notification.EXTRA_TEXT);
	}

	private static void awaitRun() throws Exception {
		String finished = App.get().getString(R.string.downloading_content_finished);
		// Waiting for the running text first means the finished text seen next belongs to this
		// run, not to one left over from before.
		ContentBackendRule.await(() -> App.get().getString(R.string.downloading_all_content).equals(notice()));
		ContentBackendRule.await(() -> finished.equals(notice()));
	}

	@Test
	public void aRunStoresEveryFeedAndImageAndIsFinishedOnlyWhenAllSucceeded() throws Exception {
		File missing = new File(DATA, "news/detail/n1.json");
		File kept = new File(DATA, "n1.json");
		// Moving the news detail feed away makes its download fail in the first run.
		assertTrue(missing.renameTo(kept));
		// A detail feed without rows ends its transaction too.
		Path detail = new File(DATA, "music/detail/s1.json").toPath();
		// Saved so the original feed can be written back for the second run.
		byte[] song = Files.readAllBytes(detail);
		Files.write(detail, "{\"rows\": []}".getBytes());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		shadowOf(home).clickMenuItem(1);
		awaitRun();
		// A single failed feed is enough to leave the flag false.
		assertFalse(PreferenceManager.get().getBoolean("batchDownloadFinished"));

		assertTrue(kept.renameTo(missing));
		Files.write(detail, song);
		// This time the run is started through the manager directly, not through the menu item.
		BatchDownloadManager.get().start(home);
		awaitRun();
		assertTrue(PreferenceManager.get().getBoolean("batchDownloadFinished"));

		ConfigManager conf = ConfigManager.get();
		// The music list, the first news page and the 80 by 80 application image.
		String[] stored = {conf.getMusicUrl("0"), conf.getNewsUrl(1, "0"), conf.getApplicationImageUrl(80, 80)};
		for (String url : stored) {
			assertTrue(url, DataAccess.isOnDisk(url));
		}
		// Each song's detail feed and its image must be stored.
		for (String guid : new String[]{"s1", "s2", "s3"}) {
			assertTrue(DataAccess.isOnDisk(conf.getMusicDetailUrl(guid)));
			assertTrue(DataAccess.isOnDisk(UrlUtils.absolute("/images/" + guid + ".png")));
		}
		// These images must be stored too; the image name is the assertion message, so a failure
		// names the missing one.
		for (String image : new String[]{"music_header", "news_featured", "n1", "n2_large", "n2_tweet", "background"}) {
			assertTrue(image, DataAccess.isOnDisk(UrlUtils.absolute("/images/" + image + ".png")));
		}
		assertTrue(DataAccess.isOnDisk(conf.getNewsDetailUrl("n1")));

		// A stopped run ends at once, as interrupted (the manager is one for the process, so here).
		BatchDownloadManager.get().start(home);
		ContentBackendRule.await(() -> App.get().getString(R.string.downloading_all_content).equals(notice()));
		BatchDownloadManager.get().stop();
		long stopped = System.currentTimeMillis();
		ContentBackendRule.await(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getName().startsWith(BatchDownloadManager.TAG + "->runnerThread")));
		// The runner threads must be gone within three seconds of the stop call.
		assertTrue(System.currentTimeMillis() - stopped < 3000);
		// Idling the main looper lets the final notice be posted before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(App.get().getString(R.string.downloading_content_interrupted), notice());
	}
}
