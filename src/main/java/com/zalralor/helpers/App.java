/*
 * Application subclass. onCreate stores the instance for static access, creates the Dagger
 * component, and counts started activities from lifecycle callbacks to decide whether the app is
 * in the background.
 */
package com.zalralor.helpers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * The application object: gives the context to code that has none, the dagger component, and
 * whether any of the app's activities is started.
 */
public class App extends Application {

	/**
	 * Null until onCreate has run, so App.get() and everything built on it return null before
	 * then.
	 */
	private static App instance;
	/**
	 * Number of the app's activities currently between onStart and onStop.
	 */
	private static int startedActivities;

	private AppComponent component;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Reset at start-up, so the count begins at 0.
		startedActivities = 0;
		component = DaggerAppComponent.create();
		// Only the started and stopped callbacks change the count; the other callbacks are empty.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityStarted(Activity activity) {
				startedActivities++;
			}

			@Override
			public void onActivityStopped(Activity activity) {
				startedActivities--;
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

			@Override
			public void onActivityResumed(Activity activity) {}

			@Override
			public void onActivityPaused(Activity activity) {}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

			@Override
			public void onActivityDestroyed(Activity activity) {}
		});
	}

	public static Context get() {
		return instance;
	}

	public AppComponent getComponent() {
		return component;
	}

	public static boolean isApplicationInBackground() {
		// For example, one activity is started and then stopped: the count goes 1 and then 0, so
		// the app counts as in the background. A count of zero or less both mean background.
		return startedActivities <= 0;
	}
}
