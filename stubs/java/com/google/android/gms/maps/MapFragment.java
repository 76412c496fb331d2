/*
 * Stand-in for the Google Play services class com.google.android.gms.maps.MapFragment,
 * written for this project. It holds only the members the app calls and loads no map.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Its view is a plain frame with a text showing the camera target and markers of its GoogleMap.
 */
public class MapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout frame = new FrameLayout(inflater.getContext());
		TextView text = new TextView(inflater.getContext());
		frame.addView(text);
		map.setView(text);
		return frame;
	}

	public GoogleMap getMap() {
		return map;
	}
}
