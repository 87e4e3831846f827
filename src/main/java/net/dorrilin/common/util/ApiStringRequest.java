/*
 * Hands back an API answer's body as UTF-8 text. Decoding replaces malformed bytes instead of
 * throwing, so this parse does not fail on content.
 */
package net.dorrilin.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.dorrilin.common.PLUtil;


public class ApiStringRequest extends ApiRequest<String> {

	public ApiStringRequest(PLUtil.HttpMethod method, String url, Map<String, Object> params, VolleyListener<String> listener) {
		super(method, url, params, listener);
	}

	@Override
	protected String parse(byte[] data) throws Exception {
		return new String(data, StandardCharsets.UTF_8);
	}
}
