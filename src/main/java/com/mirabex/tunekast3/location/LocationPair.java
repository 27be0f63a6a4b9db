/*
 * Holds one immutable latitude/longitude pair, built from two doubles, from a platform Location or
 * by copying another pair. It offers the raw doubles and their text form.
 */
package com.mirabex.tunekast3.location;

import android.location.Location;

/**
 * A latitude/longitude pair; the string getters give the values as sent in request parameters.
 */
public class LocationPair {

	private final double latitude;
	private final double longitude;

	public LocationPair(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public LocationPair(Location location) {
		this(location.getLatitude(), location.getLongitude());
	}

	public LocationPair(LocationPair other) {
		this(other.latitude, other.longitude);
	}

	public double latitude() {
		return latitude;
	}

	public double longitude() {
		return longitude;
	}

	/**
	 * String.valueOf uses Java's double-to-text rules, so 52.5 gives "52.5" but a value under
	 * 0.001 such as 0.0001 gives "1.0E-4", with no fixed count of decimals.
	 */
	public String getLat() {
		return String.valueOf(latitude);
	}

	public String getLon() {
		return String.valueOf(longitude);
	}

	@Override
	public String toString() {
		// Gives text such as "(52.5, 13.4)", made from the same strings that getLat and getLon
		// return.
		return "(" + getLat() + ", " + getLon() + ")";
	}
}
