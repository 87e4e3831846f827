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
	/** How far back feed entries and photos go. */
	static final String MAX_AGE = "month";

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
	/** The Accept-Language of the request being answered (requests are answered one at a time). */
	private String language;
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

	/** Adds or replaces the handler of a route "METHOD path", path as in PLUtil.Resource ("inbox/{}/read"); returns the one replaced, or null. */
	public Handler on(String route, Handler h) { return routes.put(route, h); }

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
		on("POST login", (p, a, u) -> login(byPassword(p)));
		on("GET login/user", (p, a, u) -> login(u));
		on("POST saml/login", (p, a, u) -> samlLogin(p));
		on("POST login/otp/send", this::sendCode);
		on("POST login/otp/verify", this::checkCode);
		on("POST login/google", this::thirdPartyLogin);
		on("POST login/facebook", this::thirdPartyLogin);
		on("GET organizations", (p, a, u) -> list("organizations"));
		on("GET schools", (p, a, u) -> schoolsContaining(p.optDouble("latitude"), p.optDouble("longitude")));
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
		on("GET inbox", this::inbox);
		on("GET inbox/{}", (p, a, u) -> message(a.get(0), u));
		on("GET inbox/{}/audio", (p, a, u) -> java.util.Optional.ofNullable(file(message(a.get(0), u).optString("audio").replace(FILES, "")))
			.orElseThrow(() -> new Fail(404, "no audio")));
		on("PUT inbox/{}/read", (p, a, u) -> mark(where("messages", m -> ids(a.get(0)).contains(m.optInt("messageID")) && visible(m, u)), "read", true));
		on("DELETE inbox/{}", (p, a, u) -> mark(where("messages", m -> ids(a.get(0)).contains(m.optInt("messageID")) && visible(m, u)), "deleted", true));
		on("GET alerts/count", (p, a, u) -> alertCounts(u));
		on("GET alerts", this::alerts);
		on("PUT alerts/viewed", (p, a, u) -> mark(alertsOf(p, u), "viewed", p.optBoolean("viewed", true)));
		on("PUT alerts/{}/viewed", (p, a, u) -> mark(where("alerts", x -> x.optString("id").equals(a.get(0)) && mine(x, u)), "viewed", p.optBoolean("viewed", true)));
		on("DELETE alerts", (p, a, u) -> mark(alertsOf(p, u), "deleted", true));
		on("GET accounts/{}", (p, a, u) -> account(Integer.parseInt(a.get(0)), u));
		on("GET feeds/entry-ids", (p, a, u) -> feedEntryIDs(p));
		on("GET feeds/entries", (p, a, u) -> feedEntries(p));
		on("GET advertisements", (p, a, u) -> new JSONObject().put("frequency", seed.getJSONObject("adFrequency").optInt(p.optString("location")))
			.put("advertisements", where("advertisements", ad -> ad.optString("location").equals(p.optString("location")))));
		on("GET media", (p, a, u) -> media(p));
		on("GET flyers", (p, a, u) -> flyers(p));
		on("GET super/bio", (p, a, u) -> new JSONObject().put("html", seed.getJSONObject("district").optString("superBio")));
		on("GET alert-triggers", (p, a, u) -> alertTriggers(u));
		on("PUT alert-triggers", this::saveAlertTrigger);
		on("GET translation-languages", (p, a, u) -> languages());
		on("GET accounts/{}/delivery-preferences", (p, a, u) -> deliveryWays(u, a.get(0)));
		on("PUT accounts/{}/delivery-preferences", this::saveDeliveryWay);
		on("GET calendars/events", (p, a, u) -> events(p));
		on("GET calendars/tracks/{}/events", (p, a, u) -> trackEvents(Integer.parseInt(a.get(0))));
		on("GET directory", (p, a, u) -> copy(found(find("directories", "id", p.optInt("directoryID")), "directory")));
		on("GET directory/accounts", (p, a, u) -> directoryAccounts(p));
		on("GET businesses/types", (p, a, u) -> businessTypes());
		on("GET businesses", (p, a, u) -> new JSONObject().put("businesses", businesses(b -> b.optInt("businessTypeID") == p.optInt("businessTypeID"))));
		on("GET businesses/{}", (p, a, u) -> found(businesses(b -> b.optInt("businessID") == Integer.parseInt(a.get(0))).optJSONObject(0), "business"));
		on("GET businesses/tags", (p, a, u) -> businessTags(p.optInt("businessTypeID")));
		on("GET businesses/search", (p, a, u) -> businessSearch(p.optString("searchString").trim().toLowerCase(), p.optInt("page")));
		on("GET marketplace", (p, a, u) -> marketplace(p));
		on("GET schoolpaySsoRedirect", (p, a, u) -> new Raw("text/html; charset=utf-8", bytes("<meta http-equiv=\"refresh\" content=\"0; url="
			+ p.optString("itemRedirect") + "\">")));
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

	/** The seed account of the form's user name and password, or null; an account without a user name never matches. */
	private JSONObject byPassword(JSONObject p) {
		return where("accounts", x -> !x.optString("loginID").isEmpty() && x.optString("loginID").equalsIgnoreCase(p.optString("loginID")) && x.optString("password").equals(p.optString("password"))).optJSONObject(0);
	}

	/** The sign-on page's form (files/saml-login.html), as the district's identity provider: to the app's return address with a
	 * new token for the account, or the page again with its error. */
	private Raw samlLogin(JSONObject p) throws IOException {
		JSONObject acct = byPassword(p);
		String page = acct != null ? "<meta http-equiv=\"refresh\" content=\"0; url=net.dorrilin.ardsleyschools://saml-login?token=" + issueToken(acct) + "\">"
			: new String(file("saml-login.html").bytes(), StandardCharsets.UTF_8).replace("<p id=\"error\"></p>", "<p id=\"error\">The user name or password is not right.</p>");
		return new Raw("text/html; charset=utf-8", bytes(page));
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
		// The labels in the language the app asks for (Accept-Language), where the seed has them.
		JSONObject lang = where("translationLanguages", l -> l.optString("id").equals(language)).optJSONObject(0);
		JSONObject labels = lang == null ? null : lang.optJSONObject("labels");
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
			o.put("label", labels == null ? o.optString("label") : labels.optString(o.optString("label"), o.optString("label")));
			if(type.equals("INBOX"))
				o.put("badgeCount", unread(acct));
			if(type.equals("CALENDAR") || type.equals("CAFETERIA"))
				o.put("calendarCategory", b.optString("calendarCategory", type.equals("CAFETERIA") ? "_CAFETERIA" : ""));
			buttons.put(o);
		}
		JSONObject dirs = new JSONObject();
		for(JSONObject d : rows("directories"))
			dirs.put(String.valueOf(d.optInt("id")), new JSONObject().put("hasMultipleOrgs", d.optBoolean("hasMultipleOrgs", true))
				.put("type", d.optString("type")).put("orgID", d.optInt("orgID")));
		settings.put("DirectoryInfo", dirs);
		// Which kinds of calendars and menus the district has ("NameV_part", part "" or "_CAFETERIA"), and its tracks.
		for(String cat : List.of("", "CAFETERIA")) {
			int web = where("calendars", c -> c.optString("category").equals(cat) && c.optString("calendarType").equals("WEB")).length();
			String v = cat.isEmpty() ? "_" : "__" + cat;
			settings.put("NativeCalendarsV" + v, where("calendars", c -> c.optString("category").equals(cat)).length() > web)
				.put("WebCalendarsV" + v, web > 0).put("WebCalendarsMultipleV" + v, web > 1);
		}
		JSONArray tracks = new JSONArray();
		for(JSONObject t : rows("tracks"))
			tracks.put(new JSONObject().put("id", t.optInt("id")).put("name", t.optString("name")).put("eventCount", t.getJSONArray("eventIDs").length()));
		settings.put("CalendarTracks", tracks);
		// The superintendent's feeds are the district's choice, not the user's.
		settings.put("SuperSelected", ints(where("feeds", f -> f.optInt("mashID") == 3), "id"));
		if(acct != null)
			settings.put("CanConfigureAlerts", true).put("Permissions", permissions(acct));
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

	private static JSONObject signedIn(JSONObject acct) {
		if(acct == null)
			throw new Fail(401, "not logged in");
		return acct;
	}

	/** The names of the permissions (seed "permissions": name -> account ids) the account has. */
	private JSONArray permissions(JSONObject acct) {
		JSONObject all = seed.optJSONObject("permissions");
		JSONArray a = new JSONArray();
		for(String name : all == null ? List.<String>of() : keys(all))
			if(ids(all.opt(name)).contains(acct.optInt("accountID")))
				a.put(name);
		return a;
	}

	/** The seed's alert types, each with the account's own choices (kept in the account as "alertTriggers") over its defaults. */
	private JSONArray alertTriggers(JSONObject acct) throws JSONException {
		JSONObject mine = signedIn(acct).optJSONObject("alertTriggers");
		JSONArray a = new JSONArray();
		for(JSONObject t : rows("alertTypes")) {
			JSONObject o = copy(t), chosen = mine == null ? null : mine.optJSONObject(t.optString("alertType"));
			for(String k : chosen == null ? List.<String>of() : keys(chosen))
				o.put(k, chosen.get(k));
			a.put(o);
		}
		return a;
	}

	private Object saveAlertTrigger(JSONObject p, List<String> parts, JSONObject acct) throws JSONException {
		String type = p.optString("alertType");
		JSONObject t = where("alertTypes", x -> x.optString("alertType").equals(type)).optJSONObject(0);
		if(t == null)
			throw new Fail(404, "no alert type " + type);
		if(signedIn(acct).optJSONObject("alertTriggers") == null)
			acct.put("alertTriggers", new JSONObject());
		JSONObject chosen = acct.getJSONObject("alertTriggers").optJSONObject(type);
		if(chosen == null)
			acct.getJSONObject("alertTriggers").put(type, chosen = new JSONObject());
		chosen.put("mobile", p.optInt("mobile") == 1);
		if(t.has("threshold") && p.has("threshold"))
			chosen.put("threshold", p.optString("threshold"));
		return null;
	}

	private JSONArray languages() throws JSONException {
		JSONArray a = new JSONArray();
		for(JSONObject l : rows("translationLanguages"))
			a.put(new JSONObject().put("id", l.optString("id")).put("name", l.optString("name")));
		return a;
	}

	/** The ways of reaching the account of the path, which must be the logged-in one. */
	private JSONArray deliveryWays(JSONObject acct, String accountID) {
		int id = signedIn(acct).optInt("accountID");
		if(!accountID.equals(String.valueOf(id)))
			throw new Fail(403, "not the account of the log-in");
		return where("deliveryPreferences", w -> w.optInt("accountID") == id);
	}

	private Object saveDeliveryWay(JSONObject p, List<String> parts, JSONObject acct) throws JSONException {
		for(JSONObject w : objects(deliveryWays(acct, parts.get(0))))
			if(w.optInt("id") == p.optInt("id"))
				return w.put("enabled", p.optBoolean("enabled"));
		throw new Fail(404, "no delivery preference " + p.optInt("id"));
	}

	/** Unread, undeleted messages: the account's own, or the organizations' anonymous ones without an account. */
	private int unread(JSONObject acct) {
		int id = acct == null ? 0 : acct.optInt("accountID");
		return where("messages", m -> !m.optBoolean("read") && !m.optBoolean("deleted")
			&& (acct == null ? m.optBoolean("anonymous") : m.optInt("accountID") == id)).length();
	}

	/** Whether the message is not deleted and is the account's own or anonymous. */
	private static boolean visible(JSONObject m, JSONObject acct) {
		return !m.optBoolean("deleted") && (m.optBoolean("anonymous") || acct != null && m.optInt("accountID") == acct.optInt("accountID"));
	}

	/** The account's messages and the anonymous ones of the organizations asked for, without their bodies. */
	private JSONArray inbox(JSONObject p, List<String> parts, JSONObject acct) throws JSONException {
		Set<Integer> orgs = ids(p.opt("anonymousMessageOrganizationIDs"));
		JSONArray a = new JSONArray();
		for(JSONObject m : rows("messages"))
			if(visible(m, acct) && (!m.optBoolean("anonymous") || orgs.contains(orgOf(m)))) {
				JSONObject c = copy(m);
				for(String k : List.of("message", "plaintext", "attachments", "audio"))
					c.remove(k);
				a.put(c);
			}
		return a;
	}

	private JSONObject message(String id, JSONObject acct) {
		JSONObject m = find("messages", "messageID", Integer.parseInt(id));
		if(m == null || !visible(m, acct))
			throw new Fail(404, "no message " + id);
		return m;
	}

	/** Sets the flag of these rows. */
	private static Object mark(JSONArray rowList, String key, boolean value) throws JSONException {
		for(JSONObject r : objects(rowList))
			r.put(key, value);
		return null;
	}

	private static boolean mine(JSONObject alert, JSONObject acct) {
		return acct != null && !alert.optBoolean("deleted") && alert.optInt("accountID") == acct.optInt("accountID");
	}

	/** The account's alerts of the types asked for (a comma list). */
	private JSONArray alertsOf(JSONObject p, JSONObject acct) {
		List<String> types = List.of(p.optString("alertType").split(","));
		return where("alerts", x -> mine(x, acct) && types.contains(x.optString("alertType")));
	}

	/** Each alert type the account has alerts of, in the seed's order: its short description and how many are unviewed. */
	private JSONObject alertCounts(JSONObject acct) throws JSONException {
		Map<String, Integer> unviewed = new LinkedHashMap<>();
		for(JSONObject x : objects(where("alerts", x -> mine(x, acct))))
			unviewed.merge(x.optString("alertType"), x.optBoolean("viewed") ? 0 : 1, Integer::sum);
		JSONArray detail = new JSONArray();
		for(Map.Entry<String, Integer> e : unviewed.entrySet())
			detail.put(new JSONObject().put("alertType", e.getKey()).put("unviewedCount", e.getValue())
				.put("description", where("alertTypes", t -> t.optString("alertType").equals(e.getKey())).optJSONObject(0).optString("shortDescription")));
		return new JSONObject().put("alertDetail", detail);
	}

	private JSONObject alerts(JSONObject p, List<String> parts, JSONObject acct) throws JSONException {
		JSONArray list = alertsOf(p, acct);
		String type = p.optString("alertType");
		int unviewed = 0;
		for(JSONObject x : objects(list))
			unviewed += x.optBoolean("viewed") ? 0 : 1;
		return new JSONObject().put("alerts", new JSONObject().put(type, list))
			.put("alertDetail", new JSONArray().put(new JSONObject().put("alertType", type).put("unviewedCount", unviewed)));
	}

	/** The logged-in account or one of its children, with its organization's name, without its log-in. */
	private JSONObject account(int id, JSONObject acct) throws JSONException {
		JSONObject listed = find("accounts", "accountID", id);
		if(listed != null && listed.has("roleName")) // a directory's staff account is shown to anyone
			acct = listed;
		if(acct == null)
			throw new Fail(401, "not logged in");
		List<JSONObject> family = new ArrayList<>(List.of(acct));
		if(acct.optJSONArray("children") != null)
			family.addAll(objects(acct.getJSONArray("children")));
		for(JSONObject a : family)
			if(a.optInt("accountID") == id) {
				JSONObject org = find("organizations", "id", a.optInt("organizationID"));
				JSONObject c = copy(a).put("orgName", org == null ? "" : org.optString("name"));
				for(String k : List.of("loginID", "password", "children"))
					c.remove(k);
				return c;
			}
		throw new Fail(404, "no account " + id + " of this log-in");
	}

	/** The organizations whose "area" polygon (of [lat, lng] corners) holds the point, by kind. */
	private JSONObject schoolsContaining(double lat, double lng) throws JSONException {
		JSONObject found = new JSONObject();
		for(JSONObject o : rows("organizations")) {
			JSONArray area = o.optJSONArray("area");
			java.awt.geom.Path2D.Double shape = new java.awt.geom.Path2D.Double();
			for(int i = 0; area != null && i < area.length(); i++)
				if(i == 0)
					shape.moveTo(area.getJSONArray(i).getDouble(0), area.getJSONArray(i).getDouble(1));
				else
					shape.lineTo(area.getJSONArray(i).getDouble(0), area.getJSONArray(i).getDouble(1));
			if(area != null && shape.contains(lat, lng))
				found.append(o.optString("type"), new JSONObject().put("id", o.optInt("id")));
		}
		return new JSONObject().put("organizations", found);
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

	/** The ids of the asked feeds' entries of the last MAX_AGE, newest first. */
	private JSONObject feedEntryIDs(JSONObject p) throws JSONException {
		Set<Integer> feeds = ids(p.opt("feedIDs"));
		JSONObject o = new JSONObject().put("feedEntryIDs", ints(new JSONArray(newest(where("feedEntries", e -> feeds.contains(e.optInt("feedID"))), "postedDate")), "id"));
		return p.optBoolean("includeMaxAge") ? o.put("maxAge", MAX_AGE) : o;
	}

	/** The asked entries ({"id": the modified time the app has, or "0"}) changed since, with their story only when "complete". */
	private JSONArray feedEntries(JSONObject p) throws JSONException {
		JSONObject asked = p.optJSONObject("feedEntryIDs");
		JSONArray a = new JSONArray();
		for(JSONObject e : rows("feedEntries")) {
			String had = asked == null ? null : asked.optString(String.valueOf(e.optInt("id")), null);
			if(had != null && (had.equals("0") || e.optString("modifiedDate").compareTo(had) > 0)) {
				JSONObject o = copy(e);
				if(!p.optBoolean("complete"))
					o.remove("content");
				a.put(o);
			}
		}
		return a;
	}

	/** A page of the asked sources' photos of the last MAX_AGE, newest first: their ids in order, and each with its source's type and organization. */
	private JSONObject media(JSONObject p) throws JSONException {
		Set<Integer> sources = ids(p.opt("sourceIDs"));
		List<JSONObject> all = newest(where("media", m -> sources.contains(m.optInt("sourceID"))), "created");
		JSONArray order = new JSONArray();
		JSONObject media = new JSONObject();
		for(JSONObject m : page(all, p)) {
			JSONObject source = find("mediaSources", "id", m.optInt("sourceID")), org = find("organizations", "id", orgOf(source));
			order.put(String.valueOf(m.optInt("id")));
			media.put(String.valueOf(m.optInt("id")), copy(m).put("sourceType", source.optString("sourceType"))
				.put("orgName", org.optString("name")).put("orgThumbnail", org.optString("thumbnail")));
		}
		return new JSONObject().put("order", order).put("media", media).put("maxAge", MAX_AGE).put("hasMoreMatches", more(all, p));
	}

	/** A page of the asked organizations' flyers in the seed's order, each with its organization's name. */
	private JSONObject flyers(JSONObject p) throws JSONException {
		Set<Integer> orgs = ids(p.opt("orgIDs"));
		List<JSONObject> all = objects(where("flyers", f -> orgs.contains(f.optInt("orgID"))));
		JSONArray a = new JSONArray();
		for(JSONObject f : page(all, p))
			a.put(copy(f).put("orgName", find("organizations", "id", f.optInt("orgID")).optString("name")));
		return new JSONObject().put("flyers", a).put("more", more(all, p));
	}

	/** The rows whose time is within the last MAX_AGE, newest first. */
	private List<JSONObject> newest(JSONArray rowList, String timeKey) {
		String since = LocalDateTime.now(zone).minusMonths(1).format(TIME);
		List<JSONObject> l = new ArrayList<>();
		for(JSONObject r : objects(rowList))
			if(r.optString(timeKey).compareTo(since) >= 0)
				l.add(r);
		l.sort((x, y) -> y.optString(timeKey).compareTo(x.optString(timeKey)));
		return l;
	}

	/** The rows of the page asked for ("page" from 0, "limit" rows a page). */
	private static List<JSONObject> page(List<JSONObject> all, JSONObject p) {
		int limit = p.optInt("limit", 10), from = Math.min(all.size(), p.optInt("page") * limit);
		return all.subList(from, Math.min(all.size(), from + limit));
	}

	private static boolean more(List<JSONObject> all, JSONObject p) {
		return (p.optInt("page") + 1) * p.optInt("limit", 10) < all.size();
	}

	// ---- calendars, directory, businesses, marketplace ----

	private static <T> T found(T row, String what) {
		if(row == null)
			throw new Fail(404, "no such " + what);
		return row;
	}

	/** A seed time ("yyyy-MM-dd" for the start of a day, or "yyyy-MM-dd HH:mm:ss"). */
	private static LocalDateTime time(String s) {
		return s.length() == 10 ? LocalDate.parse(s).atStartOfDay() : LocalDateTime.parse(s, TIME);
	}

	/** The events of the new and the modified calendars asked for that overlap [startDateTime, endDateTime), and their ids by calendar. */
	private JSONObject events(JSONObject p) throws JSONException {
		LocalDateTime from = time(p.getString("startDateTime")), to = time(p.getString("endDateTime"));
		Set<Integer> cals = ids(p.opt("newCalendarIDs"));
		cals.addAll(ids(p.opt("modifiedCalendarIDs")));
		JSONObject ids = new JSONObject(), events = new JSONObject();
		for(int cal : cals)
			ids.put(String.valueOf(cal), new JSONArray());
		for(JSONObject e : rows("events"))
			if(cals.contains(e.optInt("calendarID")) && time(e.optString("start")).isBefore(to) && time(e.optString("end")).isAfter(from)) {
				ids.getJSONArray(e.optString("calendarID")).put(e.optString("id"));
				events.put(e.optString("id"), e);
			}
		return new JSONObject().put("eventInstanceIDs", ids).put("events", events);
	}

	private JSONObject trackEvents(int trackID) throws JSONException {
		Set<String> eventIDs = new LinkedHashSet<>();
		JSONArray ids = found(find("tracks", "id", trackID), "track").getJSONArray("eventIDs");
		for(int i = 0; i < ids.length(); i++)
			eventIDs.add(ids.getString(i));
		JSONObject cals = new JSONObject();
		JSONArray events = where("events", e -> eventIDs.contains(e.optString("id")));
		for(JSONObject e : objects(events))
			cals.put(e.optString("calendarID"), find("calendars", "calendarID", e.optInt("calendarID")));
		return new JSONObject().put("calendars", cals).put("calendarEvents", events);
	}

	/** The directory's staff accounts (those with a roleName) of an organization, or whose name holds the search, by role. */
	private JSONObject directoryAccounts(JSONObject p) throws JSONException {
		Set<Integer> orgs = new LinkedHashSet<>();
		for(JSONObject g : objects(found(find("directories", "id", p.optInt("directoryID")), "directory").getJSONArray("orgGroups")))
			orgs.addAll(ids(g.get("organizationIDs")));
		String q = p.optString("searchString").toLowerCase();
		Map<String, JSONArray> roles = new LinkedHashMap<>();
		for(JSONObject a : rows("accounts")) {
			int org = a.optInt("organizationID");
			if(a.optString("roleName").isEmpty() || !orgs.contains(org) || !match(p, "organizationID", org) || !a.optString("name").toLowerCase().contains(q))
				continue;
			roles.computeIfAbsent(a.optString("roleName"), k -> new JSONArray()).put(new JSONObject().put("accountID", a.optInt("accountID"))
				.put("sortName", a.optString("lastName") + ", " + a.optString("firstName")).put("title", a.optString("title"))
				.put("orgName", find("organizations", "id", org).optString("name")).put("thumbnail", a.optString("profilePicUrl")));
		}
		JSONArray groups = new JSONArray();
		for(Map.Entry<String, JSONArray> r : roles.entrySet())
			groups.put(new JSONObject().put("roleName", r.getKey()).put("accounts", r.getValue()));
		return new JSONObject().put("roleGroups", groups).put("nextPage", 0);
	}

	/** The businesses, each with its type's name and its id also as "id" (the way an organization is read). */
	private JSONArray businesses(Predicate<JSONObject> f) throws JSONException {
		JSONArray a = new JSONArray();
		for(JSONObject b : objects(where("businesses", f)))
			a.put(copy(b).put("id", b.optInt("businessID")).put("businessTypeName", find("businessTypes", "id", b.optInt("businessTypeID")).optString("name")));
		return a;
	}

	/** The types that have businesses. */
	private JSONObject businessTypes() throws JSONException {
		JSONObject dict = new JSONObject();
		JSONArray order = new JSONArray();
		for(JSONObject t : rows("businessTypes"))
			if(businesses(b -> b.optInt("businessTypeID") == t.optInt("id")).length() > 0) {
				dict.put(String.valueOf(t.optInt("id")), t.optString("name"));
				order.put(t.optInt("id"));
			}
		return new JSONObject().put("businessTypeDict", dict).put("businessTypeOrder", order);
	}

	private JSONArray businessTags(int typeID) throws JSONException {
		Set<String> tags = new java.util.TreeSet<>();
		for(JSONObject b : objects(businesses(x -> x.optInt("businessTypeID") == typeID)))
			for(int i = 0; i < b.getJSONArray("tags").length(); i++)
				tags.add(b.getJSONArray("tags").getString(i));
		JSONArray a = new JSONArray();
		for(String t : tags)
			a.put(new JSONObject().put("name", t));
		return a;
	}

	/** The tags (as categories of their type) and the businesses whose names hold the text; businesses 2 a page. */
	private JSONObject businessSearch(String q, int page) throws JSONException {
		JSONArray categories = new JSONArray(), found = new JSONArray();
		for(JSONObject t : rows("businessTypes"))
			for(JSONObject tag : objects(businessTags(t.optInt("id"))))
				if(page == 0 && tag.optString("name").toLowerCase().contains(q))
					categories.put(new JSONObject().put("name", tag.optString("name")).put("businessTypeID", t.optInt("id")).put("businessTypeName", t.optString("name")));
		List<JSONObject> all = objects(businesses(b -> b.optString("name").toLowerCase().contains(q)));
		for(JSONObject b : all.subList(Math.min(all.size(), page * 2), Math.min(all.size(), page * 2 + 2)))
			found.put(b);
		return new JSONObject().put("categories", categories).put("businesses", found).put("hasMoreMatches", all.size() > page * 2 + 2);
	}

	/** The items of the organizations asked for, a page of "limit" at a time. */
	private JSONObject marketplace(JSONObject p) throws JSONException {
		Set<Integer> orgs = ids(p.opt("orgIDs"));
		List<JSONObject> all = objects(where("marketplaceItems", i -> orgs.contains(orgOf(i))));
		int limit = p.optInt("limit", 10), from = Math.min(all.size(), p.optInt("page") * limit);
		JSONArray items = new JSONArray();
		for(JSONObject i : all.subList(from, Math.min(all.size(), from + limit)))
			items.put(copy(i).put("orgName", find("organizations", "id", orgOf(i)).optString("name")));
		return new JSONObject().put("items", items).put("more", all.size() > from + limit);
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
					language = ex.getRequestHeaders().getFirst("Accept-Language");
					answer = dispatch(method.equals("HEAD") ? "GET" : method, rel, p, token == null ? null : tokens.get(token));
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
