/*
 * Each getFreshData call runs on its own thread. It fetches the url, writes the raw body to the
 * cache directory, parses the body into a model chosen by feed type, and posts either the result
 * or the error to the main thread through one shared handler. Settings belong to the instance, so
 * each newInstance() starts with the default timeout.
 */
package com.zalralor.dataaccess;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalralor.constants.AppSections;
import com.zalralor.devpackage.music.MusicModel;
import com.zalralor.devpackage.news.NewsModel;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.App;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.L;
import com.zalralor.helpers.Strings;
import com.zalralor.helpers.ThreadFactory;

import net.manageapps.app_68494.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Fetches feeds from the backend, keeps each one on disk under its url, and answers with the
 * feed's model on the main thread.
 */
public class DataAccess {

	public static final String TAG = DataAccess.class.getName();
	private static final String CACHE_DIR = "content";
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private boolean suspendTimeoutNotifications;
	/**
	 * Starts at HttpClient.TIMEOUT; extendTimeout replaces it for later calls on this instance.
	 */
	private int timeout = HttpClient.TIMEOUT;

	public static DataAccess newInstance() {
		return new DataAccess();
	}

	/**
	 * While suspended, a timeout is only reported to the listener; otherwise the user is told too.
	 */
	public void setSuspendTimeoutNotifications(boolean suspend) {
		suspendTimeoutNotifications = suspend;
	}

	public void extendTimeout(int timeoutMs) {
		timeout = timeoutMs;
	}

	/**
	 * Returns at once; the listener hears onDataReady(model, type, index) or onDataError.
	 */
	public void getFreshData(final String url, final String type, final OnDataReadyAdapter listener,
							 final Object index) {
		ThreadFactory.newThread(() -> {
			try {
				byte[] body = HttpClient.get().fetch("GET", url, null, timeout);
				// The body is written before it is parsed, so a body that isn't a JSON object is
				// still cached, and the listener then hears onDataError.
				writeToDisk(url, body);
				AbstractDataRowModel model = newModel(type,
						JsonParser.parseString(new String(body, "UTF-8")).getAsJsonObject());
				MAIN.post(() -> listener.onDataReady(model, type, index));
			} catch (Exception e) {
				L.w(TAG, url, e);
				// Only a socket timeout can raise the toast; every failure, timeout or not, also
				// reaches onDataError.
				if (e instanceof SocketTimeoutException && !suspendTimeoutNotifications) {
					MAIN.post(() -> Toast.makeText(App.get(), R.string.feed_error, Toast.LENGTH_SHORT).show());
				}
				MAIN.post(() -> listener.onDataError(e, type, index));
			}
		}, Strings.build(TAG, "->", url)).start();
	}

	private static AbstractDataRowModel newModel(String type, JsonObject feed) {
		if (AppSections.NEWS.equals(type)) {
			return new NewsModel(feed);
		}
		if (AppSections.MUSIC.equals(type) || AppSections.MUSIC_DETAIL.equals(type)) {
			return new MusicModel(feed);
		}
		// Any other type gets an anonymous subclass, because AbstractDataRowModel is abstract.
		return new AbstractDataRowModel(feed) {};
	}

	private static File getDiskFile(String url) {
		return new File(new File(App.get().getCacheDir(), CACHE_DIR),
				String.valueOf(url).replaceAll("[^A-Za-z0-9._-]", "_"));
	}

	public static boolean isOnDisk(String url) {
		return getDiskFile(url).exists();
	}

	public static void writeToDisk(String url, byte[] data) throws IOException {
		File file = getDiskFile(url);
		file.getParentFile().mkdirs();
		// Replaces any earlier file for the same url.
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(data);
		}
	}
}
