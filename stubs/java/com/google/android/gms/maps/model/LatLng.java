/*
 * Stand-in for the Google Play services class com.google.android.gms.maps.model.LatLng,
 * written for this project. It holds only the members the app calls.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;

	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
