/**
 * Stand-in for the app's backend server: a small HTTP server (the JDK's com.sun.net.httpserver) on
 * the loopback address and a free port. It serves every request of the app from the catalogue,
 * affiliates and users data files on the class path (/server/catalogue.json,
 * /server/affiliates.json, /server/users.json), keeps each user's state while it runs, signs users
 * in through a plain HTML form that hands a token back to the app's scheme, and computes every
 * answer from its data and the request. No user is a subscriber unless a test calls setSubscriber.
 */
package com.taldelin.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

public final class StubServer {
	private static final long TOKEN_LIFETIME = 24 * 3600 * 1000L;
	private static final int MAX_DEVICES = 3;
	private final HttpServer server;
	private final Catalogue catalogue;
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	/** Sign-in token to {user name, expiry in epoch milliseconds}. */
	private final Map<String, String[]> tokens = new HashMap<>();
	/** The sign-in tokens of the devices that paired: a device is known by the token it signed in with. */
	private final Set<String> pairedTokens = new HashSet<>();
	private final Account guest;
	private final JSONArray affiliates;
	private int streams;

	private StubServer() throws IOException, JSONException {
		catalogue = new Catalogue(new JSONObject(resource("/server/catalogue.json")));
		JSONArray users = new JSONArray(resource("/server/users.json"));
		for (int i = 0; i < users.length(); i++) {
			accounts.put(users.getJSONObject(i).getString("userName"), new Account(users.getJSONObject(i)));
		}
		// The guest holds the clock offset of requests without a valid token, one offset shared by
		// all of them.
		guest = new Account(new JSONObject("{watchlist:[],seriesPasses:[],bookmarks:{},ratings:{}}"));
		affiliates = new JSONArray(resource("/server/affiliates.json"));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a server on the loopback address and a free port. */
	public static StubServer start() throws IOException, JSONException {
		return new StubServer();
	}

	/** The address to set as the app's base URL. */
	public String getBaseUrl() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Gives or takes a user's subscription; only tests call this. */
	public synchronized void setSubscriber(String userName, boolean subscriber) {
		accounts.get(userName).subscriber = subscriber;
	}

	/** Runs the server until the process ends and prints its base URL. */
	public static void main(String[] args) throws Exception {
		System.out.println(start().getBaseUrl());
	}

	/**
	 * synchronized makes requests run one at a time, so the maps, accounts and stream counter
	 * change one request at a time.
	 */
	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> params = params(exchange);
			String path = exchange.getRequestURI().getPath();
			// URLs in answers are built on the Host header, so they point at the address the
			// client itself used.
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
			boolean post = "POST".equals(exchange.getRequestMethod());
			Account account = account(exchange.getRequestHeaders().getFirst("Authorization"));
			if (path.equals("/navigation")) {
				json(exchange, new JSONObject().put("navigation", catalogue.navigation(base)).put("affiliates", affiliates(base))
						.put("values", catalogue.values()));
			} else if (path.equals("/home")) {
				json(exchange, new JSONObject().put("features", catalogue.cards(catalogue.home(), base)));
			} else if (path.equals("/content")) {
				found(exchange, catalogue.category(params.get("category"), base), "Unknown category: " + params.get("category"));
			} else if (path.equals("/search")) {
				json(exchange, new JSONObject().put("features", catalogue.cards(catalogue.search(params.get("term")), base)));
			} else if (path.equals("/packages")) {
				json(exchange, new JSONObject().put("sections", catalogue.sections(catalogue.packages(), base)));
			} else if (path.equals("/series")) {
				JSONArray seasons = catalogue.seasons(params.get("tkey"), params.get("category"), base);
				found(exchange, seasons == null ? null : new JSONObject().put("features", seasons)
						.put("shareInfo", new JSONObject().put("shareable", true)), "Unknown title: " + params.get("tkey"));
			} else if (path.startsWith("/product/")) {
				String key = path.substring("/product/".length());
				// A video's key (the last-played tile carries one) names the title it belongs to.
				key = catalogue.video(key) != null ? catalogue.video(key)[0] : key;
				JSONObject product = catalogue.product(key, base);
				// A signed-in user's product carries their bookmark of its offering.
				found(exchange, product == null || account == null ? product
						: product.put("bookmarkSeconds", account.bookmark(product.getString("offeringId"))), "Unknown title: " + key);
			} else if (path.equals("/page")) {
				String html = catalogue.page(params.get("node"));
				send(exchange, html == null ? 404 : 200, "text/html", html == null ? "Unknown page" : html);
			} else if (path.startsWith("/images/")) {
				image(exchange, path);
			} else if (path.equals("/video")) {
				String token = exchange.getRequestHeaders().getFirst("Authorization");
				// A device counts as paired only when its exact Authorization token was passed to
				// /pair-device.
				json(exchange, video(account, pairedTokens.contains(token), params.get("videoTkey"), params.get("fmt"), base));
			} else if (path.equals("/signin")) {
				signIn(exchange, post, params);
			} else if (path.equals("/signout")) {
				tokens.remove(exchange.getRequestHeaders().getFirst("Authorization"));
				send(exchange, 200, "text/plain", "OK");
			} else if (path.equals("/account")) {
				json(exchange, account == null ? new JSONObject().put("error", "Not signed in") : profile(account));
			} else if (path.equals("/server-offset")) {
				offset(exchange, account == null ? guest : account, params.get("offsetHours"));
			} else if (account == null) {
				send(exchange, 401, "text/plain", "Not signed in");
			} else {
				user(exchange, path, post, account, params, base);
			}
		} catch (JSONException | RuntimeException e) {
			// JSON and runtime failures, such as a null lookup on unknown input, become a 500 with
			// the exception text; IOException propagates.
			send(exchange, 500, "text/plain", String.valueOf(e));
		}
	}

	/** The requests that need a signed-in user. */
	private void user(HttpExchange exchange, String path, boolean post, Account account, Map<String, String> params,
			String base) throws IOException, JSONException {
		String key = params.get("tkey");
		switch (path) {
		case "/session":
			account.sessionToken = UUID.randomUUID().toString();
			json(exchange, new JSONObject().put("sessionToken", account.sessionToken).put("serverTime", serverTime(account)));
			break;
		case "/config":
			json(exchange, new JSONObject().put("result", account.subscriber ? "success" : "not subscribed"));
			break;
		case "/watchlist":
			json(exchange, post ? updateWatchlist(account, params.get("opType"), key) : watchlist(account, base));
			break;
		case "/parental":
			json(exchange, saveParental(account, params));
			break;
		case "/parental/reminder":
			json(exchange, account.pin.length() == 0 ? status("ERROR", "30-45", "No parental PIN is set for this account.")
					: account.user.optString("email").length() == 0
							? status("ERROR", "30-47", "This account has no e-mail address.") : status("OK", null, null));
			break;
		case "/series-pass":
			json(exchange, post ? updateSeriesPass(account, params.get("opType"), key) : seriesPasses(account));
			break;
		case "/stream-info":
			json(exchange, new JSONObject().put("data", "closed " + account.openStreams + " stream(s)"));
			account.openStreams = 0;
			break;
		case "/playback-state":
			json(exchange, new JSONObject().put("data", "streams=" + account.openStreams + ",bookmarks="
					+ account.bookmarks.size() + ",events=" + account.events));
			break;
		case "/bookmark":
			json(exchange, post ? saveBookmark(account, key, params.get("position"))
					: new JSONObject().put("position", account.bookmark(key)));
			break;
		case "/bi-event":
			account.events++;
			json(exchange, new JSONObject().put("status", "OK").put("events", account.events));
			break;
		case "/pair-device":
			send(exchange, 200, "text/plain", pair(account, exchange.getRequestHeaders().getFirst("Authorization"),
					params.get("deviceCommonName")));
			break;
		case "/register":
			account.user.put("registered", true).put("status", "Active").put("goId", params.get("goId"))
					.put("email", params.get("email")).put("zip", params.get("zip")).put("city", params.get("city"))
					.put("marketingOptIn", params.get("optIn"));
			send(exchange, 200, "text/plain", "OK");
			break;
		case "/heartbeat":
			json(exchange, new JSONObject().put("status", "OK").put("serverTime", serverTime(account)));
			break;
		default:
			send(exchange, 404, "text/plain", "Unknown request: " + path);
		}
	}

	private JSONObject profile(Account account) throws JSONException {
		JSONObject user = account.user;
		return new JSONObject().put("userName", user.getString("userName")).put("tkey", user.getString("tkey"))
				.put("affiliateCode", user.getString("affiliateCode")).put("status", user.getString("status"))
				.put("registered", user.getBoolean("registered")).put("privacyVersion", user.getString("privacyVersion"))
				.put("lastPage", "").put("sessionToken", account.sessionToken).put("fetchRequired", true)
				.put("subscriber", account.subscriber)
				.put("subMoviesRating", account.ratings.get("SubMovies")).put("subTvRating", account.ratings.get("SubTVShows"))
				.put("primaryMoviesRating", account.ratings.get("PrimaryMovies"))
				.put("primaryTvRating", account.ratings.get("PrimaryTVShows"))
				.put("values", catalogue.values()).put("currentFilter", account.filter());
	}

	/**
	 * A stream for a video key of a type (full, free or preview), or the reason it cannot play;
	 * paired: the asking device has paired, so the account's device limit lets it play.
	 */
	private JSONObject video(Account account, boolean paired, String videoKey, String type, String base) throws JSONException {
		String[] video = catalogue.video(videoKey);
		// A title of the free category is not protected: its full video is served as its free one.
		String format = video != null && "full".equals(type) && catalogue.isFree(video[0]) ? "free" : type;
		if (video == null || !video[2].equals("preview".equals(type) ? "preview" : "full")
				|| !"preview".equals(type) && !"free".equals(type) && !"full".equals(type)) {
			return error("30-41", "Video Unavailable", "This video is not available.");
		} else if ("free".equals(format) && !catalogue.isFree(video[0]) || "full".equals(format) && account == null) {
			return error("30-11", "Sign In Required", "Sign in to watch this video.");
		} else if ("full".equals(format) && !account.subscriber) {
			return error("30-10", "Subscription Required", "Your account has no subscription that includes this video.");
		} else if ("full".equals(format) && !paired && account.user.optJSONArray("devices") != null
				&& account.user.optJSONArray("devices").length() >= MAX_DEVICES) {
			return error("30-57", "Device Limit Reached", "Your account has reached its limit of paired devices.");
		}
		if (account != null) {
			account.openStreams++;
		}
		// Only full videos are protected (a DRM manifest); previews and free videos are plain
		// progressive files of their running time, which the player stand-in plays for that long.
		String stream = "full".equals(format) ? ".m3u8"
				: ".mp4?duration=" + ("preview".equals(type) ? 120 : catalogue.duration(video[0]));
		return new JSONObject().put("streamUrl", base + "/streams/" + videoKey + stream).put("tKey", videoKey)
				.put("videoType", type).put("ticket", UUID.randomUUID().toString()).put("streamId", "ST" + ++streams)
				.put("thumbnail", base + "/images/" + video[0] + ".png")
				.put("startPositionSeconds", account == null || "preview".equals(type) ? 0 : account.bookmark(video[1]));
	}

	/** Pairs the device of a sign-in token, under its name, in place of the account's oldest device. */
	private String pair(Account account, String token, String name) throws JSONException {
		if (name == null || name.trim().length() == 0) {
			return "ERROR: deviceCommonName names no device";
		}
		JSONArray devices = account.user.has("devices") ? account.user.getJSONArray("devices") : new JSONArray();
		if (devices.length() >= MAX_DEVICES) {
			// Devices [a, b, c] plus d become [b, c, d]; the token is added to pairedTokens even
			// if the name was already listed.
			devices.remove(0);
		}
		account.user.put("devices", devices.put(name));
		pairedTokens.add(token);
		return "OK";
	}

	private JSONObject watchlist(Account account, String base) throws JSONException {
		JSONArray items = new JSONArray();
		for (String offering : account.watchlist) {
			items.put(progressCard(account, offering, base));
		}
		JSONObject answer = new JSONObject().put("items", items);
		return account.lastPlayed == null ? answer : answer.put("lastPlayed", progressCard(account, account.lastPlayed, base));
	}

	private JSONObject progressCard(Account account, String offering, String base) throws JSONException {
		String key = catalogue.titleOfOffering(offering);
		int duration = catalogue.duration(key);
		return catalogue.card(key, base).put("offeringKey", offering)
				.put("progress", duration == 0 ? 0 : Math.min(1.0, account.bookmark(offering) / (double) duration));
	}

	/**
	 * add: the given keys come first, in their order (one copy of each), then the titles already in
	 * the list that the request leaves out (only delete takes a title out); delete: one key goes.
	 */
	private JSONObject updateWatchlist(Account account, String opType, String keys) throws JSONException {
		if ("delete".equals(opType)) {
			return account.watchlist.remove(keys) ? status("OK", null, null)
					: status("ERROR", "30-53", "This title is not in your watchlist.");
		} else if (!"add".equals(opType) || keys == null) {
			return status("ERROR", "30-50", "Unknown watchlist operation.");
		}
		List<String> list = new ArrayList<>();
		for (String key : keys.split(",")) {
			if (catalogue.titleOfOffering(key.trim()) == null) {
				return status("ERROR", "30-51", "Unknown title: " + key.trim());
			}
			list.add(key.trim());
		}
		// Watchlist [O1, O2] with add O3,O1 becomes [O3, O1, O2]; add O1,O1 still stores the list
		// but answers 30-52, in both fields.
		LinkedHashSet<String> unique = new LinkedHashSet<>(list);
		unique.addAll(account.watchlist);
		account.watchlist.clear();
		account.watchlist.addAll(unique);
		return new LinkedHashSet<>(list).size() < list.size() ? status("30-52", "30-52", "This title is already in your watchlist.")
				: status("OK", null, null);
	}

	/**
	 * Saves ratings under the account's PIN (pin), or changes the PIN (oldPin, newPin); a wrong PIN
	 * is refused with 30-44.
	 */
	private JSONObject saveParental(Account account, Map<String, String> params) throws JSONException {
		// With no PIN set on the account any well-formed PIN is accepted; a plain save keeps the
		// PIN by reusing pin as newPin.
		String pin = params.containsKey("oldPin") ? params.get("oldPin") : params.get("pin");
		String newPin = params.containsKey("newPin") ? params.get("newPin") : pin;
		if (pin == null || !pin.matches("\\d{4}") || !newPin.matches("\\d{4}")) {
			return status("ERROR", "30-43", "The parental PIN must be 4 digits.");
		} else if (account.pin.length() > 0 && !account.pin.equals(pin)) {
			return status("ERROR", "30-44", "The parental PIN you entered is incorrect.");
		}
		account.pin = newPin;
		for (String rating : account.ratings.keySet()) {
			if (params.containsKey(rating)) {
				account.ratings.put(rating, params.get(rating));
			}
		}
		return status("OK", null, null);
	}

	/** Each series pass with the title of its series. */
	private JSONObject seriesPasses(Account account) throws JSONException {
		JSONArray passes = new JSONArray();
		for (String key : account.seriesPasses) {
			// A pass key that names no series makes seriesOf return null and getString throw,
			// which handle turns into a 500.
			passes.put(new JSONObject().put("tKey", key).put("title", catalogue.seriesOf(key).getString("title")));
		}
		return new JSONObject().put("seriesPasses", passes);
	}

	private JSONObject updateSeriesPass(Account account, String opType, String key) throws JSONException {
		JSONObject show = key == null ? null : catalogue.seriesOf(key);
		if (show == null) {
			return status("ERROR", "30-61", "Unknown series: " + key);
		} else if ("delete".equals(opType)) {
			return account.seriesPasses.remove(key) ? status("OK", null, null)
					: status("ERROR", "30-62", "You have no series pass for this series.");
		} else if (!show.optBoolean("seriesPassAvailable")) {
			return status("ERROR", "30-60", "No series pass is offered for this series.");
		}
		account.seriesPasses.add(key);
		return status("OK", null, null);
	}

	private JSONObject saveBookmark(Account account, String offering, String position) throws JSONException {
		if (catalogue.titleOfOffering(offering) == null || position == null || !position.matches("\\d+")) {
			return status("ERROR", "30-51", "Unknown title: " + offering);
		}
		account.bookmarks.put(offering, Long.parseLong(position));
		account.lastPlayed = offering;
		return status("OK", null, null);
	}

	private void offset(HttpExchange exchange, Account account, String hours) throws IOException {
		if (hours == null || !hours.matches("-?\\d+")) {
			send(exchange, 200, "text/plain", "ERROR: offsetHours must be a whole number of hours");
		} else {
			account.offsetHours = Integer.parseInt(hours);
			send(exchange, 200, "text/plain", "OK");
		}
	}

	/** The TV providers of the affiliates data file, each with its sign-in page and logo on base. */
	private JSONArray affiliates(String base) throws JSONException {
		JSONArray list = new JSONArray(affiliates.toString());
		for (int i = 0; i < list.length(); i++) {
			JSONObject affiliate = list.getJSONObject(i);
			affiliate.put("loginUrl", base + "/signin?RelayState=taldelin://")
					.put("logoUrl", base + "/images/" + affiliate.getString("code") + ".png");
		}
		return list;
	}

	/** The sign-in page (GET) and its form (POST), which hands a token or an error to RelayState. */
	private void signIn(HttpExchange exchange, boolean post, Map<String, String> params) throws IOException {
		String relay = params.get("RelayState");
		if (relay == null) {
			send(exchange, 400, "text/plain", "RelayState is missing");
		} else if (!post) {
			send(exchange, 200, "text/html", "<html><body><h2>Sign in with your TV provider</h2>"
					+ "<form method=\"post\" action=\"/signin\"><input type=\"hidden\" name=\"RelayState\" value=\""
					+ relay.replace("\"", "&quot;") + "\"><p>User name <input name=\"username\"></p>"
					+ "<p>Password <input type=\"password\" name=\"password\"></p>"
					+ "<p><input type=\"submit\" value=\"Sign In\"></p></form></body></html>");
		} else {
			Account account = accounts.get(params.get("username"));
			String location;
			if (account == null || !account.user.optString("password").equals(params.get("password"))) {
				location = relay + "signin?errorTitle=" + encode("Sign In") + "&error="
						+ encode("The user name or password is incorrect.");
			} else {
				String token = UUID.randomUUID().toString();
				long expiry = System.currentTimeMillis() + TOKEN_LIFETIME;
				tokens.put(token, new String[] { params.get("username"), String.valueOf(expiry) });
				location = relay + "signin?token=" + token + "&expirationTime=" + expiry;
			}
			exchange.getResponseHeaders().set("Location", location);
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		}
	}

	/** The user of a sign-in token that has not expired, null otherwise. */
	private Account account(String token) {
		String[] entry = token == null ? null : tokens.get(token);
		// An expired token is dropped on its first use after expiry, so later requests with it
		// find nothing.
		if (entry != null && Long.parseLong(entry[1]) < System.currentTimeMillis()) {
			tokens.remove(token);
			entry = null;
		}
		return entry == null ? null : accounts.get(entry[0]);
	}

	/** The server's clock for a user: real time plus the user's offset (it moves no expiry). */
	private static long serverTime(Account account) {
		// offsetHours 2 adds 7,200,000 ms; the long literal keeps large offsets from overflowing
		// int.
		return System.currentTimeMillis() + account.offsetHours * 3600 * 1000L;
	}

	/** A solid placeholder picture per image key. */
	private void image(HttpExchange exchange, String path) throws IOException {
		BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
		// The hue comes from the low 8 bits of the path's hash, so one path always gets the same
		// colour.
		int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.5f, 0.7f);
		for (int x = 0; x < 160; x++) {
			for (int y = 0; y < 90; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(200, png.size());
		exchange.getResponseBody().write(png.toByteArray());
		exchange.close();
	}

	private static JSONObject status(String status, String code, String message) throws JSONException {
		return new JSONObject().put("status", status).put("errorCode", code).put("errorDescription", message)
				.put("errorMessage", message);
	}

	private static JSONObject error(String code, String title, String message) throws JSONException {
		return new JSONObject().put("errorCode", code).put("errorTitle", title).put("errorMessage", message);
	}

	private static void found(HttpExchange exchange, JSONObject answer, String notFound) throws IOException {
		if (answer == null) {
			send(exchange, 404, "text/plain", notFound);
		} else {
			json(exchange, answer);
		}
	}

	private static void json(HttpExchange exchange, JSONObject answer) throws IOException {
		send(exchange, 200, "application/json", answer.toString());
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** The query parameters and, for a POST, the form fields, decoded. */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		String body = read(exchange.getRequestBody());
		// Query and body are joined with &; a body field is put after a query one of the same name
		// and replaces it; a pair with no = or an empty name is skipped.
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static String encode(String text) throws IOException {
		return URLEncoder.encode(text, "UTF-8");
	}

	private static String resource(String name) throws IOException {
		return read(StubServer.class.getResourceAsStream(name));
	}

	private static String read(InputStream in) {
		// The \A delimiter makes the whole stream one token; an empty stream gives an empty
		// string.
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}
}
