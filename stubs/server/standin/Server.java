/*
 * Stand-in for the servers the app talks to, none of which can be reached here: the API gateway
 * (api.melvovio.com/api/gateway/call/1.5/<method>) and its image paths, the analytics service
 * (analytics.staging.example, analytics.staging.vendor.example), the order API (orders.example),
 * the mobile site login (<subdomain>.m.mobilesite.example), the old Twitter search
 * (search.twitter.com), Facebook profile pictures (graph.facebook.com) and the web pages the
 * content links to (forms.example, promo.example). stubs/hosts points those names at 127.0.0.1.
 *
 * One small working server on 127.0.0.1:80 (com.sun.net.httpserver, android's org.json). Its data
 * is a content file (stubs/content.json: the content of app 3213); every answer is worked out from
 * the request and that data, and what the app sends (messages, registrations, orders, visits,
 * hits, form posts) is kept for the server's run. http://127.0.0.1/standin/state shows that run
 * state, /standin/reset clears it, /standin/load?file= switches the content file.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Server {
	private static final String GATEWAY = "/api/gateway/call/1.5/", ANALYTICS = "/0.2/analyticsservice/";
	private static HttpServer server;
	private static JSONObject content;
	private static String contentPath;

	// Run state: what the app has sent since the content was loaded.
	private static List<JSONObject> messages, pushRegistrations, externalPush, visits, hits, orders, forms;
	private static Map<String, JSONObject> fbUsers;
	private static Map<String, Set<String>> fbFriends;
	private static Map<String, String> siteSessions;
	private static int nextId;

	public static void start() {
		start(System.getProperty("standin.content", "stubs/content.json"));
	}

	/** Starts the server on 127.0.0.1:80 with this content; when the port is taken, asks the running server to use it. */
	public static synchronized void start(String contentFile) {
		String path = locate(contentFile).getAbsolutePath();
		if (server != null) {
			load(path);
			return;
		}
		HttpServer s;
		try {
			s = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 64);
		} catch (BindException e) {
			try { // Started before, perhaps from another class loader: tell that server which content to use.
				HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/standin/load?file=" + URLEncoder.encode(path, "UTF-8")).openConnection();
				c.setConnectTimeout(2000);
				c.setReadTimeout(5000);
				c.getResponseCode();
				c.disconnect();
			} catch (Exception e2) {
				// Some other program holds port 80.
			}
			return;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		load(path);
		s.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin");
			t.setDaemon(true);
			return t;
		}));
		s.createContext("/", Server::handle);
		Thread t = new Thread(s::start); // the dispatcher thread inherits daemon status from its starter
		t.setDaemon(true);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		server = s;
	}

	/** A relative name is looked up from the working directory upwards. */
	private static File locate(String file) {
		File f = new File(file);
		for (File dir = new File("").getAbsoluteFile(); !f.isAbsolute() && dir != null; dir = dir.getParentFile())
			if (new File(dir, file).isFile())
				return new File(dir, file);
		return f.getAbsoluteFile();
	}

	private static synchronized void load(String path) {
		if (path.equals(contentPath))
			return;
		try {
			content = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new RuntimeException("standin: cannot read content " + path, e);
		}
		contentPath = path;
		reset();
	}

	private static synchronized void reset() {
		messages = new ArrayList<>();
		pushRegistrations = new ArrayList<>();
		externalPush = new ArrayList<>();
		visits = new ArrayList<>();
		hits = new ArrayList<>();
		orders = new ArrayList<>();
		forms = new ArrayList<>();
		fbUsers = new LinkedHashMap<>();
		fbFriends = new HashMap<>();
		siteSessions = new HashMap<>();
		nextId = 1000;
		for (JSONObject m : rows(content.optJSONArray("messages")))
			messages.add(copy(m));
		for (JSONObject u : rows(content.optJSONArray("fbusers"))) {
			JSONObject user = copy(u);
			user.remove("friends");
			fbUsers.put(u.optString("fbid"), user);
			for (String f : u.optString("friends").split(","))
				befriend(u.optString("fbid"), f.trim());
		}
	}

	// ---------------------------------------------------------------- HTTP plumbing

	private static class Reply {
		int code = 200;
		String type = "text/plain; charset=utf-8";
		byte[] body;
		Map<String, String> headers = new LinkedHashMap<>();

		Reply(Object o) {
			body = o instanceof byte[] ? (byte[]) o : String.valueOf(o).getBytes(StandardCharsets.UTF_8);
			if (o instanceof byte[])
				type = "image/png";
			else if (o instanceof JSONObject || o instanceof JSONArray)
				type = "application/json; charset=utf-8";
			else if (String.valueOf(o).startsWith("<html>"))
				type = "text/html; charset=utf-8";
		}

		Reply code(int c) { code = c; return this; }

		Reply header(String k, String v) { headers.put(k, v); return this; }
	}

	private static void handle(HttpExchange ex) {
		Reply r;
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT).replaceAll(":\\d+$", "");
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> p = params(ex.getRequestURI().getRawQuery());
			if (!String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).contains("json"))
				p.putAll(params(body));
			synchronized (Server.class) {
				r = route(host, ex.getRequestURI().getRawPath(), ex.getRequestMethod(), p, body, ex.getRequestHeaders().getFirst("Cookie"));
			}
		} catch (Exception e) {
			r = new Reply(new JSONObject(Map.of("error", String.valueOf(e)))).code(500);
		}
		try (OutputStream os = ex.getResponseBody()) {
			ex.getResponseHeaders().set("Content-Type", r.type);
			for (Map.Entry<String, String> h : r.headers.entrySet())
				exactHeader(ex.getResponseHeaders(), h.getKey(), h.getValue());
			ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
			os.write(r.body);
		} catch (Exception e) {
			// The client went away.
		} finally {
			ex.close();
		}
	}

	/**
	 * Headers writes every name as "Set-cookie", but Login.java looks for "Set-Cookie" with a
	 * case-sensitive equals; so the name goes into Headers' own map as spelled (through Unsafe, as
	 * the module is not open to reflection). Falls back to the normalised name.
	 */
	@SuppressWarnings("unchecked")
	private static void exactHeader(Headers h, String name, String value) {
		try {
			Class<?> uc = Class.forName("sun.misc.Unsafe");
			Field uf = uc.getDeclaredField("theUnsafe");
			uf.setAccessible(true);
			Object u = uf.get(null);
			long off = (Long) uc.getMethod("objectFieldOffset", Field.class).invoke(u, Headers.class.getDeclaredField("map"));
			((Map<String, List<String>>) uc.getMethod("getObject", Object.class, long.class).invoke(u, h, off))
					.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
		} catch (Exception | LinkageError e) {
			h.add(name, value);
		}
	}

	private static Map<String, String> params(String s) throws Exception {
		Map<String, String> m = new LinkedHashMap<>();
		for (String kv : s == null ? new String[0] : s.split("&")) {
			int i = kv.indexOf('=');
			if (!kv.isEmpty())
				m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		return m;
	}

	private static Reply route(String host, String path, String method, Map<String, String> p, String body, String cookie) throws Exception {
		if (host.equals("api.melvovio.com"))
			return path.startsWith(GATEWAY) ? gateway(path.substring(GATEWAY.length()), p) : new Reply(png(path));
		if (host.startsWith("analytics.staging.") && path.startsWith(ANALYTICS))
			return analytics(path.substring(ANALYTICS.length()), p);
		if (host.equals("orders.example") && path.equals("/api/order"))
			return method.equals("POST") ? order(body) : new Reply(j("message", "POST an order")).code(405);
		if (host.equals("search.twitter.com") && path.equals("/search.json"))
			return new Reply(tweets(p.get("q")));
		if (host.endsWith(".m.mobilesite.example") && path.startsWith("/users/login/"))
			return siteLogin(host.substring(0, host.indexOf('.')), path.substring("/users/login/".length()), method, p, cookie);
		if (host.equals("graph.facebook.com") && path.endsWith("/picture"))
			return new Reply(png(path));
		if (host.equals("127.0.0.1") || host.equals("localhost"))
			return control(path, p);
		return page(host, path, method, p, cookie);
	}

	// ---------------------------------------------------------------- API gateway

	private static Reply gateway(String method, Map<String, String> p) throws Exception {
		if (!appOk(p.get("appid")))
			return new Reply(j("error", "unknown app " + p.get("appid")));
		switch (method) {
		case "getApp": { // a refusal is plain text, not a JSON object, so DB.jsonToDB fails and keeps the stored data; a PIN app (app pincode 1) adds ", pincode"
			JSONObject check = null;
			if (!p.getOrDefault("login", "").isEmpty()) {
				check = checkLogin(p);
				if (!check.getString("status").equals("ok"))
					return new Reply("error: invalid login");
			} else if (content.optBoolean("loginrequired"))
				return new Reply("error: login required" + (app().optString("pincode").equals("1") ? ", pincode" : ""));
			JSONObject out = new JSONObject(content.getJSONObject("tables").toString());
			return new Reply(check == null ? out : out.put("checklogin", check));
		}
		case "checkLogin":
			return new Reply(checkLogin(p));
		case "getEvent":
			return new Reply(scoped("eventid", p.get("eventid"), "events"));
		case "getVenue":
			return new Reply(scoped("venueid", p.get("venueid"), "venues"));
		case "getApps": { // pass = md5(password)
			JSONObject user = login(p.get("user"));
			boolean ok = user != null && md5(user.getString("password")).equalsIgnoreCase(p.getOrDefault("pass", ""));
			JSONArray mine = new JSONArray(), spot = new JSONArray();
			for (JSONObject a : rows(content.optJSONArray("apps"))) {
				JSONObject row = copy(a);
				row.remove("users");
				row.remove("spotlight");
				if (a.optString("spotlight").equals("1"))
					spot.put(row);
				if (ok && Arrays.asList(a.optString("users").split(",")).contains(user.getString("login")))
					mine.put(row);
			}
			return new Reply(j("apps", mine, "spotlightapps", spot));
		}
		case "getPersonalProgram": { // the user's programme: the sessions listed in their login's "programme"
			JSONObject login = byField(content.optJSONArray("logins"), "userid", p.get("userid"));
			JSONArray out = new JSONArray();
			for (String id : login == null ? new String[0] : login.optString("programme").split(","))
				if (!id.isEmpty())
					out.put(j("sessionid", id));
			return new Reply(j("favorites", out));
		}
		case "getMessages": {
			JSONArray out = new JSONArray();
			for (JSONObject m : messages)
				if (m.optString("recipientuserid").equals(p.get("userid")))
					out.put(m);
			return new Reply(j("messages", out));
		}
		case "removeMessages": {
			Set<String> ids = new HashSet<>(Arrays.asList(p.getOrDefault("messageids", "").split("\\s*,\\s*")));
			int before = messages.size();
			messages.removeIf(m -> ids.contains(m.optString("id")) && m.optString("recipientuserid").equals(p.get("userid")));
			return new Reply(before > messages.size() ? "ok" : "error: no such messages for this user");
		}
		case "sendMessage": { // senderid = the sender's userid, attendeeid = the recipient attendee
			JSONObject sender = byField(content.optJSONArray("logins"), "userid", p.get("senderid"));
			JSONObject recipient = byField(content.optJSONArray("logins"), "attendeeid", p.get("attendeeid"));
			JSONObject attendee = byField(table("attendees"), "id", p.get("attendeeid"));
			if (sender == null)
				return new Reply("error: unknown sender");
			if (attendee == null || recipient == null || !attendee.optString("allowmessaging").equals("1"))
				return new Reply("error: this attendee does not take messages");
			if (p.getOrDefault("message", "").trim().isEmpty())
				return new Reply("error: empty message");
			messages.add(j("id", String.valueOf(nextId++), "senderuserid", sender.getString("userid"), "recipientuserid", recipient.getString("userid"),
					"title", p.getOrDefault("subject", ""), "description", p.get("message"), "senderattendeeid", sender.optString("attendeeid")));
			return new Reply("ok");
		}
		case "activatePushAndroid":
			if (!md5(content.optString("apikey")).equalsIgnoreCase(p.getOrDefault("key", "")))
				return new Reply("error: bad key");
			if (p.getOrDefault("phoneid", "").isEmpty())
				return new Reply("error: no phoneid");
			pushRegistrations.removeIf(r -> r.optString("phoneid").equals(p.get("phoneid")));
			pushRegistrations.add(new JSONObject(p));
			return new Reply("ok");
		case "getQuiz":
			return new Reply(content.optJSONObject("quiz") == null ? j("error", "no quiz") : content.getJSONObject("quiz"));
		case "insertFbFriends": { // user = {fbid,name,appid,lat,lon}, friends = [{fbid,name}]
			JSONObject user = new JSONObject(p.getOrDefault("user", "{}"));
			if (user.optString("fbid").isEmpty())
				return new Reply("error: no fbid");
			fbUsers.put(user.getString("fbid"), user);
			for (JSONObject f : rows(new JSONArray(p.getOrDefault("friends", "[]"))))
				befriend(user.getString("fbid"), f.optString("fbid"));
			return new Reply("ok");
		}
		case "getFbfriends": { // friends of fbid who use the app and gave a position
			JSONArray out = new JSONArray();
			for (String f : fbFriends.getOrDefault(p.get("fbid"), Set.of())) {
				JSONObject u = fbUsers.get(f);
				if (u != null && !u.optString("lat").isEmpty() && !u.optString("lon").isEmpty())
					out.put(j("fbid", f, "name", u.optString("name"), "lat", u.optString("lat"), "lon", u.optString("lon")));
			}
			return new Reply(out);
		}
		case "getFacebook": { // type = event/venue/app; the feed goes as a JSON string under "0" -> "json"
			JSONObject feed = j("data", new JSONArray());
			for (JSONObject f : rows(content.optJSONArray("facebook")))
				if (f.optString("type").equals(p.get("type")) && f.optString("id").equals(p.get("id")))
					feed.put("data", f.getJSONArray("data"));
			return new Reply(j("hash", "standin-" + md5(p.get("type") + ":" + p.get("id")), "0", j("json", feed.toString())));
		}
		default:
			return new Reply(j("error", "unknown method " + method)).code(404);
		}
	}

	/** Placeholder ids pass; a numeric id must be the content's app. */
	private static boolean appOk(String appid) {
		return appid == null || !appid.matches("\\d+") || appid.equals(app().optString("id"));
	}

	private static JSONObject app() {
		JSONObject a = table("app").optJSONObject(0);
		return a == null ? new JSONObject() : a;
	}

	/** Every table's rows with this eventid / venueid. */
	private static JSONObject scoped(String column, String id, String owners) throws JSONException {
		if (byField(table(owners), "id", id) == null)
			return j("error", "unknown " + column + " " + id);
		JSONObject tables = content.getJSONObject("tables"), out = new JSONObject();
		for (Iterator<String> it = tables.keys(); it.hasNext();) {
			String t = it.next();
			JSONArray rows = new JSONArray();
			for (JSONObject r : rows(tables.optJSONArray(t)))
				if (r.optString(column).equals(id))
					rows.put(r);
			if (rows.length() > 0)
				out.put(t, rows);
		}
		return out;
	}

	/** Login.java's scheme: hash = md5(login + currenttimestamp + md5(password + salt) + salt). */
	private static JSONObject checkLogin(Map<String, String> p) throws Exception {
		JSONObject user = login(p.get("login"));
		String salt = content.optString("salt", "SALT_PLACEHOLDER");
		if (user == null || p.get("currenttimestamp") == null
				|| !md5(user.getString("login") + p.get("currenttimestamp") + md5(user.getString("password") + salt) + salt).equalsIgnoreCase(p.getOrDefault("hash", "")))
			return j("status", "error", "message", "invalid login");
		return j("status", "ok", "settings", j("userid", user.getString("userid"), "stayloggedin", user.optString("stayloggedin", "0"),
				"attendeeid", user.optString("attendeeid"), "name", user.optString("name")));
	}

	private static JSONObject login(String name) {
		return name == null || name.isEmpty() ? null : byField(content.optJSONArray("logins"), "login", name);
	}

	private static void befriend(String a, String b) {
		if (!a.isEmpty() && !b.isEmpty() && !a.equals(b)) {
			fbFriends.computeIfAbsent(a, k -> new HashSet<>()).add(b);
			fbFriends.computeIfAbsent(b, k -> new HashSet<>()).add(a);
		}
	}

	// ---------------------------------------------------------------- analytics, orders, twitter

	private static Reply analytics(String name, Map<String, String> p) throws Exception {
		switch (name) {
		case "registerForPush":
			if (p.getOrDefault("push", "").isEmpty() || p.getOrDefault("bundle", "").isEmpty())
				return new Reply("error: bundle and push are needed");
			externalPush.removeIf(r -> r.optString("push").equals(p.get("push")));
			externalPush.add(new JSONObject(p));
			return new Reply("ok");
		case "getGeofencesForBundleWithCoordinates": { // the bundle's fences within geofencerangekm of lat/lon
			JSONArray out = new JSONArray();
			double lat = num(p.get("lat")), lon = num(p.get("lon")), range = content.optDouble("geofencerangekm", 25);
			for (JSONObject f : rows(content.optJSONArray("geofences")))
				if (f.optString("bundleid").equals(p.get("bundleid")) && km(lat, lon, num(f.optString("lat")), num(f.optString("lon"))) <= range)
					out.put(j("id", f.getString("id"), "lat", f.getString("lat"), "lon", f.getString("lon"), "radius", f.getString("radius")));
			return new Reply(out);
		}
		case "isInGeofence":
			if (byField(content.optJSONArray("geofences"), "id", p.get("geofenceid")) == null)
				return new Reply("error: unknown geofence");
			visits.add(new JSONObject(p));
			return new Reply("ok");
		default: // page hits (TCAnalytics) and anything else: kept as a hit
			hits.add(new JSONObject(p).put("service", name));
			return new Reply("ok");
		}
	}

	private static double num(String s) {
		return s != null && s.matches("-?\\d+(\\.\\d+)?") ? Double.parseDouble(s) : Double.NaN;
	}

	private static double km(double lat1, double lon1, double lat2, double lon2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** BasketOrder's {"Order":{"items":[{itemid,quantity}],"table":{tableid},"venue":{venueid}}}; answers {"message":"ok",...} or {"message":<why not>}. */
	private static Reply order(String body) throws Exception {
		JSONObject o;
		try {
			o = new JSONObject(body).getJSONObject("Order");
		} catch (JSONException e) {
			return new Reply(j("message", "not an order")).code(400);
		}
		JSONObject basket = byField(table("basket"), "externalvenueid", o.optJSONObject("venue") == null ? null : o.getJSONObject("venue").optString("venueid"));
		if (basket == null || !basket.optString("send_order_to_api").equals("alfazet"))
			return new Reply(j("message", "unknown venue"));
		int tableid = o.optJSONObject("table") == null ? 0 : o.getJSONObject("table").optInt("tableid");
		if (tableid < 1 || tableid > basket.optInt("numberoftables", 99))
			return new Reply(j("message", "unknown table " + tableid));
		if (o.optJSONArray("items") == null || o.getJSONArray("items").length() == 0)
			return new Reply(j("message", "no items"));
		double total = 0;
		JSONArray lines = new JSONArray();
		for (JSONObject it : rows(o.getJSONArray("items"))) {
			JSONObject c = byField(table("catalog"), "externalid", it.optString("itemid"));
			if (c == null || (c.has("venueid") && !c.optString("venueid").equals(basket.optString("venueid"))))
				return new Reply(j("message", "unknown item " + it.optString("itemid")));
			if (it.optInt("quantity") < 1)
				return new Reply(j("message", "bad quantity for item " + it.optString("itemid")));
			total += it.getInt("quantity") * num(c.optString("price", "0"));
			lines.put(j("itemid", it.optString("itemid"), "name", c.optString("name"), "quantity", it.getInt("quantity")));
		}
		String id = String.valueOf(nextId++);
		orders.add(j("orderid", id, "venueid", basket.optString("venueid"), "table", tableid, "items", lines, "total", total));
		return new Reply(j("message", "ok", "orderid", id, "total", String.format(Locale.ROOT, "%.2f", total)));
	}

	/** Old search API: q is "from:@name" / "from:name", or words to find in the text. */
	private static JSONObject tweets(String q) throws Exception {
		q = q == null ? "" : q.trim();
		String from = q.toLowerCase(Locale.ROOT).startsWith("from:") ? q.substring(5).replace("@", "").trim() : null;
		JSONArray out = new JSONArray();
		for (JSONObject t : rows(content.optJSONArray("tweets")))
			if (from != null ? t.optString("from_user").equalsIgnoreCase(from) : t.optString("text").toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT)))
				out.put(t);
		// Twitter's old search answer also carried paging and refresh fields such as page, max_id
		// and refresh_url; only query and results are given here.
		return j("query", q, "results", out);
	}

	// ---------------------------------------------------------------- mobile site, pages, control

	/** GET hands out an anonymous PHPSESSID; POST username/password/postback signs that session in (302), or a new one without it, or refuses (401). */
	private static Reply siteLogin(String subdomain, String appid, String method, Map<String, String> p, String cookie) throws Exception {
		if (!subdomain.equalsIgnoreCase(app().optString("subdomain")) || !appid.equals(app().optString("id")))
			return new Reply("<html><body>No such site</body></html>").code(404);
		String sid = String.valueOf(cookie).replaceAll(".*PHPSESSID=([0-9a-f]+).*", "$1");
		if (method.equals("GET") || !siteSessions.containsKey(sid))
			sid = UUID.randomUUID().toString().replace("-", "");
		if (method.equals("GET")) {
			siteSessions.put(sid, "");
			return new Reply("<html><body><form method=\"post\"><input name=\"username\"/><input name=\"password\" type=\"password\"/>"
					+ "<input type=\"hidden\" name=\"postback\" value=\"postback\"/></form></body></html>").header("Set-Cookie", "PHPSESSID=" + sid + "; path=/");
		}
		JSONObject user = login(p.get("username"));
		if (user == null || !user.getString("password").equals(p.get("password")))
			return new Reply("<html><body>Invalid login</body></html>").code(401);
		siteSessions.put(sid, user.getString("login"));
		return new Reply("").code(302).header("Location", "/").header("Set-Cookie", "PHPSESSID=" + sid + "; path=/");
	}

	/** Web pages named in content "pages" by host + path; a POST to one is kept as a form submission (302 to ?submitted=1). */
	private static Reply page(String host, String path, String method, Map<String, String> p, String cookie) throws Exception {
		JSONObject pg = content.optJSONObject("pages") == null ? null : content.getJSONObject("pages").optJSONObject(host + path);
		if (pg == null)
			return new Reply("<html><body>Not found: " + host + path + "</body></html>").code(404);
		if (method.equals("POST")) {
			forms.add(j("page", host + path, "fields", new JSONObject(p), "cookie", String.valueOf(cookie)));
			return new Reply("").code(302).header("Location", path + "?submitted=1");
		}
		return new Reply("<html><head><title>" + pg.optString("title") + "</title></head><body>"
				+ (p.containsKey("submitted") ? "<p>Your form has been submitted</p>" : pg.optString("body")) + "</body></html>");
	}

	private static Reply control(String path, Map<String, String> p) throws Exception {
		if (path.equals("/standin/load") && p.get("file") != null)
			load(locate(p.get("file")).getAbsolutePath());
		else if (path.equals("/standin/reset"))
			reset();
		else if (path.equals("/standin/state"))
			return new Reply(j("content", contentPath, "messages", new JSONArray(messages), "pushRegistrations", new JSONArray(pushRegistrations),
					"externalPush", new JSONArray(externalPush), "geofenceVisits", new JSONArray(visits), "hits", new JSONArray(hits),
					"orders", new JSONArray(orders), "forms", new JSONArray(forms), "fbUsers", new JSONObject(fbUsers), "siteSessions", new JSONObject(siteSessions)));
		else
			return new Reply("unknown").code(404);
		return new Reply("ok");
	}

	// ---------------------------------------------------------------- helpers

	private static JSONObject j(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	private static JSONArray table(String name) {
		JSONArray a = content.optJSONObject("tables") == null ? null : content.optJSONObject("tables").optJSONArray(name);
		return a == null ? new JSONArray() : a;
	}

	private static List<JSONObject> rows(JSONArray a) {
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++)
			if (a.optJSONObject(i) != null)
				l.add(a.optJSONObject(i));
		return l;
	}

	private static JSONObject byField(JSONArray a, String field, String value) {
		for (JSONObject r : rows(a))
			if (value != null && r.optString(field).equals(value))
				return r;
		return null;
	}

	private static JSONObject copy(JSONObject o) {
		try {
			return new JSONObject(o.toString());
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A 128x128 PNG: one filled circle, its colour taken from the path, on a light ground; a ground
	 * image (navbar, backgrounds, lineup) is one dark rectangle, so light text on it stays readable.
	 */
	static byte[] png(String path) {
		boolean ground = path.matches(".*(navbar|background|lineup).*");
		int size = 128, rgb = ground ? 0x14466F : 0x404040 | (path.hashCode() & 0xBFBFBF);
		byte[] raw = new byte[size * (size * 3 + 1)];
		for (int y = 0; y < size; y++) // each row: filter byte 0, then RGB triples
			for (int x = 0, c; x < size; x++) {
				c = ground || (x - 64) * (x - 64) + (y - 64) * (y - 64) < 50 * 50 ? rgb : 0xEEEEEE;
				raw[y * (size * 3 + 1) + 1 + x * 3] = (byte) (c >> 16);
				raw[y * (size * 3 + 1) + 2 + x * 3] = (byte) (c >> 8);
				raw[y * (size * 3 + 1) + 3 + x * 3] = (byte) c;
			}
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!d.finished())
			z.write(buf, 0, d.deflate(buf));
		out.writeBytes(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
		chunk(out, "IHDR", new byte[] { 0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		for (long v : new long[] { data.length, -1, crc.getValue() })
			if (v == -1) {
				out.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
				out.writeBytes(data);
			} else
				for (int s = 24; s >= 0; s -= 8)
					out.write((int) (v >> s));
	}
}
