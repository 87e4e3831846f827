/*
 * Collects a request's method, parameters and path values. buildAndAdd then forms the address, has
 * the subclass make the typed ApiRequest and queues it in NetworkUtil. Each setter returns the
 * subclass type, so calls can be chained.
 */
package net.dorrilin.common.util.network;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import net.dorrilin.common.Api;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ApiRequest;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyListener;

/** Builds a request for a resource (or a full URL), fills its path's "{}" in order, and queues it. */
public abstract class RequestBuilder<T, R extends ApiRequest<T>, B extends RequestBuilder<T, R, B>> {

	protected final VolleyListener<T> listener;
	/**
	 * Insertion order is kept, so query parameters appear in the order they were added. The built
	 * request keeps this same map.
	 */
	private final Map<String, Object> params = new LinkedHashMap<>();
	private PLUtil.Resource resource;
	private URL url;
	private PLUtil.HttpMethod method;
	private Object[] substitutions = new Object[0];

	protected RequestBuilder(PLUtil.Resource resource, VolleyListener<T> listener) {
		this.resource = resource;
		// The resource's default method, which withMethod can replace.
		this.method = PLUtil.getResourceInfo(resource, PLUtil.ResourceSetting.METHOD);
		this.listener = listener;
	}

	protected RequestBuilder(PLUtil.HttpMethod method, URL url, VolleyListener<T> listener) {
		this.method = method;
		this.url = url;
		this.listener = listener;
	}

	@SuppressWarnings("unchecked")
	private B self() {
		return (B) this;
	}

	/** A null value is left out. */
	public B addParam(String key, Object value) {
		if(value != null) params.put(key, value);
		return self();
	}

	public B withParams(Api.Parameters parameters) {
		for(Map.Entry<String, Object> e : parameters.entrySet()) addParam(e.getKey(), e.getValue());
		return self();
	}

	public B withSubstitutions(Object... values) {
		substitutions = values;
		return self();
	}

	public B withMethod(PLUtil.HttpMethod method) {
		this.method = method;
		return self();
	}

	protected abstract R build(PLUtil.HttpMethod method, String url, Map<String, Object> params);

	public R buildAndAdd() {
		String address;
		// A full URL takes precedence over the resource, and in that case substitutions are not
		// used.
		if(url != null) {
			address = url.toString();
		} else {
			String path = PLUtil.getResourceInfo(resource, PLUtil.ResourceSetting.PATH);
			// Each value fills the next {} in order: path /schools/{}/events/{} with (12, 7)
			// becomes /schools/12/events/7. Extra values change nothing, and missing ones leave {}
			// in place.
			for(Object value : substitutions) path = path.replaceFirst("\\{\\}", String.valueOf(value));
			address = PLUtil.getApiUrl() + path;
		}
		R request = build(method, address, params);
		NetworkUtil.getInstance().add(request);
		return request;
	}
}
