/*
 * Shows the app's settings screen as a list of typed rows whose contents depend on the parent-app
 * flag, login state, the "fromInbox" extra and other app checks. onCreate builds the initial rows
 * and starts two background tasks. FetchAlertTriggers fills the shared alertTriggers map and then
 * inserts alert rows under the alerts heading. FetchLanguages fills the languages list and puts
 * the chosen language name on the translation row. Taps are routed by row id in onItemSelected.
 * Alert toggles and threshold picks change the trigger objects in alertTriggers in place, and
 * UpdateTrigger then saves the whole map and sends the changed trigger to the API. SettingsAdapter
 * keeps an id-to-row index in step with its row list, and every lookup by id depends on it.
 */
package net.dorrilin.ardsleyschools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.innovattic.font.FontEditText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.PLUtil.Resource;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.UserDeliveryPreferences;
import net.dorrilin.common.util.Function;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings extends PLRecyclerViewActivity {
	/**
	 * Both links are built from the application context's package name when the class loads.
	 * rateThisApp tries this market-scheme link first and uses the web link only when no activity
	 * can handle it.
	 */
	private static final String MARKET_LINK = "market://details?id=" + PLApplication.getContext().getPackageName();
	private static final String PLAY_STORE_LINK = "https://play.google.com/store/apps/details?id=" + PLApplication.getContext().getPackageName();

	/**
	 * Created in onCreate. Every method that finds rows by id goes through it, so those methods
	 * must run after onCreate.
	 */
	private SettingsAdapter adapter;

	/**
	 * Keyed by each trigger's "alertType". FetchAlertTriggers fills it, displayAlertSettings reads
	 * it, and toggles and threshold picks change its JSONObjects in place. UpdateTrigger writes
	 * out all of its values.
	 */
	private Map<String, JSONObject> alertTriggers = new HashMap<>();
	/**
	 * Both task references are kept so onDestroy can cancel them.
	 */
	private FetchAlertTriggers fetchTriggers;
	private FetchLanguages fetchLanguages;
	/**
	 * Share text captured in onCreate, and only when the event-notes count is above zero. In that
	 * case the notes row exists and sendNotes sends this text.
	 */
	private String notes;

	/**
	 * Each map holds "id" and "name" strings. It stays empty until FetchLanguages replaces the
	 * whole list, and a position in the language dialog is an index into it.
	 */
	private List<Map> languages = new ArrayList<>();

	/**
	 * Set to the list size just before the alerts heading is added, so it is the heading's
	 * position. When it is 0, the dialog's OK button does not scroll.
	 */
	private int scrollToRow = 0;

	/**
	 * Counts taps on the version row. The fifth tap resets it to 0 and opens the hidden menu.
	 */
	private int versionTappedCount = 0;

	@Override
	protected String getAnalyticsViewTitle() {
		return "Settings";
	}

	/**
	 * Asks for confirmation. On yes, it logs the event, broadcasts the district change and closes
	 * this screen; "no" only dismisses the dialog.
	 */
	public void changeDistrict() {
		PLUtil.getAlertDialogBuilder(this)
				.setTitle(R.string.are_you_sure)
				.setMessage(R.string.Are_you_sure_you_want_change_districts)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						PLUtil.analyticsTrackEvent(Settings.this, "Change district");

						PLUtil.sendBroadcast("BROADCAST_CHANGE_DISTRICT");
						finish();
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.show();
	}

	public void changeLanguage() {
		// The detail text reads as the loading string only between FetchLanguages' progress update
		// and its onPostExecute. After a failed fetch, setLanguageName has already put the name
		// back, so the error dialog appears.
		if (languages.size() == 0) {
			// languages failed to load; only complain if they are not still loading
			CharSequence s = this.getLanguageName();
			if (s!=null && !(s.toString().equals(getString(R.string.loading)))) {
				PLUtil.getAlertDialogBuilder(Settings.this)
						.setMessage(R.string.error_occurred)
						.setPositiveButton(android.R.string.ok, null)
						.show();
			}
			return;
		}

		// The current locale is captured here. The click handler uses its language code as the
		// previous selection when no language id has been stored.
		Locale curLocale = PLApplication.getContext().getResources().getConfiguration().locale;

		List<String> languageNames = new ArrayList<>();
		for (Map map : this.languages) {
			languageNames.add((String) map.get("name"));
		}

		PLUtil.getAlertDialogBuilder(this)
				.setTitle(getString(R.string.Select_language))
				.setItems(languageNames.toArray(new String[languageNames.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, final int item) {
						// Example: with nothing stored and an "en" locale, picking id "en"
						// compares equal. The id and name are still saved, but no cache is cleared
						// and the screen stays open.
						String previousSelection = SettingsManager.getString(Setting.SelectedLanguageID, "");
						if (!PLUtil.validateString(previousSelection)) {
							previousSelection = curLocale.getLanguage();
						}

						Map m = Settings.this.languages.get(item);
						String newSelection = (String) m.get("id");

						SettingsManager.setString(Setting.SelectedLanguageID, newSelection);
						SettingsManager.setString(Setting.SelectedLanguageName, (String) m.get("name"));

						// Only a real change goes further. It clears the database, the home-screen
						// file, the recorded update times and the home-info settings, sends the
						// locale broadcast and closes the screen.
						if (!previousSelection.equals(newSelection)) {
							// Reads the name just stored, shows it on the translation row and
							// returns it as the analytics label.
							String name = setLanguageName();

							PLUtil.analyticsTrackEvent(Settings.this, "Auto translate", name);

							// wipe the cache
							DatabaseUtil.clearDatabase();
							PLApplication.getContext().deleteFile("home_screen.json");
							PLUtil.clearUpdatedTimes();

							SettingsManager.delete(Setting.LastHomeInfoRequestDateTime);
							SettingsManager.delete(Setting.MarqueeEntryIDs);
							SettingsManager.delete(Setting.RequestedHomeInfoAfterLoggingIn);
							SettingsManager.setBoolean(Setting.ReturnSelectedSources, true);

							PLUtil.sendBroadcast("PL_LOCALE_CHANGE");
							finish();
						}
					}
				})
				.setNegativeButton(getString(R.string.cancel), null)
				.create()
				.show();
	}

	/**
	 * Inserts alert rows right after the alerts heading, in the fixed order below. Each add
	 * pre-increments index, so the next row lands after the one before it. Example: heading at 0,
	 * with Attendance and ClassGradeDropped both on, gives Attendance at 1, the grade-drop
	 * checkbox at 2 and its threshold row at 3. Triggers missing from the map get no row. A
	 * missing "mobile" key reads as unchecked.
	 */
	public void displayAlertSettings() {
		boolean displayed = false;

		int index = adapter.indexOfId(R.id.heading_alerts);

		// The delivery-preferences row depends on login and permission, not on any trigger, but it
		// still counts as a shown alert row.
		if (PLUtil.isLoggedIn() && PLUtil.checkPermission("editMyDeliveryPreferences")) {
			adapter.add(++index, SettingRow.textRow(R.id.edit_delivery_preferences, getString(R.string.edit_delivery_preferences)));
			displayed = true;
		}

		JSONObject trigger = alertTriggers.get("Attendance");
		if (trigger != null) {
			adapter.add(++index, SettingRow.checkboxRow(R.id.alert_attendance, getString(R.string.Attendance), trigger.optBoolean("mobile")));
			displayed = true;
		}

		trigger = alertTriggers.get("MissingAssignment");
		if (trigger != null) {
			adapter.add(++index, SettingRow.checkboxRow(R.id.alert_missing_assignment, getString(R.string.Missing_Assignments), trigger.optBoolean("mobile")));
			displayed = true;
		}

		trigger = alertTriggers.get("ClassGradeDropped");
		if (trigger != null) {
			// Threshold rows go in only under checked checkboxes. toggleAlertUpdate adds or
			// removes them later.
			boolean enabled = trigger.optBoolean("mobile");
			adapter.add(++index, SettingRow.checkboxRow(R.id.alert_class_grade_dropped, getString(R.string.Class_grade_drop), enabled));
			if (enabled) {
				adapter.add(++index, getAlertThresholdRow("ClassGradeDropped"));
			}

			displayed = true;
		}

		trigger = alertTriggers.get("LowAssignmentScore");
		if (trigger != null) {
			boolean enabled = trigger.optBoolean("mobile");
			adapter.add(++index, SettingRow.checkboxRow(R.id.alert_low_score, getString(R.string.Low_score), enabled));
			if (enabled) {
				adapter.add(++index, getAlertThresholdRow("LowAssignmentScore"));
			}
			displayed = true;
		}

		trigger = alertTriggers.get("ClassGradeUpdate");
		if (trigger != null) {
			adapter.add(++index, SettingRow.checkboxRow(R.id.alert_class_grade_update, getString(R.string.Class_grade_update), trigger.optBoolean("mobile")));
			displayed = true;
		}

		trigger = alertTriggers.get("AssignmentGraded");
		if (trigger != null) {
			adapter.add(++index, SettingRow.checkboxRow(R.id.alert_assignment_graded, getString(R.string.Assignment_graded), trigger.optBoolean("mobile")));
			displayed = true;
		}

		trigger = alertTriggers.get("CafeteriaBalance");
		if (trigger != null) {
			boolean enabled = trigger.optBoolean("mobile");
			adapter.add(++index, SettingRow.checkboxRow(R.id.alert_cafeteria_balance, getString(R.string.Cafeteria_balance), enabled));
			if (enabled) {
				adapter.add(++index, getAlertThresholdRow("CafeteriaBalance"));
			}
			displayed = true;
		}

		trigger = alertTriggers.get("ReachNotification");
		if (trigger != null) {
			// This alert's threshold row shows a fixed label with an empty value, not a stored
			// threshold.
			adapter.add(++index, SettingRow.checkboxRow(R.id.alert_two_way_communication, getString(R.string.Two_Way_Communication), trigger.optBoolean("mobile")));
			if (trigger.optBoolean("mobile")) {
				adapter.add(++index, getAlertThresholdRow("ReachNotification"));
			}
			displayed = true;
		}

		// If no alert row was added, the heading is removed so it does not sit alone.
		if (!displayed) {
			adapter.removeRowById(R.id.heading_alerts);
		}
	}

	public void editDeliverySettings() {
		Intent edit = new Intent(this, UserDeliveryPreferences.class);
		edit.putExtra("accountID", PLUtil.getMyAccountID());
		startActivity(edit);
	}

	public void followSchools() {
		Intent intent = new Intent(this, SourceSelection.class);

		// From the inbox, only the notifications source type is offered; otherwise every
		// SourceType value is passed.
		if (getIntent().hasExtra("fromInbox")) {
			intent.putStringArrayListExtra("types", PLUtil.enumNames(new SourceSelection.SourceType[]{SourceSelection.SourceType.NOTIFICATIONS}));
		} else {
			intent.putStringArrayListExtra("types", PLUtil.enumNames(SourceSelection.SourceType.class));
		}

		intent.putExtra("title", getString(R.string.Follow_placeholder, PLUtil.getOrgLabel(true).toLowerCase()));
		startActivity(intent);
	}

	/**
	 * Builds the threshold row for one alert type and formats the trigger's "threshold" for
	 * display. ClassGradeDropped is shown as stored, LowAssignmentScore gets a "%" suffix ("70"
	 * becomes "70%"), and CafeteriaBalance gets a "$" prefix ("5" becomes "$5"). Returns null when
	 * the trigger is missing or the type has no threshold row.
	 */
	private SettingRow getAlertThresholdRow(String alertType) {
		JSONObject trigger = alertTriggers.get(alertType);

		if (trigger != null) {
			switch (alertType) {
				case "ClassGradeDropped":
					return SettingRow.thresholdRow(R.id.alert_threshold_cgd, getString(R.string.Grade_drops_below), trigger.optString("threshold"));
				case "LowAssignmentScore":
					return SettingRow.thresholdRow(R.id.alert_threshold_ls, getString(R.string.Assignment_score_below), trigger.optString("threshold") + "%");
				case "CafeteriaBalance":
					return SettingRow.thresholdRow(R.id.alert_threshold_cb, getString(R.string.Balance_drops_below), "$" + trigger.optString("threshold"));
				case "ReachNotification":
					return SettingRow.thresholdRow(R.id.alert_threshold_twc, getString(R.string.Settings_All), "");
			}
		}

		return null;
	}

	/**
	 * Returns null when there is no translation row, as happens on the parent app or when opened
	 * from the inbox.
	 */
	public CharSequence getLanguageName() {
		SettingRow row = this.adapter.getRowById(R.id.translation);
		if (row != null) {
			return row.getDetailText();
		}
		return null;
	}

	/**
	 * Confirmation dialog like changeDistrict. On yes, it logs the event, broadcasts the logout
	 * and closes the screen.
	 */
	public void logout() {
		PLUtil.getAlertDialogBuilder(this)
				.setTitle(R.string.are_you_sure)
				.setMessage(R.string.Are_you_sure_you_want_to_log_out)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						PLUtil.analyticsTrackEvent(Settings.this, "Log out");

						PLUtil.sendBroadcast("BROADCAST_LOG_OUT");
						finish();
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Rows are collected in display order and handed to the adapter at once. The alerts
		// section needs a non-parent app and a login. The translation and misc headings need a
		// non-parent app and no "fromInbox" extra. The rows after them need only no "fromInbox". A
		// parent app opened from the inbox therefore gets an empty list.
		super.onCreate(savedInstanceState);

		showLoading(true);

		Intent intent = getIntent();

		boolean fromInbox = intent.hasExtra("fromInbox");

		boolean isParentApp = PLUtil.isParentApp();

		List<SettingRow> rows = new ArrayList<>();

		if(!isParentApp) {
			if (PLUtil.isPublicInfoEnabled()) {
				rows.add(SettingRow.textRow(R.id.follow_schools, getString(R.string.Follow_placeholder, PLUtil.getOrgLabel(true).toLowerCase())));
			}

			if (PLUtil.isDeveloperMode()) {
				rows.add(SettingRow.textRow(R.id.setup_wizard, getString(R.string.Setup_Wizard)));
			}

			if (PLUtil.isLoggedIn()) {

				if(getIntent().hasExtra("alertMessage")) {
					// Recorded before the heading is added, so it equals the heading's position.
					this.scrollToRow = rows.size();
					PLUtil.getAlertDialogBuilder(Settings.this)
							.setMessage(getIntent().getStringExtra("alertMessage"))
							.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if(Settings.this.scrollToRow!=0) {
										Settings.this.listView.smoothScrollToPosition(Settings.this.scrollToRow);
										adapter.notifyDataSetChanged();
									}
								}
							})
							.show();
				}

				rows.add(SettingRow.headerRow(R.id.heading_alerts, getString(R.string.Alerts)));
				// Placeholder under the alerts heading. FetchAlertTriggers.onPostExecute removes
				// it whether the fetch succeeds or fails.
				rows.add(SettingRow.loadingRow(R.id.loading, getString(R.string.loading)));
			}
		}

		if (!fromInbox) {

			if(!isParentApp) {
				rows.add(SettingRow.headerRow(R.id.heading_translation, getString(R.string.Auto_translate)));
				// The detail starts empty; setLanguageName fills it after the adapter is set.
				rows.add(SettingRow.detailRow(R.id.translation, getString(R.string.Select_language),""));
				rows.add(SettingRow.headerRow(R.id.heading_misc, getString(R.string.misc)));
			}

			if (PLUtil.isLoggedIn()) {
				rows.add(SettingRow.detailRow(R.id.logout, getString(R.string.Log_out), PLUtil.getLoginID()));
			}

			if (!PLUtil.isBranded()) {
				rows.add(SettingRow.textRow(R.id.change_district, getString(R.string.change_district)));
			}

			// The notes row and the notes text exist only when there is at least one event note.
			// Example: 3 notes give a row whose detail is formatted with 3.
			int numNotes = PLUtil.getEventNotesCount();
			if (numNotes > 0) {
				notes = PLUtil.getEventNotesShareString();
				rows.add(SettingRow.detailRow(R.id.notes, getString(R.string.Send_my_event_notes), getString(R.string.placeholder_notes, numNotes)));
			}
			rows.add(SettingRow.textDrawableRow(R.id.rate_app, getString(R.string.Rate_this_app), R.drawable.star_bar));
			rows.add(SettingRow.textDrawableRow(R.id.share_app, getString(R.string.Share_this_app), R.drawable.ic_menu_share_dark));
			rows.add(SettingRow.textDrawableRow(R.id.manage_app, getString(R.string.Manage_App), R.drawable.ic_menu_edit_dark));
			rows.add(SettingRow.textDrawableRow(R.id.manage_app_push, getString(R.string.MENU_SETTINGS_TITLE_PUSHNOTIFICATIONS), R.drawable.ic_menu_push_dark));

			rows.add(SettingRow.versionRow(R.id.version, PLUtil.getFormattedVersionString()));
		}

		// The adapter indexes every row by id here, so ids added above must be distinct for
		// lookups to find them.
		adapter = new SettingsAdapter(rows);

		setAdapter(adapter);

		showLoading(false);

		if(!isParentApp) {
			// With no network, the dialog cannot be dismissed by an outside touch, and any
			// dismissal closes the screen. The fetches below are still started.
			if (!PLUtil.isNetworkOn()) {
				Dialog dialog = PLUtil.getAlertDialogBuilder(Settings.this)
						.setTitle(R.string.error)
						.setMessage(getString(R.string.settings_not_available_without_internet))
						.setNeutralButton(R.string.ok, null)
						.show();

				dialog.setCanceledOnTouchOutside(false);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface _dialog) {
						finish();
					}
				});
			}
			// This must run after setAdapter because it finds the translation row through the
			// adapter.
			setLanguageName();

			// fetch translation languages
			PLUtil.executePooledAsyncTask(fetchLanguages = new FetchLanguages());

			// Starts the trigger fetch under the same login condition that added the loading row
			// it later removes.
			if (PLUtil.isLoggedIn()) {
				PLUtil.executePooledAsyncTask(fetchTriggers = new FetchAlertTriggers());
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (fetchTriggers != null) {
			fetchTriggers.cancel(false);
		}
		if (fetchLanguages != null) {
			fetchLanguages.cancel(false);
		}
		super.onDestroy();
	}

	@Override
	public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder view, int position, long id) {
		// Routes by the tapped row's id, not its position, because rows move as alert rows are
		// inserted and removed. Ids with no case, such as the loading and error rows, do nothing.
		switch (adapter.getRow(position).id) {
			case R.id.follow_schools:
				followSchools();
				break;

			case R.id.translation:
				changeLanguage();
				break;

			case R.id.logout:
				logout();
				break;

			case R.id.change_district:
				changeDistrict();
				break;

			case R.id.notes:
				sendNotes();
				break;

			case R.id.rate_app:
				rateThisApp();
				break;

			case R.id.share_app:
				shareThisApp();
				break;

			case R.id.manage_app:
				openDeviceSettings();
				break;

			case R.id.manage_app_push:
				manageAppPush();
				break;

			case R.id.edit_delivery_preferences:
				editDeliverySettings();
				break;

			case R.id.setup_wizard:
				startSetupWizard();
				break;

			case R.id.version:
				versionTapped();
				break;

			case R.id.alert_attendance:
				// A thresholdId of 0 means the alert has no threshold row to add or remove.
				toggleAlertUpdate(R.id.alert_attendance, "Attendance", 0);
				break;

			case R.id.alert_missing_assignment:
				toggleAlertUpdate(R.id.alert_missing_assignment, "MissingAssignment", 0);
				break;

			case R.id.alert_class_grade_dropped:
				toggleAlertUpdate(R.id.alert_class_grade_dropped, "ClassGradeDropped", R.id.alert_threshold_cgd);
				break;

			case R.id.alert_threshold_cgd:
				setClassGradeDropThreshold();
				break;

			case R.id.alert_low_score:
				toggleAlertUpdate(R.id.alert_low_score, "LowAssignmentScore", R.id.alert_threshold_ls);
				break;

			case R.id.alert_threshold_ls:
				setLowScoreThreshold();
				break;

			case R.id.alert_class_grade_update:
				toggleAlertUpdate(R.id.alert_class_grade_update, "ClassGradeUpdate", 0);
				break;

			case R.id.alert_assignment_graded:
				toggleAlertUpdate(R.id.alert_assignment_graded, "AssignmentGraded", 0);
				break;

			case R.id.alert_cafeteria_balance:
				toggleAlertUpdate(R.id.alert_cafeteria_balance, "CafeteriaBalance", R.id.alert_threshold_cb);
				break;

			case R.id.alert_threshold_cb:
				setCafeteriaBalanceThreshold();
				break;

			case R.id.alert_two_way_communication:
				toggleAlertUpdate(R.id.alert_two_way_communication, "ReachNotification", R.id.alert_threshold_twc);
		}
	}

	public void openDeviceSettings() {
		String packageName = PLApplication.getContext().getPackageName();

		// Opens the system app-details page for this package through a "package:" URI.
		Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		i.setData(Uri.parse("package:" + packageName));
		startActivity(i);
	}

	public void manageAppPush() {
		// start push notification settings view
		Intent i = new Intent(this, PushNotificationDetailsActivity.class);
		startActivity(i);
	}

	public void rateThisApp() {
		PLUtil.analyticsTrackEvent(this, "Rate this app");

		try {
			// ActivityNotFoundException is thrown when nothing handles the market scheme; the web
			// link is then opened instead.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_LINK)));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_LINK)));
		}
	}

	/**
	 * Shows the options as a list. On a pick, the row shows the option as displayed (for example
	 * "$5"). The trigger stores the formatter's output (for example "5"), or the option as it is
	 * when the formatter is null. A JSON error is logged and UpdateTrigger still runs.
	 */
	public void selectAlertThreshold(final JSONObject trigger, int titleResID, final String[] options, final int thresholdResID, final Function<String,String> threshFormatter) {
		PLUtil.getAlertDialogBuilder(this)
				.setTitle(titleResID)
				.setNegativeButton(android.R.string.cancel, null)
				.setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, final int item) {
						try {
							String val = options[item];
							setThreshold(thresholdResID, val);
							if (threshFormatter != null) {
								val = threshFormatter.apply(val);
							}
							trigger.put("threshold", val);
						} catch (JSONException ex) {
							PLLog.error("Error saving threshold", ex);
						}

						PLUtil.execute(new UpdateTrigger(trigger));
					}
				})
				.show();
	}

	public void sendNotes() {
		PLUtil.analyticsTrackEvent(this, "Share notes");

		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The flag depends on API level: FLAG_ACTIVITY_NEW_DOCUMENT on 21 and above,
		// FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET below.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Android 5 or higher
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		} else {
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		}

		intent.putExtra(android.content.Intent.EXTRA_TEXT, notes);

		startActivity(Intent.createChooser(intent, getString(R.string.Send_using)));
	}

	public void setCafeteriaBalanceThreshold() {
		JSONObject trigger = alertTriggers.get("CafeteriaBalance");
		// The options carry a "$" for display. The formatter strips it, so "$10" is stored as
		// "10", and getAlertThresholdRow adds the "$" back when it rebuilds the row.
		String[] thresholds = new String[] { "$0", "$1", "$2", "$5", "$10", "$20"};
		Function<String, String> formatter = new Function<String, String>() {
			@Override
			public String apply(String input) {
				return input != null ? input.replace("$", "") : null;
			}
		};

		selectAlertThreshold(trigger, R.string.Balance_drops_below, thresholds, R.id.alert_threshold_cb, formatter);
	}

	public void setClassGradeDropThreshold() {
		final JSONObject trigger = alertTriggers.get("ClassGradeDropped");
		// The choices come from the trigger's own "thresholds" array and are stored exactly as
		// picked.
		List<String> thresholdStrings = PLUtil.stringListFromJSONArray(trigger.optJSONArray("thresholds"));

		selectAlertThreshold(trigger, R.string.threshold_grade, thresholdStrings.toArray(new String[thresholdStrings.size()]), R.id.alert_threshold_cgd, null);
	}

	/**
	 * Uses the stored language name, or the default locale's display language when none is stored.
	 * It updates the translation row if present and returns the name either way.
	 */
	public String setLanguageName() {
		String name = SettingsManager.getString(Setting.SelectedLanguageName, "");
		if (name.length() == 0) {
			name = Locale.getDefault().getDisplayLanguage();
		}

		int index = this.adapter.indexOfId(R.id.translation);
		if (index != -1) {
			SettingRow row = this.adapter.getRow(index);
			row.setDetailText(name);
			this.adapter.notifyItemChanged(index);
		}

		return name;
	}

	public void setLowScoreThreshold() {
		JSONObject trigger = alertTriggers.get("LowAssignmentScore");
		List<String> thresholds = new ArrayList<>();

		// Runs 51 times, i from 0 to 50, giving "100%" down to "50%".
		for (int i = 0; i < 100 - 50 + 1; i++) {
			thresholds.add((100 - i) + "%");
		}

		Function<String, String> formatter = new Function<String, String>() {
			@Override
			public String apply(String input) {
				// Strips the "%", so "75%" is stored as "75".
				return input != null ? input.replace("%", "") : null;
			}
		};

		selectAlertThreshold(trigger, R.string.threshold_score, thresholds.toArray(new String[thresholds.size()]), R.id.alert_threshold_ls, formatter);
	}

	/**
	 * Changes only THRESHOLD rows, since SettingRow ignores other types. Nothing happens when no
	 * row has that id.
	 */
	private void setThreshold(int id, CharSequence value) {
		SettingRow row = adapter.getRowById(id);
		if (row != null) {
			row.setThreshold(value);
			adapter.notifyItemChanged(adapter.indexOfId(id));
		}
	}


	public void shareThisApp() {
		PLUtil.analyticsTrackEvent(this, "Share this app");

		startActivity(Intent.createChooser(PLUtil.createShareIntent(this), getString(R.string.Share_using)));
	}

	public void startSetupWizard() {
		Intent intent = new Intent(this, SetupWizard.class);
		startActivity(intent);
	}

	/**
	 * Flips the checkbox row and the trigger's "mobile" flag separately. Both start from the same
	 * "mobile" value set in displayAlertSettings, so they stay matched. A missing key reads as
	 * false, so the first toggle turns it on. Example: turning LowAssignmentScore on inserts its
	 * "NN%" threshold row right after the checkbox, and turning it off removes that row. It then
	 * sends the update and returns the new state.
	 */
	public boolean toggleAlertUpdate(int rowId, String alertType, int thresholdId) {
		int index = adapter.indexOfId(rowId);
		SettingRow row = adapter.getRow(index);
		row.toggleChecked();
		adapter.notifyItemChanged(index);

		JSONObject trigger = alertTriggers.get(alertType);
		boolean mobile = !trigger.optBoolean("mobile");
		try {
			trigger.put("mobile", mobile);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (thresholdId != 0) {
			if (mobile) {
				adapter.addRowAfterId(getAlertThresholdRow(alertType), rowId);
			} else {
				adapter.removeRowById(thresholdId);
			}
		}

		PLUtil.execute(new UpdateTrigger(trigger));

		return mobile;
	}

	public void versionTapped() {
		// The pre-increment means the fifth tap opens the menu; the count then restarts from zero.
		if(++versionTappedCount == 5) {
			versionTappedCount = 0;

			String mod = PLUtil.isDeveloperMode() ? "Disable developer mode" : "Enable developer mode";

			new AlertDialog.Builder(this)
					.setTitle("Misc")
					.setNegativeButton(android.R.string.cancel, null)
					.setItems(new String[]{"Change cache time", mod}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, final int item) {
							if (item == 0) {
								AlertDialog.Builder alert = new AlertDialog.Builder(Settings.this);

								alert.setTitle("Enter cache time in seconds");
								// Shows the stored override in seconds, or "Default" when none is
								// set.
								alert.setMessage("Current: " + (SettingsManager.exists(Setting.OverriddenStaleThreshold) ? SettingsManager.getInteger(Setting.OverriddenStaleThreshold, -1) : "Default"));
							    EditText input = new FontEditText(Settings.this);
								input.setInputType(InputType.TYPE_CLASS_NUMBER);
								alert.setView(input);
								alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										String value = input.getText().toString();
										// Empty input deletes the override, the same as the
										// "Default" button.
										if (PLUtil.validateString(value)) {
											// The input only accepts digits, but a very long
											// number can still overflow int; parseInt then
											// throws and the setting is left as it was.
											try {
												SettingsManager.setInteger(Setting.OverriddenStaleThreshold, Integer.parseInt(value));
											} catch (NumberFormatException ignored) {}
										} else {
											SettingsManager.delete(Setting.OverriddenStaleThreshold);
										}
									}
								});
								alert.setNegativeButton(android.R.string.cancel, null);
								alert.setNeutralButton("Default", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										SettingsManager.delete(Setting.OverriddenStaleThreshold);
									}
								});
							    alert.show();
							} else if (item == 1) {
								// Flips developer mode. The setup-wizard row depends on it, but
								// that row appears or disappears only when onCreate builds the
								// list again.
								PLUtil.setDeveloperMode(!PLUtil.isDeveloperMode());
							}
						}
					}).show();
		}
	}

	/**
	 * One list row: a type, a resource id used as its key, primary data and a type-dependent
	 * detail. The detail is a Boolean checked state for CHECKBOX, a CharSequence for DETAIL and
	 * THRESHOLD, and an Integer drawable resource for TEXT_IMAGE. Getters return null, 0 or false
	 * when the type does not match, and setters ignore a mismatched type.
	 */
	private static class SettingRow extends RecyclerViewRow<RowType> {
		private int id;
		private Object detail;

		private SettingRow(int id, RowType type, Object data) {
			super(type, data);
			this.id = id;
		}

		private SettingRow(int id, RowType type, Object data, Object detail) {
			this(id, type, data);
			this.detail = detail;
		}

		public CharSequence getDetailText() {
			if (type == RowType.DETAIL) {
				return (CharSequence) detail;
			}
			return null;
		}

		public void setDetailText(CharSequence s) {
			if (type == RowType.DETAIL) {
				detail = s;
			}
		}

		public int getDrawable() {
			if (type == RowType.TEXT_IMAGE) {
				// The int from textDrawableRow was autoboxed into detail, so this unboxes it.
				return (Integer) detail;
			}

			return 0;
		}

		public CharSequence getHeader() {
			if (type == RowType.HEADER) {
				return (CharSequence) data;
			}
			return null;
		}

		public int getId() {
			return id;
		}

		public CharSequence getText() {
			// Every non-header type uses data as its text; headers use getHeader instead.
			if (type != RowType.HEADER) {
				return (CharSequence) data;
			}
			return null;
		}

		public void setText(CharSequence s) {
			data = s;
		}

		public CharSequence getThreshold() {
			if (type == RowType.THRESHOLD) {
				return (CharSequence) detail;
			}
			return null;
		}

		public void setThreshold(CharSequence s) {
			if (type == RowType.THRESHOLD) {
				detail = s;
			}
		}

		public boolean isChecked() {
			if (type == RowType.CHECKBOX) {
				// A checkbox row built with a null checked value reads as unchecked, and
				// toggleChecked leaves it unchanged.
				if (detail != null && detail instanceof Boolean) {
					return (Boolean) detail;
				}
			}

			return false;
		}

		public void toggleChecked() {
			if (type == RowType.CHECKBOX) {
				if (detail != null && detail instanceof Boolean) {
					detail = !((Boolean) detail).booleanValue();
				}
			}

		}

		public static SettingRow checkboxRow(int id, CharSequence text, Boolean checked) {
			return new SettingRow(id, RowType.CHECKBOX, text, checked);
		}

		public static SettingRow detailRow(int id, CharSequence text, CharSequence detail) {
			return new SettingRow(id, RowType.DETAIL, text, detail);
		}

		public static SettingRow headerRow(int id, CharSequence header) {
			return new SettingRow(id, RowType.HEADER, header);
		}

		public static SettingRow loadingRow(int id, CharSequence text) {
			// A null text falls back to the loading string from the application context.
			if (text == null) {
				text = PLApplication.getContext().getString(R.string.loading);
			}

			return new SettingRow(id, RowType.LOADING, text);
		}

		public static SettingRow textDrawableRow(int id, CharSequence text, int drawable) {
			return new SettingRow(id, RowType.TEXT_IMAGE, text, drawable);
		}

		public static SettingRow textRow(int id, CharSequence text) {
			return new SettingRow(id, RowType.TEXT, text);
		}

		public static SettingRow thresholdRow(int id, CharSequence text, CharSequence threshold) {
			return new SettingRow(id, RowType.THRESHOLD, text, threshold);
		}

		public static SettingRow versionRow(int id, CharSequence text) {
			return new SettingRow(id, RowType.VERSION, text);
		}
	}

	/**
	 * The trigger passed in is the same object held in alertTriggers, so the array saved below
	 * already contains the change. It saves every trigger, logs analytics and sends this trigger's
	 * type, flag and threshold. The threshold is sent only when the key is present. NewMessage and
	 * OrgStatusChange triggers also get a second call carrying the followed inbox ids.
	 */
	private class UpdateTrigger implements Runnable {
		JSONObject trigger;

		public UpdateTrigger(JSONObject trigger) {
			this.trigger = trigger;
		}

		@Override
		public void run() {
			JSONArray allTriggers = new JSONArray();
			Iterator<JSONObject> iter = alertTriggers.values().iterator();
			while (iter.hasNext()) {
				allTriggers.put(iter.next());
			}

			SettingsManager.setJsonArray(Setting.AlertTriggers, allTriggers);

			// The label reflects "mobile" after the change, giving "Toggle alert on" or "off".
			// Threshold picks log the same event.
			PLUtil.analyticsTrackEvent("Alert Settings - " + this.trigger.optString("shortDescription"), "Toggle alert " + (this.trigger.optBoolean("mobile") ? "on" : "off"));

			Api.AlertTriggersPut(trigger.optString("alertType"), trigger.optBoolean("mobile"), trigger.has("threshold") ? trigger.optString("threshold") : null, null);

			if ("NewMessage".equals(trigger.optString("alertType")) || "OrgStatusChange".equals((trigger.optString("alertType")))) {
				Api.AlertTriggersPut(trigger.optString("alertType"), trigger.optBoolean("mobile"), null, PLUtil.newArrayList(SettingsManager.getIntegerSet(Setting.InboxFollowing)));
			}
		}
	}

	/**
	 * Finds the child views once per row type. HEADER, TEXT and CHECKBOX layouts are themselves
	 * the view used; the other types look up children by id. The VERSION row gets gray text and a
	 * transparent background when the holder is created, not when it is bound.
	 */
	private class SettingsViewHolder extends PLRecyclerViewHolder {
		final RowType rowType;
		TextView text1;
		TextView text2;
		CheckedTextView checkedTextView;
		NetworkImageView imageView;
		SettingsViewHolder(View itemView, RowType rowType) {
			super(itemView);
			this.rowType = rowType;

			switch (rowType) {
				case HEADER:
					text1 = (TextView) itemView;
					break;
				case TEXT:
					text1 = (TextView) itemView;
					break;
				case TEXT_IMAGE:
					text1 = (TextView) itemView.findViewById(android.R.id.text1);
					imageView = (NetworkImageView) itemView.findViewById(R.id.image);
					break;
				case CHECKBOX:
					checkedTextView = (CheckedTextView) itemView;
					break;
				case THRESHOLD:
					text1 = (TextView) itemView.findViewById(android.R.id.text1);
					text2 = (TextView) itemView.findViewById(R.id.detailText);
					break;
				case DETAIL:
					text1 = (TextView) itemView.findViewById(android.R.id.text1);
					text2 = (TextView) itemView.findViewById(R.id.detailText);
					break;
				case LOADING:
					text1 = (TextView) itemView.findViewById(android.R.id.text1);
					break;
				case VERSION:
					text1 = (TextView) itemView.findViewById(android.R.id.text1);
					text1.setTextColor(PLUtil.getColor(R.color.pl_gray));
					itemView.setBackgroundColor(PLUtil.getColor(android.R.color.transparent));
					break;
			}
		}

		@Override
		public boolean shouldDecorate() {
			if (rowType == RowType.HEADER || rowType == RowType.VERSION) {
				return false;
			}

			SettingRow nextRow = getNextItem(adapter);

			if (nextRow != null && (nextRow.type == RowType.HEADER || nextRow.type == RowType.THRESHOLD)) {
				return false;
			}

			return true;
		}
	}

	/**
	 * Keeps rowIDs alongside the row list, and each add and remove override updates both. A lookup
	 * goes from id to row to list index. If two rows share an id, the later put wins and only that
	 * row can be found by id.
	 */
	private class SettingsAdapter extends PLRecyclerViewAdapter<SettingRow, SettingsViewHolder> {
		private SparseArray<SettingRow> rowIDs = new SparseArray<>();

		public SettingsAdapter(List<SettingRow> rows) {
			super(rows);

			for (SettingRow row : rows) {
				rowIDs.put(row.getId(), row);
			}
		}

		@Override
		public void add(SettingRow obj) {
			super.add(obj);

			rowIDs.put(obj.getId(), obj);
			// The row was appended, so its position is the last index.
			notifyItemInserted(rows.size() - 1);
		}

		@Override
		protected void add(int index, SettingRow obj) {
			super.add(index, obj);

			rowIDs.put(obj.getId(), obj);
			notifyItemInserted(index);
		}

		/**
		 * Inserts right after the row with the given id and returns true. If that id is not in the
		 * list, the row is appended at the end and it returns false.
		 */
		public boolean addRowAfterId(SettingRow row, int id) {
			int index = indexOfId(id);
			if (index != -1) {
				add(index + 1, row);
				return true;
			} else {
				add(row);
			}

			return false;
		}

		public SettingRow getRowById(int id) {
			return rowIDs.get(id);
		}

		/**
		 * Returns -1 when no row with that id is registered.
		 */
		public int indexOfId(int id) {
			SettingRow row = getRowById(id);
			return rows.indexOf(row);
		}

		@Override
		public boolean isRowEnabled(int position) {
			// Header rows cannot be selected.
			return getRow(position).type != RowType.HEADER;
		}

		@Override
		public void onBindViewHolder(SettingsViewHolder holder, int position) {
			SettingRow row = getRow(position);

			switch (row.type) {
				case HEADER:
					holder.text1.setText(row.getHeader());
					break;

				case TEXT:
					holder.text1.setText(row.getText());
					break;

				case TEXT_IMAGE:
					holder.text1.setText(row.getText());
					holder.imageView.setDefaultImageResId(row.getDrawable());
					// Volley's NetworkImageView shows the default image resource when given a null
					// URL.
					holder.imageView.setImageUrl(null, null);
					break;

				case CHECKBOX:
					holder.checkedTextView.setText(row.getText());
					holder.checkedTextView.setChecked(row.isChecked());
					break;

				case THRESHOLD:
					holder.text1.setText(row.getText());
					holder.text2.setText(row.getThreshold());
					break;

				case DETAIL:
					holder.text1.setText(row.getText());
					holder.text2.setText(row.getDetailText());
					break;

				case LOADING:
					holder.text1.setText(row.getText());
					break;

				case PUSHNOTIFICATION:
					holder.text1.setText(row.getText());
					holder.imageView.setDefaultImageResId(row.getDrawable());
					break;

				case VERSION:
					holder.text1.setText(row.getText());
					break;
			}
		}

		@Override
		public SettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// viewType is read back as a RowType ordinal, so it follows the enum's current order;
			// for example, 3 is CHECKBOX.
			RowType type = PLUtil.enumFromOrdinal(viewType, RowType.class);
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());

			switch (type) {
				case HEADER:
					return new SettingsViewHolder(inflater.inflate(R.layout.new_list_header_light, parent, false), type);

				case TEXT:
					return new SettingsViewHolder(inflater.inflate(R.layout.new_list_row_oneline, parent, false), type);

				case TEXT_IMAGE:
					return new SettingsViewHolder(inflater.inflate(R.layout.new_list_row_oneline_rightimage, parent, false), type);

				case CHECKBOX:
					return new SettingsViewHolder(inflater.inflate(R.layout.new_list_row_checkable_right, parent, false), type);

				case THRESHOLD:
					return new SettingsViewHolder(inflater.inflate(R.layout.settings_threshold_row, parent, false), type);

				case DETAIL:
					return new SettingsViewHolder(inflater.inflate(R.layout.new_list_row_oneline_rightdetail, parent, false), type);

				case LOADING:
					return new SettingsViewHolder(inflater.inflate(R.layout.list_row_loading, parent, false), type);

				case PUSHNOTIFICATION:
					return new SettingsViewHolder(inflater.inflate(R.layout.new_list_row_oneline_rightdetail, parent, false), type);

				case VERSION:
					return new SettingsViewHolder(inflater.inflate(R.layout.list_row_centered_wrap, parent, false), type);
			}

			return null;
		}

		@Override
		public boolean remove(SettingRow object) {
			rowIDs.remove(object.getId());

			return super.remove(object);
		}

		@Override
		public boolean removeAll(Collection<SettingRow> collection) {
			for (SettingRow row : collection) {
				rowIDs.remove(row.getId());
			}

			return super.removeAll(collection);
		}

		/**
		 * Removes the row from the list directly instead of through remove, so it clears the id
		 * entry and notifies the removal itself.
		 */
		public boolean removeRowById(int id) {
			int index = indexOfId(id);

			if (index != -1) {
				rows.remove(index);
				rowIDs.remove(id);

				notifyItemRemoved(index);
				return true;
			}

			return false;
		}
	}

	/**
	 * Ordinals double as view types, so reordering these constants changes which layout each row
	 * type gets.
	 */
	private enum RowType {
		HEADER,
		TEXT,
		TEXT_IMAGE,
		CHECKBOX,
		THRESHOLD,
		DETAIL,
		LOADING,
		VERSION,
		PUSHNOTIFICATION
	}

	private class FetchAlertTriggers extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			JSONArray allTriggers;

			try {
				if (PLUtil.isResourceStale(Resource.ALERT_TRIGGERS)) {
					allTriggers = Api.AlertTriggersGet(new VolleyFuture<JSONArray>()).get();
				} else {
					allTriggers = SettingsManager.getJsonArray(Setting.AlertTriggers);
					if (allTriggers == null) {
						allTriggers = Api.AlertTriggersGet(new VolleyFuture<JSONArray>()).get();
					}
				}
			} catch (InterruptedException | ExecutionException ex) {
				return false;
			}

			// The array is saved and the update time refreshed even when it came from the cache.
			SettingsManager.setJsonArray(Setting.AlertTriggers, allTriggers);

			PLUtil.setUpdatedTime(Resource.ALERT_TRIGGERS);

			// Triggers with the same alertType overwrite one another; the last one in the array
			// stays.
			for(int i = 0; i < allTriggers.length(); i++) {
				JSONObject trigger = allTriggers.optJSONObject(i);
				alertTriggers.put(trigger.optString("alertType"), trigger);
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// The loading row goes first, so the alert rows or the error row take its place under
			// the heading.
			adapter.removeRowById(R.id.loading);

			if (success) {
				displayAlertSettings();
			} else {
				// Puts the error message after the alerts heading, or at the end if the heading is
				// missing.
				adapter.addRowAfterId(SettingRow.textRow(R.id.error, getString(R.string.error_loading_alerts)), R.id.heading_alerts);
			}
		}
	}

	private class FetchLanguages extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			JSONArray languagesJSON = SettingsManager.getJsonArray(Setting.TranslationLanguages);
			if (languagesJSON == null || PLUtil.isResourceStale(Resource.TRANSLATION_LANGUAGES)) {
				publishProgress();
				languagesJSON = Api.TranslationLanguages(new VolleyFuture<JSONArray>()).getOrNull();
				if (languagesJSON == null) {
					return false;
				}
				SettingsManager.setJsonArray(Setting.TranslationLanguages, languagesJSON);
				PLUtil.setUpdatedTime(Resource.TRANSLATION_LANGUAGES);
			}

			List<Map> languages = new ArrayList<>();

			for (int i = 0; i < languagesJSON.length(); i++) {
				JSONObject language = languagesJSON.optJSONObject(i);
				Map lang = new HashMap();
				lang.put("id", language.optString("id"));
				lang.put("name", language.optString("name"));
				languages.add(lang);
			}
			// The list is built locally and swapped in at once, so changeLanguage sees either the
			// empty list or the complete one.
			Settings.this.languages = languages;

			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Runs on success and failure alike, putting the language name back over the loading
			// text.
			setLanguageName();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);

			// Runs on the UI thread after publishProgress and marks the translation row as loading
			// while the request is in flight.
			int index = Settings.this.adapter.indexOfId(R.id.translation);
			if (index != -1) {
				SettingRow row = adapter.getRow(index);
				row.setDetailText(getString(R.string.loading));
				adapter.notifyItemChanged(index);
			}
		}
	}


}
