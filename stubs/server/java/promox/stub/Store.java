/*
 * Stand-in for the app's promotions server, written for this project (not the real server).
 * In-memory state, seeded from seed.json, and the JSON views with the keys the app's entity classes read.
 */
package promox.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {

	static final long HOUR = 3600000L;
	// Lock status codes: 1 active (2 = expiring, computed), 3 arranged by the shop, 4 completed, -1 expired, -2 cancelled.
	static final int ACTIVE = 1, EXPIRING = 2, ARRANGED = 3, COMPLETED = 4, EXPIRED = -1, CANCELLED = -2;

	private static final String[] USER_KEYS = {"id", "email", "name", "surname", "advApproval", "regTimestamp", "status", "accountType"};
	private static final String[] SALE_POINT_KEYS = {"id", "businessActId", "name", "addrStreet", "addrZipcode", "addrCity", "addrDistrict",
			"addrRegion", "regTimestamp", "addressLat", "addressLong", "profile", "contactTelephone", "contactCellular", "contactEmail",
			"contactWwwSite", "prefPhoneNo", "logoImg", "coverImg", "description", "status", "statusTimestamp"};
	private static final String[] PROMOTION_KEYS = {"id", "title", "description", "insTimestamp", "startTimestamp", "endTimestamp",
			"stockTotal", "locale", "showPriceOption", "stockPriceFull", "stockPricePromo", "stockDiscountPerc", "stockAvailable", "promoImg"};

	final JSONObject seed;
	final Map<Long, JSONObject> categories = new LinkedHashMap<>(), lockFunctions = new LinkedHashMap<>(), accounts = new LinkedHashMap<>(),
			salePoints = new LinkedHashMap<>(), promotions = new LinkedHashMap<>(), locks = new LinkedHashMap<>();
	/** JWT token and e-mail validation token, each to account id. */
	final Map<String, Long> tokens = new HashMap<>(), validations = new LinkedHashMap<>();
	/** "accountId:promotionId" and "accountId:salePointId". */
	final Set<String> likes = new LinkedHashSet<>(), preferred = new LinkedHashSet<>();
	/** Short code to long URL; push registrations by device id. */
	final Map<String, String> shortUrls = new LinkedHashMap<>();
	final Map<String, JSONObject> pushRegistrations = new HashMap<>();
	final Random random = new Random();
	private long nextId = 1000;

	Store(String seedPath) throws IOException, JSONException {
		seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
		long now = System.currentTimeMillis();
		index(categories, "categories");
		index(lockFunctions, "lockFunctions");
		index(accounts, "accounts");
		index(salePoints, "salePoints");
		index(promotions, "promotions");
		index(locks, "locks");
		for (JSONObject p : promotions.values()) {
			p.put("startTimestamp", now - (long) (p.optDouble("startedHoursAgo", 240) * HOUR));
			p.put("insTimestamp", p.getLong("startTimestamp"));
			p.put("endTimestamp", now + (long) (p.getDouble("expiresInHours") * HOUR));
		}
		for (JSONObject s : salePoints.values()) {
			s.put("statusTimestamp", s.getLong("regTimestamp"));
		}
		for (JSONObject a : accounts.values()) {
			if (a.getInt("accountType") == 2 && !a.has("preferences")) {
				a.put("preferences", defaultPreferences());
			}
			if (a.getInt("status") == 0) {
				validations.put(UUID.randomUUID().toString(), a.getLong("id"));
			}
		}
		for (JSONObject l : locks.values()) {
			long t = now - (long) (l.getDouble("hoursAgo") * HOUR);
			l.put("end", t + seed.getLong("lockMinutes") * 60000L);
			l.put("statusTimestamp", t);
			l.put("statusId", newId());
			if (l.getInt("status") == COMPLETED) {
				l.put("completeTimestamp", t);
			}
		}
		JSONArray a = seed.getJSONArray("likes");
		for (int i = 0; i < a.length(); i++) {
			likes.add(a.getJSONObject(i).getLong("accountId") + ":" + a.getJSONObject(i).getLong("promotionId"));
		}
		a = seed.getJSONArray("preferred");
		for (int i = 0; i < a.length(); i++) {
			preferred.add(a.getJSONObject(i).getLong("accountId") + ":" + a.getJSONObject(i).getLong("salePointId"));
		}
	}

	private void index(Map<Long, JSONObject> map, String key) throws JSONException {
		JSONArray array = seed.getJSONArray(key);
		for (int i = 0; i < array.length(); i++) {
			map.put(array.getJSONObject(i).getLong("id"), array.getJSONObject(i));
		}
	}

	long newId() {
		return nextId++;
	}

	JSONObject defaultPreferences() throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject c : categories.values()) {
			list.put(new JSONObject().put("categoryId", c.getLong("id")).put("category", c.getString("category"))
					.put("preferred", true).put("notify", true));
		}
		return new JSONObject().put("notifyExp", true).put("notifyIns", true).put("notifyRange", 50000).put("noRangeLimit", true)
				.put("categoryList", list);
	}

	/** Merges a partial preferences update into the account's preferences; category entries get their id and name filled in. */
	JSONObject updatePreferences(JSONObject account, JSONObject update) throws JSONException {
		JSONObject prefs = account.getJSONObject("preferences");
		for (Iterator<String> keys = update.keys(); keys.hasNext();) {
			String key = keys.next();
			prefs.put(key, update.get(key));
		}
		JSONArray list = prefs.getJSONArray("categoryList");
		for (int i = 0; i < list.length(); i++) {
			JSONObject c = list.getJSONObject(i);
			long id = c.has("categoryId") ? c.getLong("categoryId") : c.getLong("id");
			c.put("categoryId", id);
			if (c.isNull("category") && categories.containsKey(id)) {
				c.put("category", categories.get(id).getString("category"));
			}
			c.put("preferred", c.optBoolean("preferred", true));
			c.put("notify", c.optBoolean("notify", true));
		}
		return prefs;
	}

	JSONObject accountByEmail(String email) throws JSONException {
		for (JSONObject a : accounts.values()) {
			if (a.getString("email").equalsIgnoreCase(email.trim())) {
				return a;
			}
		}
		return null;
	}

	JSONObject loginData(JSONObject account) throws JSONException {
		String jwt = UUID.randomUUID().toString();
		tokens.put(jwt, account.getLong("id"));
		JSONObject user = user(account);
		if (account.has("preferences")) {
			user.put("preferences", account.getJSONObject("preferences"));
		}
		JSONArray all = new JSONArray();
		for (Long id : categories.keySet()) {
			all.put(id);
		}
		return new JSONObject().put("user", user).put("jwt", jwt).put("allCategoryId", all).put("cloud_name", seed.getString("cloudName"));
	}

	/** Expires active locks whose time is over and gives their stock back. */
	void expireLocks() throws JSONException {
		long now = System.currentTimeMillis();
		for (JSONObject l : locks.values()) {
			if (l.getInt("status") == ACTIVE && l.getLong("end") < now) {
				setLockStatus(l, EXPIRED, l.getLong("end"));
				giveStockBack(l);
			}
		}
	}

	void setLockStatus(JSONObject lock, int status, long time) throws JSONException {
		lock.put("status", status).put("statusTimestamp", time).put("statusId", newId());
	}

	void giveStockBack(JSONObject lock) throws JSONException {
		JSONObject p = promotions.get(lock.getLong("promotionId"));
		p.put("stockAvailable", p.getInt("stockAvailable") + lock.getInt("lockedQty"));
	}

	boolean hasOpenLock(long accountId, long promotionId) throws JSONException {
		for (JSONObject l : locks.values()) {
			int s = l.getInt("status");
			if (l.getLong("accountId") == accountId && l.getLong("promotionId") == promotionId && (s == ACTIVE || s == ARRANGED)) {
				return true;
			}
		}
		return false;
	}

	JSONObject salePointOf(JSONObject promotion) throws JSONException {
		return salePoints.get(promotion.getLong("salePointId"));
	}

	long ownerOf(JSONObject promotion) throws JSONException {
		return salePointOf(promotion).getLong("ownerId");
	}

	/** 1 published, -1 deleted (or its shop deleted), -2 expired. */
	int promotionStatus(JSONObject p) throws JSONException {
		if (salePointOf(p).getInt("status") == -1) {
			return -1;
		}
		return p.getInt("status") == 1 && p.getLong("endTimestamp") < System.currentTimeMillis() ? -2 : p.getInt("status");
	}

	boolean isActive(JSONObject p) throws JSONException {
		return promotionStatus(p) == 1 && p.getLong("startTimestamp") <= System.currentTimeMillis();
	}

	/** Metres between a sale point and the position, or null without a position. */
	static Long distance(JSONObject salePoint, Double lat, Double lng) throws JSONException {
		if (lat == null || lng == null) {
			return null;
		}
		return Math.round(metres(lat, lng, salePoint.getDouble("addressLat"), salePoint.getDouble("addressLong")));
	}

	static double metres(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	JSONObject user(JSONObject account) throws JSONException {
		JSONObject u = new JSONObject(account, USER_KEYS);
		boolean shop = account.getInt("accountType") != 2;
		return u.put(shop ? "ratingAsShop" : "ratingAsCustomer", rating(account.getLong("id"), shop));
	}

	/** Votes and average score: of the shop owner from customers' feedback, or of the customer from shops' feedback. */
	JSONObject rating(long accountId, boolean asShop) throws JSONException {
		int votes = 0, sum = 0;
		for (JSONObject l : locks.values()) {
			long who = asShop ? ownerOf(promotions.get(l.getLong("promotionId"))) : l.getLong("accountId");
			JSONObject feedback = l.optJSONObject(asShop ? "shopFeedback" : "customerFeedback");
			if (who == accountId && feedback != null) {
				votes++;
				sum += feedback.getInt("score");
			}
		}
		return new JSONObject().put("fbackVotes", votes).put("fbackRating", votes == 0 ? 0 : (double) sum / votes);
	}

	JSONObject salePoint(JSONObject s, long accountId, Double lat, Double lng) throws JSONException {
		JSONObject o = new JSONObject(s, SALE_POINT_KEYS);
		Long distance = distance(s, lat, lng);
		if (distance != null) {
			o.put("distance", distance);
		}
		o.put("lockFunction", lockFunctions.get(s.getLong("lockFunctionId")));
		o.put("showPriceOptionList", seed.getJSONArray("showPriceOptions"));
		o.put("extraFields", new JSONObject().put("owner", user(accounts.get(s.getLong("ownerId"))))
				.put("preferred", preferred.contains(accountId + ":" + s.getLong("id"))));
		return o;
	}

	JSONObject promotion(JSONObject p, long accountId, Double lat, Double lng) throws JSONException {
		JSONObject o = new JSONObject(p, PROMOTION_KEYS);
		long id = p.getLong("id"), left = p.getLong("endTimestamp") - System.currentTimeMillis();
		JSONObject s = salePointOf(p);
		o.put("status", promotionStatus(p));
		JSONObject extra = new JSONObject();
		if (left > 0) {
			long minutes = left / 60000;
			extra.put("expirationFormat", minutes / 1440 + ":" + minutes / 60 % 24 + ":" + minutes % 60);
		}
		extra.put("distance", distance(s, lat, lng));
		o.put("extraFields", extra);
		o.put("locked", hasOpenLock(accountId, id));
		o.put("liked", likes.contains(accountId + ":" + id));
		o.put("owner", user(accounts.get(s.getLong("ownerId"))));
		o.put("salePoint", salePoint(s, accountId, lat, lng));
		JSONObject category = categories.get(p.getLong("categoryId"));
		o.put("categoryObj", category);
		JSONArray options = category.getJSONArray("priceOptionList");
		for (int i = 0; i < options.length(); i++) {
			if (options.getJSONObject(i).getLong("id") == p.getLong("priceOptionId")) {
				o.put("priceOptionObj", options.getJSONObject(i));
			}
		}
		return o;
	}

	JSONObject lock(JSONObject l, Double lat, Double lng) throws JSONException {
		JSONObject o = new JSONObject(l, new String[] {"id", "lockedQty", "couponCode", "completeTimestamp", "customerFeedback", "shopFeedback"});
		long accountId = l.getLong("accountId");
		int status = l.getInt("status");
		if (status == ACTIVE) {
			if (l.getLong("end") - System.currentTimeMillis() <= seed.getLong("expiringMinutes") * 60000L) {
				status = EXPIRING;
			}
			o.put("lockEndTimestamp", l.getLong("end"));
		}
		o.put("promotion", promotion(promotions.get(l.getLong("promotionId")), accountId, lat, lng));
		o.put("owner", user(accounts.get(accountId)));
		o.put("status", new JSONObject().put("id", l.getLong("statusId")).put("lockId", l.getLong("id"))
				.put("statusTimestamp", l.getLong("statusTimestamp")).put("status", status));
		return o;
	}

	/** A customer's rating of a shop, as the app's Feedback entity reads it. */
	JSONObject feedback(JSONObject l) throws JSONException {
		JSONObject f = l.getJSONObject("shopFeedback");
		return new JSONObject().put("id", l.getLong("id")).put("lockId", l.getLong("id")).put("score", f.getInt("score"))
				.put("note", f.getString("note")).put("insTimestamp", f.optLong("insTimestamp", l.getLong("statusTimestamp")))
				.put("promotionTitle", promotions.get(l.getLong("promotionId")).getString("title"));
	}
}
