/*
 * Stand-in for the Facebook SDK class com.facebook.FacebookException, written for this project.
 * It holds only the members the app calls and contacts nothing.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}
