/*
 * Price option with an id and a text label defaulting to "N.A.", read from JSON by fromJSON and
 * written back by toJSON, which leaves out null fields.
 */
package it.telvelia.promox.customer.entity;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PriceOption extends GenericEntityJson {

	private static final long serialVersionUID = 7433989080415663010L;

	private Long id;
	private String priceOpt = "N.A.";

	public PriceOption() {
	}

	@Override
	public void fromJSON(JSONObject jsonObject) {
		// Any failure is logged and swallowed. A missing id leaves both fields unchanged, and a
		// missing priceOpt keeps the new id with the default label.
		try {
			id = jsonObject.getLong("id");
			priceOpt = jsonObject.getString("priceOpt");
		
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject priceOption = new JSONObject();
		if (getId() != null) {
			priceOption.put("id", getId());
		}

		if (getPriceOpt() != null) {
			priceOption.put("category", getPriceOpt());
		}
		return priceOption;
	}

	

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getPriceOpt() {
		return priceOpt;
	}

	public void setPriceOpt(String priceOpt) {
		this.priceOpt = priceOpt;
	}

}
