/*
 * Talks to the backend's likes endpoint for one item on this device. The URL is built once from
 * controller, guid and the device's ANDROID_ID, then read with GET and toggled with POST. Each
 * request runs on a new thread and parses a JSON object holding count and liked. The callback is
 * posted to the main looper through the shared handler.
 */
package com.zalralor.useractions;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalralor.config.ConfigManager;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.L;
import com.zalralor.helpers.ThreadFactory;

/**
 * The item's likes on the backend: getLikesCount() reads the count and whether this device likes
 * it, a tap toggles this device's like. Both answer onLikedSuccess on the main thread.
 */
public class OnLikeClickListener implements View.OnClickListener {

	public static final String TAG = OnLikeClickListener.class.getName();
	private final String url;
	private final OnUserActionLiked callback;
	/**
	 * Bound to the main looper, so the callback can touch views whatever thread ran the request.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public OnLikeClickListener(Activity activity, String guid, String controller, OnUserActionLiked callback) {
		String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		this.url = ConfigManager.get().getLikesUrl(controller, guid, deviceId);
		this.callback = callback;
	}

	public void getLikesCount() {
		request("GET");
	}

	@Override
	public void onClick(View v) {
		request("POST");
	}

	private void request(final String method) {
		ThreadFactory.newThread(() -> {
			try {
				// POST sends an empty body and GET sends null, so only the toggle carries a body;
				// the response bytes are decoded as UTF-8.
				String body = new String(HttpClient.get().fetch(method, url, method.equals("POST") ? "" : null,
						HttpClient.TIMEOUT), "UTF-8");
				JsonObject likes = JsonParser.parseString(body).getAsJsonObject();
				// The count and liked fields are read when the posted runnable runs on the main
				// thread, not on the worker.
				handler.post(() -> callback.onLikedSuccess(likes.get("count").getAsInt(),
						likes.get("liked").getAsBoolean()));
			} catch (Exception e) {
				// Network, decoding and parse failures on the worker are only logged, and the
				// callback is not called.
				L.w(TAG, url, e);
			}
		}, TAG).start();
	}
}
