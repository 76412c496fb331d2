/*
 * Holds a category together with two user flags, whether it is preferred and whether to notify
 * about it, and converts it to and from a JSON object with the keys categoryId, category,
 * preferred and notify.
 */
package it.telvelia.promox.customer.custom.preference;

import android.annotation.SuppressLint;

import it.telvelia.promox.customer.entity.Category;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryPref extends Category {

	private static final long serialVersionUID = 1132683257542141470L;

	private boolean isPreferred;

	private boolean notify;

	public CategoryPref() {
		super();
		// Both flags start true, so an entry built without those keys counts as preferred and
		// notified.
		isPreferred = true;
		notify = true;
	}

	@Override
	public void fromJSON(JSONObject object) throws JSONException {
		setId(object.getLong("categoryId"));
		if (!object.isNull("category")) {
			setCategory(object.getString("category"));
		}
		setPreferred(object.getBoolean("preferred"));
		setNotify(object.getBoolean("notify"));
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject categoryObject = new JSONObject();
		categoryObject.put("categoryId", getId());
		categoryObject.put("category", getCategory());
		categoryObject.put("preferred", isPreferred());
		categoryObject.put("notify", isNotify());
		return categoryObject;
	}

	@Override
	@SuppressLint("DefaultLocale")
	public String toString() {
		// The label is upper-cased with the device's default locale.
		return getCategory().toUpperCase();
	}

	public boolean isPreferred() {
		return isPreferred;
	}

	public void setPreferred(boolean isPreferred) {
		this.isPreferred = isPreferred;
	}

	public boolean isNotify() {
		return notify;
	}

	public void setNotify(boolean notify) {
		this.notify = notify;
	}
}
