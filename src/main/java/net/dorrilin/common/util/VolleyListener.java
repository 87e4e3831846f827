package net.dorrilin.common.util;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import net.dorrilin.common.PLLog;
import net.dorrilin.common.R;

/** Hears a request's answer. Given a context, it shows the error to the user; given a Runnable, it runs it on success. */
public class VolleyListener<T> implements Response.Listener<T>, Response.ErrorListener {

	public static final VolleyListener<String> stringNoop = new VolleyListener<>();

	private Context context;
	private Runnable onSuccess;
	private Response.Listener<T> preResponseExtra;

	public VolleyListener() {
	}

	public VolleyListener(Context context) {
		this.context = context;
	}

	public VolleyListener(Runnable onSuccess) {
		this.onSuccess = onSuccess;
	}

	/** Runs before onResponse, on success only. */
	public void setPreResponseExtra(Response.Listener<T> extra) {
		preResponseExtra = extra;
	}

	void preResponse(T response) {
		if(preResponseExtra != null) preResponseExtra.onResponse(response);
	}

	@Override
	public void onResponse(T response) {
		if(onSuccess != null) onSuccess.run();
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		PLLog.error("Request failed", error);
		if(context != null)
			Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
	}
}
