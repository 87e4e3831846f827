/*
 * Turns an API answer into a JSONArray by decoding its bytes as UTF-8. A body that is not a JSON
 * array throws, and ApiRequest reports that as a ParseError.
 */
package net.dorrilin.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.dorrilin.common.PLUtil;

import org.json.JSONArray;

public class ApiJsonArrayRequest extends ApiRequest<JSONArray> {

	public ApiJsonArrayRequest(PLUtil.HttpMethod method, String url, Map<String, Object> params, VolleyListener<JSONArray> listener) {
		super(method, url, params, listener);
	}

	@Override
	protected JSONArray parse(byte[] data) throws Exception {
		return new JSONArray(new String(data, StandardCharsets.UTF_8));
	}
}
