/*
 * Stand-in for the Facebook SDK interface com.facebook.CallbackManager, written for this project.
 * It holds only the members the app calls and contacts nothing.
 */
package com.facebook;

import android.content.Intent;

/**
 * Login results of the stand-in are not delivered through activity results, so
 * onActivityResult handles nothing.
 */
public interface CallbackManager {

	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {

		public static CallbackManager create() {
			return new CallbackManager() {
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					return false;
				}
			};
		}
	}
}
