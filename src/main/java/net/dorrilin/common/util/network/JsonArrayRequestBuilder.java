/*
 * Builds requests whose answer is a JSONArray. with takes a resource, whose method and path
 * RequestBuilder looks up, and build turns the finished URL and params into an ApiJsonArrayRequest
 * for the same listener.
 */
package net.dorrilin.common.util.network;

import java.util.Map;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ApiJsonArrayRequest;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONArray;

public class JsonArrayRequestBuilder extends RequestBuilder<JSONArray, ApiJsonArrayRequest, JsonArrayRequestBuilder> {

	private JsonArrayRequestBuilder(PLUtil.Resource resource, VolleyListener<JSONArray> listener) {
		super(resource, listener);
	}

	public static JsonArrayRequestBuilder with(PLUtil.Resource resource, VolleyListener<JSONArray> listener) {
		return new JsonArrayRequestBuilder(resource, listener);
	}

	@Override
	protected ApiJsonArrayRequest build(PLUtil.HttpMethod method, String url, Map<String, Object> params) {
		return new ApiJsonArrayRequest(method, url, params, listener);
	}
}
