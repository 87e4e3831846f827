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
}
