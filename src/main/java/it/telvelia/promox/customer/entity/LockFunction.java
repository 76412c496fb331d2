package it.telvelia.promox.customer.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a sale point lets customers do with its promotions: id 1 = lock (reserve) with stock,
 * id 2 = like. It is only read from JSON.
 */
public class LockFunction extends GenericEntityJson {

	private static final long serialVersionUID = 2946253155385092817L;

	private Integer id;
	private String functionDesc;

	public LockFunction(){}

	/**
	 * id is required; functionDesc may be absent or null.
	 */
	@Override
	public void fromJSON(JSONObject jsonObject) throws JSONException {
		setId(jsonObject.getInt("id"));
		if(!jsonObject.isNull("functionDesc"))
			setFunctionDesc(jsonObject.getString("functionDesc"));
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		return null;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getFunctionDesc() {
		return functionDesc;
	}

	public void setFunctionDesc(String functionDesc) {
		this.functionDesc = functionDesc;
	}

}
