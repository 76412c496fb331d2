/*
 * Stand-in for the Facebook SDK class com.facebook.GraphRequest, written for this project.
 * It holds only the members the app calls and contacts nothing.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the /me request from the identity set in FacebookSdk.STAND_IN_PREFS: the token's user id
 * plus the requested fields (parameter "fields") that are set. The callback runs on the main looper.
 */
public class GraphRequest {

	private static final String TAG = GraphRequest.class.getName();

	private static final List<String> ME_FIELDS = Arrays.asList("id", "email", "first_name", "last_name");

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken accessToken;

	private final GraphJSONObjectCallback callback;

	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		this.accessToken = accessToken;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public static void executeBatchAsync(GraphRequest... requests) {
		Handler handler = new Handler(Looper.getMainLooper());
		for (final GraphRequest request : requests) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					request.callback.onCompleted(request.me(), new GraphResponse());
				}
			});
		}
	}

	/**
	 * The /me object; requested fields that are not set are left out.
	 */
	private JSONObject me() {
		String fields = parameters.getString("fields", "id");
		List<String> requested = Arrays.asList(fields.split(","));
		SharedPreferences identity = FacebookSdk.getApplicationContext()
				.getSharedPreferences(FacebookSdk.STAND_IN_PREFS, Context.MODE_PRIVATE);
		JSONObject me = new JSONObject();
		try {
			for (String field : ME_FIELDS) {
				String value = field.equals("id") ? accessToken.getUserId() : identity.getString(field, "");
				if (requested.contains(field) && !value.isEmpty()) {
					me.put(field, value);
				}
			}
		} catch (JSONException je) {
			Log.e(TAG, je.getMessage(), je);
		}
		Log.i(TAG, "/me: " + me);
		return me;
	}
}
