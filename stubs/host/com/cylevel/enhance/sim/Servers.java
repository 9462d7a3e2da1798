// Stands in for the web services the app calls (iHome cloud, IFTTT, EVRYTHNG, iHeartRadio, Spotify Web API): one HTTP server on 127.0.0.1 with data from stubs/data.
package com.cylevel.enhance.sim;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class Servers {
	/** One request as the server received it; path is the full path (e.g. /ihome/api/v3/device/), query decoded. */
	public static class Request {
		public final String method, path, query, authorization, body;

		Request(String method, String path, String query, String authorization, String body) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.authorization = authorization;
			this.body = body;
		}

		public JsonElement json() {
			return JsonParser.parseString(body);
		}

		@Override
		public String toString() {
			return method + " " + path + (query == null ? "" : "?" + query) + " " + body;
		}
	}

	public static final List<Request> requests = new CopyOnWriteArrayList<Request>();
	private static final Path DATA = Paths.get("stubs/data");
	private static HttpServer server;
	private static String base;
	private static JsonObject ihome, evrythng, iheart, spotify;
	private static final Map<String, String> tokens = new HashMap<String, String>(); // iHome token or JWT -> email
	private static final Map<String, String> spotifyTokens = new HashMap<String, String>(); // access or refresh token -> kind
	private static final Map<String, Integer> customStations = new HashMap<String, Integer>(); // custom station -> tracks played
	private static int serial;

	/** Starts the server once and points the app's URL settings at it. */
	public static synchronized void start() {
		if (server != null) return;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", Servers::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.setProperty("ihome.url", base + "/ihome");
		System.setProperty("ifttt.url", base + "/ifttt");
		System.setProperty("evrythng.url", base + "/evrythng");
		System.setProperty("iheart.url", base + "/iheart");
		System.setProperty("iheart.report.url", base + "/iheart");
		System.setProperty("spotify.api.url", base + "/spotify/v1");
		reset();
	}

	/** Forgets what was received, issued and changed: back to the data files. */
	public static synchronized void reset() {
		requests.clear();
		tokens.clear();
		spotifyTokens.clear();
		customStations.clear();
		ihome = load("ihome.json");
		evrythng = load("evrythng.json");
		iheart = load("iheart.json");
		spotify = load("spotify.json");
	}

	/** Waits up to 5 s for a request with this method whose path contains pathPart; null if none came. */
	public static Request await(String method, String pathPart) throws InterruptedException {
		for (int i = 0; i < 250; i++) {
			for (Request r : requests)
				if (r.method.equals(method) && r.path.contains(pathPart)) return r;
			Thread.sleep(20);
		}
		return null;
	}

	public static String baseUrl() {
		return base;
	}

	private static JsonObject load(String name) {
		try {
			return JsonParser.parseString(Files.readString(DATA.resolve(name)).replace("{base}", base)).getAsJsonObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String query = ex.getRequestURI().getRawQuery();
			Request r = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(), query == null ? null : URLDecoder.decode(query, "UTF-8"),
				ex.getRequestHeaders().getFirst("Authorization"), new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			requests.add(r);
			String[] p = r.path.split("/");
			synchronized (Servers.class) {
				// Any path under /ifttt gets 200 with an empty JSON object, whatever key, event or
				// body it carries, whereas IFTTT's webhook service checks the key in the path
				// before it accepts a trigger.
				if (p[1].equals("ihome")) ihome(ex, r, p);
				else if (p[1].equals("ifttt")) send(ex, 200, new JsonObject());
				else if (p[1].equals("evrythng")) evrythng(ex, r, p);
				else if (p[1].equals("iheart")) iheart(ex, r, p);
				else if (p[1].equals("spotify")) spotify(ex, r, p);
				else send(ex, 404, error("detail", "Not found."));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, error("error", e.toString()));
		}
	}

	// ---- iHome cloud: /ihome/api/v3/<command>/, /ihome/api/jwt/token/exchange/, /ihome/firmware/<file>

	private static void ihome(HttpExchange ex, Request r, String[] p) throws IOException {
		if (p[2].equals("firmware")) {
			Path file = DATA.resolve("firmware").resolve(p[3]);
			if (Files.exists(file)) send(ex, 200, Files.readAllBytes(file), "application/octet-stream");
			else send(ex, 404, error("detail", "Not found."));
			return;
		}
		String command = r.path.substring("/ihome/api/".length());
		JsonObject in = r.body.startsWith("{") ? JsonParser.parseString(r.body).getAsJsonObject() : new JsonObject();
		String email = r.authorization != null && r.authorization.startsWith("token ") ? tokens.get(r.authorization.substring(6)) : null;
		JsonObject user = email == null ? null : user(email);
		if (command.equals("v3/login/")) {
			JsonObject u = user(str(in, "email"));
			if (u == null || !str(u, "password").equals(str(in, "password"))) send(ex, 400, error("detail", "Unable to log in with provided credentials."));
			else send(ex, 200, signIn(u));
		} else if (command.equals("v3/register/")) {
			if (user(str(in, "email")) != null) {
				JsonObject err = new JsonObject();
				JsonArray list = new JsonArray();
				list.add("A user with that email already exists.");
				err.add("email", list);
				send(ex, 400, err);
			} else {
				in.addProperty("evrythng_api_key", "evt-key-" + (++serial));
				in.addProperty("evrythng_user_id", "UevtUser" + serial);
				ihome.getAsJsonArray("users").add(in);
				send(ex, 201, signIn(in));
			}
		} else if (command.equals("v3/password/reset/")) {
			if (user(str(in, "email")) == null) send(ex, 400, error("detail", "There is no account with this email."));
			else send(ex, 200, error("message", "Password reset e-mail has been sent."));
		} else if (command.equals("v3/firmware/check/")) {
			JsonObject out = new JsonObject();
			out.addProperty("NEW", false);
			for (Map.Entry<String, JsonElement> fw : ihome.getAsJsonObject("firmware").entrySet()) {
				if (!fw.getKey().equalsIgnoreCase(str(in, "product"))) continue;
				JsonObject latest = fw.getValue().getAsJsonObject();
				out.addProperty("NEW", Integer.parseInt(str(in, "version")) < Integer.parseInt(str(latest, "version").replace(".", "")));
				out.addProperty("version", str(latest, "version"));
				out.addProperty("firmware_url", base + "/ihome/firmware/" + str(latest, "file"));
			}
			send(ex, 200, out);
		} else if (command.equals("v3/spotify/token/swap/")) {
			JsonObject out = new JsonObject();
			out.addProperty("access_token", spotifyToken("access"));
			out.addProperty("refresh_token", spotifyToken("refresh"));
			out.addProperty("token_type", "Bearer");
			// Although expires_in says 3600, no token recorded in spotifyTokens ever expires here.
			// An access token keeps working for the whole run, while Spotify's access tokens stop
			// working after that many seconds.
			out.addProperty("expires_in", 3600);
			send(ex, 200, out);
		} else if (command.equals("v3/spotify/token/refresh/")) {
			if (!"refresh".equals(spotifyTokens.get(str(in, "refresh_token")))) {
				send(ex, 400, error("error", "invalid_grant"));
				return;
			}
			JsonObject out = new JsonObject();
			out.addProperty("access_token", spotifyToken("access"));
			out.addProperty("expires_in", 3600);
			send(ex, 200, out);
		} else if (user == null) {
			send(ex, 401, error("detail", "Invalid token."));
		} else if (command.equals("v3/user/")) {
			JsonObject out = new JsonObject();
			for (String key : new String[] {"email", "first_name", "last_name"}) out.addProperty(key, str(user, key));
			send(ex, 200, out);
		} else if (command.equals("jwt/token/exchange/")) {
			JsonObject out = new JsonObject();
			out.addProperty("token", issue("jwt", email));
			send(ex, 200, out);
		} else if (command.equals("v3/device/") && r.method.equals("GET")) {
			JsonArray out = new JsonArray();
			for (JsonElement d : ihome.getAsJsonArray("devices"))
				if (str(d.getAsJsonObject(), "owner").equalsIgnoreCase(email)) out.add(d);
			send(ex, 200, out);
		} else if (command.equals("v3/device/") && r.method.equals("POST")) {
			int id = 1;
			for (JsonElement d : ihome.getAsJsonArray("devices")) id = Math.max(id, d.getAsJsonObject().get("id").getAsInt() + 1);
			in.addProperty("id", id);
			in.addProperty("owner", email);
			in.addProperty("rule_ih_short", "");
			in.addProperty("rule_ih_long", "");
			ihome.getAsJsonArray("devices").add(in);
			send(ex, 201, in);
		} else if (command.startsWith("v3/device/") && r.method.equals("PATCH")) {
			for (JsonElement d : ihome.getAsJsonArray("devices")) {
				JsonObject device = d.getAsJsonObject();
				if (str(device, "owner").equalsIgnoreCase(email) && command.equals("v3/device/" + device.get("id").getAsInt() + "/")) {
					for (Map.Entry<String, JsonElement> field : in.entrySet()) device.add(field.getKey(), field.getValue());
					send(ex, 200, device);
					return;
				}
			}
			send(ex, 404, error("detail", "Not found."));
		} else {
			send(ex, 404, error("detail", "Not found."));
		}
	}

	private static JsonObject user(String email) {
		for (JsonElement u : ihome.getAsJsonArray("users"))
			if (str(u.getAsJsonObject(), "email").equalsIgnoreCase(email)) return u.getAsJsonObject();
		return null;
	}

	private static JsonObject signIn(JsonObject user) {
		JsonObject out = new JsonObject();
		out.addProperty("token", issue("token", str(user, "email")));
		out.addProperty("jwt_token", issue("jwt", str(user, "email")));
		out.addProperty("everythng_api_key", str(user, "evrythng_api_key"));
		out.addProperty("evrythng_user_id", str(user, "evrythng_user_id"));
		out.addProperty("email", str(user, "email"));
		return out;
	}

	private static String issue(String kind, String email) {
		String token = kind + "-" + (++serial) + "-" + Long.toHexString(Double.doubleToLongBits(Math.random()));
		tokens.put(token, email);
		return token;
	}

	private static String spotifyToken(String kind) {
		String token = "sp-" + kind + "-" + (++serial);
		spotifyTokens.put(token, kind);
		return token;
	}

	// ---- EVRYTHNG: /evrythng/products, /evrythng/thngs, /evrythng/thngs/<id>/actions/<type>, /evrythng/thngs/<id>/properties/<key>

	private static void evrythng(HttpExchange ex, Request r, String[] p) throws IOException {
		if (p.length == 3) {
			send(ex, 200, evrythng.getAsJsonArray(p[2]));
			return;
		}
		JsonObject thng = null;
		for (JsonElement t : evrythng.getAsJsonArray("thngs"))
			if (str(t.getAsJsonObject(), "id").equals(p[3])) thng = t.getAsJsonObject();
		if (thng == null || p.length < 6) {
			send(ex, 404, error("errors", "Thng not found."));
		} else if (p[4].equals("actions")) {
			JsonObject action = JsonParser.parseString(r.body).getAsJsonObject();
			// The action gets an id and is sent back, but it is not kept on the thng or anywhere
			// else, so it cannot be listed later; EVRYTHNG stores posted actions and can list
			// them.
			action.addProperty("id", "UAaction" + (++serial));
			action.addProperty("thng", p[3]);
			action.addProperty("timestamp", System.currentTimeMillis());
			send(ex, 201, action);
		} else {
			JsonArray out = new JsonArray();
			for (JsonElement v : JsonParser.parseString(r.body).getAsJsonArray()) {
				JsonObject value = v.getAsJsonObject();
				thng.getAsJsonObject("properties").add(p[5], value.get("value"));
				value.addProperty("key", p[5]);
				value.addProperty("timestamp", System.currentTimeMillis());
				out.add(value);
			}
			send(ex, 200, out);
		}
	}

	// ---- iHeartRadio: /iheart/api/..., streams at /iheart/stream/...

	private static void iheart(HttpExchange ex, Request r, String[] p) throws IOException {
		String command = r.path.substring("/iheart".length());
		if (command.startsWith("/stream/")) {
			// Each stream URL, for a station or a track, gives the same 1024 zero bytes labelled
			// audio/mpeg, not a playable stream as iHeartRadio serves.
			send(ex, 200, new byte[1024], "audio/mpeg");
		} else if (command.equals("/api/v3/search/all")) {
			String[] words = param(r.query, "keywords").toLowerCase().trim().split("\\s+");
			JsonArray stations = new JsonArray(), artists = new JsonArray();
			JsonObject best = null;
			for (JsonElement s : iheart.getAsJsonArray("stations")) {
				JsonObject station = s.getAsJsonObject();
				if (!matches(words, str(station, "name"), str(station, "description"))) continue;
				stations.add(station);
				if (best == null || str(station, "name").equalsIgnoreCase(param(r.query, "keywords").trim())) best = bestMatch(station, "STATION");
			}
			for (JsonElement a : iheart.getAsJsonArray("artists")) {
				JsonObject artist = a.getAsJsonObject().deepCopy();
				if (!matches(words, str(artist, "name"))) continue;
				artist.remove("tracks");
				artists.add(artist);
				if (best == null || str(artist, "name").equalsIgnoreCase(param(r.query, "keywords").trim())) best = bestMatch(artist, "ARTIST");
			}
			JsonObject results = new JsonObject(), out = new JsonObject();
			results.add("stations", stations);
			results.add("artists", artists);
			out.add("results", results);
			if (best != null) out.add("bestMatch", best);
			send(ex, 200, out);
		} else if (command.equals("/api/v1/account/loginOrCreateOauthUser")) {
			JsonObject out = new JsonObject();
			out.addProperty("sessionId", "session-" + (++serial) + "-" + param(r.body, "deviceId"));
			out.addProperty("profileId", String.valueOf(100000 + serial));
			send(ex, 200, out);
		} else if (command.startsWith("/api/v2/content/liveStations/")) {
			JsonArray hits = new JsonArray();
			JsonObject station = find("stations", p[p.length - 1]);
			if (station != null) {
				JsonObject hit = station.deepCopy(), streams = new JsonObject();
				hit.addProperty("logo", str(station, "imageUrl"));
				streams.addProperty("secure_shoutcast_stream", base + "/iheart/stream/station/" + str(station, "id"));
				hit.add("streams", streams);
				hits.add(hit);
			}
			JsonObject out = new JsonObject();
			out.add("hits", hits);
			send(ex, 200, out);
		} else if (command.startsWith("/api/v2/playlists/") && p[p.length - 2].equals("ARTIST")) {
			JsonObject artist = find("artists", p[p.length - 1]);
			if (artist == null) {
				send(ex, 404, error("error", "Artist not found."));
				return;
			}
			JsonObject out = new JsonObject();
			out.addProperty("id", "custom-" + str(artist, "id"));
			out.addProperty("name", str(artist, "name"));
			customStations.put("custom-" + str(artist, "id"), 0);
			send(ex, 200, out);
		} else if (command.equals("/api/v2/playback/streams")) {
			String stationId = str(JsonParser.parseString(r.body).getAsJsonObject(), "stationId");
			JsonObject artist = customStations.containsKey(stationId) ? find("artists", stationId.substring("custom-".length())) : null;
			if (artist == null) {
				send(ex, 404, error("error", "Station not found."));
				return;
			}
			JsonArray tracks = artist.getAsJsonArray("tracks");
			int played = customStations.get(stationId);
			customStations.put(stationId, played + 1);
			JsonObject track = tracks.get(played % tracks.size()).getAsJsonObject();
			JsonObject content = new JsonObject(), item = new JsonObject(), skips = new JsonObject(), out = new JsonObject();
			content.addProperty("id", track.get("id").getAsInt());
			content.addProperty("title", str(track, "title"));
			content.addProperty("artistName", str(artist, "name"));
			content.addProperty("albumId", track.get("albumId").getAsInt());
			item.addProperty("streamUrl", base + "/iheart/stream/track/" + str(track, "id"));
			item.addProperty("reportPayload", "report-" + stationId + "-" + str(track, "id"));
			item.add("content", content);
			JsonArray items = new JsonArray();
			items.add(item);
			skips.addProperty("hourSkipsRemaining", 6);
			out.add("items", items);
			out.add("skips", skips);
			send(ex, 200, out);
		} else if (command.startsWith("/api/v3/catalog/album/")) {
			JsonObject album = find("albums", p[p.length - 1]);
			if (album == null) send(ex, 404, error("error", "Album not found."));
			else send(ex, 200, album);
		} else if (command.equals("/api/v3/playback/reporting") || command.equals("/api/v1/liveRadio/reportStreamStarted")) {
			send(ex, 200, new JsonObject());
		} else {
			send(ex, 404, error("error", "Not found."));
		}
	}

	private static JsonObject bestMatch(JsonObject entry, String format) {
		JsonObject best = new JsonObject();
		best.add("id", entry.get("id"));
		best.addProperty("format", format);
		return best;
	}

	private static JsonObject find(String list, String id) {
		for (JsonElement e : iheart.getAsJsonArray(list))
			if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
		return null;
	}

	// ---- Spotify Web API: /spotify/v1/me, /me/tracks, /users/<id>/playlists, /search?type=&q=

	private static void spotify(HttpExchange ex, Request r, String[] p) throws IOException {
		if (r.authorization == null || !"access".equals(spotifyTokens.get(r.authorization.replace("Bearer ", "")))) {
			JsonObject out = new JsonObject();
			out.add("error", error("message", "Invalid access token"));
			out.getAsJsonObject("error").addProperty("status", 401);
			send(ex, 401, out);
			return;
		}
		String command = r.path.substring("/spotify/v1".length());
		JsonObject me = spotify.getAsJsonObject("me");
		JsonArray items = new JsonArray();
		if (command.equals("/me")) {
			send(ex, 200, me);
			return;
		} else if (command.equals("/me/tracks")) {
			// Each item carries only the track, without the added_at time that the Spotify Web API
			// puts beside every saved track.
			for (JsonElement t : spotify.getAsJsonArray("tracks"))
				if (spotify.getAsJsonArray("saved").contains(t.getAsJsonObject().get("uri"))) {
					JsonObject saved = new JsonObject();
					saved.add("track", t);
					items.add(saved);
				}
		} else if (command.startsWith("/users/") && command.endsWith("/playlists")) {
			// Only playlists whose owner id equals the path's user id are listed. Spotify's
			// endpoint also lists public playlists that the user follows.
			for (JsonElement l : spotify.getAsJsonArray("playlists"))
				if (str(l.getAsJsonObject().getAsJsonObject("owner"), "id").equals(p[4])) items.add(l);
		} else if (command.equals("/search")) {
			// Only the track, album and playlist types are searched. Any other type, such as
			// artist, which the Spotify Web API also searches, gets an empty pager here. A
			// comma-separated list of types is treated as one unknown type.
			String type = param(r.query, "type");
			String[] words = param(r.query, "q").toLowerCase().trim().split("\\s+");
			for (JsonElement t : spotify.getAsJsonArray(type.equals("playlist") ? "playlists" : "tracks")) {
				JsonObject o = t.getAsJsonObject();
				String artist = o.has("artists") ? str(o.getAsJsonArray("artists").get(0).getAsJsonObject(), "name") : "";
				if (type.equals("track") && matches(words, str(o, "name"), artist, str(o.getAsJsonObject("album"), "name")))
					items.add(o);
				else if (type.equals("album") && matches(words, str(o.getAsJsonObject("album"), "name"), artist) && !items.contains(o.get("album")))
					items.add(o.get("album"));
				else if (type.equals("playlist") && matches(words, str(o, "name"), str(o.getAsJsonObject("owner"), "display_name")))
					items.add(o);
			}
			JsonObject pager = new JsonObject(), out = new JsonObject();
			pager.add("items", items);
			// The pager has no limit, offset or next link, and total counts only the items sent.
			// The Spotify Web API pages results (20 by default) and gives the full total.
			pager.addProperty("total", items.size());
			out.add(type + "s", pager);
			send(ex, 200, out);
			return;
		} else {
			send(ex, 404, error("message", "Not found."));
			return;
		}
		JsonObject pager = new JsonObject();
		pager.add("items", items);
		// As with search, the whole list comes in one page with no limit, offset or next link,
		// unlike Spotify's paged responses.
		pager.addProperty("total", items.size());
		send(ex, 200, pager);
	}

	// ---- helpers

	/** True when every word appears in one of the texts (case ignored). */
	private static boolean matches(String[] words, String... texts) {
		String all = String.join(" ", texts).toLowerCase();
		for (String word : words)
			if (!all.contains(word)) return false;
		return true;
	}

	private static String param(String query, String name) {
		if (query != null)
			for (String pair : query.split("&"))
				if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
		return "";
	}

	private static String str(JsonObject o, String key) {
		return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	private static JsonObject error(String key, String message) {
		JsonObject o = new JsonObject();
		if (key.equals("errors")) {
			JsonArray list = new JsonArray();
			list.add(message);
			o.add(key, list);
		} else {
			o.addProperty(key, message);
		}
		return o;
	}

	private static void send(HttpExchange ex, int code, JsonElement body) throws IOException {
		send(ex, code, (body.toString() + "\n").getBytes(StandardCharsets.UTF_8), "application/json");
	}

	private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
