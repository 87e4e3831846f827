// Stand-in for the district's server, used by the tests and the start command: a small HTTP server
// on 127.0.0.1 (JDK com.sun.net.httpserver + org.json) that answers the app's /api/v1/ requests
// from the seed stubs/standin/district.json, keeping what the app sends in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class DistrictServer {
	/** Answers one request. p: its parameters (query or JSON body, JSON text values parsed); parts: the values
	 * standing for the route's "{}" in order; account: the seed account of the X-Auth-Token, or null. Returns a
	 * JSONObject, JSONArray, String, Raw or null ({}). Throw Fail for a 400/404 answer. */
	public interface Handler { Object handle(JSONObject p, List<String> parts, JSONObject account) throws Exception; }

	/** An answer that is not JSON: a content type and bytes. */
	public record Raw(String type, byte[] bytes) {}

	/** An error answer {"error": message} with an HTTP status. */
	public static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;
		public Fail(int status, String message) { super(message); this.status = status; }
	}

	static final String API = "/api/v1/", FILES = "/files/";
	static final String[] MASH = {"", "NEWS", "SPORTS", "SUPER"};
	static final Pattern DATE = Pattern.compile("\\d{4}-\\d\\d-\\d\\d( \\d\\d:\\d\\d:\\d\\d)?");
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/** Every API request received, in order: {"method", "path" (after /api/v1/), "params"}. */
	public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());
	/** Auth tokens handed out → the seed account they stand for. */
	public final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();
	/** One-time log-in codes "sent", by personID (tests read them here). */
	public final Map<Integer, String> otpCodes = new ConcurrentHashMap<>();
	private final Map<String, Handler> routes = new LinkedHashMap<>();
	private final JSONObject seed;
	private final Path dir;
	private final ZoneId zone;
	private HttpServer http;
	private ExecutorService pool;

	/** Starts on a free port of 127.0.0.1 with the seed stubs/standin/district.json (relative to the working directory). */
	public static DistrictServer start() { return start(Paths.get("stubs", "standin", "district.json")); }

	public static DistrictServer start(Path seedFile) {
		System.setProperty("java.awt.headless", "true");
		try {
			DistrictServer s = new DistrictServer(seedFile);
			s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			s.pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "district-server"); t.setDaemon(true); return t; });
			s.http.setExecutor(s.pool);
			s.http.createContext("/", s::exchange);
			s.http.start();
			return s;
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("district stand-in did not start: " + e, e);
		}
	}

	private DistrictServer(Path seedFile) throws IOException, JSONException {
		dir = seedFile.toAbsolutePath().getParent();
		seed = new JSONObject(Files.readString(seedFile));
		zone = ZoneId.of(seed.getJSONObject("district").optString("timezone", "America/New_York"));
		// Dates move by whole weeks so that seedDate falls in the current week (weekdays stay).
		LocalDate from = LocalDate.parse(seed.optString("seedDate", LocalDate.now(zone).toString()));
		shift(seed, ChronoUnit.DAYS.between(from, LocalDate.now(zone)) / 7 * 7);
		routes();
	}

	public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

	public void stop() { http.stop(0); pool.shutdownNow(); }

	/** The live data; handlers change it. Synchronize on it while the app may be calling. */
	public JSONObject seed() { return seed; }

	/** Adds or replaces the handler of a route "METHOD path", path as in PLUtil.Resource ("inbox/{}/read"). */
	public void on(String route, Handler h) { routes.put(route, h); }

	/** Hands out a token for a seed account (what a log-in does). */
	public String issueToken(JSONObject account) {
		String t = UUID.randomUUID().toString();
		tokens.put(t, account);
		return t;
	}

	/** A token for the seed account with this accountID (tests and the start command log in with it). */
	public String tokenFor(int accountID) {
		JSONObject a = find("accounts", "accountID", accountID);
		if(a == null)
			throw new IllegalArgumentException("no account " + accountID);
		return issueToken(a);
	}

	// ---- routing table: one line per request (paths of PLUtil.Resource) ----

	private void routes() {
		on("POST home-screen", this::homeScreen);
		on("GET districts", (p, a, u) -> new JSONArray().put(seed.getJSONObject("district")));
		on("POST login", (p, a, u) -> login(where("accounts", x -> x.optString("loginID").equalsIgnoreCase(p.optString("loginID")) && x.optString("password").equals(p.optString("password"))).optJSONObject(0)));
		on("GET login/user", (p, a, u) -> login(u));
		on("POST login/otp/send", this::sendCode);
		on("POST login/otp/verify", this::checkCode);
		on("POST login/google", this::thirdPartyLogin);
		on("POST login/facebook", this::thirdPartyLogin);
		on("GET organizations", (p, a, u) -> list("organizations"));
		on("GET organizations/{}/sources", (p, a, u) -> orgSources(Integer.parseInt(a.get(0))));
		on("GET feeds", (p, a, u) -> where("feeds", feedFilter(p)));
		on("GET feeds/validity", (p, a, u) -> valid("feeds", "id", p.opt("feedIDs")));
		on("GET feeds/organizations", (p, a, u) -> orgIDs(where("feeds", feedFilter(p))));
		on("GET calendars", (p, a, u) -> where("calendars", calFilter(p)));
		on("GET calendars/validity", (p, a, u) -> valid("calendars", "calendarID", p.opt("calendarIDs")));
		on("GET calendars/organizations", (p, a, u) -> orgIDs(where("calendars", calFilter(p))));
		on("GET links", (p, a, u) -> where("links", linkFilter(p, true)));
		on("GET links/validity", (p, a, u) -> valid("links", "id", p.opt("customLinkIDs")));
		on("GET links/organizations", (p, a, u) -> orgIDs(where("links", linkFilter(p, false))));
		on("GET media/sources", (p, a, u) -> where("mediaSources", orgFilter(p)));
		on("GET media/organizations", (p, a, u) -> new JSONObject().put("organizations", orgIDs(list("mediaSources"))));
		on("GET cafeteria-menus", (p, a, u) -> where("cafeteriaMenus", orgFilter(p)));
		on("GET cafeteria-menus/organizations", (p, a, u) -> new JSONObject().put("organizations", orgIDs(list("cafeteriaMenus"))));
	}

	// ---- handlers ----

	/** A log-in's answer for the account ({} for none): its log-in fields, and a new token where it may use the app. */
	private JSONObject login(JSONObject acct) throws JSONException {
		if(acct == null)
			return new JSONObject();
		JSONObject o = new JSONObject().put("myID", acct.optString("loginID")).put("personId", acct.optInt("personID"))
			.put("accountID", acct.optInt("accountID")).put("roleTypes", acct.optJSONArray("roleTypes"))
			.put("canLoginToCommunityApp", acct.optBoolean("canLoginToCommunityApp"));
		return acct.optBoolean("canLoginToCommunityApp") ? o.put("token", issueToken(acct)) : o;
	}

	/** "Sends" a new one-time code to the account of the e-mail address or phone number, keeping it in otpCodes. */
	private JSONObject sendCode(JSONObject p, List<String> parts, JSONObject acct) throws JSONException {
		String to = p.optString("loginID");
		JSONObject a = where("accounts", x -> to.equalsIgnoreCase(x.optString("email")) || to.equals(x.optString("phone"))).optJSONObject(0);
		if(a == null)
			return new JSONObject().put("ERROR", "No account uses " + to + ".");
		otpCodes.put(a.optInt("personID"), String.format("%06d", java.util.concurrent.ThreadLocalRandom.current().nextInt(1000000)));
		return new JSONObject().put("personId", a.optInt("personID"));
	}

	private JSONObject checkCode(JSONObject p, List<String> parts, JSONObject acct) throws JSONException {
		int person = p.optInt("personID");
		if(!p.optString("code").equals(otpCodes.get(person)))
			return new JSONObject().put("ERROR", "The code is not right.");
		otpCodes.remove(person);
		return login(where("accounts", x -> x.optInt("personID") == person).optJSONObject(0));
	}

	/** Google or Facebook: the stand-in takes the access token for the account's e-mail address. */
	private JSONObject thirdPartyLogin(JSONObject p, List<String> parts, JSONObject acct) throws JSONException {
		JSONObject a = where("accounts", x -> x.optString("email").equalsIgnoreCase(p.optString("accessToken"))).optJSONObject(0);
		if(a == null)
			return new JSONObject().put("ERROR", "No account is linked to this log-in.");
		JSONObject org = find("organizations", "id", a.optInt("organizationID"));
		return new JSONObject().put("SUCCESS", new JSONArray().put(login(a).put("name", a.optString("name"))
			.put("roleType", a.optJSONArray("roleTypes").optString(0)).put("orgNames", new JSONArray().put(org.optString("name")))));
	}

	private Object homeScreen(JSONObject p, List<String> parts, JSONObject acct) throws JSONException {
		JSONObject district = seed.getJSONObject("district"), settings = copy(district.getJSONObject("settings"));
		boolean publicInfo = settings.optBoolean("PublicInfoEnabled") && !p.optBoolean("isParentApp");
		JSONArray buttons = new JSONArray();
		for(JSONObject b : rows("homeScreenButtons")) {
			String show = b.optString("show", "always"), type = b.optString("type");
			if(show.equals("loggedIn") && acct == null || show.equals("anonymous") && acct != null
				|| show.equals("public") && !publicInfo)
				continue;
			if(type.equals("ACCOUNT")) {
				// One button per child of the account, or the account itself when it has none.
				JSONArray kids = acct.optJSONArray("children");
				List<JSONObject> who = kids == null || kids.length() == 0 ? List.of(acct) : objects(kids);
				for(JSONObject k : who)
					buttons.put(new JSONObject().put("type", type).put("label", b.optString("label").isEmpty()
						? k.optString("name") : b.optString("label")).put("accountID", k.optInt("accountID"))
						.put("profilePicUrl", k.optString("profilePicUrl")));
				continue;
			}
			JSONObject o = copy(b);
			o.remove("show");
			if(type.equals("INBOX"))
				o.put("badgeCount", unread(acct));
			if(type.equals("CALENDAR") || type.equals("CAFETERIA"))
				o.put("calendarCategory", b.optString("calendarCategory", type.equals("CAFETERIA") ? "CAFETERIA" : ""));
			buttons.put(o);
		}
		JSONObject dirs = new JSONObject();
		for(JSONObject d : rows("directories"))
			dirs.put(String.valueOf(d.optInt("id")), new JSONObject().put("hasMultipleOrgs", d.optBoolean("hasMultipleOrgs", true))
				.put("type", d.optString("type")).put("orgID", d.optInt("orgID")));
		settings.put("DirectoryInfo", dirs);
		if(acct != null)
			settings.put("CanConfigureAlerts", true);
		JSONObject answer = new JSONObject().put("buttons", buttons).put("settings", settings)
			.put("requestDateTime", LocalDateTime.now(zone).format(TIME));
		if(p.optBoolean("returnSelectedSources")) {
			// The selections the app sent, less the ids that no longer exist.
			answer.put("selectedSources", new JSONObject()
				.put("news", keep(p.opt("selectedNewsFeedIDs"), where("feeds", f -> f.optInt("mashID") == 1), "id"))
				.put("sports", keep(p.opt("selectedSportsFeedIDs"), where("feeds", f -> f.optInt("mashID") == 2), "id"))
				.put("super", ints(where("feeds", f -> f.optInt("mashID") == 3), "id"))
				.put("media", keep(p.opt("selectedMediaSourceIDs"), list("mediaSources"), "id"))
				.put("calendars", keep(p.opt("selectedCalendarIDs"), list("calendars"), "calendarID"))
				.put("cafeteriaCalendars", keep(p.opt("selectedCafeteriaCalendarIDs"), list("calendars"), "calendarID"))
				.put("cafeteriaMenus", keep(p.opt("selectedCafeteriaMenuIDs"), list("cafeteriaMenus"), "id")));
		}
		return answer;
	}

	/** Unread, undeleted messages: the account's own, or the organizations' anonymous ones without an account. */
	private int unread(JSONObject acct) {
		int id = acct == null ? 0 : acct.optInt("accountID");
		return where("messages", m -> !m.optBoolean("read") && !m.optBoolean("deleted")
			&& (acct == null ? m.optBoolean("anonymous") : m.optInt("accountID") == id)).length();
	}

	private JSONObject orgSources(int orgID) throws JSONException {
		if(find("organizations", "id", orgID) == null)
			throw new Fail(404, "no organization " + orgID);
		Predicate<JSONObject> of = r -> orgOf(r) == orgID;
		JSONArray cals = new JSONArray();
		for(JSONObject c : objects(where("calendars", of)))
			cals.put(copy(c).put("calendarType", c.optString("calendarType").toLowerCase()));
		return new JSONObject().put("feeds", where("feeds", of)).put("media", where("mediaSources", of))
			.put("calendars", cals).put("menus", where("cafeteriaMenus", of));
	}

	// ---- filters from request parameters (a parameter that is absent or "" does not filter) ----

	private static Predicate<JSONObject> orgFilter(JSONObject p) { return r -> match(p, "organizationID", orgOf(r)); }

	private static Predicate<JSONObject> feedFilter(JSONObject p) {
		String t = p.optString("feedType").toUpperCase();
		return orgFilter(p).and(f -> match(p, "mashID", f.optInt("mashID")) && (t.isEmpty()
			|| t.equals(f.optString("type").toUpperCase()) || t.equals(MASH[Math.floorMod(f.optInt("mashID"), 4)])));
	}

	private static Predicate<JSONObject> calFilter(JSONObject p) {
		return orgFilter(p).and(c -> same(p, "calendarType", c) && (!p.has("category")
			|| p.optString("category").replace("_", "").equalsIgnoreCase(c.optString("category"))));
	}

	private static Predicate<JSONObject> linkFilter(JSONObject p, boolean folder) {
		return orgFilter(p).and(l -> same(p, "type", l) && (!folder || l.optInt("parentID") == p.optInt("parentID", 0)));
	}

	private static boolean match(JSONObject p, String key, int value) {
		return p.optString(key).isEmpty() || ids(p.opt(key)).contains(value);
	}

	private static boolean same(JSONObject p, String key, JSONObject row) {
		return p.optString(key).isEmpty() || p.optString(key).equalsIgnoreCase(row.optString(key));
	}

	// ---- seed helpers ----

	private JSONArray list(String key) { JSONArray a = seed.optJSONArray(key); return a == null ? new JSONArray() : a; }

	private List<JSONObject> rows(String key) { return objects(list(key)); }

	private static List<JSONObject> objects(JSONArray a) {
		List<JSONObject> l = new ArrayList<>();
		for(int i = 0; i < a.length(); i++)
			if(a.optJSONObject(i) != null)
				l.add(a.optJSONObject(i));
		return l;
	}

	private JSONArray where(String key, Predicate<JSONObject> f) {
		JSONArray a = new JSONArray();
		for(JSONObject r : rows(key))
			if(f.test(r))
				a.put(r);
		return a;
	}

	private JSONObject find(String key, String idKey, int id) {
		for(JSONObject r : rows(key))
			if(r.optInt(idKey, Integer.MIN_VALUE) == id)
				return r;
		return null;
	}

	private static int orgOf(JSONObject r) { return r.optInt("organizationID", r.optInt("orgID")); }

	/** The organization ids of these rows, once each, in the seed's organization order. */
	private JSONArray orgIDs(JSONArray rowList) {
		Set<Integer> has = new LinkedHashSet<>();
		for(JSONObject r : objects(rowList))
			has.add(orgOf(r));
		JSONArray a = new JSONArray();
		for(JSONObject o : rows("organizations"))
			if(has.contains(o.optInt("id")))
				a.put(o.optInt("id"));
		return a;
	}

	/** The asked ids that exist in the seed list, in the order asked. */
	private JSONArray valid(String key, String idKey, Object asked) { return keep(asked, list(key), idKey); }

	private static JSONArray keep(Object asked, JSONArray rowList, String idKey) {
		Set<Integer> have = ids(ints(rowList, idKey));
		JSONArray a = new JSONArray();
		for(int id : ids(asked))
			if(have.contains(id))
				a.put(id);
		return a;
	}

	private static JSONArray ints(JSONArray rowList, String idKey) {
		JSONArray a = new JSONArray();
		for(JSONObject r : objects(rowList))
			a.put(r.optInt(idKey));
		return a;
	}

	/** Integer ids from a JSON array, JSON text "[1,2]", a comma list "1,2" or a single number. */
	public static Set<Integer> ids(Object v) {
		Set<Integer> s = new LinkedHashSet<>();
		if(v instanceof String && ((String)v).trim().startsWith("["))
			v = json(v);
		if(v instanceof JSONArray) {
			JSONArray a = (JSONArray)v;
			for(int i = 0; i < a.length(); i++)
				s.addAll(ids(a.opt(i)));
		} else if(v instanceof Number)
			s.add(((Number)v).intValue());
		else if(v != null)
			for(String x : v.toString().split(","))
				if(x.trim().matches("-?\\d+"))
					s.add(Integer.parseInt(x.trim()));
		return s;
	}

	private static JSONObject copy(JSONObject o) {
		try {
			return new JSONObject(o.toString());
		} catch(JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Moves every date string of the tree by days. */
	private static Object shift(Object v, long days) throws JSONException {
		if(v instanceof JSONObject o) {
			for(String k : keys(o))
				o.put(k, shift(o.get(k), days));
		} else if(v instanceof JSONArray a) {
			for(int i = 0; i < a.length(); i++)
				a.put(i, shift(a.get(i), days));
		} else if(v instanceof String s && days != 0 && DATE.matcher(s).matches())
			return s.length() == 10 ? LocalDate.parse(s).plusDays(days).toString()
				: LocalDateTime.parse(s, TIME).plusDays(days).format(TIME);
		return v;
	}

	private static List<String> keys(JSONObject o) {
		List<String> l = new ArrayList<>();
		o.keys().forEachRemaining(k -> l.add(k.toString()));
		return l;
	}

	// ---- HTTP ----

	private void exchange(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
			if(path.startsWith(FILES)) {
				Raw f = file(path.substring(FILES.length()));
				send(ex, f == null ? 404 : 200, f == null ? error("no file " + path) : f);
				return;
			}
			Object answer;
			int status = 200;
			try {
				if(!path.startsWith(API))
					throw new Fail(404, "not an API path: " + path);
				String rel = path.substring(API.length()).replaceAll("/+$", "");
				JSONObject p = params(ex);
				String token = ex.getRequestHeaders().getFirst("X-Auth-Token");
				received.add(new JSONObject().put("method", method).put("path", rel).put("params", p));
				synchronized(seed) {
					answer = dispatch(method, rel, p, token == null ? null : tokens.get(token));
				}
			} catch(Fail e) {
				status = e.status;
				answer = error(e.getMessage());
			} catch(JSONException | IllegalArgumentException e) {
				status = 400;
				answer = error("bad request: " + e.getMessage());
			}
			send(ex, status, answer);
		} catch(Exception e) {
			try {
				send(ex, 500, error(String.valueOf(e)));
			} catch(Exception ignored) {
				// the client went away
			}
		} finally {
			ex.close();
		}
	}

	private Object dispatch(String method, String path, JSONObject p, JSONObject acct) throws Exception {
		Handler h = routes.get(method + " " + path);
		if(h != null)
			return h.handle(p, List.of(), acct);
		String[] segs = path.split("/");
		for(Map.Entry<String, Handler> e : routes.entrySet()) {
			String[] r = e.getKey().split(" ", 2), pat = r[1].split("/");
			if(!r[0].equals(method) || pat.length != segs.length)
				continue;
			List<String> parts = new ArrayList<>();
			boolean ok = true;
			for(int i = 0; ok && i < pat.length; i++)
				if(pat[i].equals("{}"))
					parts.add(segs[i]);
				else
					ok = pat[i].equals(segs[i]);
			if(ok)
				return e.getValue().handle(p, parts, acct);
		}
		throw new Fail(404, "no handler for " + method + " " + path);
	}

	/** The request's parameters as one object: the query string's, then the body's (JSON object or form). */
	static JSONObject params(HttpExchange ex) throws IOException, JSONException {
		JSONObject p = new JSONObject();
		form(p, ex.getRequestURI().getRawQuery());
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
		if(body.startsWith("{")) {
			JSONObject o = new JSONObject(body);
			for(String k : keys(o))
				p.put(k, json(o.get(k)));
		} else if(body.contains("="))
			form(p, body);
		else if(!body.isEmpty())
			throw new Fail(400, "body is neither a JSON object nor a form");
		return p;
	}

	private static void form(JSONObject p, String q) throws JSONException {
		if(q == null)
			return;
		for(String kv : q.split("&")) {
			int i = kv.indexOf('=');
			String k = dec(i < 0 ? kv : kv.substring(0, i));
			Object v = json(i < 0 ? "" : dec(kv.substring(i + 1)));
			if(k.isEmpty())
				continue;
			if(k.endsWith("[]")) {
				k = k.substring(0, k.length() - 2);
				if(p.optJSONArray(k) == null)
					p.put(k, new JSONArray());
				p.getJSONArray(k).put(v);
			} else
				p.put(k, v);
		}
	}

	private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

	/** A string holding JSON array or object text becomes that value; anything else stays. */
	static Object json(Object v) {
		if(v instanceof String s && (s.trim().startsWith("[") || s.trim().startsWith("{")))
			try {
				return new JSONTokener(s.trim()).nextValue();
			} catch(JSONException e) {
				// plain text after all
			}
		return v;
	}

	private static JSONObject error(String message) {
		try {
			return new JSONObject().put("error", message);
		} catch(JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void send(HttpExchange ex, int status, Object answer) throws IOException, JSONException {
		Raw raw = answer instanceof Raw r ? r : answer instanceof String s ? new Raw("text/plain; charset=utf-8", bytes(s))
			: new Raw("application/json; charset=utf-8", bytes(String.valueOf(abs(answer == null ? new JSONObject() : answer))));
		ex.getResponseHeaders().set("Content-Type", raw.type());
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(status, head ? -1 : raw.bytes().length == 0 ? -1 : raw.bytes().length);
		if(!head && raw.bytes().length > 0)
			try(OutputStream out = ex.getResponseBody()) {
				out.write(raw.bytes());
			}
	}

	private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

	/** A copy of the answer in which paths /files/... (values, or src/href in HTML) are full URLs. */
	private Object abs(Object v) throws JSONException {
		if(v instanceof JSONObject o) {
			JSONObject c = new JSONObject();
			for(String k : keys(o))
				c.put(k, abs(o.get(k)));
			return c;
		}
		if(v instanceof JSONArray a) {
			JSONArray c = new JSONArray();
			for(int i = 0; i < a.length(); i++)
				c.put(abs(a.get(i)));
			return c;
		}
		if(v instanceof String s)
			return (s.startsWith(FILES) ? url() + s : s).replace("=\"" + FILES, "=\"" + url() + FILES);
		return v;
	}

	/** A file of stubs/standin/files/, else a generated stand-in (image, HTML page or PDF) by the name's extension. */
	private Raw file(String name) throws IOException {
		Path root = dir.resolve("files"), f = root.resolve(name).normalize();
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(), title = name.replaceAll("[^\\w .-]", "");
		if(f.startsWith(root) && Files.isRegularFile(f)) {
			String t = Files.probeContentType(f);
			return new Raw(t == null ? "application/octet-stream" : t, Files.readAllBytes(f));
		}
		switch(ext) {
			case "png", "jpg", "jpeg", "gif": {
				BufferedImage img = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				g.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f));
				g.fillRect(0, 0, 200, 150);
				g.dispose();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				String fmt = ext.equals("jpg") ? "jpeg" : ext;
				ImageIO.write(img, fmt, out);
				return new Raw("image/" + fmt, out.toByteArray());
			}
			case "html", "htm":
				return new Raw("text/html; charset=utf-8", bytes("<!DOCTYPE html><html><head><title>" + title
					+ "</title></head><body><h1>" + title + "</h1><p>A page of the district.</p></body></html>"));
			case "pdf":
				return new Raw("application/pdf", pdf(title));
			default:
				return null;
		}
	}

	/** A one-page PDF showing the title. */
	private static byte[] pdf(String title) {
		String text = "BT /F1 24 Tf 72 700 Td (" + title + ") Tj ET";
		String[] obj = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
			"<</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
			"<</Length " + text.length() + ">>\nstream\n" + text + "\nendstream", "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>"};
		StringBuilder b = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
		for(int i = 0; i < obj.length; i++) {
			xref.append(String.format("%010d 00000 n \n", b.length()));
			b.append(i + 1).append(" 0 obj\n").append(obj[i]).append("\nendobj\n");
		}
		int start = b.length();
		b.append(xref).append("trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
		return b.toString().getBytes(StandardCharsets.ISO_8859_1);
	}
}
