/*
 * Stand-in for the Google Play services class com.google.android.gms.analytics.GoogleAnalytics,
 * written for this project. It holds only the members the app calls and sends nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private GoogleAnalytics() {
	}

	public static GoogleAnalytics getInstance(Context context) {
		return new GoogleAnalytics();
	}

	/**
	 * @param configResId tracker configuration resource; the stand-in does not read it
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
