/*
 * Stand-in for the Facebook SDK class com.facebook.GraphResponse, written for this project.
 * It holds only the members the app calls and contacts nothing.
 */
package com.facebook;

/**
 * The app reads nothing from the response; the result comes as the callback's JSONObject.
 */
public class GraphResponse {

	GraphResponse() {
	}
}
