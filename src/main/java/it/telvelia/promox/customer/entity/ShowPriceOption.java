/*
 * Holds one price display option with its id, option code, function description and locale, filled
 * by fromJSON from a JSON object. SalePoint calls it once for each element of its
 * showPriceOptionList array.
 */
package it.telvelia.promox.customer.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowPriceOption extends GenericEntityJson{
	private static final long serialVersionUID = 4975209906500732149L;
	private Long id;
	private String showOption;
	private String functionDesc;
	private String locale;
	/**
	 * All four keys are required; a missing one throws JSONException after the fields before it
	 * have already been set.
	 */
	@Override
	public void fromJSON(JSONObject jsonObject) throws JSONException {
		setId(jsonObject.getLong("id"));
		setShowOption(jsonObject.getString("showOption"));
		setFunctionDesc(jsonObject.getString("functionDesc"));
		setLocale(jsonObject.getString("locale"));
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		return null;
	}
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getShowOption() {
		return showOption;
	}
	public void setShowOption(String showOption) {
		this.showOption = showOption;
	}
	public String getFunctionDesc() {
		return functionDesc;
	}
	public void setFunctionDesc(String functionDesc) {
		this.functionDesc = functionDesc;
	}
	public String getLocale() {
		return locale;
	}
	public void setLocale(String locale) {
		this.locale = locale;
	}
}
