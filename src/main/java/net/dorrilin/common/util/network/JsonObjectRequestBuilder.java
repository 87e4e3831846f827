/*
 * Builds requests whose answer is a JSONObject, either for a resource, whose method and path come
 * from PLUtil, or for a full URL with a given method. Both forms end in build, which makes an
 * ApiJsonObjectRequest. A URL request ignores substitutions, because buildAndAdd uses the URL as
 * it is.
 */
package net.dorrilin.common.util.network;

import java.net.URL;
import java.util.Map;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONObject;

public class JsonObjectRequestBuilder extends RequestBuilder<JSONObject, ApiJsonObjectRequest, JsonObjectRequestBuilder> {

	private JsonObjectRequestBuilder(PLUtil.Resource resource, VolleyListener<JSONObject> listener) {
		super(resource, listener);
	}

	private JsonObjectRequestBuilder(PLUtil.HttpMethod method, URL url, VolleyListener<JSONObject> listener) {
		super(method, url, listener);
	}

	public static JsonObjectRequestBuilder with(PLUtil.Resource resource, VolleyListener<JSONObject> listener) {
		return new JsonObjectRequestBuilder(resource, listener);
	}

	public static JsonObjectRequestBuilder with(PLUtil.HttpMethod method, URL url, VolleyListener<JSONObject> listener) {
		return new JsonObjectRequestBuilder(method, url, listener);
	}

	@Override
	protected ApiJsonObjectRequest build(PLUtil.HttpMethod method, String url, Map<String, Object> params) {
		return new ApiJsonObjectRequest(method, url, params, listener);
	}
}
