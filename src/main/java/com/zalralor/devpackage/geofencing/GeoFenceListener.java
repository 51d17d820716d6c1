/*
 * Implemented by HomeActivity, which shows the fence's message as a dialog.
 */
package com.zalralor.devpackage.geofencing;

public interface GeoFenceListener {

	void showDialog(GeoFence geoFence);
}
