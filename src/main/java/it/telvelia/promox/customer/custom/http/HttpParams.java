/*
 * A multi-valued form map that keeps keys in insertion order. Its put appends one value per call,
 * so putting the same key twice keeps both values.
 */
package it.telvelia.promox.customer.custom.http;

import org.springframework.util.LinkedMultiValueMap;

public class HttpParams extends LinkedMultiValueMap<String, String> {

	private static final long serialVersionUID = 424501959272786024L;
	

	public void put(String key, Object value) {
		if (value instanceof Long) {
			this.add(key, String.valueOf(value));
		} else if (value instanceof Integer) {
			this.add(key, String.valueOf(value));
		} else if (value instanceof Double) {
			this.add(key, String.valueOf(value));
		} else if (value instanceof Boolean) {
			this.add(key, String.valueOf(value));
		} else {
			// Any other non-String type fails this cast with ClassCastException, while null is
			// added as a null value.
			this.add(key, (String) value);
		}
	}
	
}
