/*
 * Stand-in for the Google Play services class com.google.android.gms.analytics.HitBuilders,
 * written for this project. It holds only the members the app calls.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of hit parameter maps, with the keys of the measurement protocol.
 */
public class HitBuilders {

	public static class HitBuilder<T extends HitBuilder<T>> {

		private final Map<String, String> map = new HashMap<String, String>();

		@SuppressWarnings("unchecked")
		protected final T set(String key, String value) {
			map.put(key, value);
			return (T) this;
		}

		@SuppressWarnings("unchecked")
		public final T setAll(Map<String, String> params) {
			map.putAll(params);
			return (T) this;
		}

		public T setCustomDimension(int index, String dimension) {
			return set("&cd" + index, dimension);
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(map);
		}
	}

	public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {

		public AppViewBuilder() {
			set("&t", "screenview");
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {

		public EventBuilder() {
			set("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			return set("&ec", category);
		}

		public EventBuilder setAction(String action) {
			return set("&ea", action);
		}

		public EventBuilder setLabel(String label) {
			return set("&el", label);
		}
	}
}
