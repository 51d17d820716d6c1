/*
 * Base for the app's started services: binding always gives null, and a PreferenceManager is ready
 * once onCreate has run.
 */
package com.zalralor.framework;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalralor.helpers.PreferenceManager;

/**
 * A started service that nothing binds to, with the app's preferences at hand once created.
 */
public abstract class AbstractService extends Service {

	protected PreferenceManager prefMan;

	@Override
	public void onCreate() {
		super.onCreate();
		// prefMan stays null until this point, so subclasses must call super.onCreate before they
		// use it.
		prefMan = PreferenceManager.get();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means every bind request is refused; the service is used only through
		// startService.
		return null;
	}
}
