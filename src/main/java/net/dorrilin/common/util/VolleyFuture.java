/*
 * Lets a thread wait for a request's outcome. complete stores the first result or error and wakes
 * the waiters, and get waits on this object's monitor until then. ApiRequest completes it from the
 * network thread, and a later call from onResponse or onErrorResponse does nothing.
 */
package net.dorrilin.common.util;

import android.content.Context;

import com.android.volley.VolleyError;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** A listener that can be waited on: get() blocks until the request has its answer or its error. */
public class VolleyFuture<T> extends VolleyListener<T> {

	private T result;
	private VolleyError error;
	private boolean done;

	public VolleyFuture() {
	}

	public VolleyFuture(Context context) {
		super(context);
	}

	synchronized void complete(T result, VolleyError error) {
		if(done) return;
		this.result = result;
		this.error = error;
		done = true;
		notifyAll();
	}

	public synchronized boolean isDone() {
		return done;
	}

	@Override
	public void onResponse(T response) {
		complete(response, null);
		super.onResponse(response);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		complete(null, error);
		super.onErrorResponse(error);
	}

	public T get() throws InterruptedException, ExecutionException {
		try {
			return get(0, TimeUnit.MILLISECONDS);
		} catch(TimeoutException e) {
			// With a timeout of 0, no TimeoutException is thrown, so this catch only satisfies the
			// method's signature.
			throw new ExecutionException(e);
		}
	}

	/** A timeout of 0 waits without end. */
	public synchronized T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		long end = System.currentTimeMillis() + unit.toMillis(timeout);
		// The loop waits again after an early wakeup: a 500 ms timeout that wakes at 200 ms waits
		// the remaining 300 ms.
		while(!done) {
			long left = end - System.currentTimeMillis();
			if(timeout != 0 && left <= 0) throw new TimeoutException();
			wait(timeout == 0 ? 0 : left);
		}
		if(error != null) throw new ExecutionException(error);
		return result;
	}
}
