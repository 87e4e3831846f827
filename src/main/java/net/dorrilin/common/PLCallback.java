/*
 * Receives a job's result of type R through onPostExecute.
 */
package net.dorrilin.common;

public interface PLCallback<R, P> {
	void onPostExecute(R result);
}
