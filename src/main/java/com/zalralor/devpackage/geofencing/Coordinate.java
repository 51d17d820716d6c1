/*
 * A latitude and longitude pair with no setters. Equality is exact on both values, so GeoFence
 * bounds match only when every point is identical.
 */
package com.zalralor.devpackage.geofencing;

public class Coordinate {

	private double latitude;
	private double longitude;

	public Coordinate(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	@Override
	public boolean equals(Object o) {
		// Compares with ==, so 1.0 and 1.0000001 differ; there is no tolerance.
		return o instanceof Coordinate && ((Coordinate) o).latitude == latitude
				&& ((Coordinate) o).longitude == longitude;
	}

	@Override
	public int hashCode() {
		return Double.valueOf(latitude).hashCode() * 31 + Double.valueOf(longitude).hashCode();
	}
}
