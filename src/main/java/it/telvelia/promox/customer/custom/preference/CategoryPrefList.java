/*
 * Keeps category preferences in a map keyed by category id, built from a JSON array and written
 * back as one. Each element becomes a CategoryPref entry.
 */
package it.telvelia.promox.customer.custom.preference;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryPrefList extends HashMap<Long, CategoryPref> {

	private static final long serialVersionUID = -510213714498182240L;

	public void fromJSONArray(JSONArray jsonArray) throws JSONException {
		// Every key is optional here; a missing or null key keeps the constructor default, so both
		// flags stay true.
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject object = jsonArray.getJSONObject(i);
			CategoryPref catPref = new CategoryPref();
			if (!object.isNull("id")) {
				catPref.setId(object.getLong("id"));
			}
			// This runs after the id check, so when both keys are present categoryId wins.
			if (!object.isNull("categoryId")) {
				catPref.setId(object.getLong("categoryId"));
			}
			if (!object.isNull("category")) {
				catPref.setCategory(object.getString("category"));
			}
			if (!object.isNull("notify")) {
				catPref.setNotify(object.getBoolean("notify"));
			}
			if (!object.isNull("preferred")) {
				catPref.setPreferred(object.getBoolean("preferred"));
			}
			// A later element with the same id replaces the earlier one.
			super.put(catPref.getId(), catPref);
		}
	}

	public JSONArray toJSONArray() throws JSONException {
		JSONArray categoryArray = new JSONArray();
		// The output order follows HashMap iteration, not the input order.
		for (Map.Entry<Long, CategoryPref> entry : super.entrySet()) {
			CategoryPref catPref = entry.getValue();
			categoryArray.put(catPref.toJSON());
		}
		return categoryArray;
	}
}
