/*
 * Promotion offered at a sale point, decoded from the server's JSON by fromJSON, which also builds
 * the nested owner User, SalePoint, Category and PriceOption beans through their own fromJSON
 * methods. Keys read with plain getters are required and throw JSONException when absent. Keys
 * checked with isNull stay null when missing, or false for the two flags. toJSON goes the other
 * way and builds a request body that pairs the promotion fields with a separate salePoint object
 * holding only the sale point id.
 */
package it.telvelia.promox.customer.entity;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Promotion extends GenericEntityJson {

	private static final long serialVersionUID = 1225807059463557519L;

	private Long id;
	private String title;
	private String description;
	private String locale;
	private Long salePointId;
	private Long insTimestamp;
	private Long startTimestamp;
	private Long endTimestamp;
	private Double stockPriceFull;
	private Double stockPricePromo;
	private Integer stockDiscountPerc;
	private Integer stockAvailable;
	private Integer stockTotal;
	private Long showPriceOption;
	private String promoImg;
	private Long distance;
	private Boolean locked;
	private Integer status;
	private Boolean liked;

	private Category category;
	private PriceOption priceOption;
	/**
	 * Neither filled by fromJSON nor sent by toJSON; it changes only through setPriceFunction.
	 */
	private ShowPriceOption priceFunction;

	private String expiringString;

	private SalePoint salePoint;
	private User owner;

	/**
	 * Both flags start false, so getLocked and getLiked return false after construction. fromJSON
	 * overrides them only when their keys are present.
	 */
	public Promotion() {
		this.locked = false;
		this.liked = false;
	}
	
	
	


	/**
	 * The required keys are id, title, description, insTimestamp, startTimestamp, endTimestamp,
	 * locale, showPriceOption, promoImg, status, owner and salePoint. A failure on any of them
	 * ends the parse, and fields set so far keep their values.
	 */
	@Override
	public void fromJSON(JSONObject jsonObject) throws JSONException {
		setId(jsonObject.getLong("id"));
		setTitle(jsonObject.getString("title"));
		setDescription(jsonObject.getString("description"));
		setInsTimestamp(jsonObject.getLong("insTimestamp"));
		setStartTimestamp(jsonObject.getLong("startTimestamp"));
		setEndTimestamp(jsonObject.getLong("endTimestamp"));

		// isNull is true both for a missing key and for an explicit JSON null, so either case
		// leaves stockTotal null.
		if (!jsonObject.isNull("stockTotal")) {
			setStockTotal(jsonObject.getInt("stockTotal"));
		}
		setLocale(jsonObject.getString("locale"));
		setShowPriceOption(jsonObject.getLong("showPriceOption"));

		if (!jsonObject.isNull("stockPriceFull")) {
			setStockPriceFull(jsonObject.getDouble("stockPriceFull"));
		}
		// The discount percentage is read only when a promo price is present, and then it is
		// required: a promo price without stockDiscountPerc throws.
		if (!jsonObject.isNull("stockPricePromo")) {
			setStockPricePromo(jsonObject.getDouble("stockPricePromo"));
			setStockDiscountPerc(jsonObject.getInt("stockDiscountPerc"));
		}

		if (!jsonObject.isNull("stockAvailable")) {
			setStockAvailable(jsonObject.getInt("stockAvailable"));
		}
		setPromoImg(jsonObject.getString("promoImg"));
		setStatus(jsonObject.getInt("status"));
		
		// extraFields is optional, and so is each of its two entries; distance and expiringString
		// stay null unless sent.
		if (!jsonObject.isNull("extraFields")) {
			JSONObject extraFields = jsonObject.getJSONObject("extraFields");
			
			if (!extraFields.isNull("expirationFormat")) {
				setExpiringString(extraFields.getString("expirationFormat"));
			}
			if (!extraFields.isNull("distance")) {
				setDistance(extraFields.getLong("distance"));
			}
		}

		if (!jsonObject.isNull("locked")) {
			setLocked(jsonObject.getBoolean("locked"));
		}
		if (!jsonObject.isNull("liked")) {
			setLiked(jsonObject.getBoolean("liked"));
		}

		// Extract owner User bean
		JSONObject ownerJSON = jsonObject.getJSONObject("owner");
		User owner = new User();
		owner.fromJSON(ownerJSON);
		setOwner(owner);
		
		// Extract SalePoint bean
		JSONObject salePointJSON = jsonObject.getJSONObject("salePoint");
		SalePoint salePoint = new SalePoint();
		salePoint.fromJSON(salePointJSON);		
		// A sale point without its own owner takes this promotion's owner, so both then refer to
		// the same User instance.
		if(salePoint.getOwner()==null) {
			salePoint.setOwner(owner);
		}
		// setSalePoint also copies the sale point id into salePointId, which toJSON later sends.
		setSalePoint(salePoint);
		
		
		// Category
		try {
			// Extract Category bean
			JSONObject categoryObjJSON = jsonObject.getJSONObject("categoryObj");
			Category category = new Category();
			category.fromJSON(categoryObjJSON);
			setCategory(category);

		} catch (JSONException je) {
			// A missing categoryObj, or any parse error inside Category such as a missing
			// priceOptionList, is logged. The category is then replaced by an empty Category whose
			// label is "N.A." and whose price options are null, so the promotion still loads.
			Log.e(TAG, je.getMessage(), je);
			setCategory(new Category());
		}

		// Price Option
		try {
			// Extract PriceOption bean
			JSONObject priceOptObjJSON = jsonObject.getJSONObject("priceOptionObj");
			PriceOption priceOption = new PriceOption();
			// PriceOption.fromJSON catches its own errors, so the catch below fires only when
			// priceOptionObj itself is missing or not an object. The fallback has a null id and
			// the "N.A." label.
			priceOption.fromJSON(priceOptObjJSON);
			setPriceOption(priceOption);

		} catch (JSONException je) {
			Log.e(TAG, je.getMessage(), je);
			setPriceOption(new PriceOption());
		}

	}

	/**
	 * Builds {promo: {...}, salePoint: {id}} with null fields left out. liked, status,
	 * showPriceOption, insTimestamp and expiringString are not written.
	 */
	@Override
	public JSONObject toJSON() throws JSONException {

		JSONObject promo = new JSONObject();

		if (getId() != null) {
			promo.put("id", getId());
		}
		if (getCategory() != null) {
			// Sends the category label, not the bean, so a fallback Category sends "N.A.".
			promo.put("category", getCategory().getCategory());
		}
		if (getTitle() != null) {
			promo.put("title", getTitle());
		}
		if (getDescription() != null) {
			promo.put("description", getDescription());
		}
		// Start and end go out under startDate and endDate, not under the timestamp keys that
		// fromJSON reads.
		if (getStartTimestamp() != null) {
			promo.put("startDate", getStartTimestamp());
		}
		if (getEndTimestamp() != null) {
			promo.put("endDate", getEndTimestamp());
		}
		if (getLocale() != null) {
			promo.put("locale", getLocale());
		}
		if (getStockPriceFull() != null) {
			promo.put("stockPriceFull", getStockPriceFull());
		}
		if (getStockPricePromo() != null) {
			promo.put("stockPricePromo", getStockPricePromo());
		}
		// Sends only the option's id. With a fallback PriceOption the id is null, and
		// JSONObject.put with a null value stores nothing for the key.
		if (getPriceOption() != null) {
			promo.put("priceOption", getPriceOption().getId());
		}

		if (getStockDiscountPerc() != null) {
			promo.put("stockDiscountPerc", getStockDiscountPerc());
		}
		if (getStockAvailable() != null) {
			promo.put("stockAvailable", getStockAvailable());
		}
		if (getStockTotal() != null) {
			promo.put("stockTotal", getStockTotal());
		}
		if (getPromoImg() != null) {
			promo.put("promoImg", getPromoImg());
		}
		if (getDistance() != null) {
			promo.put("distance", getDistance());
		}
		if (getLocked() != null) {
			promo.put("locked", getLocked());
		}

		// insDate is the current clock time at each call, so two calls give different values, and
		// insTimestamp plays no part.
		promo.put("insDate", System.currentTimeMillis());

		// This stays an empty object when salePointId is null, either because no sale point was
		// set or because the sale point had no id.
		JSONObject salePt = new JSONObject();
		if (getSalePointId() != null) {
			salePt.put("id", getSalePointId());
		}

		JSONObject retVal = new JSONObject();
		retVal.put("promo", promo);
		retVal.put("salePoint", salePt);

		return retVal;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getSalePointId() {
		return salePointId;
	}

	public void setSalePointId(Long salePointId) {
		this.salePointId = salePointId;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Long getInsTimestamp() {
		return insTimestamp;
	}

	public void setInsTimestamp(Long insTimestamp) {
		this.insTimestamp = insTimestamp;
	}

	public Long getStartTimestamp() {
		return startTimestamp;
	}

	public void setStartTimestamp(Long startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	public Long getEndTimestamp() {
		return endTimestamp;
	}

	public void setEndTimestamp(Long endTimestamp) {
		this.endTimestamp = endTimestamp;
	}

	public Integer getStockTotal() {
		return stockTotal;
	}

	
	public void setStockTotal(Integer stockTotal) {
		this.stockTotal = stockTotal;
	}
	
	/**
	 * Alias accessors: getStockTot and getStockTotal read the same stockTotal field.
	 */
	public Integer getStockTot() {
		return stockTotal;
	}

	public void setStockTot(Integer stockTot) {
		this.stockTotal = stockTot;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	

	public Double getStockPriceFull() {
		return stockPriceFull;
	}

	public void setStockPriceFull(Double stockPriceFull) {
		this.stockPriceFull = stockPriceFull;
	}

	public Double getStockPricePromo() {
		return stockPricePromo;
	}

	public void setStockPricePromo(Double stockPricePromo) {
		this.stockPricePromo = stockPricePromo;
	}

	public Long getShowPriceOption() {
		return showPriceOption;
	}

	public void setShowPriceOption(Long showPriceOption) {
		this.showPriceOption = showPriceOption;
	}

	

	public Integer getStockDiscountPerc() {
		return stockDiscountPerc;
	}

	public void setStockDiscountPerc(Integer stockDiscountPerc) {
		this.stockDiscountPerc = stockDiscountPerc;
	}

	

	public Integer getStockAvailable() {
		return stockAvailable;
	}

	public void setStockAvailable(Integer stockAvailable) {
		this.stockAvailable = stockAvailable;
	}

	public String getPromoImg() {
		return promoImg;
	}

	public void setPromoImg(String promoImg) {
		this.promoImg = promoImg;
	}

	public SalePoint getSalePoint() {
		return salePoint;
	}

	public Long getDistance() {
		return distance;
	}

	public void setDistance(Long distance) {
		this.distance = distance;
	}

	/**
	 * salePoint must not be null, because its id is read at once; this keeps salePointId matching
	 * the bean.
	 */
	public void setSalePoint(SalePoint salePoint) {
		this.salePoint = salePoint;
		this.salePointId = salePoint.getId();
	}

	public Boolean getLocked() {
		return locked;
	}

	public void setLocked(Boolean locked) {
		this.locked = locked;
	}

	public Boolean getLiked() {
		return liked;
	}

	public void setLiked(Boolean liked) {
		this.liked = liked;
	}

	

	public String getExpiringString() {
		return expiringString;
	}

	public void setExpiringString(String expiringString) {
		this.expiringString = expiringString;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public PriceOption getPriceOption() {
		return priceOption;
	}

	public void setPriceOption(PriceOption priceOption) {
		this.priceOption = priceOption;
	}

	public ShowPriceOption getPriceFunction() {
		return priceFunction;
	}

	public void setPriceFunction(ShowPriceOption priceFunction) {
		this.priceFunction = priceFunction;
	}
	
	
	

}
