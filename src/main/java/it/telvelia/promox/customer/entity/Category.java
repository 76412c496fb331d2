/*
 * Holds a promotion category parsed from server JSON: an id, a display label defaulting to "N.A."
 * and a list of PriceOption entries, each built by handing one array element to
 * PriceOption.fromJSON. toJSON writes the same keys back and leaves out any that are null.
 */
package it.telvelia.promox.customer.entity;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category extends GenericEntityJson {

	private static final long serialVersionUID = -3548944515873952250L;
	private Long id;
	private String category = "N.A.";

	private List<PriceOption> priceOptions;

	public Category() {
	}

	@Override
	public void fromJSON(JSONObject jsonObject) throws JSONException {
		setId(jsonObject.getLong("id"));
		setCategory(jsonObject.getString("category"));

		// A fresh list is made on every call, so parsing again replaces the list rather than
		// appending to it. A missing priceOptionList key makes getJSONArray throw, and the id and
		// label set just before stay set.
		priceOptions = new ArrayList<PriceOption>();

		JSONArray jsonInnerArray = jsonObject.getJSONArray("priceOptionList");
		for (int n = 0; n < jsonInnerArray.length(); n++) {
			JSONObject jsonInnerObject = jsonInnerArray.getJSONObject(n);
			PriceOption priceOption = new PriceOption();
			priceOption.fromJSON(jsonInnerObject);
			priceOptions.add(priceOption);
		}
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject category = new JSONObject();

		if (getId() != null) {
			category.put("id", getId());
		}
		if (getCategory() != null) {
			category.put("category", getCategory());
		}
		// A null list leaves out the key, while an empty list still writes an empty array.
		if (getPriceOptions() != null) {
			JSONArray priceOptionsJsonArray = new JSONArray();
			for(PriceOption priceOption:priceOptions) {
				priceOptionsJsonArray.put(priceOption.toJSON());
			}
			category.put("priceOptionList", priceOptionsJsonArray);
		}

		return category;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		// Shows the label in upper case, so the default "N.A." comes out unchanged.
		return getCategory().toUpperCase();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public List<PriceOption> getPriceOptions() {
		return priceOptions;
	}

	public void setPriceOptions(List<PriceOption> priceOptions) {
		this.priceOptions = priceOptions;
	}

}
