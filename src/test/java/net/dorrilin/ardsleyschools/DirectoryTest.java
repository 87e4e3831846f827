/*
 * Robolectric tests of the directory, business, marketplace and resources screens. They reuse
 * CalendarTest's static helpers to open screens from the home grid and tap rows. Some tests
 * replace a server route with a handler that throws DistrictServer.Fail with status 500, to
 * exercise error paths. Login is done by storing a token from tokenFor and an account id in
 * SettingsManager. list returns a screen's android.R.id.list, where the rows of these screens are
 * read.
 */
package net.dorrilin.ardsleyschools;

import static net.dorrilin.ardsleyschools.CalendarTest.menu;
import static net.dorrilin.ardsleyschools.CalendarTest.shows;
import static net.dorrilin.ardsleyschools.CalendarTest.start;
import static net.dorrilin.ardsleyschools.CalendarTest.tapHome;
import static net.dorrilin.ardsleyschools.CalendarTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.AccountInfo;
import net.dorrilin.common.CustomLink;
import net.dorrilin.common.OrganizationAccountList;
import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Organization;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.DistrictServer;

@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {

	@Rule
	public final StandIn standIn = new StandIn();

	private static ViewGroup list(Activity screen) {
		return screen.findViewById(android.R.id.list);
	}

	@Test
	public void theDirectoryListsTheSchoolsByGroupAndOpensASchoolsAccountsAndAnAccount() {
		Directory directory = start(Directory.class, tapHome("Staff Directory"));
		Intent school = tapRow(list(directory), "Concord Road Elementary School");
		RecyclerView rows = (RecyclerView) list(directory);
		// Scrolling to the last row gets it bound. The collected texts must then end with Ardsley
		// High School, District and District Office, in that order.
		rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
		StandIn.waitFor(() -> CalendarTest.texts(rows).toString().endsWith("Ardsley High School, District, District Office]"));

		OrganizationAccountList accounts = start(OrganizationAccountList.class, school);
		Intent account = tapRow(list(accounts), "Patel, Priya");
		assertTrue(shows(list(accounts), "Administrators") && shows(list(accounts), "Morales, Grace"));
		AccountInfo page = start(AccountInfo.class, account);
		StandIn.waitFor(() -> shows(page.findViewById(android.R.id.content), "Priya Patel"));
		TextView details = page.findViewById(R.id.account_details);
		for(URLSpan link : details.getUrls()) link.onClick(details); // taps the e-mail address and the phone number (the last started comes first)
		assertEquals("tel:9145550121", shadowOf(page).getNextStartedActivity().getDataString());
		assertEquals("mailto:ppatel@ardsley.example.org", shadowOf(page).getNextStartedActivity().getDataString());
	}

	@Test
	public void aDirectoryWithoutAnEntryInTheStoredDirectoryInfoStillLists() {
		Intent staff = tapHome("Staff Directory");
		SettingsManager.setJsonObject(Setting.DirectoryInfo, new JSONObject()); // stored before this directory was added
		// The screen must still list the schools, although DirectoryInfo was replaced with an
		// empty object after the home tap.
		Directory directory = start(Directory.class, staff);
		StandIn.waitFor(() -> shows(list(directory), "Concord Road"));
	}

	@Test
	public void aSearchOfTheDirectoryFindsAnAccount() throws Exception {
		Directory directory = start(Directory.class, tapHome("Staff Directory"));
		StandIn.waitFor(() -> shows(list(directory), "Concord Road"));
		// Calls the query handler directly instead of typing. The tapped result must carry account
		// 303, and the last request must have carried the query as searchString in its params.
		directory.onQueryTextChange("okaf");
		assertEquals(303, tapRow(list(directory), "Okafor, Daniel").getIntExtra("accountID", 0));
		assertEquals("okaf", standIn.lastReceived().getJSONObject("params").optString("searchString"));
	}

	@Test
	public void businessesListByTypeAndFilterByTagAndOneOpens() {
		BusinessTypes types = start(BusinessTypes.class, tapHome("Places"));
		BusinessList restaurants = start(BusinessList.class, tapRow(list(types), "Restaurants"));
		assertFalse(shows(list(types), "Auto Repair")); // a type without businesses
		StandIn.waitFor(() -> shows(list(restaurants), "Village Pizza"));

		// The switch item opens a dialog of tags, and item 1 filters to Breakfast. Village Pizza
		// must then leave the list, and the title gains the tag after a dash.
		menu(restaurants, R.id.menu_switch);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // All, Breakfast, Family, Takeout
		StandIn.waitFor(() -> !shows(list(restaurants), "Village Pizza"));
		assertEquals("Restaurants - Breakfast", restaurants.getTitle().toString());
		Intent business = tapRow(list(restaurants), "Main Street Bagels");
		// The row passes the whole Organization to the next screen as the serializable extra org.
		assertEquals("Main Street Bagels", ((Organization) business.getSerializableExtra("org")).getName());
		OrganizationInfo page = start(OrganizationInfo.class, business);
		assertTrue(shows(page.findViewById(android.R.id.content), "7 Main St"));
	}

	@Test
	public void aCategoryPickedWhenTheBusinessesFailedToLoadDoesNotCrash() throws Exception {
		// Every business request fails with status 500, so no business loads, yet the tags still
		// arrive and one can be picked.
		standIn.server.on("GET businesses", (p, a, u) -> { throw new DistrictServer.Fail(500, "down"); });
		List<Throwable> crashes = new ArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions on any thread are collected rather than ending the run. The previous
		// handler is restored in finally so later tests keep it.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			BusinessTypes types = start(BusinessTypes.class, tapHome("Places"));
			BusinessList restaurants = start(BusinessList.class, tapRow(list(types), "Restaurants"));
			StandIn.waitFor(() -> shadowOf(restaurants).getOptionsMenu().findItem(R.id.menu_switch).isVisible()); // the tags came
			menu(restaurants, R.id.menu_switch);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			assertEquals("Restaurants - Breakfast", restaurants.getTitle().toString());
			Thread.sleep(500); // filtering runs on a worker thread at once
			assertEquals(List.of(), crashes);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void aSearchFindsABusinessOnALaterPageAndItOpens() throws Exception {
		BusinessTypes types = start(BusinessTypes.class, tapHome("Places"));
		((SearchView) shadowOf(types).getOptionsMenu().findItem(R.id.menu_search).getActionView()).setQuery("in", false);
		StandIn.waitFor(() -> shows(list(types), "Reading")); // a tag, as a category
		tapRow(list(types), "Bright Minds Tutoring"); // the second page's
		// The tap starts the business screen only after a request, so the test waits for the
		// intent. It must carry orgID 5, and the last request must be for businesses/5.
		StandIn.waitFor(() -> shadowOf(types).peekNextStartedActivity() != null);
		Intent business = shadowOf(types).getNextStartedActivity();
		assertEquals(5, business.getIntExtra("orgID", 0));
		assertEquals("businesses/5", standIn.lastReceived().getString("path"));
	}

	@Test
	public void marketplaceItemsListAndOneOpens() throws Exception {
		// Logs in as account 101 with the marketplaces of orgs 2 and 6, the same state
		// tapMarketplace sets up.
		SettingsManager.setString(Setting.AuthToken, standIn.server.tokenFor(101));
		SettingsManager.setInteger(Setting.MyAccountID, 101);
		SettingsManager.setIntegerSet(Setting.MarketplaceOrgIDs, List.of(2, 6));
		Marketplace market = start(Marketplace.class, tapHome("Marketplace"));
		StandIn.waitFor(() -> shows(list(market), "AHS Yearbook") && shows(list(market), "$65.00"));
		Intent item = tapRow(list(market), "Concord Road T-shirt");
		assertEquals(CustomLink.class.getName(), item.getComponent().getClassName());
		// The item's address goes through a redirect endpoint on the server, with the person id
		// and the item page URL-encoded as itemRedirect.
		assertEquals(standIn.server.url() + "/api/v1/schoolpaySsoRedirect?personID=101&itemRedirect="
			+ URLEncoder.encode(standIn.server.url() + "/files/concord-shirt.html", "utf8"), item.getStringExtra("url"));
		assertEquals(item.getStringExtra("url"), WebTest.shownUrl(start(CustomLink.class, item))); // a page, not a document
	}

	@Test
	public void aClosedMarketplaceNoLongerReloadsWhenTheSchoolsChange() {
		Intent open = tapMarketplace();
		// The first screen is torn down completely. Counting requests before the org list shrinks
		// shows the destroyed screen sent nothing when the broadcast arrived.
		ActivityController<Marketplace> closed = Robolectric.buildActivity(Marketplace.class, open).setup();
		StandIn.waitFor(() -> shows(list(closed.get()), "AHS Yearbook"));
		closed.pause().stop().destroy();
		Marketplace market = start(Marketplace.class, open);
		StandIn.waitFor(() -> shows(list(market), "AHS Yearbook"));
		int asked = standIn.server.received.size();
		// Dropping org 6 must make AHS Yearbook leave the open list.
		SettingsManager.setIntegerSet(Setting.MarketplaceOrgIDs, List.of(2));
		PLUtil.sendBroadcast("BROADCAST_MARKETPLACE_CHANGED");
		StandIn.waitFor(() -> !shows(list(market), "AHS Yearbook")); // the tasks run one after another
		assertEquals(asked + 1, standIn.server.received.size()); // the open screen's request only
	}

	@Test
	public void aMarketplaceThatCannotBeLoadedSaysSo() {
		// Every marketplace request fails. The empty view must show, carrying the error text.
		standIn.server.on("GET marketplace", (p, a, u) -> { throw new DistrictServer.Fail(500, "down"); });
		Marketplace market = start(Marketplace.class, tapMarketplace());
		TextView empty = market.findViewById(android.R.id.empty);
		StandIn.waitFor(() -> empty.isShown() && "Unable to retrieve items.".equals(empty.getText().toString()));
	}

	@Test
	public void aLaterMarketplacePageThatFailsKeepsTheItemsShown() throws Exception {
		synchronized(standIn.server.seed()) { // 11 items: two pages
			JSONArray items = standIn.server.seed().getJSONArray("marketplaceItems");
			// Copies of the item at index 2 get ids 4 to 11 and titles Shirt 4 to Shirt 11, eight
			// more rows. The seed is locked while its array changes.
			for(int i = 4; i <= 11; i++) items.put(new JSONObject(items.getJSONObject(2).toString()).put("id", i).put("title", "Shirt " + i));
		}
		Marketplace market = start(Marketplace.class, tapMarketplace());
		RecyclerView rows = (RecyclerView) list(market);
		StandIn.waitFor(() -> rows.getAdapter().getItemCount() == 10);
		// The route is made to fail only after the first 10 rows show. The load that scrolling to
		// row 9 triggers therefore asks for page 1 and fails.
		standIn.server.on("GET marketplace", (p, a, u) -> { throw new DistrictServer.Fail(500, "down"); });
		rows.scrollToPosition(9);
		StandIn.waitFor(() -> standIn.lastReceived().optJSONObject("params").optInt("page") == 1 && !market.findViewById(R.id.loading_more).isShown());
		// Once the loading-more indicator hides after that request, the count must still be 10,
		// because a failed page keeps the rows already shown.
		assertEquals(10, rows.getAdapter().getItemCount());
	}

	/** Logged in, with the marketplace of two schools. */
	private Intent tapMarketplace() {
		SettingsManager.setString(Setting.AuthToken, standIn.server.tokenFor(101));
		SettingsManager.setInteger(Setting.MyAccountID, 101);
		SettingsManager.setIntegerSet(Setting.MarketplaceOrgIDs, List.of(2, 6));
		return tapHome("Marketplace");
	}

	@Test
	public void resourcesListAFolderAndAFileOpenAndAnotherSchoolIsChosen() throws Exception {
		Resources resources = start(Resources.class, tapHome("Resources"));
		ViewGroup grid = resources.findViewById(R.id.mash);
		// Tapping the Forms folder opens a nested Resources screen. The parent grid keeps showing
		// its other entries with their titles.
		Resources forms = start(Resources.class, tapRow(grid, "Forms"));
		assertTrue(shows(grid, "Board Meetings") && grid.findViewById(R.id.me_title).isShown()); // the names show
		tapRow(forms.findViewById(R.id.mash), "Health Form");
		StandIn.waitFor(() -> shadowOf(forms).peekNextStartedActivity() != null);
		assertEquals(standIn.server.url() + "/files/health-form.pdf", shadowOf(forms).getNextStartedActivity().getStringExtra("url"));
		WebTest.appFor(standIn.server.url() + "/files/registration.pdf", "application/pdf");
		tapRow(forms.findViewById(R.id.mash), "Registration Form");
		StandIn.waitFor(() -> shadowOf(forms).peekNextStartedActivity() != null);
		assertEquals("content", shadowOf(forms).getNextStartedActivity().getData().getScheme()); // the downloaded file, in the app for it

		Intent chooser = menu(resources, R.id.menu_settings);
		assertEquals(OrgChooser.class.getName(), chooser.getComponent().getClassName());
		Organization high = new Organization(new JSONObject("{id: 6, name: 'Ardsley High School'}"));
		// The chooser's result is delivered by hand with org 6. The screen then restarts through
		// the home screen, whose next started activity must be a Resources screen titled for the
		// high school and listing its folders.
		shadowOf(resources).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("org", high).putExtra("orgID", 6));
		HomeScreen home = start(HomeScreen.class, shadowOf(resources).getNextStartedActivity());
		Resources other = start(Resources.class, shadowOf(home).getNextStartedActivity());
		StandIn.waitFor(() -> shows(other.findViewById(R.id.mash), "Course Catalog"));
		assertEquals("Ardsley High School", other.getTitle().toString());
	}
}
