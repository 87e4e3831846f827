package net.dorrilin.ardsleyschools;

import android.os.Bundle;
import android.widget.TextView;

import net.dorrilin.common.PLActivity;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

/** What the device's push registration holds: its token, and the app version it was registered with. */
public class PushNotificationDetailsActivity extends PLActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.MENU_SETTINGS_TITLE_PUSHNOTIFICATIONS);
		String none = getString(R.string.Not_registered);
		TextView text = new TextView(this);
		text.setPadding(32, 32, 32, 32);
		text.setTextIsSelectable(true);
		text.setText(getString(R.string.push_details, SettingsManager.getString(Setting.GcmToken, none),
			SettingsManager.getString(Setting.AppVersion, none)));
		setContentView(text);
	}
}
