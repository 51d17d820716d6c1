package com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.bus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * Stand-in for the library's activity-result bus, which no registry here serves: an otto Bus on
 * which queued events are posted from the main thread's queue.
 */
public class ActivityResultBus extends Bus {

	private static final ActivityResultBus INSTANCE = new ActivityResultBus();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static ActivityResultBus getInstance() {
		return INSTANCE;
	}

	public void postQueue(final Object event) {
		handler.post(() -> post(event));
	}
}
