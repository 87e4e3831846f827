/*
 * Writes debug and error messages to the Android log under the tag "PL", logging a null message as
 * "null". The overloads taking a source or a context ignore it and log only the message.
 */
package net.dorrilin.common;

import android.content.Context;
import android.util.Log;

public class PLLog {

	private static final String TAG = "PL";

	public static void debug(String message) {
		Log.d(TAG, String.valueOf(message));
	}

	public static void debug(Object source, String message) {
		debug(message);
	}

	public static void error(String message) {
		Log.e(TAG, String.valueOf(message));
	}

	public static void error(String message, Throwable t) {
		Log.e(TAG, String.valueOf(message), t);
	}

	public static void error(Context context, String message, Throwable t) {
		error(message, t);
	}

	public static void printStackTrace(Throwable t) {
		Log.e(TAG, "", t);
	}
}
