package net.dorrilin.common.util.location;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.util.PermissionUtil;

/**
 * The device's location: once started, each fix goes out as the local broadcast "LocationUtilBroadcastUpdate" (the fix
 * in the extra "location", none where no provider is on) until the updates stop. A last known fix answers at once.
 */
public class LocationUtil {

	private static final String BROADCAST = "LocationUtilBroadcastUpdate";

	private static LocationManager manager;

	private static final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			broadcast(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/** Does nothing without the location permission. */
	@SuppressLint("MissingPermission")
	public static void startLocationUpdates(Context context) {
		if(!PermissionUtil.hasLocationPermission(context)) return;
		manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = manager.getProviders(true);
		for(String provider : providers) {
			Location last = manager.getLastKnownLocation(provider);
			if(last != null) {
				broadcast(last);
				return;
			}
		}
		if(providers.isEmpty()) broadcast(null);
		for(String provider : providers)
			manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
	}

	public static void stopLocationUpdates() {
		if(manager != null) manager.removeUpdates(listener);
	}

	/** A receiver of the broadcast that hands a fix to onLocation, or runs onNoLocation (may be null) where there is none. */
	public static BroadcastReceiver createBroadcastReceiver(final ILocationUtilSuccessCallback onLocation, final Runnable onNoLocation) {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Location location = intent.getParcelableExtra("location");
				if(location != null) onLocation.run(location);
				else if(onNoLocation != null) onNoLocation.run();
			}
		};
	}

	private static void broadcast(Location location) {
		LocalBroadcastManager.getInstance(PLApplication.getContext()).sendBroadcast(new Intent(BROADCAST).putExtra("location", location));
	}
}
