/*
 * Stand-in for the Google Play services class com.google.android.gms.maps.model.MarkerOptions,
 * written for this project. It holds only the members the app calls.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	private LatLng position;

	private boolean draggable;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}
}
