package net.dorrilin.common;

import com.android.volley.VolleyError;

import java.util.Collections;
import java.util.LinkedHashMap;

import net.dorrilin.common.util.ApiJsonArrayRequest;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.ApiStringRequest;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.util.network.JsonArrayRequestBuilder;
import net.dorrilin.common.util.network.JsonObjectRequestBuilder;
import net.dorrilin.common.util.network.StringRequestBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

/** The requests that the library's own screens make; the app's Api adds its own. */
public class Api {

	/** A request's parameters, in the order they are added; a null value is left out. */
	public static class Parameters extends LinkedHashMap<String, Object> {
		public Parameters(String key, Object value) {
			add(key, value);
		}

		public Parameters add(String key, Object value) {
			if(value != null) put(key, value);
			return this;
		}
	}

	/** A request that is never sent: the listener gets the given answer or error. */
	public static ApiJsonObjectRequest shortCircuitObjectRequest(VolleyListener<JSONObject> listener,
		JSONObject response, VolleyError error)
	{
		ApiJsonObjectRequest request = new ApiJsonObjectRequest(PLUtil.HttpMethod.GET, "",
			Collections.<String, Object>emptyMap(), listener);
		request.shortCircuit(response, error);
		return request;
	}

	/** Unregisters the device's push token from the district; unless async, waits for the answer. */
	public static void GcmTokenDelete(boolean async) {
		final String token = SettingsManager.getString(Setting.GcmToken, null);
		if(token == null || PLUtil.getVirtualHost() == null) return;
		ApiStringRequest request = StringRequestBuilder
			.with(PLUtil.Resource.DEVICE_TOKEN_DELETE, VolleyListener.stringNoop)
			.addParam("token", token)
			.buildAndAdd();
		if(!async) request.getOrNull();
	}

	public static ApiJsonArrayRequest CalendarsGetAllNative(VolleyListener<JSONArray> listener) {
		return JsonArrayRequestBuilder.with(PLUtil.Resource.CALENDARS, listener)
			.addParam("calendarType", "NATIVE")
			.buildAndAdd();
	}

	public static ApiJsonObjectRequest FacebookLogin(String token, VolleyListener<JSONObject> listener) {
		return JsonObjectRequestBuilder.with(PLUtil.Resource.LOGIN_FACEBOOK, listener)
			.addParam("accessToken", token)
			.buildAndAdd();
	}

	/** The logged-in account's alert triggers. */
	public static ApiJsonArrayRequest AlertTriggersGet(VolleyListener<JSONArray> listener) {
		return JsonArrayRequestBuilder.with(PLUtil.Resource.ALERT_TRIGGERS, listener).buildAndAdd();
	}

	/** Saves one of the logged-in account's alert triggers; "mobile" goes as 1 or 0, a null threshold or orgIDs is left out. */
	public static ApiStringRequest AlertTriggersPut(String alertType, boolean mobile, String threshold, java.util.List<Integer> orgIDs) {
		return StringRequestBuilder.with(PLUtil.Resource.ALERT_TRIGGERS_UPDATE, VolleyListener.stringNoop)
			.addParam("alertType", alertType)
			.addParam("mobile", mobile ? 1 : 0)
			.addParam("threshold", threshold)
			.addParam("orgIDs", orgIDs == null ? null : new JSONArray(orgIDs))
			.buildAndAdd();
	}

	/** The advertisements already reported as seen on the screen shown now. */
	private static final java.util.Set<Integer> adImpressions = new java.util.HashSet<>();

	/** A new screen of advertisements: each is reported again when it shows. */
	public static void clearAdImpressions() {
		adImpressions.clear();
	}

	/** Reports what the user did with an advertisement (as analytics are); an impression once a screen. */
	public static void AdvertisementTrackEvent(net.dorrilin.common.model.Advertisement.Event event, int adID) {
		if(event != net.dorrilin.common.model.Advertisement.Event.IMPRESSION || adImpressions.add(adID))
			PLUtil.analyticsTrackEvent("Advertisement", event.name(), String.valueOf(adID));
	}

	public static ApiJsonObjectRequest AccountGet(int accountID, VolleyListener<JSONObject> listener) {
		return JsonObjectRequestBuilder.with(PLUtil.Resource.ACCOUNT, listener).withSubstitutions(accountID).buildAndAdd();
	}

	/** One business, as the list of its type gives it. */
	public static ApiJsonObjectRequest BusinessGet(int businessID, VolleyListener<JSONObject> listener) {
		return JsonObjectRequestBuilder.with(PLUtil.Resource.BUSINESS, listener).withSubstitutions(businessID).buildAndAdd();
	}

	/** The directory: its type and its groups of organizations. */
	public static ApiJsonObjectRequest DirectoryGet(int directoryID, VolleyListener<JSONObject> listener) {
		return JsonObjectRequestBuilder.with(PLUtil.Resource.DIRECTORY, listener).addParam("directoryID", directoryID).buildAndAdd();
	}

	/** The directory's accounts whose names hold the query, under their roles ("roleGroups"). */
	public static ApiJsonObjectRequest DirectorySearchAccounts(String query, net.dorrilin.common.model.Directory directory,
		VolleyListener<JSONObject> listener)
	{
		return JsonObjectRequestBuilder.with(PLUtil.Resource.DIRECTORY_ACCOUNTS, listener)
			.addParam("directoryID", directory.getId()).addParam("searchString", query).buildAndAdd();
	}

	/** The organization's accounts in the directory, under their roles ("roleGroups"). */
	public static ApiJsonObjectRequest DirectoryOrganizationAccounts(int directoryID, int orgID, VolleyListener<JSONObject> listener) {
		return JsonObjectRequestBuilder.with(PLUtil.Resource.DIRECTORY_ACCOUNTS, listener)
			.addParam("directoryID", directoryID).addParam("organizationID", orgID).buildAndAdd();
	}

	/** The schools whose areas hold the point: {"organizations": {"<kind>": [{"id": ...}, ...], ...}}. */
	public static ApiJsonObjectRequest getSchoolsThatContainLocation(double latitude, double longitude,
		VolleyListener<JSONObject> listener)
	{
		return JsonObjectRequestBuilder.with(PLUtil.Resource.SCHOOLS, listener)
			.addParam("latitude", latitude)
			.addParam("longitude", longitude)
			.buildAndAdd();
	}
}
