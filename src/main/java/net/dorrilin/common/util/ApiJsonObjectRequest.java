/*
 * Turns an API answer into a JSONObject by decoding its bytes as UTF-8. A body that is not a JSON
 * object throws, and ApiRequest reports that as a ParseError.
 */
package net.dorrilin.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.dorrilin.common.PLUtil;

import org.json.JSONObject;

public class ApiJsonObjectRequest extends ApiRequest<JSONObject> {

	public ApiJsonObjectRequest(PLUtil.HttpMethod method, String url, Map<String, Object> params, VolleyListener<JSONObject> listener) {
		super(method, url, params, listener);
	}

	@Override
	protected JSONObject parse(byte[] data) throws Exception {
		return new JSONObject(new String(data, StandardCharsets.UTF_8));
	}
}
