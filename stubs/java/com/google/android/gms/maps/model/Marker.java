/*
 * Stand-in for the Google Play services class com.google.android.gms.maps.model.Marker,
 * written for this project. It holds only the members the app calls.
 */
package com.google.android.gms.maps.model;

/**
 * A marker placed by GoogleMap.addMarker.
 */
public final class Marker {

	private final LatLng position;

	public Marker(LatLng position) {
		this.position = position;
	}

	public LatLng getPosition() {
		return position;
	}
}
