package it.telvelia.promox.customer.application;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import it.telvelia.promox.customer.R;

/**
 * Application class: builds the shared analytics tracker before any activity runs.
 */
public class AnalyticsTrackerApplication extends Application {

	/**
	 * Read directly by screens, dialogs and tasks, without a null check.
	 */
	public static Tracker tracker;

	@Override
	public void onCreate() {
		super.onCreate();
		tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker);
	}
}
