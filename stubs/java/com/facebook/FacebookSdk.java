/*
 * Stand-in for the Facebook SDK class com.facebook.FacebookSdk, written for this project.
 * It holds only the members the app calls and contacts nothing.
 */
package com.facebook;

import android.content.Context;

/**
 * Keeps the application context. The signed-in identity is read from the SharedPreferences file
 * STAND_IN_PREFS, keys id, email, first_name and last_name; with no id set a login is cancelled.
 */
public final class FacebookSdk {

	/** SharedPreferences file holding the identity the stand-in signs in */
	public static final String STAND_IN_PREFS = "facebook_stand_in";

	private static Context applicationContext;

	private FacebookSdk() {
	}

	public static synchronized void sdkInitialize(Context context) {
		applicationContext = context.getApplicationContext();
	}

	static synchronized Context getApplicationContext() {
		return applicationContext;
	}
}
