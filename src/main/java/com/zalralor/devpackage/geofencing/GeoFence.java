/*
 * Filled by Gson from the config's geofences array in ConfigManager.getGeoFences, after which only
 * the dialog flag can change. equals and hashCode use the same four fields, so they agree.
 */
package com.zalralor.devpackage.geofencing;

import java.util.ArrayList;
import java.util.Objects;

/**
 * A fence from the config: its bounds, and the message and url shown on entering it. Two fences
 * are equal when all but the dialog-shown flag are.
 */
public class GeoFence {

	private String id;
	private String message;
	private String url;
	private ArrayList<Coordinate> bounds;
	/**
	 * Transient, so Gson neither reads nor writes it, and every fence from the config starts with
	 * it false.
	 */
	private transient boolean dialogShown;

	public String getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	public String getUrl() {
		return url;
	}

	public ArrayList<Coordinate> getBounds() {
		return bounds;
	}

	public boolean isDialogShown() {
		return dialogShown;
	}

	public void setDialogShown(boolean dialogShown) {
		this.dialogShown = dialogShown;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof GeoFence)) {
			return false;
		}
		GeoFence other = (GeoFence) o;
		return Objects.equals(id, other.id) && Objects.equals(message, other.message)
				&& Objects.equals(url, other.url) && Objects.equals(bounds, other.bounds);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, message, url, bounds);
	}
}
