/*
 * Stand-in for the Google Play services class com.google.android.gms.common.ConnectionResult,
 * written for this project. It holds only the members the app calls.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
