package net.dorrilin.common.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

/** The location permission: whether the app holds it, and asking for it with what to run once it is granted. */
public class PermissionUtil {

	private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	private static final PermissionUtil instance = new PermissionUtil();

	/** What to run when each asked permission is granted. */
	private final Map<String, Runnable> pending = new HashMap<>();

	public static PermissionUtil getInstance() {
		return instance;
	}

	public static boolean hasLocationPermission(Context context) {
		for(String permission : LOCATION)
			if(ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) return true;
		return false;
	}

	/** Runs onGranted now when the permission is held, else once the user grants it (the activity passes the answer to processPermissionsResult). */
	public static void requestLocationPermission(Activity activity, Runnable onGranted) {
		if(hasLocationPermission(activity)) {
			onGranted.run();
			return;
		}
		for(String permission : LOCATION) instance.pending.put(permission, onGranted);
		ActivityCompat.requestPermissions(activity, LOCATION, 1);
	}

	public void processPermissionsResult(String[] permissions, int[] grantResults) {
		Runnable granted = null;
		for(int i = 0; i < permissions.length && i < grantResults.length; i++) {
			Runnable runnable = pending.remove(permissions[i]);
			if(grantResults[i] == PackageManager.PERMISSION_GRANTED && runnable != null) granted = runnable;
		}
		if(granted != null) granted.run();
	}
}
