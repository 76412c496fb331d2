/*
 * Holds one sale point's identity, address, coordinates, contacts, images, status and linked
 * objects, filled from a JSON object by fromJSON. Parsing runs top to bottom through the object.
 * Nested objects are handed to LockFunction, ShowPriceOption and User, each through its own
 * fromJSON. Keys read with the org.json get methods must be present, or a JSONException stops
 * parsing and leaves the fields already assigned changed. Keys checked with isNull are optional,
 * and when absent or null the field keeps the value it had. Two helpers build display strings from
 * the name and address fields.
 */
package it.telvelia.promox.customer.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalePoint extends GenericEntityJson{
	private static final long serialVersionUID = -8887728556255658983L;
	/** Profilo dell'insieme di servizi implementati */
	public static final int PROFILE_BASE	= 1;
	/** Profilo dell'insieme di servizi implementati */
	public static final int PROFILE_PREMIUM	= 2;
	
	private Long id;
	private Long businessActId;
	private String name;
	private String addrStreet;
	private String addrZipcode;
	private String addrCity;
	private String addrDistrict;
	private String addrRegion;
	private Long regTimestamp;
	private Double addressLat;
	private Double addressLong;
	private String contactTelephone;
	private String contactCellular;
	private String prefPhoneNo;
	private String contactEmail;
	private String contactWwwSite;
	private String logoImg;
	private String coverImg;
	private String description;
	/**
	 * Primitive and read from a required key, so it always comes from the last JSON object parsed
	 * successfully.
	 */
	private long statusTimestamp;
	private int status;
	private LockFunction lockFunction;
	/**
	 * Rebuilt as a new ArrayList on every fromJSON call, so after a successful parse it is never
	 * null; an empty JSON array gives an empty list.
	 */
	private List<ShowPriceOption> showPriceOptionList;
	private User owner;
	/**
	 * Set only when extraFields carries a non-null "preferred"; otherwise it keeps its prior
	 * value, false on a new instance.
	 */
	private boolean preferred;
	/**
	 * Taken unchecked from the required "profile" key.
	 */
	private int profile;
	/**
	 * Stays null unless the JSON has a non-null "distance"; the boxed type lets callers tell an
	 * absent distance from zero.
	 */
	private Long distance;
	/**
	 * Assigns fields in a fixed order: first the required identity, address, coordinates and
	 * profile, then the optional contacts, the lock function, the price options, the extra fields,
	 * the images and the status. Each field is assigned as soon as it is read, so a JSONException
	 * partway through (for example a missing "status") leaves earlier fields overwritten and later
	 * ones untouched. Reusing one instance for several objects keeps optional values from the
	 * previous object wherever the new one lacks them.
	 */
	@Override
	public void fromJSON(JSONObject jsonObject) throws JSONException{
		
		setId(jsonObject.getLong("id"));
		setBusinessActId(jsonObject.getLong("businessActId"));
		setName(jsonObject.getString("name"));
		setAddrStreet(jsonObject.getString("addrStreet"));
		setAddrZipcode(jsonObject.getString("addrZipcode"));
		setAddrCity(jsonObject.getString("addrCity"));
		setAddrDistrict(jsonObject.getString("addrDistrict"));
		setAddrRegion(jsonObject.getString("addrRegion"));
		setRegTimestamp(jsonObject.getLong("regTimestamp"));
		setAddressLat(jsonObject.getDouble("addressLat"));
		setAddressLong(jsonObject.getDouble("addressLong"));
		setProfile(jsonObject.getInt("profile"));
		
		if(!jsonObject.isNull("distance")){
			setDistance(jsonObject.getLong("distance"));
		}
		// Each contact key is optional; isNull is true both for a missing key and for an explicit
		// JSON null.
		if(!jsonObject.isNull("contactTelephone"))
			setContactTelephone(jsonObject.getString("contactTelephone"));
		if(!jsonObject.isNull("contactCellular"))
			setContactCellular(jsonObject.getString("contactCellular"));
		if(!jsonObject.isNull("contactEmail"))
			setContactEmail(jsonObject.getString("contactEmail"));
		if(!jsonObject.isNull("contactWwwSite"))
			setContactWwwSite(jsonObject.getString("contactWwwSite"));
		if(!jsonObject.isNull("prefPhoneNo"))
			setPrefPhoneNo(jsonObject.getString("prefPhoneNo"));
		
		// A fresh LockFunction is built only when the key is present; otherwise any earlier one
		// stays in place.
		if(!jsonObject.isNull("lockFunction")){
			JSONObject lockFunctionJson = jsonObject.getJSONObject("lockFunction");
			this.lockFunction = new LockFunction();
			lockFunction.fromJSON(lockFunctionJson);
			setLockFunction(lockFunction);
		}
		
		// The price option array is required: getJSONArray throws if it is absent, and every
		// element must be an object.
		JSONArray jsonShowPriceOptionArray = jsonObject.getJSONArray("showPriceOptionList");
		this.showPriceOptionList = new ArrayList<ShowPriceOption>();
		for (int j=0; j<jsonShowPriceOptionArray.length();j++){
			JSONObject showPriceOptionJson = jsonShowPriceOptionArray.getJSONObject(j);
			ShowPriceOption showPriceOption =  new ShowPriceOption();
			showPriceOption.fromJSON(showPriceOptionJson);
			showPriceOptionList.add(showPriceOption);
		}
		// owner and preferred come nested under extraFields, not at the top level, and either may
		// be missing.
		if(!jsonObject.isNull("extraFields")){
			JSONObject extraFields = jsonObject.getJSONObject("extraFields");
			if(!extraFields.isNull("owner")){
				JSONObject ownerJSON = extraFields.getJSONObject("owner");
				User owner = new User();
				owner.fromJSON(ownerJSON);
				setOwner(owner);
			}
			if(!extraFields.isNull("preferred"))
				setPreferred(extraFields.getBoolean("preferred"));
		}
		
		// logoImg is required and is read outside the try block, so a missing value still aborts
		// the parse.
		setLogoImg(jsonObject.getString("logoImg"));
		// coverImg and description share one try block. A missing coverImg is set to null and
		// description is still read. If description is missing, it keeps its previous value.
		try {
			setCoverImg(jsonObject.optString("coverImg", null));
			setDescription(jsonObject.getString("description"));
		} catch (JSONException e) {
			//Suppress
		}
		// Read after the suppressed block, so a missing description does not stop status and
		// statusTimestamp from being set.
		setStatus(jsonObject.getInt("status"));
		setStatusTimestamp(jsonObject.getLong("statusTimestamp"));
	}
	@Override
	public JSONObject toJSON() throws JSONException {
		return null;
	}
	
	
	/**
	 * Joins name and district: name "Bar Centro" with district "Nord" gives "Bar Centro (Nord)". A
	 * null part prints as "null".
	 */
	public String getDenominationAsString(){
		return name + " (" + addrDistrict + ")";
	}
	
	/**
	 * Builds a two-line address of the street, then zip code, city and district, e.g. "Via A 1"
	 * and "00100 Town (Nord)" on the next line.
	 */
	public String getAddressAsString(){
		return addrStreet + "\n" + addrZipcode + " " + addrCity + " (" + addrDistrict +")";
	}
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Long getBusinessActId() {
		return businessActId;
	}
	public void setBusinessActId(Long businessActId) {
		this.businessActId = businessActId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAddrStreet() {
		return addrStreet;
	}
	public void setAddrStreet(String addrStreet) {
		this.addrStreet = addrStreet;
	}
	public String getAddrZipcode() {
		return addrZipcode;
	}
	public void setAddrZipcode(String addrZipcode) {
		this.addrZipcode = addrZipcode;
	}
	public String getAddrCity() {
		return addrCity;
	}
	public void setAddrCity(String addrCity) {
		this.addrCity = addrCity;
	}
	public String getAddrDistrict() {
		return addrDistrict;
	}
	public void setAddrDistrict(String addrDistrict) {
		this.addrDistrict = addrDistrict;
	}
	public String getAddrRegion() {
		return addrRegion;
	}
	public void setAddrRegion(String addrRegion) {
		this.addrRegion = addrRegion;
	}
	public Long getRegTimestamp() {
		return regTimestamp;
	}
	public void setRegTimestamp(Long regTimestamp) {
		this.regTimestamp = regTimestamp;
	}
	/**
	 * Alias for name: getDenomination and setDenomination use the same field as getName and
	 * setName.
	 */
	public String getDenomination() {
		return this.name;
	}
	public void setDenomination(String denomination) {
		this.name = denomination;
	}
	public Double getAddressLat() {
		return addressLat;
	}
	public void setAddressLat(Double addressLat) {
		this.addressLat = addressLat;
	}
	public Double getAddressLong() {
		return addressLong;
	}
	public void setAddressLong(Double addressLong) {
		this.addressLong = addressLong;
	}
	public String getContactTelephone() {
		return contactTelephone;
	}
	public void setContactTelephone(String contactTelephone) {
		this.contactTelephone = contactTelephone;
	}
	public String getContactCellular() {
		return contactCellular;
	}
	public void setContactCellular(String contactCellular) {
		this.contactCellular = contactCellular;
	}
	public String getPrefPhoneNo() {
		return prefPhoneNo;
	}
	public void setPrefPhoneNo(String prefPhoneNo) {
		this.prefPhoneNo = prefPhoneNo;
	}
	public String getContactEmail() {
		return contactEmail;
	}
	public void setContactEmail(String contactEmail) {
		this.contactEmail = contactEmail;
	}
	public String getContactWwwSite() {
		return contactWwwSite;
	}
	public void setContactWwwSite(String contactWwwSite) {
		this.contactWwwSite = contactWwwSite;
	}
	public String getLogoImg() {
		return logoImg;
	}
	public void setLogoImg(String logoImg) {
		this.logoImg = logoImg;
	}
	public long getStatusTimestamp() {
		return statusTimestamp;
	}
	public void setStatusTimestamp(long statusTimestamp) {
		this.statusTimestamp = statusTimestamp;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public LockFunction getLockFunction() {
		return lockFunction;
	}
	public void setLockFunction(LockFunction lockFunction) {
		this.lockFunction = lockFunction;
	}
	public List<ShowPriceOption> getShowPriceOptionList() {
		return showPriceOptionList;
	}
	public void setShowPriceOptionList(List<ShowPriceOption> showPriceOptionList) {
		this.showPriceOptionList = showPriceOptionList;
	}
	public User getOwner() {
		return owner;
	}
	public void setOwner(User owner) {
		this.owner = owner;
	}
	public boolean isPreferred() {
		return preferred;
	}
	public void setPreferred(boolean preferred) {
		this.preferred = preferred;
	}
	public int getProfile() {
		return profile;
	}
	public void setProfile(int profile) {
		this.profile = profile;
	}
	public Long getDistance() {
		return distance;
	}
	public void setDistance(Long distance) {
		this.distance = distance;
	}
	public String getCoverImg() {
		return coverImg;
	}
	/**
	 * Unlike the other setters, setCoverImg and setDescription return this so calls can be
	 * chained.
	 */
	public SalePoint setCoverImg(String coverImg) {
		this.coverImg = coverImg;
		return this;
	}
	public String getDescription() {
		return description;
	}
	public SalePoint setDescription(String description) {
		this.description = description;
		return this;
	}


}
