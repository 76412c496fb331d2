/*
 * Stand-in for the Google Play services class com.google.android.gms.maps.GoogleMap,
 * written for this project. It holds only the members the app calls and loads no map.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the camera and the markers and writes them as text into the MapFragment's view.
 */
public final class GoogleMap {

	private final UiSettings uiSettings = new UiSettings();

	private final List<Marker> markers = new ArrayList<Marker>();

	private CameraUpdate camera;

	private TextView view;

	GoogleMap() {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update;
		show();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options.getPosition());
		markers.add(marker);
		show();
		return marker;
	}

	void setView(TextView view) {
		this.view = view;
		show();
	}

	private void show() {
		if (view == null) {
			return;
		}
		StringBuilder text = new StringBuilder("Camera: ");
		text.append(camera == null ? "-" : camera.target + " zoom " + camera.zoom);
		text.append("\nMarkers: ").append(markers.size());
		for (Marker marker : markers) {
			text.append("\n").append(marker.getPosition());
		}
		view.setText(text);
	}
}
