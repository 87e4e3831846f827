/*
 * Walks the first-run setup wizard, the source and organization choosers and the school finder,
 * checking what each stores in SettingsManager, returns in its result intent or shows on screen.
 * find searches the whole view tree for a shown TextView with exactly the given text. waitFor
 * repeats that search through StandIn.waitFor, so views filled in by server answers can be
 * awaited; SettingsTest uses it too. Two Geocoder shadows, one answering an empty list and one
 * answering null, let the finder's failed searches be checked with no geocoding service.
 */
package net.dorrilin.ardsleyschools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Organization;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

	@Rule
	public final StandIn standIn = new StandIn();

	/** The shown view under root whose text is the text, or null. */
	private static View find(View root, String text) {
		// isShown also requires every parent to be visible, so text on a hidden page or row does
		// not match.
		if(root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().equals(text)) return root;
		// The search is depth first, so the first match in child order wins; a root that is not a
		// group ends the loop at once.
		for(int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), text);
			if(found != null) return found;
		}
		return null;
	}

	static View waitFor(Activity screen, String text) {
		StandIn.waitFor(() -> find(screen.getWindow().getDecorView(), text) != null);
		// The tree is searched again after the wait, because the condition only reports whether a
		// match exists, not which view it is.
		return find(screen.getWindow().getDecorView(), text);
	}

	@Test
	public void theFirstRunShowsTheWizardAndFinishingSavesTheChosenSchoolsSources() {
		// Clearing the flag that StandIn sets makes HomeScreen treat this as the first run and
		// start the wizard.
		SettingsManager.delete(Setting.SetupWizardShown);
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		Intent wizardIntent = shadowOf(home).getNextStartedActivity();
		assertEquals(SetupWizard.class.getName(), wizardIntent.getComponent().getClassName());
		SetupWizard wizard = Robolectric.buildActivity(SetupWizard.class, wizardIntent).setup().get();

		waitFor(wizard, "Choose from a list").performClick();
		// Concord Road is picked from the list and Willow Park through search, which leaves the
		// selected news and flyer lists as 2 and 3.
		waitFor(wizard, "Concord Road Elementary School").performClick();
		wizard.findViewById(R.id.search_button).performClick();
		EditText search = wizard.findViewById(R.id.pl__searchbar_textview);
		// One character is below the search minimum, so the wizard shows a hint instead of
		// searching; the full word then lists the matching school.
		search.setText("w");
		waitFor(wizard, "Please enter at least 2 characters");
		search.setText("willow");
		waitFor(wizard, "Willow Park Elementary School").performClick();
		wizard.findViewById(R.id.next).performClick();
		waitFor(wizard, "Finish").performClick();

		assertEquals(Arrays.asList(2, 3), SettingsManager.getIntegerList(Setting.NewsSelected));
		assertEquals(Arrays.asList(2, 3), SettingsManager.getIntegerList(Setting.FlyerOrgIDs));
		assertTrue(wizard.isFinishing());
		// A second HomeScreen built after finishing starts nothing, so the wizard does not return
		// once SetupWizardShown is stored.
		Robolectric.buildActivity(HomeScreen.class).setup();
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void aRotatedWizardStillSearchesAndSaves() {
		ActivityController<SetupWizard> controller = Robolectric.buildActivity(SetupWizard.class).setup();
		waitFor(controller.get(), "Choose from a list");
		// recreate destroys and rebuilds the activity as a rotation does; search and saving must
		// still work in the new instance.
		SetupWizard wizard = controller.recreate().get();

		waitFor(wizard, "Choose from a list").performClick();
		wizard.findViewById(R.id.search_button).performClick();
		((EditText) wizard.findViewById(R.id.pl__searchbar_textview)).setText("willow");
		waitFor(wizard, "Willow Park Elementary School").performClick();
		wizard.findViewById(R.id.next).performClick();
		waitFor(wizard, "Finish");
		// Only the school found by search is chosen here, so the stored list is 3 alone.
		assertEquals(Arrays.asList(3), SettingsManager.getIntegerList(Setting.NewsSelected));
	}

	@Test
	public void aTapOnASourceSavesItAndTellsItsScreens() {
		List<String> heard = new ArrayList<>();
		// The receiver is registered before the screen opens, so the broadcast sent on a tap is
		// heard.
		PLUtil.registerReceiver(new android.content.BroadcastReceiver() {
			@Override
			public void onReceive(android.content.Context context, Intent intent) {
				heard.add(intent.getAction());
			}
		}, "BROADCAST_NEWS_CHANGED");
		// The screen is opened for the NEWS type, so its rows are news sources such as Concord
		// Road News.
		Intent intent = new Intent().putStringArrayListExtra("types", new ArrayList<>(Arrays.asList("NEWS")));
		SourceSelection screen = Robolectric.buildActivity(SourceSelection.class, intent).setup().get();

		waitFor(screen, "Concord Road News").performClick();
		// The broadcast comes through the looper, so the wait finishes before the saved list, 2,
		// is checked.
		StandIn.waitFor(() -> !heard.isEmpty());
		assertEquals(Arrays.asList(2), SettingsManager.getIntegerList(Setting.NewsSelected));
	}

	/** Google's geocoder, which finds no place here. */
	@Implements(Geocoder.class)
	public static class NoPlaces {
		/**
		 * Replaces the geocoder's lookup by name with an empty answer, so any typed place name
		 * finds nothing.
		 */
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			return new ArrayList<>();
		}
	}

	@Test
	@Config(shadows = NoPlaces.class)
	public void theFinderListsTheSchoolsAroundTheLocationAndOpensOnesPage() {
		// The fine location permission and a last known GPS fix give the finder a position without
		// prompting, so its request carries that latitude.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(41.02);
		here.setLongitude(-73.835);
		LocationManager locations = (LocationManager) PLApplication.getContext().getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// The finder shows the stored schools, which the app has by then (the first run's wizard loads them).
		List<Organization> loaded = new ArrayList<>();
		Organization.loadOrganizationsWithCompletion("test", loaded::addAll);
		StandIn.waitFor(() -> !loaded.isEmpty());
		SchoolFinder finder = Robolectric.buildActivity(SchoolFinder.class).setup().get();

		waitFor(finder, "Elementary Schools");
		// The finder's last request sends the latitude as a query value, which is recorded as the
		// string 41.02.
		assertEquals("41.02", standIn.lastReceived().optJSONObject("params").optString("latitude"));
		// Not every stored school is listed: the middle school is absent and the high school
		// present.
		assertTrue(find(finder.getWindow().getDecorView(), "Ardsley Middle School") == null);
		View row = waitFor(finder, "Ardsley High School");
		while(!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
		row.performClick();
		Intent page = shadowOf(finder).getNextStartedActivity();
		assertEquals(OrganizationInfo.class.getName(), page.getComponent().getClassName());
		// The school's page is built from the started intent and must show the school's phone
		// number.
		OrganizationInfo info = Robolectric.buildActivity(OrganizationInfo.class, page).setup().get();
		assertTrue(find(info.getWindow().getDecorView(), "914-555-0160") != null);

		((SearchView) shadowOf(finder).getOptionsMenu().findItem(R.id.menu_search).getActionView()).setQuery("Nowhere at all", true);
		assertEquals("No locations found for search.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** A geocoder without a backend service, which answers null. */
	@Implements(Geocoder.class)
	public static class NoGeocoderService {
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			// The finder must treat this null like an empty list and end with the same alert.
			return null;
		}
	}

	@Test
	@Config(shadows = NoGeocoderService.class)
	public void aSearchTheGeocoderAnswersWithNullFindsNoLocations() {
		SchoolFinder finder = Robolectric.buildActivity(SchoolFinder.class).setup().get();
		((SearchView) shadowOf(finder).getOptionsMenu().findItem(R.id.menu_search).getActionView()).setQuery("Ardsley", true);
		assertEquals("No locations found for search.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void eachChooserReturnsWhatIsPicked() {
		// The orgIdFilterSetting extra names the setting holding 4 and 6, so Concord Road is left
		// out of the chooser.
		SettingsManager.setIntegerList(Setting.OrgsWithResources, Arrays.asList(4, 6));
		Intent intent = new Intent().putExtra("orgIdFilterSetting", "orgsWithResources");
		OrgChooser orgs = Robolectric.buildActivity(OrgChooser.class, intent).setup().get();
		waitFor(orgs, "Ardsley Middle School");
		assertTrue(find(orgs.getWindow().getDecorView(), "Concord Road Elementary School") == null);
		waitFor(orgs, "Ardsley High School").performClick();
		// A pick finishes the chooser with RESULT_OK and returns both the ID and the serialized
		// Organization.
		assertEquals(Activity.RESULT_OK, shadowOf(orgs).getResultCode());
		assertEquals(6, shadowOf(orgs).getResultIntent().getIntExtra("orgID", 0));
		assertEquals("Ardsley High School", ((Organization) shadowOf(orgs).getResultIntent().getSerializableExtra("org")).getName());

		// An account is added through the AccountManager shadow so the account chooser has a row
		// to pick; its result carries the Account as a parcelable.
		shadowOf(AccountManager.get(PLApplication.getContext())).addAccount(new Account("jordan@example.com", "com.google"));
		GoogleAccountChooser accounts = Robolectric.buildActivity(GoogleAccountChooser.class).setup().get();
		waitFor(accounts, "jordan@example.com").performClick();
		assertEquals("jordan@example.com", ((Account) shadowOf(accounts).getResultIntent().getParcelableExtra("account")).name);
	}

	@Test
	public void typingWhileTheChooserLoadsKeepsItOpen() {
		TipLineOrgChooser chooser;
		synchronized(Organization.class) { // holds the organizations' load, so they are still loading
			chooser = Robolectric.buildActivity(TipLineOrgChooser.class).setup().get();
			MenuItem search = shadowOf(chooser).getOptionsMenu().findItem(R.id.menu_search);
			search.expandActionView();
			((SearchView) search.getActionView()).setQuery("Ardsley", false);
			search.collapseActionView();
		}
		// After the lock is released the load completes, the chooser is still open and listing,
		// and picking Concord Road returns organization 2.
		waitFor(chooser, "Concord Road Elementary School").performClick();
		assertEquals(2, shadowOf(chooser).getResultIntent().getIntExtra("orgID", 0));
	}
}
