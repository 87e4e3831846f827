/*
 * Builds requests whose answer is the body as text. with takes a resource, RequestBuilder fills in
 * the path and parameters, and build makes an ApiStringRequest that reports to the given listener.
 */
package net.dorrilin.common.util.network;

import java.util.Map;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ApiStringRequest;
import net.dorrilin.common.util.VolleyListener;

public class StringRequestBuilder extends RequestBuilder<String, ApiStringRequest, StringRequestBuilder> {

	private StringRequestBuilder(PLUtil.Resource resource, VolleyListener<String> listener) {
		super(resource, listener);
	}

	public static StringRequestBuilder with(PLUtil.Resource resource, VolleyListener<String> listener) {
		return new StringRequestBuilder(resource, listener);
	}

	@Override
	protected ApiStringRequest build(PLUtil.HttpMethod method, String url, Map<String, Object> params) {
		return new ApiStringRequest(method, url, params, listener);
	}
}
