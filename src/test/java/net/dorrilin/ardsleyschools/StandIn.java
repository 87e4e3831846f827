package net.dorrilin.ardsleyschools;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;

import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.util.NetworkUtil;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.util.ReflectionHelpers;

import standin.DistrictServer;

/** A test's district server stand-in, with its district chosen as ChooseDistrict stores it; and waiting for the app's answers. */
public class StandIn extends ExternalResource {

	public DistrictServer server;

	@Override
	protected void before() {
		server = DistrictServer.start();
		JSONObject district = server.seed().optJSONObject("district");
		SettingsManager.setString(Setting.ServerUrl, server.url());
		SettingsManager.setString(Setting.VirtualHost, district.optString("virtualHost"));
		SettingsManager.setString(Setting.TimeZone, district.optString("timezone"));
		PLUtil.storeSettings(district.optJSONObject("settings"));
		// The first run's setup wizard counts as shown (SetupTest clears this).
		SettingsManager.setBoolean(Setting.SetupWizardShown, true);
	}

	/** Cancels the test's requests still under way and drops its receivers, so none reaches the next test. */
	@Override
	protected void after() {
		((RequestQueue) ReflectionHelpers.getField(NetworkUtil.getInstance(), "queue")).cancelAll(request -> true);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>()); // it keeps the folders of the test that first used it
		server.stop();
	}

	/** The last request the server received. */
	public JSONObject lastReceived() {
		synchronized(server.received) {
			return server.received.get(server.received.size() - 1);
		}
	}

	/** Runs the main looper, its clock moving as the wait goes on, until the condition holds, for ten seconds at most. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while(true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if(condition.getAsBoolean()) return;
			if(System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch(InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
