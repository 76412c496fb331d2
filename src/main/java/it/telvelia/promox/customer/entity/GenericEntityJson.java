/*
 * Adds the JSON contract: fromJSON fills this instance's fields from a parsed object, and toJSON
 * builds an object from them.
 */
package it.telvelia.promox.customer.entity;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GenericEntityJson extends GenericEntity {

	private static final long serialVersionUID = 6744436030942274601L;
	
	
	public abstract void fromJSON(JSONObject jsonObject) throws JSONException;
	public abstract JSONObject toJSON() throws JSONException;
}
