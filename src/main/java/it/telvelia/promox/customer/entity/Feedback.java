package it.telvelia.promox.customer.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A customer's rating of a shop, as listed by /feedbacks/getShopFeedback. It is only read from
 * JSON.
 */
public class Feedback extends GenericEntityJson {

	private static final long serialVersionUID = -1795470281305926345L;

	private Long id;
	private Long lockId;
	private Integer score;
	private String note;
	private Long insTimestamp;
	private String promotionTitle;

	public Feedback(){}

	/**
	 * id and score are required. lockId, note, insTimestamp and promotionTitle may be absent or
	 * null; a missing note reads as "".
	 */
	@Override
	public void fromJSON(JSONObject jsonObject) throws JSONException {
		setId(jsonObject.getLong("id"));
		setScore(jsonObject.getInt("score"));
		setNote(jsonObject.isNull("note") ? "" : jsonObject.getString("note"));
		if(!jsonObject.isNull("lockId"))
			setLockId(jsonObject.getLong("lockId"));
		if(!jsonObject.isNull("insTimestamp"))
			setInsTimestamp(jsonObject.getLong("insTimestamp"));
		if(!jsonObject.isNull("promotionTitle"))
			setPromotionTitle(jsonObject.getString("promotionTitle"));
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

	public Integer getScore() {
		return score;
	}

	public void setScore(Integer score) {
		this.score = score;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Long getInsTimestamp() {
		return insTimestamp;
	}

	public void setInsTimestamp(Long insTimestamp) {
		this.insTimestamp = insTimestamp;
	}

	public String getPromotionTitle() {
		return promotionTitle;
	}

	public void setPromotionTitle(String promotionTitle) {
		this.promotionTitle = promotionTitle;
	}

}
