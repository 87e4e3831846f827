package net.dorrilin.ardsleyschools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.dorrilin.common.AccountInfo;
import net.dorrilin.common.CustomLink;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.reach.Reach;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.widget.GridLayout;
import net.dorrilin.widget.HomeScreenButton;

import org.json.JSONArray;
import org.json.JSONObject;

/** The start of the app: the district's buttons, from the cached answer first, then from the server. */
public class HomeScreen extends PLActivity implements View.OnClickListener {

	/** The screen and icon of each type of button the server names. */
	private static final Map<String, Class<?>> TARGETS = new HashMap<>();
	private static final Map<String, Integer> ICONS = new HashMap<>();

	private static void button(String type, Class<?> target, int icon) {
		TARGETS.put(type, target);
		ICONS.put(type, icon);
	}

	static {
		button("LINK", CustomLink.class, R.drawable.ic_link);
		button("LOGIN", Login.class, R.drawable.ic_login);
		button("SETTINGS", Settings.class, R.drawable.ic_settings);
		button("SCHOOL_FINDER", SchoolFinder.class, R.drawable.ic_school_finder);
		button("NEWS", NewsMash.class, R.drawable.ic_news);
		button("SPORTS", Sports.class, R.drawable.ic_sports);
		button("SUPER", SuperCorner.class, R.drawable.ic_super);
		button("MEDIA", Media.class, R.drawable.ic_media);
		button("FLYERS", Flyers.class, R.drawable.ic_flyers);
		button("CALENDAR", Calendar.class, R.drawable.ic_calendar);
		button("CAFETERIA", Calendar.class, R.drawable.ic_cafeteria);
		button("TRACKS", CalendarTracks.class, R.drawable.ic_tracks);
		button("DIRECTORY", Directory.class, R.drawable.ic_directory);
		button("BUSINESSES", BusinessTypes.class, R.drawable.ic_businesses);
		button("MARKETPLACE", Marketplace.class, R.drawable.ic_marketplace_small);
		button("RESOURCES", Resources.class, R.drawable.ic_resources);
		button("INBOX", Inbox.class, R.drawable.ic_inbox);
		button("REACH", Reach.class, R.drawable.ic_reach);
		button("ACCOUNT", AccountInfo.class, R.drawable.ic_account);
	}

	private GridLayout grid;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch(intent.getAction()) {
				case "BROADCAST_CHANGE_DISTRICT":
					PLUtil.changeDistrict(HomeScreen.this);
					break;
				case "BROADCAST_LOG_OUT":
					Api.GcmTokenLogout();
					PLUtil.clearSettings(Setting.AuthToken, Setting.MyAccountID, Setting.PersonID, Setting.RequestedHomeInfoAfterLoggingIn, Setting.AlertTriggers);
					PLUtil.clearUpdatedTime(PLUtil.Resource.ALERT_TRIGGERS);
					if(!route()) loadHomeInfo();
					break;
				case "PL_LOCALE_CHANGE":
					loadHomeInfo();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(route()) return;
		if(PLUtil.isPublicInfoEnabled() && !SettingsManager.getBoolean(Setting.SetupWizardShown, false)) {
			SettingsManager.setBoolean(Setting.SetupWizardShown, true);
			startActivity(new Intent(this, SetupWizard.class));
		}
		// ResourceFragment comes back here to show another organization's resources.
		if("Resources".equals(getIntent().getStringExtra("launchActivity")))
			startActivity(new Intent(this, Resources.class).putExtras(getIntent()));
		setContentView(R.layout.home_screen);
		grid = (GridLayout) findViewById(R.id.home_grid);
		for(String action : new String[]{"BROADCAST_CHANGE_DISTRICT", "BROADCAST_LOG_OUT", "PL_LOCALE_CHANGE"})
			PLUtil.registerReceiver(receiver, action);
		try(FileInputStream in = openFileInput("home_screen.json")) {
			showHomeInfo(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
		} catch(Exception e) {
			PLLog.debug("No cached home screen");
		}
		loadHomeInfo();
	}

	/** Without a district, the district is chosen first; where the district needs a log-in, the user logs in first. */
	private boolean route() {
		Class<?> first = PLUtil.getVirtualHost() == null ? ChooseDistrict.class
			: (PLUtil.isLoginForced() || !PLUtil.isPublicInfoEnabled()) && !PLUtil.isLoggedIn() ? Login.class : null;
		if(first == null) return false;
		startActivity(new Intent(this, first));
		finish();
		return true;
	}

	@Override
	protected void onDestroy() {
		if(grid != null) PLUtil.unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void loadHomeInfo() {
		Api.HomeScreenInfoGet(new VolleyListener<JSONObject>(this) {
			@Override
			public void onResponse(JSONObject response) {
				if(PLUtil.isLoggedIn()) SettingsManager.setBoolean(Setting.RequestedHomeInfoAfterLoggingIn, true);
				SettingsManager.setBoolean(Setting.ReturnSelectedSources, false);
				showHomeInfo(response);
			}
		});
	}

	/** Keeps the district's settings that the answer carries and shows its buttons. */
	private void showHomeInfo(JSONObject info) {
		if(info.has("settings")) PLUtil.storeSettings(info.optJSONObject("settings"));
		grid.removeAllViews();
		JSONArray buttons = info.optJSONArray("buttons");
		for(int i = 0; buttons != null && i < buttons.length(); i++) {
			JSONObject b = buttons.optJSONObject(i);
			String type = b.optString("type");
			if(!TARGETS.containsKey(type)) continue;
			HomeScreenButton.ButtonInfo buttonInfo = new HomeScreenButton.ButtonInfo();
			buttonInfo.mTarget = TARGETS.get(type);
			buttonInfo.mLabel = b.optString("label");
			buttonInfo.mIcon = ICONS.get(type);
			if(PLUtil.validateString(b.optString("profilePicUrl"))) buttonInfo.mProfilePicUrl = b.optString("profilePicUrl");
			buttonInfo.mExtras = new Bundle();
			for(Iterator<String> keys = b.keys(); keys.hasNext(); ) {
				String key = keys.next();
				Object value = b.opt(key);
				if(value instanceof Integer) buttonInfo.mExtras.putInt(key, (Integer) value);
				else buttonInfo.mExtras.putString(key, String.valueOf(value));
			}
			HomeScreenButton button = (HomeScreenButton) getLayoutInflater().inflate(R.layout.home_screen_button, grid, false);
			button.setButtonInfo(buttonInfo, this);
			button.setOnClickListener(this);
			grid.addView(button);
		}
		grid.setRows(Math.max(1, (grid.getChildCount() + 2) / 3));
		grid.requestLayout();
	}

	@Override
	public void onClick(View v) {
		HomeScreenButton.ButtonInfo info = (HomeScreenButton.ButtonInfo) v.getTag();
		// Calendars and menus open on the web ones where the user chose them over the integrated ones.
		Class<?> target = info.mTarget == Calendar.class && !SettingsManager.getBooleanV(Setting.CalendarDefaultViewNativeV,
			info.mExtras.getString("calendarCategory"), true) ? CalendarWeb.class : info.mTarget;
		startActivity(new Intent(this, target).putExtras(info.mExtras).putExtra("title", info.mLabel)
			.putExtra("fromHomeScreen", true));
	}
}
