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
import java.util.List;

import net.dorrilin.common.AccountInfo;
import net.dorrilin.common.CustomLink;
import net.dorrilin.common.OrganizationAccountList;
import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Organization;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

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
	public void aSearchOfTheDirectoryFindsAnAccount() throws Exception {
		Directory directory = start(Directory.class, tapHome("Staff Directory"));
		StandIn.waitFor(() -> shows(list(directory), "Concord Road"));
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

		menu(restaurants, R.id.menu_switch);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // All, Breakfast, Family, Takeout
		StandIn.waitFor(() -> !shows(list(restaurants), "Village Pizza"));
		assertEquals("Restaurants - Breakfast", restaurants.getTitle().toString());
		Intent business = tapRow(list(restaurants), "Main Street Bagels");
		assertEquals("Main Street Bagels", ((Organization) business.getSerializableExtra("org")).getName());
		OrganizationInfo page = start(OrganizationInfo.class, business);
		assertTrue(shows(page.findViewById(android.R.id.content), "7 Main St"));
	}

	@Test
	public void aSearchFindsABusinessOnALaterPageAndItOpens() throws Exception {
		BusinessTypes types = start(BusinessTypes.class, tapHome("Places"));
		((SearchView) shadowOf(types).getOptionsMenu().findItem(R.id.menu_search).getActionView()).setQuery("in", false);
		StandIn.waitFor(() -> shows(list(types), "Reading")); // a tag, as a category
		tapRow(list(types), "Bright Minds Tutoring"); // the second page's
		StandIn.waitFor(() -> shadowOf(types).peekNextStartedActivity() != null);
		Intent business = shadowOf(types).getNextStartedActivity();
		assertEquals(5, business.getIntExtra("orgID", 0));
		assertEquals("businesses/5", standIn.lastReceived().getString("path"));
	}

	@Test
	public void marketplaceItemsListAndOneOpens() throws Exception {
		SettingsManager.setString(Setting.AuthToken, standIn.server.tokenFor(101));
		SettingsManager.setInteger(Setting.MyAccountID, 101);
		SettingsManager.setIntegerSet(Setting.MarketplaceOrgIDs, List.of(2, 6));
		Marketplace market = start(Marketplace.class, tapHome("Marketplace"));
		StandIn.waitFor(() -> shows(list(market), "AHS Yearbook") && shows(list(market), "$65.00"));
		Intent item = tapRow(list(market), "Concord Road T-shirt");
		assertEquals(CustomLink.class.getName(), item.getComponent().getClassName());
		assertEquals(standIn.server.url() + "/api/v1/schoolpaySsoRedirect?personID=101&itemRedirect="
			+ URLEncoder.encode(standIn.server.url() + "/files/concord-shirt.html", "utf8"), item.getStringExtra("url"));
		assertEquals(item.getStringExtra("url"), WebTest.shownUrl(start(CustomLink.class, item))); // a page, not a document
	}

	@Test
	public void resourcesListAFolderAndAFileOpenAndAnotherSchoolIsChosen() throws Exception {
		Resources resources = start(Resources.class, tapHome("Resources"));
		ViewGroup grid = resources.findViewById(R.id.mash);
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
		shadowOf(resources).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("org", high).putExtra("orgID", 6));
		HomeScreen home = start(HomeScreen.class, shadowOf(resources).getNextStartedActivity());
		Resources other = start(Resources.class, shadowOf(home).getNextStartedActivity());
		StandIn.waitFor(() -> shows(other.findViewById(R.id.mash), "Course Catalog"));
		assertEquals("Ardsley High School", other.getTitle().toString());
	}
}
