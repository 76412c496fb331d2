/*
 * Status record of a lock, holding an id, the lock id, a timestamp and an integer status code, all
 * filled by fromJSON from a nested status object.
 */
package it.telvelia.promox.customer.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class LockStatus extends GenericEntityJson{

	private static final long serialVersionUID = 7433989080415778010L;

	private Long id;	
	
	private Long lockId;
	private Long statusTimestamp;
	private Integer status;
	
	public LockStatus(){}
	
	/**
	 * All four keys are required. getLong and getInt throw JSONException when a key is missing or
	 * its value can't be converted, and fields set before the failure keep their new values.
	 */
	@Override
	public void fromJSON(JSONObject jsonObject) throws JSONException {
		setId(jsonObject.getLong("id"));
		setLockId(jsonObject.getLong("lockId"));
		setStatusTimestamp(jsonObject.getLong("statusTimestamp"));
		setStatus(jsonObject.getInt("status"));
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

	public Long getLockId() {
		return lockId;
	}

	public void setLockId(Long lockId) {
		this.lockId = lockId;
	}
	

	public Long getStatusTimestamp() {
		return statusTimestamp;
	}

	public void setStatusTimestamp(Long statusTimestamp) {
		this.statusTimestamp = statusTimestamp;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	

}
