/*
 * Holds one fence's fields as strings, coordinates included. It has only getters, so the values
 * are set once in the constructor; NotifManager reads the message, url and id.
 */
package com.zalralor.devpackage.geofencing;

/**
 * A fence as the geofence broadcast carries it: one entry of each of its lists.
 */
public class DTOGeoFence {

	private final String latitude;
	private final String longitude;
	private final String message;
	private final String url;
	private final String id;

	public DTOGeoFence(String latitude, String longitude, String message, String url, String id) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.message = message;
		this.url = url;
		this.id = id;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getMessage() {
		return message;
	}

	public String getUrl() {
		return url;
	}

	public String getId() {
		return id;
	}
}
