/*
 * Stand-in for the Facebook SDK class com.facebook.login.LoginManager, written for this project.
 * It holds only the members the app calls and contacts nothing.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Signs in the identity set in FacebookSdk.STAND_IN_PREFS. The result goes, on the main looper,
 * to the callback registered last, so a callback registered right after the login call gets it.
 * With no id set the login is cancelled; with no email set the "email" permission is denied.
 */
public class LoginManager {

	private static final String TAG = LoginManager.class.getName();

	private static LoginManager instance;

	private FacebookCallback<LoginResult> callback;

	private LoginManager() {
	}

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		SharedPreferences identity = activity.getSharedPreferences(FacebookSdk.STAND_IN_PREFS, Context.MODE_PRIVATE);
		final String id = identity.getString("id", "");
		final Set<String> denied = new HashSet<String>();
		if (permissions.contains("email") && identity.getString("email", "").isEmpty()) {
			denied.add("email");
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback == null) {
					Log.w(TAG, "No callback registered");
				} else if (id.isEmpty()) {
					Log.i(TAG, "No identity set: login cancelled");
					callback.onCancel();
				} else {
					Log.i(TAG, "Signed in " + id);
					AccessToken accessToken = new AccessToken(id);
					AccessToken.setCurrentAccessToken(accessToken);
					callback.onSuccess(new LoginResult(accessToken, denied));
				}
			}
		});
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
