/*
 * Builds and queues the app's server requests, one static method per endpoint, each taking the
 * caller's VolleyListener and returning the request that buildAndAdd produces. Most methods read
 * the user's current selections from SettingsManager (calendars, feeds, media sources, menus,
 * followed organizations, the push token) and turn them into request parameters, so results depend
 * on what earlier screens stored there. The calendar event loaders compare stored per-calendar
 * fetch times with a staleness threshold to ask only for new or stale data. They register a
 * pre-response callback on the listener that records fresh timestamps, and the home-screen call
 * uses the same hook to save the raw response to a file. When there is nothing to ask for, a
 * method returns shortCircuitObjectRequest with an empty result instead of building a request.
 */
package net.dorrilin.ardsleyschools;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.ApiDownloadRequest;
import net.dorrilin.common.util.ApiJsonArrayRequest;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.ApiStringRequest;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.util.network.DownloadRequestBuilder;
import net.dorrilin.common.util.network.JsonArrayRequestBuilder;
import net.dorrilin.common.util.network.JsonObjectRequestBuilder;
import net.dorrilin.common.util.network.StringRequestBuilder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static request factories; shortCircuitObjectRequest is used here without being
 * declared, so it comes from the common Api superclass.
 */
public class Api extends net.dorrilin.common.Api {
	public static void AlertTriggersDeleteAnonymous(final VolleyListener<String> listener) {
		// Both unregister calls need the stored push token; with none saved, nothing is sent and
		// the listener is never called.
		final String token = SettingsManager.getString(Setting.GcmToken, null);
		if(token == null) return;
		// One request is sent per alert type, both with the same listener, so the listener can be
		// called once for each of the two responses.
		StringRequestBuilder.with(PLUtil.Resource.ALERT_TRIGGERS_DELETE, listener)
			.addParam("alertType", "NewMessage")
			.addParam("token", token)
			.addParam("deviceType", "Android")
			.buildAndAdd();
		StringRequestBuilder.with(PLUtil.Resource.ALERT_TRIGGERS_DELETE, listener)
			.addParam("alertType", "OrgStatusChange")
			.addParam("token", token)
			.addParam("deviceType", "Android")
			.buildAndAdd();
	}

	public static void AlertTriggersPutAnonymous(final Set<Integer> orgIDs, final boolean on,
		final VolleyListener<String> listener)
	{
		// Without a stored push token there is nothing to register, so the method returns before
		// sending anything.
		final String token = SettingsManager.getString(Setting.GcmToken, null);
		if(token == null) return;
		// One request is sent for each alert type, and each carries the full organization set. The
		// mobile flag is sent as 1 or 0 rather than as a boolean.
		for(String alertType : new String[]{"NewMessage", "OrgStatusChange"}) {
			StringRequestBuilder.with(PLUtil.Resource.ALERT_TRIGGERS_PUT, listener)
				.addParam("alertType", alertType)
				.addParam("mobile", on ? 1 : 0)
				.addParam("token", token)
				.addParam("deviceType", "Android")
				.addParam("orgIDs", new JSONArray(orgIDs))
				.buildAndAdd();
		}
	}

	public static ApiStringRequest AlertTypeDelete(String alertType,
		VolleyListener<String> listener)
	{
		return StringRequestBuilder.with(PLUtil.Resource.ALERTS_DELETE, listener)
			.addParam("alertType", alertType)
			.buildAndAdd();
	}

	public static ApiJsonObjectRequest AlertsCountGet(
		VolleyListener<JSONObject> listener)
	{
		return JsonObjectRequestBuilder.with(PLUtil.Resource.ALERTS_COUNT, listener)
			.addParam("unviewedCount", 1)
			.buildAndAdd();
	}

	public static ApiJsonObjectRequest AlertsGet(String alertType,
		int studentPersonID, String sectionID, int organizationID,
		VolleyListener<JSONObject> listener)
	{
		// A studentPersonID of 0 means a non-parent request, so sectionID and organizationID are
		// then left out as well, even if they were given.
		Parameters p = new Parameters("alertType", alertType);
		// additional params for parent alerts
		if(studentPersonID != 0) {
			p.add("studentPersonID", studentPersonID)
			.add("sectionID", sectionID)
			.add("organizationID", organizationID);
		}

		return JsonObjectRequestBuilder.with(PLUtil.Resource.ALERTS, listener)
			.withParams(p)
			.buildAndAdd();
	}

	public static ApiStringRequest AlertsSetViewed(String alertType,
		boolean viewed, int studentPersonID, String sectionID,
		int organizationID, VolleyListener<String> listener)
	{
		Parameters p = new Parameters("alertType", alertType)
			.add("viewed", viewed);
		// Same rule as AlertsGet: the three parent parameters are added together, and only for a
		// non-zero student.
		if(studentPersonID != 0) {
			p.add("studentPersonID", studentPersonID)
			.add("sectionID", sectionID)
			.add("organizationID", organizationID);
		}

		return StringRequestBuilder.with(PLUtil.Resource.ALERTS_MARK_READ, listener)
			.withParams(p)
			.buildAndAdd();
	}

	public static ApiStringRequest AlertSetViewed(
		long id, boolean viewed, VolleyListener<String> listener)
	{
		// The id is substituted into the resource path and is not sent as a parameter; viewed is
		// the only parameter.
		return StringRequestBuilder.with(PLUtil.Resource.ALERT_MARK_READ, listener)
			.withSubstitutions(id)
			.addParam("viewed", viewed)
			.buildAndAdd();
	}

	public static ApiJsonObjectRequest BusinessTypesGet(
		VolleyListener<JSONObject> listener
	){
		return JsonObjectRequestBuilder.with(PLUtil.Resource.BUSINESSES_TYPES, listener)
			.addParam("checkForBusiness", true)
			.buildAndAdd();
	}

	public static ApiJsonObjectRequest BusinessesGet(int businessTypeID,
		VolleyListener<JSONObject> listener
	){
		return JsonObjectRequestBuilder.with(PLUtil.Resource.BUSINESSES, listener)
			.addParam("businessTypeID", businessTypeID)
			.addParam("display", true)
			.buildAndAdd();
	}

	public static ApiJsonObjectRequest BusinessesSearch(String searchString,
		int page, VolleyListener<JSONObject> listener
	){
		return JsonObjectRequestBuilder.with(PLUtil.Resource.BUSINESSES_SEARCH, listener)
			.addParam("searchString", searchString)
			.addParam("page", page)
			.buildAndAdd();
	}

	public static ApiJsonArrayRequest BusinessesTagsGet(int businessTypeID,
		VolleyListener<JSONArray> listener
	){
		return JsonArrayRequestBuilder.with(PLUtil.Resource.BUSINESSES_TAGS, listener)
			.addParam("businessTypeID", businessTypeID)
			.buildAndAdd();
	}

	public static ApiJsonObjectRequest CalendarEventsForMonthsGet(
		final List<LocalDate> months, final String calendarTypeStr,
		final VolleyListener<JSONObject> listener)
	{
		// Reads the selected calendar IDs stored for this calendar type; with none selected there
		// is nothing to load and an empty result is returned.
		final Set<Integer> calendars = SettingsManager.getIntegerSetV(
			Setting.CalendarsSelectedNativeV, calendarTypeStr);
		if(calendars.size() == 0)
			return shortCircuitObjectRequest(listener, new JSONObject(), null);

		// Calendars with no stored fetch time for some month are new and need a full load.
		// Calendars whose stored time is older than the threshold are modified and only need
		// changes since that time.
		Set<Integer> newCalendarIDs = new HashSet<>(), modifiedCalendarIDs = new HashSet<>();

		// Starts at the current time and is moved back to the oldest stale fetch time found, so
		// that modifiedSinceDateTime covers every stale calendar.
		DateTime earliestStale = DateTime.now();
		SharedPreferences sp = PLUtil.GetUpdatedTimes();
		// Taken once before the request so that the same instant is compared against here and
		// written back as the fetch time after the response.
		final long now = DateTime.now().getMillis();
		// An overridden threshold is in seconds, the resource setting in minutes; both are
		// converted to milliseconds, so 15 minutes becomes 900000 ms.
		final long thresh = SettingsManager.exists(Setting.OverriddenStaleThreshold)
			? SettingsManager.getInteger(Setting.OverriddenStaleThreshold, 1) * 1000L
			: PLUtil.<Integer>getResourceInfo(PLUtil.Resource.CALENDAR_EVENTS, PLUtil.ResourceSetting.STALE_MINUTES)
			* 60 * 1000;
		// min ends as the earliest month value given. max ends as the last day of the latest
		// month, so the query covers those whole months.
		LocalDate min = null, max = null;
		for(LocalDate month : months) {
			if(min == null || month.isBefore(min)) min = month;
			if(max == null || month.isAfter(max))
				max = month.dayOfMonth().withMaximumValue();
			for(Integer cal: calendars) {
				// Fetch times are stored per calendar and per month under keys such as
				// calendar-7-<year>-<month>, and 0 means the month was never fetched.
				final long time = sp.getLong(
					"calendar-" + cal + "-" + month.getYear()
					+ "-" + month.getMonthOfYear(), 0);
				if(time == 0) {
					newCalendarIDs.add(cal); // no need to keep check modified calendars
					modifiedCalendarIDs.remove(cal); // in case the calendar entry precedes the relevant month
				} else if((now - time) > thresh
					// no need to check a calendar checked via the new-entry branch
					&& ! newCalendarIDs.contains(cal)
				) {
					DateTime d = new DateTime(time);
					modifiedCalendarIDs.add(cal);
					if(d.isBefore(earliestStale)) earliestStale = d;
				}
			}
		}
		// Reached with all months fresh, or with no months at all; in both cases no request is
		// made. This also guarantees that min and max are set below, because a non-empty set needs
		// at least one month.
		if(newCalendarIDs.size() == 0 && modifiedCalendarIDs.size() == 0)
			return shortCircuitObjectRequest(listener, new JSONObject(), null);
		final String startDate = DateUtil.formatDateTime(min.toDateTimeAtStartOfDay(PLUtil.getLoginOrgTimezone()),
			"yyyy-MM-dd HH:mm:ss");
		// The end is midnight at the start of the day after the last day of max, in the login
		// organization's timezone, so the last day is included in full.
		final String endDate = DateUtil.formatDateTime(max.plusDays(1).toDateTimeAtStartOfDay(PLUtil.getLoginOrgTimezone()),
			"yyyy-MM-dd HH:mm:ss");
		Parameters p = new Parameters("startDateTime", startDate).add("endDateTime", endDate);
		if(newCalendarIDs.size() != 0)
			p.add("newCalendarIDs", new JSONArray(newCalendarIDs));
		// Modified calendars share one lower bound, the earliest stale time; their upper bound is
		// the same endDate as the full range.
		if(modifiedCalendarIDs.size() != 0)
			p.add("modifiedCalendarIDs", new JSONArray(modifiedCalendarIDs))
			.add("modifiedSinceDateTime", DateUtil.formatDateTime(earliestStale,
					"yyyy-MM-dd HH:mm:ss"))
				.add("modifiedEndDateTime", endDate);
		listener.setPreResponseExtra(new Response.Listener<JSONObject>() {
			@Override public void onResponse(final JSONObject response) {
				// When a response arrives, every month for every selected calendar is stamped with
				// the pre-request time, including pairs that were fresh and not requested.
				SharedPreferences.Editor ed = PLUtil.GetUpdatedTimes().edit();
				for(LocalDate month : months)
					for(Integer cal : calendars)
						ed.putLong("calendar-" + cal + "-" + month.getYear()
							+ "-" + month.getMonthOfYear(), now);
				ed.apply();
			}
		});
		return JsonObjectRequestBuilder.with(PLUtil.Resource.CALENDAR_EVENTS, listener)
			.withParams(p)
			.buildAndAdd();
	}

	public static ApiJsonObjectRequest CalendarTracksEventsGet(int trackID,
		VolleyListener<JSONObject> listener)
	{
		return JsonObjectRequestBuilder.with(PLUtil.Resource.CALENDAR_TRACKS_EVENTS, listener)
			.withSubstitutions(trackID).buildAndAdd();
	}

	public static ApiJsonArrayRequest CalendarsGet(Organization org,
		VolleyListener<JSONArray> listener)
	{
		return JsonArrayRequestBuilder.with(PLUtil.Resource.CALENDARS, listener)
			.addParam("organizationID", org.getId())
			.buildAndAdd();
	}

	public static ApiJsonArrayRequest CalendarsGetAllWeb(
		VolleyListener<JSONArray> listener)
	{
		return JsonArrayRequestBuilder.with(PLUtil.Resource.CALENDARS, listener)
			.addParam("calendarType", "WEB")
			.buildAndAdd();
	}

	public static ApiJsonArrayRequest CalendarsGetValidity(List<Integer> calendarIDs,
		VolleyListener<JSONArray> listener)
	{
		return JsonArrayRequestBuilder.with(PLUtil.Resource.CALENDARS_VALIDITY, listener)
			.addParam("calendarIDs", new JSONArray(calendarIDs))
			.buildAndAdd();
	}

	public static ApiJsonObjectRequest CommunityMediaGet(int page, JSONArray sources,
		int limit, VolleyListener<JSONObject> listener)
	{
		return JsonObjectRequestBuilder.with(PLUtil.Resource.COMMUNITY_MEDIA, listener)
			.addParam("page", page)
			.addParam("sourceIDs", sources)
			.addParam("limit", limit)
			.buildAndAdd();
	}

	public static ApiJsonObjectRequest CommunityMediaSourcesGet(
		Organization organization, VolleyListener<JSONObject> listener)
	{
		return JsonObjectRequestBuilder.with(PLUtil.Resource.COMMUNITY_MEDIA_SOURCES, listener)
			.addParam("organizationID", organization.getId())
			.buildAndAdd();
	}

	public static ApiJsonObjectRequest EventsForCalendars(DateTime startDate,
		final DateTime endDate, final VolleyListener<JSONObject> listener)
	{
		// Uses the selected calendars of the default type, stored under an empty suffix.
		final Set<Integer> selectedCalendarIds = SettingsManager
			.getIntegerSetV(Setting.CalendarsSelectedNativeV, "");
		if(selectedCalendarIds.size() == 0)
			return shortCircuitObjectRequest(listener, new JSONObject(), null);
		final Set<Integer> newCalendarIds = new HashSet<>();
		final Set<Integer> modifiedCalendarIds = new HashSet<>();
		DateTime earliestStale = DateTime.now();
		for(Integer id: selectedCalendarIds) {
			// updated is the end of the range this calendar was last loaded up to, and
			// cacheUpdated is when that load happened.
			final DateTime updated = SettingsManager.getDateTimeV(Setting.CalendarV, id, null);
			final DateTime cacheUpdated = PLUtil.getUpdateTime(
				PLUtil.Resource.CALENDAR_EVENTS, id);
			// A calendar is reloaded in full if it was never loaded or if its stored range ends
			// before the new start. Otherwise only changes are asked for, and only when the cached
			// data is stale.
			if(cacheUpdated == null || updated == null || updated.isBefore(startDate))
				newCalendarIds.add(id);
			else if(PLUtil.isResourceStale(PLUtil.Resource.CALENDAR_EVENTS, id)) {
				modifiedCalendarIds.add(id);
				if(cacheUpdated.isBefore(earliestStale))
					earliestStale = cacheUpdated;
			}
		}
		// Every selected calendar is loaded and fresh, so no request is sent.
		if(newCalendarIds.isEmpty() && modifiedCalendarIds.isEmpty())
			return shortCircuitObjectRequest(listener, new JSONObject(), null);

		listener.setPreResponseExtra(new Response.Listener<JSONObject>() {
			@Override public void onResponse(final JSONObject response) {
				// A response stamps every selected calendar, not only those requested, with a new
				// update time, and records endDate as the end of the range loaded.
				for(Integer id : selectedCalendarIds) {
					PLUtil.setUpdatedTime(PLUtil.Resource.CALENDAR_EVENTS, id);
					SettingsManager.setDateTimeV(Setting.CalendarV, id, endDate.toDateTime());
				}
			}
		});
		JsonObjectRequestBuilder b = JsonObjectRequestBuilder.with(PLUtil.Resource.CALENDAR_EVENTS, listener);
		// newCalendarIDs is always sent, possibly as an empty array, while the three modified
		// parameters are sent only when some calendar is stale.
		b.addParam("startDateTime", DateUtil.formatDateTime(startDate, "yyyy-MM-dd HH:mm:ss"))
			.addParam("endDateTime", DateUtil.formatDateTime(endDate, "yyyy-MM-dd HH:mm:ss"))
			.addParam("newCalendarIDs", new JSONArray(newCalendarIds));
		if(! modifiedCalendarIds.isEmpty())
			b.addParam("modifiedSinceDateTime", DateUtil.formatDateTime(earliestStale, "yyyy-MM-dd HH:mm:ss"))
				.addParam("modifiedEndDateTime", DateUtil.formatDateTime(endDate, "yyyy-MM-dd HH:mm:ss"))
				.addParam("modifiedCalendarIDs", new JSONArray(modifiedCalendarIds));
		return b.buildAndAdd();
	}

	public static ApiJsonArrayRequest FeedEntriesGet(
		Map<String, String> lastUpdated, VolleyListener<JSONArray> listener)
	{
		// Sends a JSON object of the given feed-entry IDs mapped to string values, so the server
		// can compare against what the caller already holds.
		return JsonArrayRequestBuilder.with(PLUtil.Resource.FEED_ENTRIES, listener)
			.addParam("feedEntryIDs", new JSONObject(lastUpdated))
			.buildAndAdd();
	}

	public static ApiJsonArrayRequest FeedEntryGet(int entry,
		boolean includeStories, VolleyListener<JSONArray> listener)
	{
		// Asks for a single entry by mapping its ID to "0" in the same object format that
		// FeedEntriesGet uses.
		return JsonArrayRequestBuilder.with(PLUtil.Resource.FEED_ENTRIES, listener)
			.addParam("feedEntryIDs", new JSONObject(PLUtil.newHashMap(String
					.valueOf(entry), "0")))
			.addParam("complete", includeStories)
			.buildAndAdd();
	}

	public static ApiJsonObjectRequest FeedEntryIDsGet(int mashType,
		VolleyListener<JSONObject> listener)
	{
		// The selection is stored under the mash name plus "_selected"; if
		// PLUtil.validateCollection rejects it, an empty result is returned instead of a request.
		final Set<Integer> ids = SettingsManager.getIntegerSet(Setting.fromKey(
				PLUtil.MashName(mashType) + "_selected"));
		final JSONArray arr = new JSONArray(ids);
		if(PLUtil.validateCollection(ids))
			return JsonObjectRequestBuilder.with(PLUtil.Resource.FEED_ENTRY_IDS, listener)
				.addParam("feedIDs", arr)
				.addParam("includeMaxAge", true)
				.buildAndAdd();
		else
			return shortCircuitObjectRequest(listener, new JSONObject(), null);
	}

	public static ApiJsonArrayRequest FeedsGet(String type, VolleyListener<JSONArray> listener) {
		// The feed type is upper-cased before sending, so callers may pass any case.
		return JsonArrayRequestBuilder.with(PLUtil.Resource.FEEDS, listener)
			.addParam("feedType", type.toUpperCase())
			.buildAndAdd();
	}

	public static ApiJsonArrayRequest FeedsGetValidity(List<Integer> feedIDs,
		VolleyListener<JSONArray> listener)
	{
		return JsonArrayRequestBuilder.with(PLUtil.Resource.FEEDS_VALIDITY, listener)
			.addParam("feedIDs", new JSONArray(feedIDs))
			.buildAndAdd();
	}

	public static ApiJsonArrayRequest FeedsNewsGet(Organization org,
		VolleyListener<JSONArray> listener)
	{
		return JsonArrayRequestBuilder.with(PLUtil.Resource.FEEDS, listener)
			.addParam("organizationID", org.getId())
			.addParam("mashID", Constants.MASH_ID_NEWS)
			.buildAndAdd();
	}

	public static ApiJsonArrayRequest FeedsSportsGet(Organization org,
		VolleyListener<JSONArray> listener)
	{
		return JsonArrayRequestBuilder.with(PLUtil.Resource.FEEDS, listener)
			.addParam("organizationID", org.getId())
			.addParam("mashID", Constants.MASH_ID_SPORTS)
			.buildAndAdd();
	}

	public static ApiJsonObjectRequest FlyersGet(Set<Integer> orgIDs, Integer page,
		VolleyListener<JSONObject> listener
	) {
		// Pages are fixed at 10 items; the page number is passed on as given, including null.
		return JsonObjectRequestBuilder.with(PLUtil.Resource.FLYERS, listener)
			.addParam("orgIDs", new JSONArray(orgIDs))
			.addParam("page", page)
			.addParam("limit", 10)
			.buildAndAdd();
	}

	public static void GcmTokenLogout() {
		// The logout request goes out only for a stored token that also passes validateString, and
		// its result is ignored through the no-op listener.
		final String token = SettingsManager.getString(Setting.GcmToken, null);
		if(token == null) return;
		if(PLUtil.validateString(token))
			StringRequestBuilder.with(PLUtil.Resource.DEVICE_TOKEN_PUT, VolleyListener.stringNoop)
				.addParam("token", token)
				.addParam("userLogout", true)
				.buildAndAdd();
	}

	public static void GcmTokenRegister(final Context c) {
		// Registration needs a virtual host; without one, or without a token, nothing is sent.
		if(PLUtil.getVirtualHost() == null)
			return;
		final String token = SettingsManager.getString(Setting.GcmToken, null);
		if(token == null) return;
		// After a successful registration the current app version name is saved. This stored
		// AppVersion records which build last registered the token.
		VolleyListener<String> listener = new VolleyListener<>(new Runnable() {
			@Override public void run() {
				if(token != null && !token.isEmpty()) {
					final String version = PLUtil.getVersionName(c);
					SettingsManager.setString(Setting.AppVersion, version);
				}
			}
		});
		if(PLUtil.validateString(token)) {
			StringRequestBuilder.with(PLUtil.Resource.DEVICE_TOKEN_POST, listener)
				.addParam("token", token)
				.addParam("deviceType", "Android")
				.addParam("disableNewMessageAlert", false)
				.addParam("disableOrgStatusChangeAlert", false)
				.buildAndAdd();
			}
	}

	public static ApiJsonObjectRequest GoogleLogin(String token, VolleyListener<JSONObject> listener) {
		return JsonObjectRequestBuilder.with(PLUtil.Resource.LOGIN_GOOGLE, listener)
			.addParam("accessToken", token)
			.buildAndAdd();
	}

	public static ApiJsonObjectRequest GoogleTokenExchange(String auth_code,
		VolleyListener<JSONObject> listener)
	{
		URL googleTokenUrl;
		try {
			// The endpoint is a fixed OAuth2 token URL. If it cannot be parsed, the listener gets
			// a VolleyError through the short-circuit path instead of a request.
			googleTokenUrl = new URL("https://accounts.google.com/o/oauth2/token");
		} catch(MalformedURLException e) {
			return shortCircuitObjectRequest(listener, null, new VolleyError(e));
		}
		// Exchanges an authorization code using the standard OAuth2 authorization_code grant, with
		// the client credentials taken from Constants.
		return JsonObjectRequestBuilder.with(PLUtil.HttpMethod.POST, googleTokenUrl, listener)
			.addParam("code", auth_code)
			.addParam("client_id", Constants.GOOGLE_CLIENT_ID)
			.addParam("client_secret", Constants.GOOGLE_CLIENT_SECRET)
			.addParam("redirect_uri", Constants.OAUTH2_REDIRECT)
			.addParam("grant_type", "authorization_code")
			.buildAndAdd();
	}

	public static ApiJsonObjectRequest HomeScreenInfoGet(final VolleyListener<JSONObject> listener) {
		// POST is the default method for the home-screen request.
		return HomeScreenInfoGet(PLUtil.HttpMethod.POST, listener);
	}

	public static ApiJsonObjectRequest HomeScreenInfoGet(PLUtil.HttpMethod method,
		final VolleyListener<JSONObject> listener)
	{
		final JsonObjectRequestBuilder b = JsonObjectRequestBuilder
			.with(PLUtil.Resource.HOME_SCREEN, listener);
		if(PLUtil.isParentApp())
			b.addParam("isParentApp", "true");
		// The time of the last home-info request lets the server return only what changed since
		// then; it is left out when nothing is stored.
		final String last = SettingsManager.getString(Setting.LastHomeInfoRequestDateTime, "");
		if(PLUtil.validateString(last))
			b.addParam("lastRequestDateTime", last);
		// Asks for the user's own organization data only while logged in and only until the
		// RequestedHomeInfoAfterLoggingIn setting exists.
		if(PLUtil.isLoggedIn() && !SettingsManager.exists(Setting.RequestedHomeInfoAfterLoggingIn))
			b.addParam("includeMyOrgStuff", true);
		// Reads news_selected and sports_selected and sends them as selectedNewsFeedIDs and
		// selectedSportsFeedIDs; a missing or empty selection sends nothing.
		for(String mash : new String[]{"News", "Sports"}) {
			final Setting s = Setting.fromKey(mash.toLowerCase() + "_selected");
			if(SettingsManager.exists(s)) {
				List<Integer> selectedMash = PLUtil.newArrayList(SettingsManager.getIntegerSet(s));
				JSONArray selectedMashArr = new JSONArray(selectedMash);
				if(selectedMashArr.length() != 0)
					b.addParam("selected" + mash + "FeedIDs", selectedMashArr);
			}
		}
		Set<Integer> mediaSources = SettingsManager
			.getIntegerSet(Setting.MediaSourcesSelected);
		// Unlike the feed IDs above, these ID lists are sent as JSON text strings rather than as
		// JSONArray values.
		if(! mediaSources.isEmpty())
			b.addParam("selectedMediaSourceIDs", new JSONArray(mediaSources).toString());
		Set<Integer> calendars = SettingsManager
			.getIntegerSetV(Setting.CalendarsSelectedNativeV, "");
		if(! calendars.isEmpty())
			b.addParam("selectedCalendarIDs", new JSONArray(calendars).toString());
		Set<Integer> cafeteriaCalendars = SettingsManager
			.getIntegerSetV(Setting.CalendarsSelectedNativeV, "_CAFETERIA");
		if(! cafeteriaCalendars.isEmpty())
			b.addParam("selectedCafeteriaCalendarIDs", new JSONArray(cafeteriaCalendars).toString());
		Set<Integer> cafeteriaMenus = SettingsManager.getIntegerSet(Setting.CafeteriaMenusSelected);
		if (! cafeteriaMenus.isEmpty())
			b.addParam("selectedCafeteriaMenuIDs", new JSONArray(cafeteriaMenus).toString());
		if (SettingsManager.getBoolean(Setting.ReturnSelectedSources, false))
			b.addParam("returnSelectedSources", true);
		// Cache the raw response on disk
		listener.setPreResponseExtra(new Response.Listener<JSONObject>() {
			@Override public void onResponse(final JSONObject response) {
				// Writes to app-private storage under home_screen.json, replacing the previous
				// copy on each response. A write failure is only logged, and the listener still
				// receives the response.
				try (FileOutputStream out = PLApplication.getContext()
						.openFileOutput("home_screen.json", Context.MODE_PRIVATE)) {
					out.write(response.toString().getBytes());
				} catch (IOException e) {
					PLLog.printStackTrace( e);
				}
			}
		});
		// The method is set last, after all parameters, before the request is built.
		return b.withMethod(method).buildAndAdd();
	}

	public static ApiDownloadRequest InboxAudioGet(long id, VolleyListener<File> listener) {
		// The message id is substituted into the path, and the listener receives the downloaded
		// audio as a File.
		return DownloadRequestBuilder.with(PLUtil.Resource.INBOX_MESSAGE_AUDIO, listener)
			.withSubstitutions(id).buildAndAdd();
	}

	public static ApiStringRequest InboxMessageDelete(long messageId,
		VolleyListener<String> listener)
	{
		return StringRequestBuilder.with(PLUtil.Resource.INBOX_MESSAGE_DELETE, listener)
			.withSubstitutions(messageId)
			.buildAndAdd();
	}

	public static ApiStringRequest InboxMessagesMarkAsRead(String mids, VolleyListener<String> listener) {
			// mids is substituted into the path as a single string, so the caller must format the
			// ID list as the resource expects.
			return StringRequestBuilder.with(PLUtil.Resource.INBOX_MESSAGES_MARK_READ, listener)
				.withSubstitutions(mids).buildAndAdd();
	}

	public static ApiStringRequest InboxMessagesDelete(String mids, VolleyListener<String> listener) {
			return StringRequestBuilder.with(PLUtil.Resource.INBOX_MESSAGES_DELETE, listener)
				.withSubstitutions(mids).buildAndAdd();
	}

	public static ApiJsonObjectRequest InboxMessageGet(long messageId,
		VolleyListener<JSONObject> listener)
	{
		return JsonObjectRequestBuilder.with(PLUtil.Resource.INBOX_MESSAGE, listener)
			.withSubstitutions(messageId)
			.buildAndAdd();
	}

	public static ApiStringRequest InboxMessageMarkAsRead(long messageId,
		VolleyListener<String> listener)
	{
		return StringRequestBuilder.with(PLUtil.Resource.INBOX_MESSAGE_MARK_READ, listener)
			.withSubstitutions(messageId)
			.buildAndAdd();
	}

	public static ApiJsonArrayRequest InboxMessagesGet(
		VolleyListener<JSONArray> listener)
	{
		// Followed organizations are used when that setting exists; otherwise only the login
		// organization is used, or 0 if none is stored.
		final Set<Integer> orgIDs =
			SettingsManager.exists(Setting.InboxFollowing)
				? SettingsManager.getIntegerSet(Setting.InboxFollowing)
				: PLUtil.newHashSet(new Integer[]{SettingsManager.getInteger(Setting.LoginOrganization, 0)});
		return JsonArrayRequestBuilder.with(PLUtil.Resource.INBOX, listener)
			.addParam("anonymousMessageOrganizationIDs", new JSONArray(orgIDs))
			.buildAndAdd();
	}

	public static ApiJsonArrayRequest LinksGet(String linkType,
		VolleyListener<JSONArray> listener)
	{
		return JsonArrayRequestBuilder.with(PLUtil.Resource.LINKS, listener)
			.addParam("type", linkType)
			.buildAndAdd();
	}

	public static ApiJsonArrayRequest LinksGet(String linkType, int orgId,
		VolleyListener<JSONArray> listener)
	{
		return JsonArrayRequestBuilder.with(PLUtil.Resource.LINKS, listener)
			.addParam("type", linkType)
			.addParam("organizationID", orgId)
			.buildAndAdd();
	}

	public static ApiJsonArrayRequest LinksGet(String linkType, int orgId,
		int parent, VolleyListener<JSONArray> listener)
	{
		JsonArrayRequestBuilder b = JsonArrayRequestBuilder.with(PLUtil.Resource.LINKS, listener);
		b.addParam("type", linkType).addParam("organizationID", orgId);
		// A parent of 0 means top-level links, so parentID is then left out.
		if(parent != 0) b.addParam("parentID", parent);
		return b.buildAndAdd();
	}

	public static ApiJsonArrayRequest LinksGetValidity(List<Integer> linkIDs,
		VolleyListener<JSONArray> listener)
	{
		return JsonArrayRequestBuilder.with(PLUtil.Resource.LINKS_VALIDITY, listener)
			.addParam("customLinkIDs", new JSONArray(linkIDs))
			.buildAndAdd();
	}

	public static ApiJsonObjectRequest MarketplaceItemsGet(Set<Integer> orgIDs, Integer page,
		VolleyListener<JSONObject> listener
	) {
		return JsonObjectRequestBuilder.with(PLUtil.Resource.MARKETPLACE_ITEMS, listener)
			.addParam("orgIDs", new JSONArray(orgIDs))
			.addParam("page", page)
			.addParam("limit", 10)
			.buildAndAdd();
	}

	public static ApiJsonObjectRequest OrganizationSourcesGet(int orgID,
		VolleyListener<JSONObject> listener)
	{
		return JsonObjectRequestBuilder.with(PLUtil.Resource.ORG_SOURCES, listener)
			.withSubstitutions(orgID)
			.buildAndAdd();
	}

	public static ApiJsonArrayRequest OrganizationsWithCalendars(String category,
		VolleyListener<JSONArray> listener)
	{
		return JsonArrayRequestBuilder.with(PLUtil.Resource.CALENDAR_ORGS, listener)
			.addParam("category", category)
			.buildAndAdd();
	}

	public static ApiJsonObjectRequest OrganizationsWithCommunityMediaSources(
		VolleyListener<JSONObject> listener)
	{
			return JsonObjectRequestBuilder.with(PLUtil.Resource.COMMUNITY_MEDIA_ORGS, listener).buildAndAdd();
	}

	public static ApiJsonArrayRequest
	OrganizationsWithLinks(String type, VolleyListener<JSONArray> listener) {
		return JsonArrayRequestBuilder.with(PLUtil.Resource.LINKS_ORGS, listener)
			.addParam("type", type)
			.buildAndAdd();
	}

	public static ApiJsonArrayRequest OrganizationsWithNews(VolleyListener<JSONArray> listener) {
		return JsonArrayRequestBuilder.with(PLUtil.Resource.FEEDS_ORGS, listener)
			.addParam("mashID", Constants.MASH_ID_NEWS)
			.buildAndAdd();
	}

	public static ApiJsonArrayRequest OrganizationsWithSports(VolleyListener<JSONArray> listener) {
		return JsonArrayRequestBuilder.with(PLUtil.Resource.FEEDS_ORGS, listener)
			.addParam("mashID", Constants.MASH_ID_SPORTS)
			.buildAndAdd();
	}

	public static ApiJsonObjectRequest OrganizationsWithCafeteriaMenus(VolleyListener<JSONObject> listener) {
		return JsonObjectRequestBuilder.with(PLUtil.Resource.CAFETERIA_MENU_ORGS, listener)
			.buildAndAdd();
	}

	public static ApiJsonArrayRequest CafeteriaMenusGet(VolleyListener<JSONArray> listener) {
		return CafeteriaMenusGet(null, listener);
	}

	/**
	 * A null orgId leaves out organizationID, which is how the one-argument overload asks for
	 * menus without an organization filter.
	 */
	public static ApiJsonArrayRequest CafeteriaMenusGet(Integer orgId, VolleyListener<JSONArray> listener) {
		JsonArrayRequestBuilder requestBuilder =
			JsonArrayRequestBuilder.with(PLUtil.Resource.CAFETERIA_MENUS, listener);
		if(orgId != null)
			requestBuilder.addParam("organizationID", orgId);
		return requestBuilder.buildAndAdd();
	}

	public static ApiJsonObjectRequest CafeteriaMenuDaysGet(Set<Integer> menuIds,
		LocalDate startDate, LocalDate endDate, VolleyListener<JSONObject> listener
	) {
		// Menu IDs are sent as a JSON string and dates as yyyy-MM-dd, with no time or timezone.
		return JsonObjectRequestBuilder.with(PLUtil.Resource.CAFETERIA_MENU_DAYS, listener)
			.addParam("menuIDs", new JSONArray(menuIds).toString())
			.addParam("startDate", startDate.toString("yyyy-MM-dd"))
			.addParam("endDate", endDate.toString("yyyy-MM-dd"))
			.buildAndAdd();
	}

	/**
	 * Loads one page of the combined stream. maxTime and tiebreakerIds mark where the previous
	 * page ended, and both are null for the first page.
	 */
	public static ApiJsonObjectRequest StreamGetPage(DateTime maxTime,
		JSONObject tiebreakerIds, VolleyListener<JSONObject> listener)
	{
		JsonObjectRequestBuilder b = JsonObjectRequestBuilder.with(PLUtil.Resource.STREAM_PAGED, listener);
		b.addParam("includeSourceDetails", true);
		if(maxTime != null) {
			// maxTime is formatted in UTC, unlike the calendar ranges, which use the login
			// organization's timezone.
			final String maxTimeStr = DateUtil.formatDateTime(maxTime,
				"yyyy-MM-dd HH:mm:ss", DateTimeZone.UTC);
			PLLog.debug("Stream max time: " + maxTimeStr);
			b.addParam("maxTime", maxTimeStr);
		}
		// Each source list is sent even when empty; a source type that is turned off contributes
		// an empty array instead of being left out.
		final Set<Integer> calendarIDs = new HashSet<>();
		if(PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.CALENDAR))
			calendarIDs.addAll(PLUtil
					.getSelectedCalendarIDs(false));
		b.addParam("calendarIDs", new JSONArray(calendarIDs));
		final Set<Integer> feedIDs = new HashSet<>();
		if(PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.NEWS))
			feedIDs.addAll(PLUtil.getSelectedFeedIDs(Constants.MASH_ID_NEWS));
		if(PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.SPORTS))
			feedIDs.addAll(PLUtil.getSelectedFeedIDs(Constants.MASH_ID_SPORTS));
		// Super-mash feeds are added whether or not news or sports are enabled.
		feedIDs.addAll(PLUtil.getSelectedFeedIDs(Constants.MASH_ID_SUPER));
		b.addParam("feedIDs", new JSONArray(feedIDs));
		final Set<Integer> mediaSourceIDs = new HashSet<>();
		if(PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.MEDIA))
			mediaSourceIDs.addAll(PLUtil.getSelectedMediaSources());
		b.addParam("mediaSourceIDs", new JSONArray(mediaSourceIDs));
		final Set<Integer> cafeteriaMenuIds = new HashSet<>();
		if(PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.MENUS))
			cafeteriaMenuIds.addAll(SettingsManager.getIntegerSet(Setting.CafeteriaMenusSelected));
		b.addParam("cafeteriaMenuIDs", new JSONArray(cafeteriaMenuIds));
		// Message, flyer and marketplace organizations are not gated by a source-type switch and
		// are always sent.
		b.addParam("messageOrgIDs", new JSONArray(PLUtil.getInboxOrganizationIDs()));
		b.addParam("flyerOrgIDs", new JSONArray(SettingsManager.getIntegerSet(Setting.FlyerOrgIDs)));
		b.addParam("marketplaceOrgIDs", new JSONArray(SettingsManager.getIntegerSet(Setting.MarketplaceOrgIDs)));

		if(tiebreakerIds != null) {
			b.addParam("tiebreakerIDs", tiebreakerIds);
		}

		return b.buildAndAdd();
	}

	public static ApiJsonObjectRequest SuperBioGet(final VolleyListener<JSONObject> listener) {
		return JsonObjectRequestBuilder.with(PLUtil.Resource.SUPER_BIO, listener)
			.buildAndAdd();
	}

	public static ApiStringRequest TopStories(final VolleyListener<String> listener) {
		// Top stories are limited to the selected news feeds, and the raw response is returned as
		// a string.
		Set<Integer> newsFeeds = PLUtil.getSelectedFeedIDs(Constants.MASH_ID_NEWS);
		return StringRequestBuilder.with(PLUtil.Resource.TOP_STORIES, listener)
			.addParam("feedIDs", new JSONArray(newsFeeds))
			.buildAndAdd();
	}

	public static ApiJsonArrayRequest TranslationLanguages(VolleyListener<JSONArray> listener) {
		return JsonArrayRequestBuilder.with(PLUtil.Resource.TRANSLATION_LANGUAGES, listener)
			.buildAndAdd();
	}

}
