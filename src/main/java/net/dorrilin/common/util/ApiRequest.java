/*
 * Sends an API call through Volley and doubles as a Future of its answer. Subclasses supply only
 * parse, which parseNetworkResponse runs on the network thread before completing the future there.
 * Volley then hands the result to deliverResponse, which runs preResponse before onResponse.
 * Errors complete the future as well, and VolleyFuture keeps only its first completion, so
 * repeated completions do nothing.
 */
package net.dorrilin.common.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

import org.json.JSONObject;

/**
 * A request to the district's server, and a Future of its answer. GET and DELETE carry their
 * parameters in the query string, POST and PUT as a JSON body. The answer completes the future on
 * the network thread, so get() never waits for the main thread.
 */
public abstract class ApiRequest<T> extends Request<T> implements Future<T> {

	private final VolleyListener<T> listener;
	private final VolleyFuture<T> future;
	private final PLUtil.HttpMethod method;
	private final Map<String, Object> params;

	protected ApiRequest(PLUtil.HttpMethod method, String url, Map<String, Object> params, VolleyListener<T> listener) {
		// The enum's ordinal is passed as Volley's method code, so HttpMethod's constants must
		// stay in the order of Request.Method's numbers.
		super(method.ordinal(), withQuery(method, url, params), listener);
		this.method = method;
		this.params = params;
		this.listener = listener;
		// When the listener is itself a VolleyFuture, it serves as the future, so a caller waiting
		// on the listener and one waiting on this request see the same answer.
		this.future = listener instanceof VolleyFuture ? (VolleyFuture<T>) listener : new VolleyFuture<T>();
		setShouldCache(false);
	}

	private static boolean hasBody(PLUtil.HttpMethod method) {
		return method == PLUtil.HttpMethod.POST || method == PLUtil.HttpMethod.PUT;
	}

	private static String withQuery(PLUtil.HttpMethod method, String url, Map<String, Object> params) {
		// Example: GET with url /events and params {page: 2, q: math} becomes
		// /events?page=2&q=math. POST and PUT keep the url unchanged and send their params in
		// getBody.
		if(hasBody(method) || params.isEmpty()) return url;
		Uri.Builder b = Uri.parse(url).buildUpon();
		for(Map.Entry<String, Object> e : params.entrySet())
			b.appendQueryParameter(e.getKey(), String.valueOf(e.getValue()));
		return b.build().toString();
	}

	protected abstract T parse(byte[] data) throws Exception;

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			T result = parse(response.data);
			// The future is completed before Volley posts the result to the listener, so a waiting
			// thread may wake before onResponse runs.
			future.complete(result, null);
			return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
		} catch(Exception e) {
			ParseError error = new ParseError(e);
			future.complete(null, error);
			return Response.error(error);
		}
	}

	@Override
	protected VolleyError parseNetworkError(VolleyError error) {
		future.complete(null, error);
		return error;
	}

	@Override
	protected void deliverResponse(T response) {
		listener.preResponse(response);
		listener.onResponse(response);
	}

	@Override
	public void deliverError(VolleyError error) {
		// Completes the future in case no earlier step did; super then passes the error to the
		// listener as its ErrorListener.
		future.complete(null, error);
		super.deliverError(error);
	}

	/** Answers at once, without the network: the future holds the answer now, and the listener hears it on the main thread. */
	public void shortCircuit(final T response, final VolleyError error) {
		future.complete(response, error);
		// The listener is called on the main thread, as with Volley's usual delivery, even when
		// shortCircuit is called from another thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override public void run() {
				if(error != null) deliverError(error);
				else deliverResponse(response);
			}
		});
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = new HashMap<>();
		String token = SettingsManager.getString(Setting.AuthToken, null);
		if(token != null) headers.put("X-Auth-Token", token);
		String language = SettingsManager.getString(Setting.SelectedLanguageID, "");
		if(!language.isEmpty()) headers.put("Accept-Language", language);
		return headers;
	}

	@Override
	public String getBodyContentType() {
		return "application/json; charset=utf-8";
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		// The params map becomes one JSON object, so {id: 5} is sent as {"id":5}. GET and DELETE
		// send no body because their params are already in the URL.
		return hasBody(method) ? new JSONObject(params).toString().getBytes(StandardCharsets.UTF_8) : null;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		cancel();
		return true;
	}

	@Override
	public boolean isCancelled() {
		return isCanceled();
	}

	@Override
	public boolean isDone() {
		return future.isDone();
	}

	@Override
	public T get() throws InterruptedException, ExecutionException {
		return future.get();
	}

	@Override
	public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return future.get(timeout, unit);
	}

	/** The answer, or null where the request failed. */
	public T getOrNull() {
		// Blocks like get(). An error answer, an interrupt and a null result all give null.
		try {
			return get();
		} catch(Exception e) {
			return null;
		}
	}
}
