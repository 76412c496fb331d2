/*
 * Stand-in for the Facebook SDK class com.facebook.login.LoginResult, written for this project.
 * It holds only the members the app calls and contacts nothing.
 */
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

public class LoginResult {

	private final AccessToken accessToken;

	private final Set<String> recentlyDeniedPermissions;

	LoginResult(AccessToken accessToken, Set<String> recentlyDeniedPermissions) {
		this.accessToken = accessToken;
		this.recentlyDeniedPermissions = recentlyDeniedPermissions;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}

	public Set<String> getRecentlyDeniedPermissions() {
		return recentlyDeniedPermissions;
	}
}
