/*
 * Stand-in for the Google Play services class com.google.android.gms.maps.UiSettings,
 * written for this project. It holds only the members the app calls.
 */
package com.google.android.gms.maps;

/**
 * The stand-in map draws no controls; the setting is only kept.
 */
public final class UiSettings {

	private boolean zoomControlsEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
