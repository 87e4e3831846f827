/*
 * Exercises the app's news, sports, superintendent, photo and flyer screens under Robolectric,
 * against a local district server that each test seeds or re-routes through the standIn rule. Each
 * test reaches its screen the way a user would, by tapping a home screen button in open, and then
 * polls the views with StandIn.waitFor, because loads finish on background threads. The small
 * helpers read rows by binding fresh view holders, tap laid-out rows, look for text in web page
 * fragments, and either seed feed entries or hold back the server's entry-ids answer. Several
 * tests take pages of results that arrive late, empty or failed, and check what the list then
 * shows and what is asked for next.
 */
package net.dorrilin.ardsleyschools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.WebViewFragment;
import net.dorrilin.widget.HomeScreenButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import standin.DistrictServer;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	/**
	 * Gives every test its server and settings; tests change its seed or its handlers before
	 * opening a screen, so the first load already sees the change.
	 */
	@Rule
	public final StandIn standIn = new StandIn();

	/** The screen that the home screen's button of this label starts. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T open(String label) {
		// The home grid fills in asynchronously, so the loop below would find no buttons without
		// the wait.
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		ViewGroup grid = home.findViewById(R.id.home_grid);
		StandIn.waitFor(() -> grid.getChildCount() > 0);
		for(int i = 0; i < grid.getChildCount(); i++)
			if(((HomeScreenButton) grid.getChildAt(i)).getLabel().getText().toString().equals(label)) grid.getChildAt(i).performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		try {
			// Builds whatever activity the tapped button started, taken from the intent's
			// component class name; the unchecked cast lets callers assign it to the screen type
			// they expect.
			return (T) Robolectric.buildActivity((Class<T>) Class.forName(started.getComponent().getClassName()), started).setup().get();
		} catch(ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The text of the view of this id (0: the row itself) in the row at this position, bound for the purpose. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static String text(RecyclerView list, int position, int id) {
		RecyclerView.Adapter adapter = list.getAdapter();
		// A new holder is created and bound on each call, so this works for rows that are not laid
		// out; binding the last row is also how some tests make an adapter ask for its next page.
		RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
		adapter.bindViewHolder(holder, position);
		return ((TextView) (id == 0 ? holder.itemView : holder.itemView.findViewById(id))).getText().toString();
	}

	private static int count(RecyclerView list) {
		// Gives -1 before an adapter is set, so a wait for a count keeps polling instead of
		// failing on null.
		return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
	}

	/** Taps the row at this position (or the view of this id in it) once it is laid out. */
	private static void tap(RecyclerView list, int position, int id) {
		list.scrollToPosition(position);
		// Running the main looper for a short time lets the scroll lay the row out; without it
		// findViewHolderForAdapterPosition could return null.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View row = list.findViewHolderForAdapterPosition(position).itemView;
		(id == 0 ? row : row.findViewById(id)).performClick();
	}

	/** Whether a web page of the screen shows HTML with this text. */
	private static boolean shows(FragmentActivity screen, String text) {
		for(Fragment f : screen.getSupportFragmentManager().getFragments()) {
			// Only WebViewFragments with a view are checked, and only their last
			// loadDataWithBaseURL call, so a page loaded by URL never matches.
			ShadowWebView.LoadDataWithBaseURL data = f instanceof WebViewFragment && f.getView() != null
				? shadowOf((WebView) f.getView()).getLastLoadDataWithBaseURL() : null;
			if(data != null && data.data.contains(text)) return true;
		}
		return false;
	}

	@Test
	public void theNewsShowsTheFollowedFeedsWithAdsAndAnArticleOpensAmongTheOthers() {
		// Follows seven feeds so the first page mixes entries from all of them.
		SettingsManager.setIntegerSet(Setting.NewsSelected, PLUtil.newHashSet(1, 2, 3, 4, 5, 6, 7));
		NewsMash news = open("News");
		RecyclerView list = news.findViewById(android.R.id.list);
		// The ads fall on rows 3 and 7 (every fourth row, as a later test asserts), so the 11 rows
		// hold 9 articles.
		StandIn.waitFor(() -> count(list) == 11);
		assertEquals("AMS robotics team wins regional", text(list, 0, R.id.stream_post_title));
		assertEquals("Sponsored", text(list, 3, R.id.card_subtitle));

		tap(list, 1, 0);
		// Tapping row 1 started the article screen; it is built here from that intent.
		ArticleViewPager articles = Robolectric.buildActivity(ArticleViewPager.class, shadowOf(news).getNextStartedActivity()).setup().get();
		ViewPager pager = articles.findViewById(R.id.pager);
		// The pager holds only the 9 articles, not the 2 ads, and row 1 comes before any ad, so it
		// opens at page 1.
		assertEquals(9, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		StandIn.waitFor(() -> shows(articles, "Third graders visit the science museum") && shows(articles, "planetarium"));
		pager.setCurrentItem(2);
		StandIn.waitFor(() -> shows(articles, "Juniors and their families are invited"));

		// The article has no address: a reload shows it again, and "open in" says no app can open it.
		WebViewFragment page = (WebViewFragment) pager.getAdapter().instantiateItem(pager, 2);
		// The reload must load the same HTML again, since there is no URL to reload from.
		page.reload();
		assertTrue(shows(articles, "Juniors and their families are invited"));
		page.onOptionsItemSelected(new RoboMenuItem(R.id.menu_open));
		assertEquals(articles.getString(R.string.no_app_found_for_url), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void theNextPageLoadsAtTheEndWithAnAdAfterEveryThreeArticles() throws Exception {
		// Adds 23 more feed-1 entries to the seed; with the seed's own feed-1 entries this fills a
		// first page and part of a second.
		JSONArray entries = standIn.server.seed().getJSONArray("feedEntries");
		LocalDateTime now = LocalDateTime.now(ZoneId.of("America/New_York"));
		for(int i = 0; i < 23; i++) {
			// Each entry is one hour older than the one before it, in New York time, so they sort
			// newest first in the order they were added.
			String time = now.minusHours(i + 1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
			entries.put(new JSONObject().put("id", 200 + i).put("feedID", 1).put("title", "Notice " + i)
				.put("author", "District Office").put("postedDate", time).put("modifiedDate", time));
		}
		SettingsManager.setIntegerSet(Setting.NewsSelected, PLUtil.newHashSet(1));
		RecyclerView list = ((NewsMash) open("News")).findViewById(android.R.id.list);
		// 26 rows are 20 articles with ads at rows 3, 7, 11, 15, 19 and 23.
		StandIn.waitFor(() -> count(list) == 26);
		list.scrollToPosition(25);
		// Scrolling to the last row loads the next page: 33 rows are 25 articles and 8 ads.
		StandIn.waitFor(() -> count(list) == 33);
		// Every fourth row, at index 3, 7, 11 and so on, must be an ad and no other row may be
		// one.
		for(int i = 0; i < 33; i++)
			assertEquals("row " + i, i % 4 == 3, "Sponsored".equals(text(list, i, R.id.card_subtitle)));
	}

	/** Seeds n notices of this feed, ids 200 on, newest first, and adds their ids to the list. */
	private void notices(int n, int feedID, JSONArray ids) throws Exception {
		JSONArray entries = standIn.server.seed().getJSONArray("feedEntries");
		LocalDateTime now = LocalDateTime.now(ZoneId.of("America/New_York"));
		for(int i = 0; i < n; i++) {
			// Times are built as in the test above, one hour apart and newest first.
			String time = now.minusHours(i + 1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
			entries.put(new JSONObject().put("id", 200 + i).put("feedID", feedID).put("title", "Notice " + i)
				.put("author", "District Office").put("postedDate", time).put("modifiedDate", time));
			ids.put(200 + i);
		}
	}

	/** Whether the app asked the server for the feed entry of this id. */
	private boolean askedFor(int id) {
		// The server records requests on its own thread, so the list is read under its lock.
		synchronized(standIn.server.received) {
			for(JSONObject r : standIn.server.received)
				if(r.optJSONObject("params").optJSONObject("feedEntryIDs") != null && r.optJSONObject("params").optJSONObject("feedEntryIDs").has(String.valueOf(id))) return true;
		}
		return false;
	}

	/** Serves as the entry ids the first 20 of 25 notices of this feed and two ids the server lacks, until the test sets all 25. */
	private AtomicReference<JSONArray> firstTwentyOf25Notices(int feedID, JSONArray all) throws Exception {
		// The first 20 notices are real entries; the two ids appended after them are not seeded.
		JSONArray first = new JSONArray();
		notices(25, feedID, all);
		for(int i = 0; i < 20; i++)
			first.put(all.get(i));
		// The AtomicReference lets a test swap the answer to the full 25 ids while the handler
		// keeps reading ids.get().
		AtomicReference<JSONArray> ids = new AtomicReference<>(first.put(900).put(901));
		standIn.server.on("GET feeds/entry-ids", (p, a, u) -> new JSONObject().put("feedEntryIDs", ids.get()));
		return ids;
	}

	/** Holds the entry-ids answer, once asked is counted down, until the returned latch is. */
	private CountDownLatch holdEntryIDs(CountDownLatch asked) {
		// The handler blocks the server thread for up to 10 seconds on this latch, so the app's
		// load stays in progress until the test releases it.
		CountDownLatch answer = new CountDownLatch(1);
		standIn.server.on("GET feeds/entry-ids", (p, a, u) -> {
			// Counting down before waiting tells the test the app's request has arrived.
			asked.countDown();
			answer.await(10, TimeUnit.SECONDS);
			return new JSONObject().put("feedEntryIDs", new JSONArray().put(101));
		});
		return answer;
	}

	@Test
	public void idsTheServerDoesNotReturnAreNotAskedAgainSoNoArticleShowsTwice() throws Exception {
		// The id list starts with 900 and 901, which have no seeded entries, followed by the 23
		// notices.
		JSONArray ids = new JSONArray().put(900).put(901);
		notices(23, 1, ids);
		standIn.server.on("GET feeds/entry-ids", (p, a, u) -> new JSONObject().put("feedEntryIDs", ids));
		SettingsManager.setIntegerSet(Setting.NewsSelected, PLUtil.newHashSet(1));
		RecyclerView list = ((NewsMash) open("News")).findViewById(android.R.id.list);
		// The first page of 20 ids yields only 18 articles, because 900 and 901 are missing: 18
		// articles and 5 ads make 23 rows.
		StandIn.waitFor(() -> count(list) == 23);
		list.scrollToPosition(22);
		StandIn.waitFor(() -> count(list) > 23);
		// The next page adds only the 5 remaining notices: 23 articles and 7 ads make 30 rows;
		// asking for 900 and 901 again, or showing an article twice, would change this count.
		assertEquals(30, count(list));
	}

	@Test
	public void afterAnEmptyPageTheRefreshedListLoadsItsNextPage() throws Exception {
		JSONArray all = new JSONArray();
		// The entry ids answer with 20 real notices and then 900 and 901, so the second page holds
		// only ids that come back empty.
		AtomicReference<JSONArray> ids = firstTwentyOf25Notices(1, all);
		SettingsManager.setIntegerSet(Setting.NewsSelected, PLUtil.newHashSet(1));
		NewsMash news = open("News");
		RecyclerView list = news.findViewById(android.R.id.list);
		View loadingBar = news.findViewById(R.id.loading_bar);
		StandIn.waitFor(() -> count(list) == 26);
		list.scrollToPosition(25);
		// Asking for 900 shows the empty second page was requested, and the hidden loading bar
		// shows it has finished.
		StandIn.waitFor(() -> askedFor(900) && loadingBar.getVisibility() == View.GONE);
		// From here the server lists all 25 notices, so the refreshed list has a real second page.
		ids.set(all);
		news.onOptionsItemSelected(new RoboMenuItem(R.id.ab_refresh));
		// 26 rows again: 20 articles and 6 ads.
		StandIn.waitFor(() -> count(list) == 26);
		list.scrollToPosition(25);
		// Reaching 33 rows (25 articles, 8 ads) shows the empty page earlier did not stop paging
		// after the refresh.
		StandIn.waitFor(() -> count(list) == 33);
	}

	@Test
	public void theLoadingBarGoesWhenTheSettingsOpenDuringALoad() throws Exception {
		// The entry-ids answer is held until answer is counted down.
		CountDownLatch asked = new CountDownLatch(1), answer = holdEntryIDs(asked);
		SettingsManager.setIntegerSet(Setting.NewsSelected, PLUtil.newHashSet(1));
		NewsMash news = open("News");
		View loadingBar = news.findViewById(R.id.loading_bar);
		StandIn.waitFor(() -> asked.getCount() == 0);
		// Opens the settings while the entry-ids request is still held on the server.
		news.onOptionsItemSelected(shadowOf(news).getOptionsMenu().findItem(R.id.ab_settings));
		answer.countDown();
		// Once the held answer arrives, the loading bar must still end up hidden.
		StandIn.waitFor(() -> loadingBar.getVisibility() == View.GONE);
	}

	@Test
	public void theNewsShowAgainWhenTheScreenTurns() {
		SettingsManager.setIntegerSet(Setting.NewsSelected, PLUtil.newHashSet(1, 2, 3, 4, 5, 6, 7));
		NewsMash news = open("News");
		StandIn.waitFor(() -> count(news.findViewById(android.R.id.list)) == 11);
		// recreate() builds a new instance of the screen, as a rotation would; it must load its 11
		// rows again.
		NewsMash turned = Robolectric.buildActivity(NewsMash.class, news.getIntent()).setup().recreate().get();
		StandIn.waitFor(() -> count(turned.findViewById(android.R.id.list)) == 11);
	}

	@Test
	public void sportsScoresArePickedByOrganizationAndShown() {
		Sports sports = open("Sports");
		// The sports screen starts the selector for a result at once, asking for score pages.
		Intent pick = shadowOf(sports).getNextStartedActivityForResult().intent;
		assertEquals(Constants.SPORT_SCORES, pick.getStringExtra("type"));
		SportsPageSelector selector = Robolectric.buildActivity(SportsPageSelector.class, pick).setup().get();
		RecyclerView list = selector.findViewById(android.R.id.list);
		// Row 1 is an organization; tapping it replaces the list with that organization's score
		// pages.
		StandIn.waitFor(() -> count(list) == 2 && "Ardsley High School".equals(text(list, 1, 0)));
		tap(list, 1, 0);
		StandIn.waitFor(() -> count(list) == 1 && "AHS Scores".equals(text(list, 0, 0)));
		tap(list, 0, 0);
		// Picking a page finishes the selector with its result.
		assertTrue(selector.isFinishing());

		// Hands the selector's result code back to the sports screen, which then loads the chosen
		// page into its web view.
		shadowOf(sports).receiveResult(pick, shadowOf(selector).getResultCode(), null);
		WebView web = (WebView) ((ViewGroup) sports.findViewById(R.id.root)).getChildAt(0);
		assertEquals(standIn.server.url() + "/files/ahs-scores.html", shadowOf(web).getLastLoadedUrl());
		sports.onOptionsItemSelected(new RoboMenuItem(R.id.ab_websites));
		// The websites action starts the selector again, this time asking for sports sites.
		assertEquals(Constants.SPORT_SITES, shadowOf(sports).getNextStartedActivityForResult().intent.getStringExtra("type"));
	}

	@Test
	public void theSuperintendentsCornerShowsTheUpdatesAndTheBio() {
		SuperCorner corner = open("Superintendent");
		RecyclerView tiles = corner.findViewById(R.id.mash);
		// The superintendent screen shows updates as tiles on its first pager page and the bio as
		// a web page on the second.
		StandIn.waitFor(() -> count(tiles) == 2);
		assertEquals("A message from the Superintendent", text(tiles, 0, R.id.me_title));
		((ViewPager) corner.findViewById(R.id.pager)).setCurrentItem(1);
		StandIn.waitFor(() -> shows(corner, "Dr. Ellis has led the district"));
	}

	@Test
	public void afterAnEmptyPageTheRefreshedUpdatesLoadTheirNextPage() throws Exception {
		JSONArray all = new JSONArray();
		// Feed 10 gets the same 20-then-empty page setup, this time for the superintendent's
		// updates.
		AtomicReference<JSONArray> ids = firstTwentyOf25Notices(10, all);
		SuperCorner corner = open("Superintendent");
		RecyclerView tiles = corner.findViewById(R.id.mash);
		// The loading bar lives in the tiles' parent view, not in the activity's own layout.
		View loadingBar = ((View) tiles.getParent()).findViewById(R.id.loading_bar);
		StandIn.waitFor(() -> count(tiles) == 26);
		// There is no scroll here: binding the last tile is what makes the next page load.
		text(tiles, 25, R.id.me_title);
		StandIn.waitFor(() -> askedFor(900) && loadingBar.getVisibility() == View.GONE);
		ids.set(all);
		corner.onOptionsItemSelected(new RoboMenuItem(R.id.ab_refresh));
		StandIn.waitFor(() -> count(tiles) == 26);
		// After the refresh, binding the last tile again must load the real second page: 33 tiles.
		text(tiles, 25, R.id.me_title);
		StandIn.waitFor(() -> count(tiles) == 33);
	}

	@Test
	public void theUpdatesStopLoadingWhenTheirLoadIsStopped() throws Exception {
		CountDownLatch asked = new CountDownLatch(1), answer = holdEntryIDs(asked);
		SuperCorner corner = open("Superintendent");
		// Takes the updates fragment so its loading can be stopped directly.
		MashFragment updates = (MashFragment) corner.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MashFragment).findFirst().get();
		View loadingBar = updates.getFragmentView().findViewById(R.id.loading_bar);
		StandIn.waitFor(() -> asked.getCount() == 0);
		// Stops loading while the entry-ids answer is still held; the bar must still hide once the
		// answer arrives.
		updates.stopNewsLoading();
		answer.countDown();
		StandIn.waitFor(() -> loadingBar.getVisibility() == View.GONE);
	}

	@Test
	public void photosShowAsAListAndAGridAndAPhotoOpens() {
		SettingsManager.setIntegerSet(Setting.MediaSourcesSelected, PLUtil.newHashSet(1, 2, 3));
		Media media = open("Photos");
		RecyclerView list = media.findViewById(android.R.id.list), grid = media.findViewById(R.id.grid);
		// With three media sources the seed gives 4 photos.
		StandIn.waitFor(() -> count(list) == 4);
		assertEquals("Regional champions", text(list, 0, R.id.description));
		assertEquals("Ardsley Middle School", text(list, 0, R.id.organization_name));

		// The switch shows the grid and hides the list; tapping a grid cell switches back to the
		// list.
		media.onOptionsItemSelected(new RoboMenuItem(R.id.ab_switch));
		assertEquals(View.GONE, list.getVisibility());
		tap(grid, 1, 0);
		assertEquals(View.VISIBLE, list.getVisibility());
		// Tapping the image in row 1 opens the photo's file with an image intent.
		tap(list, 1, R.id.media_image);
		Intent photo = shadowOf(media).getNextStartedActivity();
		assertEquals("image/*", photo.getType());
		assertEquals(Uri.parse(standIn.server.url() + "/files/media-501.png"), photo.getData());
		// Back from the list returns to the grid.
		media.onBackPressed();
		assertEquals(View.VISIBLE, grid.getVisibility());
	}

	/** Photos opened with 50 more photos seeded, once its first page of 50 shows. */
	private Media fiftyPhotosShown() throws Exception {
		JSONArray seeded = standIn.server.seed().getJSONArray("media");
		for(int i = 0; i < 50; i++)
			seeded.put(new JSONObject(seeded.getJSONObject(0).toString()).put("id", 600 + i));
		SettingsManager.setIntegerSet(Setting.MediaSourcesSelected, PLUtil.newHashSet(1, 2, 3));
		Media media = open("Photos");
		// The first page holds 50 rows; the remaining 4 come on the next page.
		StandIn.waitFor(() -> count(media.findViewById(android.R.id.list)) == 50);
		return media;
	}

	@Test
	public void aLaterPageOfPhotosReachesTheListOnlyWithTheScreenToldOfIt() throws Exception {
		Media media = fiftyPhotosShown();
		RecyclerView list = media.findViewById(android.R.id.list);
		// Binding the last row starts loading the next page in the screen's loadMediaTask field.
		text(list, 49, R.id.description);
		AsyncTask<?, ?, ?> next = ReflectionHelpers.getField(media, "loadMediaTask");
		// On the main thread, once the page is fetched: until the screen takes it (hiding its loading bar), the list keeps its 50 rows.
		View loadingBar = media.findViewById(R.id.loading_bar);
		int[] rows = {-1, -1};
		Handler main = new Handler(Looper.getMainLooper());
		// Runs on the main thread, so the task's result cannot reach the screen while this check
		// runs.
		main.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Waits at most one second for the background fetch; on a timeout the runnable
					// posts itself again, freeing the main looper between tries.
					next.get(1, TimeUnit.SECONDS);
					rows[0] = count(list);
					// The expected count follows the loading bar: 54 if the screen has already
					// taken the page and hidden its bar, 50 if not.
					rows[1] = loadingBar.getVisibility() == View.GONE ? 54 : 50;
				} catch(TimeoutException e) {
					main.post(this);
				} catch(Exception e) {
					throw new AssertionError(e);
				}
			}
		});
		StandIn.waitFor(() -> rows[0] >= 0);
		assertEquals(rows[1], rows[0]);
		// Once the main thread goes on, the page reaches the list: 54 rows.
		StandIn.waitFor(() -> count(list) == 54);
	}

	@Test
	public void aLaterPageOfPhotosThatFailsKeepsThePhotosShownAndIsAskedForAgain() throws Exception {
		Media media = fiftyPhotosShown();
		RecyclerView list = media.findViewById(android.R.id.list);
		// Every media request now fails with a 500; the handler returned here is set back later so
		// that the retry succeeds.
		DistrictServer.Handler answer = standIn.server.on("GET media", (p, a, u) -> { throw new DistrictServer.Fail(500, "down"); });
		text(list, 49, R.id.description);
		View loadingBar = media.findViewById(R.id.loading_bar), message = media.findViewById(android.R.id.empty);
		// Waits for the failed load to settle one way or the other: the bar hidden or the empty
		// message shown.
		StandIn.waitFor(() -> loadingBar.getVisibility() == View.GONE || message.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, message.getVisibility());
		// The failure keeps the 50 photos and must not show the empty message over them.
		assertEquals(50, count(list));
		standIn.server.on("GET media", answer);
		// Binding the last row again makes the screen ask for the same page again.
		text(list, 49, R.id.description);
		StandIn.waitFor(() -> count(list) == 54);
		// The retry asks for page 1 again, not a page past it.
		assertEquals(1, standIn.lastReceived().optJSONObject("params").optInt("page"));
	}

	@Test
	public void flyersShowAsAGridAndAListAndAFlyerOpensWithItsLinks() {
		// With these three organizations the seed gives 3 flyers.
		SettingsManager.setIntegerSet(Setting.FlyerOrgIDs, PLUtil.newHashSet(1, 2, 6));
		Flyers flyers = open("Flyers");
		RecyclerView grid = flyers.findViewById(R.id.grid), list = flyers.findViewById(android.R.id.list);
		StandIn.waitFor(() -> count(list) == 3);
		assertEquals(View.VISIBLE, grid.getVisibility());
		// Flyers open in the grid; the switch shows the list instead.
		assertEquals("Winter book fair", text(grid, 0, android.R.id.text1));
		flyers.onOptionsItemSelected(new RoboMenuItem(R.id.ab_switch));
		assertEquals(View.VISIBLE, list.getVisibility());
		tap(list, 0, 0);

		FlyerDetail detail = Robolectric.buildActivity(FlyerDetail.class, shadowOf(flyers).getNextStartedActivity()).setup().get();
		WebView web = (WebView) ((ViewGroup) detail.findViewById(R.id.root)).getChildAt(0);
		String pdf = standIn.server.url() + "/files/flyer-1.pdf";
		// The PDF is shown through the viewer URL that getGoogleDocViewerUrl builds from it.
		StandIn.waitFor(() -> FlyerDetail.getGoogleDocViewerUrl(pdf).equals(shadowOf(web).getLastLoadedUrl()));
		Menu menu = shadowOf(detail).getOptionsMenu();
		// The link action opens the flyer's link page; the register item opens its volunteer page.
		menu.findItem(R.id.menu_link).getActionView().performClick();
		assertEquals(Uri.parse(standIn.server.url() + "/files/book-fair.html"), shadowOf(detail).getNextStartedActivity().getData());
		assertTrue(menu.findItem(R.id.menu_register).isVisible());
		detail.onOptionsItemSelected(menu.findItem(R.id.menu_register));
		assertEquals(Uri.parse(standIn.server.url() + "/files/book-fair-volunteers.html"), shadowOf(detail).getNextStartedActivity().getData());
	}

	@Test
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void aFlyerShowsItsTitleInACellOrRowThatShowedAFlyerWithout() throws Exception {
		// Flyer 1 gets a null title.
		standIn.server.seed().getJSONArray("flyers").getJSONObject(1).put("title", JSONObject.NULL);
		SettingsManager.setIntegerSet(Setting.FlyerOrgIDs, PLUtil.newHashSet(1, 2, 6));
		Flyers flyers = open("Flyers");
		RecyclerView grid = flyers.findViewById(R.id.grid), list = flyers.findViewById(android.R.id.list);
		StandIn.waitFor(() -> count(list) == 3);
		for(RecyclerView view : new RecyclerView[]{grid, list}) {
			RecyclerView.Adapter adapter = view.getAdapter();
			// One holder is bound first to the untitled flyer and then to a titled one, the way a
			// recycled cell is reused; the title view must be visible again afterwards.
			RecyclerView.ViewHolder holder = adapter.createViewHolder(view, 0);
			adapter.bindViewHolder(holder, 1);
			adapter.bindViewHolder(holder, 0);
			assertEquals(View.VISIBLE, holder.itemView.findViewById(android.R.id.text1).getVisibility());
		}
	}

	@Test
	public void aRecreatedFlyerScreenKeepsOneWebPage() {
		String pdf = standIn.server.url() + "/files/flyer-1.pdf";
		// The PDF URL is passed directly in the intent, without going through the flyer list.
		ActivityController<FlyerDetail> detail = Robolectric.buildActivity(FlyerDetail.class, new Intent().putExtra("pdfUrl", pdf)).setup();
		detail.recreate();
		ViewGroup root = detail.get().findViewById(R.id.root);
		// After recreation the root must hold one web view, not a new one added next to the old.
		assertEquals(1, root.getChildCount());
		StandIn.waitFor(() -> FlyerDetail.getGoogleDocViewerUrl(pdf).equals(shadowOf((WebView) root.getChildAt(0)).getLastLoadedUrl()));
	}

	@Test
	public void aClosedFlyersScreenNoLongerReloads() {
		SettingsManager.setIntegerSet(Setting.FlyerOrgIDs, PLUtil.newHashSet(1, 2, 6));
		ActivityController<Flyers> flyers = Robolectric.buildActivity(Flyers.class).setup();
		RecyclerView list = flyers.get().findViewById(android.R.id.list);
		StandIn.waitFor(() -> count(list) == 3);
		ViewFlipper flipper = flyers.get().findViewById(R.id.flipper);
		// The screen is destroyed before the flyer-changed broadcast is sent.
		flyers.pause().stop().destroy();
		PLUtil.sendBroadcast("BROADCAST_FLYER_CHANGED");
		shadowOf(Looper.getMainLooper()).idle();
		// The flipper stays on its first child, so the destroyed screen did not react to the
		// broadcast.
		assertEquals(0, flipper.getDisplayedChild());
	}

	@Test
	public void flyersThatCannotBeLoadedSaySo() {
		standIn.server.on("GET flyers", (p, a, u) -> { throw new DistrictServer.Fail(500, "down"); });
		SettingsManager.setIntegerSet(Setting.FlyerOrgIDs, PLUtil.newHashSet(1, 2, 6));
		Flyers flyers = open("Flyers");
		ViewFlipper flipper = flyers.findViewById(R.id.flipper);
		// When the flyers request fails, the flipper shows its second child, the message view.
		StandIn.waitFor(() -> flipper.getDisplayedChild() == 1);
		assertEquals(flyers.getString(R.string.unable_to_retrieve, "flyers"), ((TextView) flyers.findViewById(android.R.id.empty)).getText().toString());
	}

	/** Flyers opened with 8 more flyers seeded, once its first page of 10 shows in the grid. */
	private Flyers tenFlyersShown() throws Exception {
		JSONArray seeded = standIn.server.seed().getJSONArray("flyers");
		// Adds 8 copies of the third seeded flyer, with ids 10 to 17, so the flyers no longer fit
		// in a first page of 10.
		for(int i = 0; i < 8; i++)
			seeded.put(new JSONObject(seeded.getJSONObject(2).toString()).put("id", 10 + i));
		SettingsManager.setIntegerSet(Setting.FlyerOrgIDs, PLUtil.newHashSet(1, 2, 6));
		Flyers flyers = open("Flyers");
		StandIn.waitFor(() -> count(flyers.findViewById(R.id.grid)) == 10);
		return flyers;
	}

	@Test
	public void anEmptyLaterPageOfFlyersKeepsTheFlyersShown() throws Exception {
		Flyers flyers = tenFlyersShown();
		RecyclerView grid = flyers.findViewById(R.id.grid);
		JSONArray seeded = standIn.server.seed().getJSONArray("flyers");
		// Removing the last seeded flyer leaves the second page empty; the seed is changed under
		// its lock because the server reads it on another thread.
		synchronized(standIn.server.seed()) {
			seeded.remove(seeded.length() - 1);
		}
		grid.scrollToPosition(9);
		View loadingBar = flyers.findViewById(R.id.loading_bar);
		ViewFlipper flipper = flyers.findViewById(R.id.flipper);
		// Waits until page 1 has been asked for and its load is over, or until the flipper has
		// left the list.
		StandIn.waitFor(() -> standIn.lastReceived().optJSONObject("params").optInt("page") == 1 && loadingBar.getVisibility() == View.GONE
			|| flipper.getDisplayedChild() != 0);
		// The empty page must leave the flipper on the flyers and the grid at 10 cells.
		assertEquals(0, flipper.getDisplayedChild());
		assertEquals(10, count(grid));
	}

	@Test
	public void aLaterPageOfFlyersThatFailsKeepsTheFlyersShownAndIsAskedForAgain() throws Exception {
		Flyers flyers = tenFlyersShown();
		RecyclerView grid = flyers.findViewById(R.id.grid);
		DistrictServer.Handler answer = standIn.server.on("GET flyers", (p, a, u) -> { throw new DistrictServer.Fail(500, "down"); });
		grid.scrollToPosition(9);
		View loadingBar = flyers.findViewById(R.id.loading_bar);
		// The failed page 1 must hide the loading bar and leave the flipper on the flyers.
		StandIn.waitFor(() -> standIn.lastReceived().optJSONObject("params").optInt("page") == 1 && loadingBar.getVisibility() == View.GONE);
		assertEquals(0, ((ViewFlipper) flyers.findViewById(R.id.flipper)).getDisplayedChild());
		standIn.server.on("GET flyers", answer);
		// With the normal handler back, binding cell 9 asks for page 1 again, and the grid then
		// grows to 12 cells.
		text(grid, 9, android.R.id.text1);
		StandIn.waitFor(() -> count(grid) == 12);
	}
}
