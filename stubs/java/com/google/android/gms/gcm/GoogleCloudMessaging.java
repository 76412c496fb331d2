/*
 * Stand-in for the Google Play services class com.google.android.gms.gcm.GoogleCloudMessaging,
 * written for this project. It holds only the members the app calls and contacts nothing.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * register() makes a registration id once per install (kept in the SharedPreferences file
 * "gcm_stand_in") and returns it. getMessageType() reads the "message_type" extra of the intent.
 */
public class GoogleCloudMessaging {

	private static final String TAG = GoogleCloudMessaging.class.getName();

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException {
		SharedPreferences prefs = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
		String regId = prefs.getString("registration_id", null);
		if (regId == null) {
			regId = "stand-in-" + UUID.randomUUID();
			prefs.edit().putString("registration_id", regId).commit();
		}
		Log.i(TAG, "Registered: " + regId);
		return regId;
	}

	public String getMessageType(Intent intent) {
		String messageType = intent.getStringExtra("message_type");
		return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
	}
}
