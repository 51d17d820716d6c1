/*
 * Abstract only to force subclassing. It declares no abstract method, so a subclass may override
 * any subset of the four callbacks.
 */
package com.zalralor.devpackage.geofencing;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * A LocationListener that ignores everything; override what you need.
 */
public abstract class LocationAdapter implements LocationListener {

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
