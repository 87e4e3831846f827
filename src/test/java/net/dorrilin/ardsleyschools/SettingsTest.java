/*
 * Drives the Settings screen as a user reaches it, by tapping the home screen's Settings button,
 * and checks that each change lands on the DistrictServer, in SettingsManager or as a reloaded
 * home screen. The helpers find home grid buttons and list rows by the start of their text, tap
 * them once they appear, read a row's detail text and pick an item in the newest alert dialog.
 * received counts the server's recorded requests by method and path. Every wait goes through
 * StandIn.waitFor, which runs the main looper, so server answers and screen updates arrive between
 * checks.
 */
package net.dorrilin.ardsleyschools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.UserDeliveryPreferences;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.widget.HomeScreenButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The jobs of Settings, each started from the home screen's Settings button. The tall screen lays out every row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class SettingsTest {

	@Rule
	public final StandIn standIn = new StandIn();

	/** The home screen once its buttons show; logged in as account 101 where asked. */
	private HomeScreen home(boolean loggedIn) {
		// Logging in means storing a token the server issues for account 101, together with that
		// account's ID, before the home screen is built, so it starts logged in.
		if(loggedIn) SettingsManager.setString(Setting.AuthToken, standIn.server.tokenFor(101));
		if(loggedIn) SettingsManager.setInteger(Setting.MyAccountID, 101);
		// setup takes the activity through create, start and resume; its buttons come from the
		// server, so the wait must finish before any lookup.
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		StandIn.waitFor(() -> view(home, "Settings") != null);
		return home;
	}

	private static Settings openSettings(HomeScreen home) {
		view(home, "Settings").performClick();
		// The click only records the next started intent; building Settings from that intent is
		// what actually opens the screen.
		return Robolectric.buildActivity(Settings.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	/** The home screen button or list row that shows text at its start, or null. */
	private static View view(Activity screen, String text) {
		// Only the direct children of home_grid or of the list view are searched, so a row's text
		// must sit in the child itself or in its text1 view.
		ViewGroup parent = screen.findViewById(screen instanceof HomeScreen ? R.id.home_grid : android.R.id.list);
		for(int i = 0; i < parent.getChildCount(); i++) {
			View v = parent.getChildAt(i);
			// A HomeScreenButton is read through its label, a TextView row directly, and any other
			// row through its text1 child.
			TextView t = v instanceof HomeScreenButton ? ((HomeScreenButton) v).getLabel()
				: v instanceof TextView ? (TextView) v : v.findViewById(android.R.id.text1);
			// Matching on the start finds a row by a prefix such as "Assignment score below" even
			// when more text follows it.
			if(t != null && t.getText().toString().startsWith(text)) return v;
		}
		return null;
	}

	private static void tap(Activity screen, String text) {
		// Rows may appear only after a server answer, so the tap waits first; a row that never
		// shows ends the test with a timeout rather than a null pointer.
		StandIn.waitFor(() -> view(screen, text) != null);
		view(screen, text).performClick();
	}

	private static String detail(Activity screen, String text) {
		return ((TextView) view(screen, text).findViewById(R.id.detailText)).getText().toString();
	}

	private static void chooseInDialog(String item) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// indexOf turns the item's label into its position in the dialog's list.
		shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(item));
	}

	private int received(String request) {
		// Reading under the list's own lock, the same one lastReceived takes, keeps the list
		// steady while the server may be adding to it.
		synchronized(standIn.server.received) {
			return (int) standIn.server.received.stream().filter(r -> request.equals(r.optString("method") + " " + r.optString("path"))).count();
		}
	}

	@Test
	public void alertTriggerChangesAreKeptByTheServer() throws Exception {
		Settings settings = openSettings(home(true));
		tap(settings, "Attendance");
		tap(settings, "Assignment score below");
		chooseInDialog("85%");
		StandIn.waitFor(() -> detail(settings, "Assignment score below").equals("85%"));
		// Two PUTs are awaited, one from tapping Attendance and one from choosing 85%, so the
		// server holds both before it is read back.
		StandIn.waitFor(() -> received("PUT alert-triggers") == 2);

		// Reading the triggers back from the server rather than the screen shows the changes were
		// kept: Attendance has mobile off and the low score threshold is the string 85.
		JSONArray kept = Api.AlertTriggersGet(new VolleyFuture<JSONArray>()).get();
		for(int i = 0; i < kept.length(); i++) {
			JSONObject t = kept.getJSONObject(i);
			if(t.getString("alertType").equals("Attendance")) assertFalse(t.getBoolean("mobile"));
			if(t.getString("alertType").equals("LowAssignmentScore")) assertEquals("85", t.getString("threshold"));
		}
	}

	@Test
	public void choosingALanguageReloadsTheHomeScreenInIt() {
		HomeScreen home = home(false);
		Settings settings = openSettings(home);
		// The list of languages has come once the row no longer says it is loading them.
		StandIn.waitFor(() -> SettingsManager.getJsonArray(Setting.TranslationLanguages) != null);
		StandIn.waitFor(() -> detail(settings, "Select language").equals("English"));
		tap(settings, "Select language");
		chooseInDialog("Español");
		// Choosing a language finishes Settings at once; the home screen then redraws in Spanish,
		// seen through its translated labels.
		assertTrue(settings.isFinishing());
		StandIn.waitFor(() -> view(home, "Configuración") != null);
		assertEquals("es", SettingsManager.getString(Setting.SelectedLanguageID, null));
		assertTrue(view(home, "Noticias") != null);
	}

	@Test
	public void deliveryPreferencesChangeOnTheServer() throws Exception {
		Settings settings = openSettings(home(true));
		tap(settings, "Edit delivery preferences");
		// The tap starts UserDeliveryPreferences with the account ID as an extra; the test checks
		// it and then builds that screen from the same intent.
		Intent started = shadowOf(settings).getNextStartedActivity();
		assertEquals(101, started.getIntExtra("accountID", 0));
		UserDeliveryPreferences prefs = Robolectric.buildActivity(UserDeliveryPreferences.class, started).setup().get();
		tap(prefs, "Voice call");
		StandIn.waitFor(() -> ((CheckedTextView) view(prefs, "Voice call")).isChecked());
		StandIn.waitFor(() -> received("PUT accounts/101/delivery-preferences") == 1);
		// The server's seed is both changed and read under its own lock, so the check takes that
		// lock too; after the PUT, the third entry of deliveryPreferences is enabled.
		synchronized(standIn.server.seed()) {
			assertTrue(standIn.server.seed().getJSONArray("deliveryPreferences").getJSONObject(2).getBoolean("enabled"));
		}
	}

	@Test
	public void logOutFromSettingsReloadsTheHomeScreenLoggedOut() {
		HomeScreen home = home(true);
		Settings settings = openSettings(home);
		tap(settings, "Log out");
		// Log out asks for confirmation, and only the dialog's positive button carries it out.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIn.waitFor(settings::isFinishing);
		// Once Settings finishes, the home screen reloads, and its Log In button shows the
		// logged-out state that isLoggedIn confirms.
		StandIn.waitFor(() -> view(home, "Log In") != null);
		assertFalse(PLUtil.isLoggedIn());
	}

	@Test
	public void changingTheDistrictLogsOutAndTheChosenDistrictsSchoolsLoad() {
		HomeScreen home = home(true);
		List<Organization> loaded = new ArrayList<>();
		// The completion fills the list once the organizations arrive; waiting on it means they
		// are stored before the district is changed.
		Organization.loadOrganizationsWithCompletion("test", loaded::addAll);
		StandIn.waitFor(() -> !loaded.isEmpty());
		Settings settings = openSettings(home);
		tap(settings, "Change district");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The confirmed change starts ChooseDistrict from the home screen; peek waits for it
		// without taking it, so the next line can still take the intent.
		StandIn.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		ChooseDistrict choose = Robolectric.buildActivity(ChooseDistrict.class, shadowOf(home).getNextStartedActivity()).setup().get();
		ListView list = choose.findViewById(android.R.id.list);
		// The list is awaited until it holds its one district, and clicking position 0 picks it
		// and starts a new HomeScreen.
		StandIn.waitFor(() -> list.getCount() == 1);
		list.performItemClick(null, 0, 0);

		HomeScreen again = Robolectric.buildActivity(HomeScreen.class, shadowOf(choose).getNextStartedActivity()).setup().get();
		assertFalse(PLUtil.isLoggedIn());
		StandIn.waitFor(() -> view(again, "Log In") != null);
		// The new home screen starts the setup wizard, and SetupTest's text wait shows the chosen
		// district's school in its list.
		SetupWizard wizard = Robolectric.buildActivity(SetupWizard.class, shadowOf(again).getNextStartedActivity()).setup().get();
		SetupTest.waitFor(wizard, "Choose from a list").performClick();
		SetupTest.waitFor(wizard, "Concord Road Elementary School");
	}
}
