/*
 * Locked promotion record: id, locked quantity, coupon code, an optional completion timestamp and
 * optional customer and shop feedback scores with notes. fromJSON builds it in one pass and hands
 * the nested promotion, owner and status objects to Promotion, User and LockStatus. It copies the
 * promotion id and the owner id into promotionId and accountId, so callers can read them without
 * going through the beans.
 */
package it.telvelia.promox.customer.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionLocked extends GenericEntityJson {

	private static final long serialVersionUID = 4534302647511698867L;
	/**
	 * Capitalised field name; in this class getId and setId are its accessors.
	 */
	private Long Id;
	private Long accountId;
	private Long promotionId;
	private Promotion promotion;
	private Integer lockedQty;
	private String couponCode;
	private Long completeTimestamp;
	private Integer customerFeedback;
	private Integer shopFeedback;
	private String customerFeedbackNote;
	private String shopFeedbackNote;
	private LockStatus status;
	private User owner;
	
	public PromotionLocked(){}
	
	

	
	/**
	 * id, lockedQty, couponCode, promotion, owner and status are required. A missing one throws
	 * JSONException, and the fields set before it keep their values.
	 */
	@Override
	public void fromJSON(JSONObject jsonObject) throws JSONException {
		setId(jsonObject.getLong("id"));	
		setLockedQty(jsonObject.getInt("lockedQty"));
		setCouponCode(jsonObject.getString("couponCode"));
		
		if(!jsonObject.isNull("completeTimestamp")) {
			setCompleteTimestamp(jsonObject.getLong("completeTimestamp"));
		}
		
		// A feedback object that is present must hold both score and note, and it is fetched once
		// for each. An absent or JSON null feedback leaves both fields null.
		if(!jsonObject.isNull("customerFeedback")) {
			setCustomerFeedback(jsonObject.getJSONObject("customerFeedback").getInt("score"));
			setCustomerFeedbackNote(jsonObject.getJSONObject("customerFeedback").getString("note"));

		}
		
		if(!jsonObject.isNull("shopFeedback")) {
			setShopFeedback(jsonObject.getJSONObject("shopFeedback").getInt("score"));
			setShopFeedbackNote(jsonObject.getJSONObject("shopFeedback").getString("note"));

		}
		
		JSONObject promotionJSON = jsonObject.getJSONObject("promotion");
		Promotion promotion = new Promotion();
		// The nested promotion is parsed first so that promotionId can be taken from the parsed
		// bean. Any JSONException from Promotion.fromJSON propagates and stops this parse.
		promotion.fromJSON(promotionJSON);
		setTPromotion(promotion);
		setPromotionId(promotion.getId());
		
		JSONObject ownerJSON = jsonObject.getJSONObject("owner");
		// accountId is read straight from the raw owner JSON before the User bean is built, so it
		// stays set even if User.fromJSON then throws.
		setAccountId(ownerJSON.getLong("id"));
		
		User owner = new User();
		owner.fromJSON(ownerJSON);
		setOwner(owner);
		
		// status holds a LockStatus bean, not a code; the integer code is reached through
		// getStatus().getStatus().
		LockStatus status = new LockStatus();
		JSONObject statusJSON = jsonObject.getJSONObject("status");
		status.fromJSON(statusJSON);
		setStatus(status);
		
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		return null;
	}

	
	public Long getId() {
		return Id;
	}

	public void setId(Long id) {
		Id = id;
	}

	public Long getAccountId() {
		return accountId;
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	public Long getPromotionId() {
		return promotionId;
	}

	public void setPromotionId(Long promotionId) {
		this.promotionId = promotionId;
	}

	public Integer getLockedQty() {
		return lockedQty;
	}

	public void setLockedQty(Integer lockedQty) {
		this.lockedQty = lockedQty;
	}

	public String getCouponCode() {
		return couponCode;
	}

	public void setCouponCode(String couponCode) {
		this.couponCode = couponCode;
	}

	public Long getCompleteTimestamp() {
		return completeTimestamp;
	}

	public void setCompleteTimestamp(Long completeTimestamp) {
		this.completeTimestamp = completeTimestamp;
	}

	/**
	 * getTPromotion and setTPromotion are the accessors for the promotion field.
	 */
	public Promotion getTPromotion() {
		return promotion;
	}

	public void setTPromotion(Promotion tPromotion) {
		this.promotion = tPromotion;
	}

	public Integer getCustomerFeedback() {
		return customerFeedback;
	}

	public void setCustomerFeedback(Integer customerFeedback) {
		this.customerFeedback = customerFeedback;
	}

	public Integer getShopFeedback() {
		return shopFeedback;
	}

	public void setShopFeedback(Integer shopFeedback) {
		this.shopFeedback = shopFeedback;
	}

	public String getCustomerFeedbackNote() {
		return customerFeedbackNote;
	}

	public void setCustomerFeedbackNote(String customerFeedbackNote) {
		this.customerFeedbackNote = customerFeedbackNote;
	}

	public String getShopFeedbackNote() {
		return shopFeedbackNote;
	}

	public void setShopFeedbackNote(String shopFeedbackNote) {
		this.shopFeedbackNote = shopFeedbackNote;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	public LockStatus getStatus() {
		return status;
	}

	public void setStatus(LockStatus status) {
		this.status = status;
	}
	
	
}
