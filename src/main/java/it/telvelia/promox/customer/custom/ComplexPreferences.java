package it.telvelia.promox.customer.custom;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps JSON values (e.g. a JSONArray of categories) as plain JSON text in a SharedPreferences
 * file. The values share the file and keys with plain getString/putString callers.
 */
public class ComplexPreferences {

	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;

	private ComplexPreferences(Context context, String name, int mode) {
		preferences = context.getSharedPreferences(name, mode);
		editor = preferences.edit();
	}

	public static ComplexPreferences getComplexPreferences(Context context, String name, int mode) {
		return new ComplexPreferences(context, name, mode);
	}

	/**
	 * Stores value.toString() under key; it is written on commit.
	 */
	public void put(String key, Object value) {
		editor.putString(key, value.toString());
	}

	/**
	 * Returns the stored JSON text, or null when the key is absent.
	 */
	public String get(String key) {
		return preferences.getString(key, null);
	}

	public void remove(String key) {
		editor.remove(key);
	}

	public void commit() {
		editor.commit();
	}
}
