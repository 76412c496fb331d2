/*
 * Stand-in for the Facebook SDK class com.facebook.AccessToken, written for this project.
 * It holds only the members the app calls and contacts nothing.
 */
package com.facebook;

/**
 * Token of the identity signed in by the stand-in LoginManager; kept in memory only.
 */
public final class AccessToken {

	private static AccessToken currentAccessToken;

	private final String userId;

	public AccessToken(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return currentAccessToken;
	}

	public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
		currentAccessToken = accessToken;
	}
}
