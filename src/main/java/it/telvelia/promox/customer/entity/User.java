/*
 * Holds a user account and its feedback ratings, filled from a JSON object by fromJSON; SalePoint
 * uses it for the owner found under extraFields. Identity, status and account fields are required,
 * and name and surname are optional. The shop rating and the customer rating each come from an
 * optional nested object with fbackVotes and fbackRating. password is never set by fromJSON and
 * changes only through setPassword.
 */
package it.telvelia.promox.customer.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends GenericEntityJson {



	private static final long serialVersionUID = 4422340027439316230L;
	private long id;
	private String email;
	private String password;
	private String name;
	private String surname;
	private boolean advApproval;
	private long regTimestamp;
	private int status;
	private long fbackVotesAsShop;
	/**
	 * Keeps its previous value, 0.0 on a new instance, whenever the shop vote count is zero.
	 */
	private double fbackRatingAsShop;
	private long fbackVotesAsCustomer;
	private double fbackRatingAsCustomer;
	private int accountType;
	/**
	 * id, email, advApproval, regTimestamp, status and accountType are required keys, so a missing
	 * one throws JSONException and the fields already set stay set.
	 */
	@Override
	public void fromJSON(JSONObject jsonObject) throws JSONException {
		setId(jsonObject.getLong("id"));
		setEmail(jsonObject.getString("email"));
		if(!jsonObject.isNull("name"))
			setName(jsonObject.getString("name"));
		if(!jsonObject.isNull("surname"))
			setSurname(jsonObject.getString("surname"));
		setAdvApproval(jsonObject.getBoolean("advApproval"));
		setRegTimestamp(jsonObject.getLong("regTimestamp"));
		setStatus(jsonObject.getInt("status"));
		setAccountType(jsonObject.getInt("accountType"));
		// Votes are stored before the check because the condition reads the field just set. With
		// fbackVotes 0, fbackRating is not read even if present, so a new User reports 0.0. With
		// 12 votes the rating must be present or parsing throws.
		if (!jsonObject.isNull("ratingAsShop")) {
			JSONObject ratingAsShop = jsonObject.getJSONObject("ratingAsShop");
			setFbackVotesAsShop(ratingAsShop.getLong("fbackVotes"));
			if (fbackVotesAsShop > 0)
				setFbackRatingAsShop(ratingAsShop.getDouble("fbackRating"));
		}
		// Same rule as the shop rating, applied to the customer-side votes and rating.
		if (!jsonObject.isNull("ratingAsCustomer")) {
			JSONObject ratingAsCustomer = jsonObject
					.getJSONObject("ratingAsCustomer");
			setFbackVotesAsCustomer(ratingAsCustomer.getLong("fbackVotes"));
			if (fbackVotesAsCustomer > 0)
				setFbackRatingAsCustomer(ratingAsCustomer
						.getDouble("fbackRating"));
		}

	}

	@Override
	public JSONObject toJSON() throws JSONException {
		return null;
	}


	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSurname() {
		return surname;
	}
	public boolean isAdvApproval() {
		return advApproval;
	}
	public void setAdvApproval(boolean advApproval) {
		this.advApproval = advApproval;
	}
	public void setSurname(String surname) {
		this.surname = surname;
	}
	public long getRegTimestamp() {
		return regTimestamp;
	}
	public void setRegTimestamp(long regTimestamp) {
		this.regTimestamp = regTimestamp;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public long getFbackVotesAsShop() {
		return fbackVotesAsShop;
	}
	public void setFbackVotesAsShop(long fbackVotesAsShop) {
		this.fbackVotesAsShop = fbackVotesAsShop;
	}
	public double getFbackRatingAsShop() {
		return fbackRatingAsShop;
	}
	public void setFbackRatingAsShop(double fbackRatingAsShop) {
		this.fbackRatingAsShop = fbackRatingAsShop;
	}
	public long getFbackVotesAsCustomer() {
		return fbackVotesAsCustomer;
	}
	public void setFbackVotesAsCustomer(long fbackVotesAsCustomer) {
		this.fbackVotesAsCustomer = fbackVotesAsCustomer;
	}
	public double getFbackRatingAsCustomer() {
		return fbackRatingAsCustomer;
	}
	public void setFbackRatingAsCustomer(double fbackRatingAsCustomer) {
		this.fbackRatingAsCustomer = fbackRatingAsCustomer;
	}

	public int getAccountType() {
		return accountType;
	}

	public void setAccountType(int accountType) {
		this.accountType = accountType;
	}    
	
}
