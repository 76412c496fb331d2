/*
 * Stand-in for the Google Play services class com.google.android.gms.analytics.Tracker,
 * written for this project. It holds only the members the app calls and sends nothing.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Hits are written to the log together with the screen name set on the tracker.
 */
public class Tracker {

	private static final String TAG = Tracker.class.getName();

	private final Map<String, String> values = new HashMap<String, String>();

	Tracker() {
	}

	public synchronized void setScreenName(String screenName) {
		values.put("&cd", screenName);
	}

	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(values);
		hit.putAll(params);
		Log.i(TAG, "Hit: " + hit);
	}
}
