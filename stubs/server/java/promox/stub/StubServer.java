/*
 * Stand-in for the app's promotions server, written for this project (not the real server).
 * Serves the REST API the app calls (any version prefix: /1_1, /1_2 or none), the static pages under /static
 * and short links under /s/. Every answer is HTTP 200 with the JSON envelope {status, data, details}, except while
 * unavailable is set, when every request gets HTTP 503 (a server that is down for a while).
 * Usage: java promox.stub.StubServer [port]   (default 8642; seed file: system property promox.stub.seed)
 */
package promox.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StubServer {

	private static final int SALE_POINT_PREMIUM = 2;
	private static final String EMAIL_PATTERN = ".+@.+\\.[a-z]+";
	/** Calls that need the JWT-Auth token of a logged-in account. */
	private static final Set<String> PRIVATE_ROUTES = new HashSet<>(Arrays.asList("/accounts/update", "/accounts/preferences/update",
			"/accounts/preferences/getByAccountId", "/salepoints/preferred/getAll", "/salepoints/preferred/add", "/salepoints/preferred/remove",
			"/promotions/setLike", "/promotions/removeLike", "/likes/promotions/getByUserId", "/locks/setLock", "/locks/renewLock",
			"/locks/cancel", "/locks/getById", "/locks/getByUserId", "/transactions/history", "/feedbacks/pendingFeedbackAsCustomer",
			"/feedbacks/setFeedbackAsCustomer"));

	private final HttpServer http;
	private final Store store;
	private final String base;
	private final Path staticDir;
	/** While true, every request is answered HTTP 503 Service Unavailable. */
	public volatile boolean unavailable;

	private StubServer(int port) throws IOException, JSONException {
		Path seed = Paths.get(System.getProperty("promox.stub.seed", "stubs/server/seed.json"));
		store = new Store(seed.toString());
		staticDir = seed.toAbsolutePath().getParent().resolve("static");
		base = "http://localhost:" + port;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
	}

	public static StubServer start(int port) throws IOException, JSONException {
		StubServer server = new StubServer(port);
		server.http.start();
		for (Map.Entry<String, Long> v : server.store.validations.entrySet()) {
			server.printValidationLink(v.getKey(), v.getValue());
		}
		return server;
	}

	public void stop() {
		http.stop(0);
	}

	/** The push registration stored for a device ({regId, pushService, userId}), or null. */
	public JSONObject pushRegistration(String deviceId) {
		synchronized (store) {
			return store.pushRegistrations.get(deviceId);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		StubServer server = start(port);
		System.out.println("Stub promotions server listening on " + server.base + " (API " + server.base + "/1_1, static " + server.base + "/static)");
	}

	/** One request: its query and form parameters (first value wins), its JSON body and its JWT-Auth token. */
	static final class Request {
		final Map<String, String> params = new HashMap<>();
		JSONObject json = new JSONObject();
		final String token;

		Request(HttpExchange ex) throws IOException, JSONException {
			parse(ex.getRequestURI().getRawQuery());
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = ex.getRequestBody()) {
				in.transferTo(body);
			}
			String text = body.toString(StandardCharsets.UTF_8.name()), type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.contains("json") && !text.trim().isEmpty()) {
				json = new JSONObject(text);
			} else {
				parse(text);
			}
			token = ex.getRequestHeaders().getFirst("JWT-Auth");
		}

		private void parse(String query) throws IOException {
			if (query == null || query.isEmpty()) {
				return;
			}
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				params.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}

		String str(String key) {
			return params.containsKey(key) ? params.get(key) : json.optString(key, null);
		}

		long num(String key, long otherwise) {
			String value = str(key);
			return value == null || value.trim().isEmpty() ? otherwise : (long) Double.parseDouble(value.trim());
		}

		Double dbl(String key) {
			String value = str(key);
			return value == null || value.trim().isEmpty() ? null : Double.valueOf(value.trim());
		}

		Set<Long> ids(String key) {
			String value = str(key);
			if (value == null || value.trim().isEmpty()) {
				return null;
			}
			Set<Long> ids = new HashSet<>();
			for (String id : value.split(",")) {
				if (!id.trim().isEmpty()) {
					ids.add(Long.valueOf(id.trim()));
				}
			}
			return ids;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (unavailable) {
			send(ex, 503, "text/plain; charset=UTF-8", "unavailable".getBytes(StandardCharsets.UTF_8));
			return;
		}
		try {
			if (path.startsWith("/static/")) {
				Path file = staticDir.resolve(path.substring("/static/".length())).normalize();
				if (Files.isRegularFile(file)) {
					send(ex, 200, path.endsWith(".html") ? "text/html; charset=UTF-8" : "application/octet-stream", Files.readAllBytes(file));
				} else {
					send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
				}
				return;
			}
			if (path.startsWith("/s/") && store.shortUrls.containsKey(path.substring(3))) {
				ex.getResponseHeaders().set("Location", store.shortUrls.get(path.substring(3)));
				send(ex, 302, "text/plain; charset=UTF-8", new byte[0]);
				return;
			}
			JSONObject answer;
			synchronized (store) {
				store.expireLocks();
				answer = answer(path.replaceFirst("^/\\d+_\\d+(?=/)", ""), new Request(ex));
			}
			if (answer == null) {
				send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 200, "application/json; charset=UTF-8", ("{\"status\":\"KO\",\"data\":null,\"details\":" + JSONObject.quote(String.valueOf(e)) + "}")
					.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static JSONObject reply(String status, Object data, String details) throws JSONException {
		return new JSONObject().put("status", status).put("data", data == null ? JSONObject.NULL : data).put("details", details);
	}

	private static JSONObject ok(Object data, String details) throws JSONException {
		return reply("OK", data, details);
	}

	private static JSONObject list(List<JSONObject> items, Request r, String emptyText) throws JSONException {
		int from = 0, size = items.size();
		String page = r.str("page");
		if (page != null && page.contains(",")) {
			size = Integer.parseInt(page.split(",")[1].trim());
			from = (Integer.parseInt(page.split(",")[0].trim()) - 1) * size;
		}
		JSONArray data = new JSONArray();
		for (int i = Math.max(0, from); i < Math.min(items.size(), from + size); i++) {
			data.put(items.get(i));
		}
		return ok(data, data.length() == 0 ? emptyText : "");
	}

	/** Ascending by a number at the given key path; missing values last. */
	private static Comparator<JSONObject> by(String... path) {
		return Comparator.comparingLong(o -> {
			JSONObject inner = path.length > 1 ? o.optJSONObject(path[0]) : o;
			return inner == null ? Long.MAX_VALUE : inner.optLong(path[path.length - 1], Long.MAX_VALUE);
		});
	}

	/** The account the JWT-Auth token was issued to; null for no, empty, "null" or logged-out tokens. */
	private JSONObject caller(Request r) {
		Long id = r.token == null ? null : store.tokens.get(r.token);
		return id == null ? null : store.accounts.get(id);
	}

	private static long idOf(JSONObject account) {
		return account == null ? -1 : account.optLong("id", -1);
	}

	private void printValidationLink(String token, long accountId) {
		System.out.println("[stub server] validation link for " + store.accounts.get(accountId).optString("email") + ": "
				+ base + "/1_1/accounts/validate?token=" + token);
	}

	private static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private String newCode(int length) {
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder code = new StringBuilder();
		while (code.length() < length) {
			code.append(chars.charAt(store.random.nextInt(chars.length())));
		}
		return code.toString();
	}

	private JSONObject answer(String route, Request r) throws Exception {
		JSONObject me = caller(r);
		long myId = idOf(me);
		Double lat = r.dbl("pLat"), lng = r.dbl("pLong");
		long now = System.currentTimeMillis();
		switch (route) {
		case "/categories/getAllCategories":
			return ok(new JSONArray(store.categories.values()), "");
		case "/cloudinary/getCloudName":
			return ok(new JSONObject().put("cloud_name", store.seed.getString("cloudName")), "");
		case "/utils/geoloc/point": {
			JSONObject nearest = null;
			JSONArray places = store.seed.getJSONArray("places");
			for (int i = 0; i < places.length(); i++) {
				JSONObject p = places.getJSONObject(i);
				if (nearest == null || Store.metres(r.dbl("lat"), r.dbl("lon"), p.getDouble("lat"), p.getDouble("lng"))
						< Store.metres(r.dbl("lat"), r.dbl("lon"), nearest.getDouble("lat"), nearest.getDouble("lng"))) {
					nearest = p;
				}
			}
			return ok(new JSONObject().put("city", nearest.getString("city")).put("district", nearest.getString("district")), "");
		}
		case "/urlShortener": {
			String url = r.str("url"), code = null;
			for (Map.Entry<String, String> e : store.shortUrls.entrySet()) {
				if (e.getValue().equals(url)) {
					code = e.getKey();
				}
			}
			if (code == null) {
				code = newCode(6);
				store.shortUrls.put(code, url);
			}
			return ok(new JSONObject().put("id", base + "/s/" + code), "");
		}
		case "/push/registration": {
			store.pushRegistrations.put(r.str("deviceId"), new JSONObject().put("regId", r.str("regId"))
					.put("pushService", r.str("pushService")).put("userId", r.num("userId", -1)));
			System.out.println("[stub server] push registration of user " + r.str("userId") + ", device " + r.str("deviceId") + ": " + r.str("regId"));
			return ok("registered", "");
		}

		// accounts
		case "/accounts/login": {
			JSONObject a = store.accountByEmail(r.str("email"));
			if (a == null || !r.str("password").equalsIgnoreCase(a.optString("password", ""))) {
				return reply("ERROR_CREDENTIALS_INVALID", null, "wrong e-mail or password");
			}
			if (a.getInt("status") == 0) {
				return reply("ERROR_ACCOUNT_NOT_VALIDATED", null, "account not validated yet");
			}
			return ok(store.loginData(a), "");
		}
		case "/accounts/access/facebook": {
			JSONObject a = null;
			for (JSONObject account : store.accounts.values()) {
				if (r.str("facebookId").equals(account.optString("facebookId"))) {
					a = account;
				}
			}
			if (a == null && r.str("email") != null) {
				a = store.accountByEmail(r.str("email"));
				if (a != null && a.getInt("status") == 0) {
					return reply("ERROR_ACCOUNT_NOT_VALIDATED", null, "account not validated yet");
				}
			}
			if (a == null) {
				if (r.str("email") == null || !r.str("email").trim().matches(EMAIL_PATTERN)) {
					return reply("ERROR_EMAIL_INVALID_ADDRESS", null, "invalid e-mail address");
				}
				a = new JSONObject().put("id", store.newId()).put("email", r.str("email").trim()).put("name", r.json.optString("name", null))
						.put("surname", r.json.optString("surname", null)).put("advApproval", r.json.optBoolean("advApproval", false))
						.put("regTimestamp", now).put("status", 1).put("accountType", 2).put("preferences", store.defaultPreferences());
				store.accounts.put(a.getLong("id"), a);
			}
			a.put("facebookId", r.str("facebookId")).put("status", 1);
			return ok(store.loginData(a), "");
		}
		case "/accounts/signup": {
			String email = r.str("email") == null ? "" : r.str("email").trim();
			if (!email.matches(EMAIL_PATTERN)) {
				return reply("ERROR_EMAIL_INVALID_ADDRESS", null, "invalid e-mail address");
			}
			if (store.accountByEmail(email) != null) {
				return reply("ERROR_EMAIL_DUPLICATION", null, "e-mail already registered");
			}
			JSONObject a = new JSONObject().put("id", store.newId()).put("email", email).put("password", r.str("password"))
					.put("name", r.json.optString("name", null)).put("surname", r.json.optString("surname", null))
					.put("advApproval", r.json.optBoolean("advApproval", false)).put("regTimestamp", now).put("status", 0).put("accountType", 2)
					.put("preferences", store.defaultPreferences());
			store.accounts.put(a.getLong("id"), a);
			String token = java.util.UUID.randomUUID().toString();
			store.validations.put(token, a.getLong("id"));
			printValidationLink(token, a.getLong("id"));
			return ok(store.user(a), "validation link sent");
		}
		case "/accounts/validate": {
			Long id = store.validations.remove(r.str("token"));
			if (id == null) {
				return reply("KO", null, "unknown or used validation token");
			}
			store.accounts.get(id).put("status", 1);
			return ok(store.accounts.get(id).getString("email"), "account validated");
		}
		case "/accounts/resendValidationLink": {
			String email = r.str("email") == null ? "" : r.str("email").trim();
			JSONObject a = store.accountByEmail(email);
			if (!email.matches(EMAIL_PATTERN)) {
				return reply("ERROR_EMAIL_INVALID_ADDRESS", null, "invalid e-mail address");
			}
			if (a == null || a.getInt("status") != 0) {
				return reply("ERROR_ACCOUNT_INVALID_STATE", null, "no account waiting for validation");
			}
			for (Map.Entry<String, Long> v : store.validations.entrySet()) {
				if (v.getValue() == a.getLong("id")) {
					printValidationLink(v.getKey(), v.getValue());
				}
			}
			return ok(email, "validation link sent");
		}
		case "/accounts/password/reset": {
			String email = r.str("email") == null ? "" : r.str("email").trim();
			JSONObject a = store.accountByEmail(email);
			if (!email.matches(EMAIL_PATTERN)) {
				return reply("ERROR_EMAIL_INVALID_ADDRESS", null, "invalid e-mail address");
			}
			if (a == null || (r.str("oldPassword") != null && !r.str("oldPassword").equalsIgnoreCase(a.optString("password", "")))) {
				return reply("ERROR_CREDENTIALS_INVALID", null, "wrong e-mail or password");
			}
			if (a.getInt("status") != 1 || !a.has("password")) {
				return reply("ERROR_ACCOUNT_INVALID_STATE", null, "password can't be reset for this account");
			}
			if (r.str("newPassword") != null) {
				a.put("password", r.str("newPassword"));
				return ok(null, "password changed");
			}
			String password = newCode(8).toLowerCase();
			a.put("password", md5(password));
			System.out.println("[stub server] new password for " + email + ": " + password);
			return ok(null, "new password sent");
		}
		case "/accounts/logout":
			store.tokens.remove(r.token);
			store.pushRegistrations.remove(r.str("deviceId"));
			return ok("logged out", "");

		// promotions
		case "/promotions/getPromotions":
		case "/promotions/getPromotionsUserLockOn": {
			long range = r.num("range", 0), hours = r.num("maxExpTimestamp", 0);
			Set<Long> categories = r.ids("categoryIdList");
			String keywords = r.str("keywordList") == null ? "" : r.str("keywordList").toLowerCase();
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject p : store.promotions.values()) {
				Long distance = Store.distance(store.salePointOf(p), lat, lng);
				String text = (p.getString("title") + " " + p.getString("description")).toLowerCase();
				boolean match = store.isActive(p) && (range <= 0 || distance == null || distance <= range)
						&& (categories == null || categories.contains(p.getLong("categoryId")))
						&& (hours <= 0 || p.getLong("endTimestamp") <= now + hours * Store.HOUR);
				for (String word : keywords.split(",")) {
					match &= text.contains(word.trim());
				}
				if (match) {
					found.add(store.promotion(p, myId, lat, lng));
				}
			}
			found.sort(by("extraFields", "distance"));
			return list(found, r, "Nessuna promozione trovata con i criteri scelti.");
		}
		case "/promotions/getDetails":
		case "/promotions/getById": {
			JSONObject p = store.promotions.get(r.num("id", -1));
			return p == null ? reply("KO", null, "promotion not found") : ok(store.promotion(p, myId, lat, lng), "");
		}
		case "/promotions/customer/getBySalePointId": {
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject p : store.promotions.values()) {
				if (p.getLong("salePointId") == r.num("salePointId", -1) && store.isActive(p)) {
					found.add(store.promotion(p, myId, lat, lng));
				}
			}
			found.sort(Comparator.comparingLong(o -> o.optLong("endTimestamp")));
			return list(found, r, "Nessuna promozione attiva per questo negozio.");
		}

		// shops
		case "/salepoints/getByRange": {
			long range = r.num("range", 0);
			Set<Long> categories = r.ids("categoryIdList");
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject s : store.salePoints.values()) {
				Long distance = Store.distance(s, lat, lng);
				boolean inCategories = categories == null;
				for (JSONObject p : store.promotions.values()) {
					if (!inCategories && p.getLong("salePointId") == s.getLong("id") && store.isActive(p)) {
						inCategories = categories.contains(p.getLong("categoryId"));
					}
				}
				if (s.getInt("status") != -1 && (range <= 0 || distance == null || distance <= range) && inCategories
						&& (!"true".equals(r.str("onlyPremium")) || s.getInt("profile") == SALE_POINT_PREMIUM)) {
					found.add(store.salePoint(s, myId, lat, lng));
				}
			}
			found.sort(by("distance"));
			return list(found, r, "Nessun negozio trovato nella zona.");
		}
		case "/salepoints/getDetails": {
			JSONObject s = store.salePoints.get(r.num("id", -1));
			return s == null ? reply("KO", null, "sale point not found") : ok(store.salePoint(s, myId, lat, lng), "");
		}
		case "/salepoints/ibeacon/getByIBeaconId":
			for (JSONObject s : store.salePoints.values()) {
				if (s.getInt("status") != -1 && s.getString("iBeaconId").equals(r.str("iBeaconId"))) {
					return ok(new JSONObject().put("salePointId", s.getLong("id")).put("iBeaconMessage", s.getString("iBeaconMessage")), "");
				}
			}
			return reply("KO", null, "no sale point with this beacon");
		case "/feedbacks/getShopFeedback": {
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject l : store.locks.values()) {
				if (l.has("shopFeedback") && store.ownerOf(store.promotions.get(l.getLong("promotionId"))) == r.num("userId", -1)) {
					found.add(store.feedback(l));
				}
			}
			found.sort(by("insTimestamp").reversed());
			return list(found, r, "Nessun feedback ricevuto.");
		}
		}

		// Everything below needs a logged-in caller.
		if (!PRIVATE_ROUTES.contains(route)) {
			return null;
		}
		if (me == null) {
			return reply("KO", null, "not logged in");
		}
		switch (route) {
		case "/accounts/update":
			me.put("advApproval", r.json.getJSONObject("account").getBoolean("advApproval"));
			return ok(store.user(me), "account updated");
		case "/accounts/preferences/update":
			return ok(store.updatePreferences(me, r.json.getJSONObject("preferences")), "preferences saved");
		case "/accounts/preferences/getByAccountId":
			return ok(me.getJSONObject("preferences"), "");
		case "/salepoints/preferred/getAll": {
			List<JSONObject> found = new ArrayList<>();
			for (String key : store.preferred) {
				if (key.startsWith(myId + ":")) {
					found.add(store.salePoint(store.salePoints.get(Long.valueOf(key.split(":")[1])), myId, lat, lng));
				}
			}
			return list(found, r, "Nessun negozio preferito.");
		}
		case "/salepoints/preferred/add":
		case "/salepoints/preferred/remove": {
			long id = r.json.getLong("salePointId");
			if (!store.salePoints.containsKey(id)) {
				return reply("KO", null, "sale point not found");
			}
			if (route.endsWith("add")) {
				store.preferred.add(myId + ":" + id);
			} else {
				store.preferred.remove(myId + ":" + id);
			}
			return ok(null, route.endsWith("add") ? "sale point added to preferred" : "sale point removed from preferred");
		}
		case "/promotions/setLike":
		case "/promotions/removeLike": {
			long id = r.json.getLong("promotionId");
			if (!store.promotions.containsKey(id)) {
				return reply("KO", null, "promotion not found");
			}
			if (route.endsWith("setLike")) {
				store.likes.add(myId + ":" + id);
			} else {
				store.likes.remove(myId + ":" + id);
			}
			return ok(null, route.endsWith("setLike") ? "like set" : "like removed");
		}
		case "/likes/promotions/getByUserId": {
			List<JSONObject> found = new ArrayList<>();
			for (String key : store.likes) {
				if (key.startsWith(myId + ":")) {
					found.add(store.promotion(store.promotions.get(Long.valueOf(key.split(":")[1])), myId, lat, lng));
				}
			}
			found.sort(by("extraFields", "distance"));
			return list(found, r, "Nessuna offerta preferita.");
		}

		// locks
		case "/locks/setLock": {
			JSONObject p = store.promotions.get(r.num("promotionId", -1));
			long qty = r.num("stockQty", 1);
			if (p == null || store.promotionStatus(p) == -1) {
				return reply("ERROR_PROMOTION_DELETED", null, "promotion deleted");
			}
			if (!store.isActive(p)) {
				return reply("ERROR_PROMOTION_EXPIRED", null, "promotion expired");
			}
			int available = p.getInt("stockAvailable");
			if (available <= 0) {
				return reply("ERROR_NO_STOCK_AVAILABLE", null, "no stock available");
			}
			if (qty > available) {
				return reply("ERROR_EXCEED_STOCK_AVAILABILITY", null, new JSONObject().put("maxAvailable", available).toString());
			}
			if (qty < 1) {
				return reply("KO", null, "quantity must be at least 1");
			}
			p.put("stockAvailable", available - qty);
			JSONObject l = new JSONObject().put("id", store.newId()).put("accountId", myId).put("promotionId", p.getLong("id"))
					.put("lockedQty", qty).put("couponCode", newCode(8)).put("end", now + store.seed.getLong("lockMinutes") * 60000L);
			store.setLockStatus(l, Store.ACTIVE, now);
			store.locks.put(l.getLong("id"), l);
			return ok(store.lock(l, null, null), "lock created");
		}
		case "/locks/renewLock":
		case "/locks/cancel":
		case "/locks/getById": {
			JSONObject l = store.locks.get(r.num(route.endsWith("cancel") ? "lockId" : "id", -1));
			if (l == null || l.getLong("accountId") != myId) {
				return reply("KO", null, "lock not found");
			}
			if (route.endsWith("getById")) {
				return ok(store.lock(l, lat, lng), "");
			}
			int status = l.getInt("status");
			if (status == Store.ARRANGED || status == Store.COMPLETED) {
				return reply(status == Store.ARRANGED ? "ERROR_TRANSACTION_ARRANGED" : "ERROR_TRANSACTION_COMPLETE", null, "transaction already handled by the shop");
			}
			if (status != Store.ACTIVE) {
				return reply("ERROR_LOCK_EXPIRED", null, "lock no longer active");
			}
			if (route.endsWith("cancel")) {
				store.setLockStatus(l, Store.CANCELLED, now);
				store.giveStockBack(l);
				return ok(store.lock(l, null, null), "lock cancelled");
			}
			l.put("end", now + store.seed.getLong("lockMinutes") * 60000L);
			store.setLockStatus(l, Store.ACTIVE, now);
			return ok(store.lock(l, null, null), "lock renewed");
		}
		case "/locks/getByUserId":
		case "/transactions/history":
		case "/feedbacks/pendingFeedbackAsCustomer": {
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject l : store.locks.values()) {
				int status = l.getInt("status");
				boolean match = route.startsWith("/locks") ? status == Store.ACTIVE || status == Store.ARRANGED
						: status == Store.COMPLETED && (route.startsWith("/transactions") || !l.has("shopFeedback"));
				if (l.getLong("accountId") == myId && match) {
					found.add(store.lock(l, lat, lng));
				}
			}
			found.sort(by("status", "statusTimestamp").reversed());
			return list(found, r, "Nessun risultato.");
		}

		// feedback
		case "/feedbacks/setFeedbackAsCustomer": {
			JSONObject l = store.locks.get(r.num("id", r.json.optLong("lockId", -1)));
			if (l == null || l.getLong("accountId") != myId || l.getInt("status") != Store.COMPLETED) {
				return reply("KO", null, "no completed purchase with this id");
			}
			if (l.has("shopFeedback")) {
				return reply("KO", null, "feedback already sent");
			}
			l.put("shopFeedback", new JSONObject().put("score", r.json.getInt("score")).put("note", r.json.optString("note", ""))
					.put("insTimestamp", now));
			return ok(store.lock(l, null, null), "feedback saved");
		}
		default:
			return null;
		}
	}
}
