/*
 * Builds download requests for a resource. The shared RequestBuilder steps fill in the path and
 * params, and build makes an ApiDownloadRequest whose answer is the saved File. The listener given
 * to with receives that file.
 */
package net.dorrilin.common.util.network;

import java.util.Map;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ApiDownloadRequest;
import net.dorrilin.common.util.VolleyListener;

import java.io.File;

public class DownloadRequestBuilder extends RequestBuilder<File, ApiDownloadRequest, DownloadRequestBuilder> {

	private DownloadRequestBuilder(PLUtil.Resource resource, VolleyListener<File> listener) {
		super(resource, listener);
	}

	public static DownloadRequestBuilder with(PLUtil.Resource resource, VolleyListener<File> listener) {
		return new DownloadRequestBuilder(resource, listener);
	}

	@Override
	protected ApiDownloadRequest build(PLUtil.HttpMethod method, String url, Map<String, Object> params) {
		return new ApiDownloadRequest(method, url, params, listener);
	}
}
