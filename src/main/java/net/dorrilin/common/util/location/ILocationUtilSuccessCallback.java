/*
 * Receives the location fix that LocationUtil's broadcast receiver passes on.
 */
package net.dorrilin.common.util.location;

import android.location.Location;

public interface ILocationUtilSuccessCallback {
	void run(Location location);
}
