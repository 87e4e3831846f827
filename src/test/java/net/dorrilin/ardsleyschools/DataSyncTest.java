/*
 * Robolectric tests that the sync code in CommunityDataUtil, Organization and PLUtil writes what
 * the standIn server serves into the database and settings. Several tests compare stored rows with
 * counts from the server's seed through seedCount. The calendar and feed tests first plant a row
 * with id 99 that the server lacks and check the sync deletes it. Database reads go through db, a
 * short wrapper over DatabaseUtil.executeBlock.
 */
package net.dorrilin.ardsleyschools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.InboxMessage;
import net.dorrilin.common.model.Organization;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {

	@Rule
	public final StandIn standIn = new StandIn();

	private static <T> T db(DatabaseUtil.DatabaseBlock<T> block) {
		return DatabaseUtil.executeBlock(block);
	}

	/** The seed's rows of a kind, those whose key has the value where one is given. */
	private int seedCount(String kind, String key, String value) {
		JSONArray rows = standIn.server.seed().optJSONArray(kind);
		int n = 0;
		// A null value counts every row; for example, seedCount("calendars", "calendarType", null)
		// is the seed's whole calendar count. Otherwise only rows whose key holds a string equal
		// to value are counted.
		for(int i = 0; i < rows.length(); i++)
			if(value == null || value.equals(rows.optJSONObject(i).optString(key))) n++;
		return n;
	}

	@Test
	public void calendarsSyncAndAStaleOneIsPruned() throws Exception {
		Cal stale = Cal.fromJSON(new JSONObject("{\"calendarID\":99,\"calendarType\":\"NATIVE\"}"));
		db(d -> d.getCalendars().create(stale));
		// The assertions follow the call directly, with no waitFor. Calendar 99 must be gone, and
		// the stored calendars must match the seed both in total and among the WEB ones.
		CommunityDataUtil.fetchAllCalendars();
		assertFalse(db(d -> d.getCalendars().idExists(99)));
		assertEquals(seedCount("calendars", "calendarType", null), (long) db(d -> d.getCalendars().countOf()));
		assertEquals(seedCount("calendars", "calendarType", "WEB"), db(d -> d.getCalendars().queryForEq("type", "WEB")).size());
	}

	@Test
	public void feedsOfATypeSyncAndAStaleOneIsPruned() throws Exception {
		Feed stale = Feed.fromJSON(new JSONObject("{\"id\":99,\"type\":\"RSS\",\"mashID\":1}"));
		db(d -> d.getFeeds().create(stale));
		// Only RSS feeds are fetched, so the stored count is compared with the seed's RSS rows.
		// The planted RSS feed 99 must be removed.
		CommunityDataUtil.fetchAllFeeds("RSS", null);
		assertFalse(db(d -> d.getFeeds().idExists(99)));
		assertEquals(seedCount("feeds", "type", "RSS"), (long) db(d -> d.getFeeds().countOf()));
	}

	@Test
	public void anInboxMessageIsInsertedThenUpdated() throws Exception {
		JSONObject message = new JSONObject("{\"messageID\":7,\"subject\":\"Snow day\",\"read\":false}");
		CommunityDataUtil.insertInboxMessage(message);
		// The second call reuses messageID 7 with a new subject. A single stored message carrying
		// that subject shows the existing row was updated, not duplicated.
		CommunityDataUtil.insertInboxMessage(message.put("subject", "Snow day again"));
		List<InboxMessage> messages = DatabaseUtil.getInboxMessages();
		assertEquals(1, messages.size());
		assertEquals("Snow day again", messages.get(0).getSubject());
	}

	@Test
	public void theDistrictsOrganizationsLoadIntoTheDatabase() {
		AtomicReference<List<Organization>> loaded = new AtomicReference<>();
		Organization.loadOrganizationsWithCompletion("test", loaded::set);
		// The completion is awaited; the loaded list must match both the seed's organization count
		// and the number of stored rows.
		StandIn.waitFor(() -> loaded.get() != null);
		assertEquals(seedCount("organizations", "type", null), loaded.get().size());
		assertEquals(loaded.get().size(), (long) db(d -> d.getOrganizations().countOf()));
	}

	@Test
	public void anOrganizationsSourcesLoadAndItsMenusAreFirstSelected() {
		SettingsManager.setIntegerSet(Setting.InboxFollowing, Arrays.asList(6));
		AtomicBoolean done = new AtomicBoolean();
		// Org 6 is followed. After the organizations load, its sources of every type are loaded.
		// Mash 1 must then hold two feeds for org 6, the cafeteria menu selection must be {3}, and
		// org 6's ORG_SOURCES must no longer be stale.
		Organization.loadOrganizationsWithCompletion("test", orgs -> PLUtil.loadOrgSources(6,
			EnumSet.allOf(SourceSelection.SourceType.class), result -> done.set(true)));
		StandIn.waitFor(done::get);
		assertEquals(2, DatabaseUtil.getFeedsInMash(1, PLUtil.newHashSet(6)).size());
		assertEquals(PLUtil.newHashSet(3), SettingsManager.getIntegerSet(Setting.CafeteriaMenusSelected));
		assertFalse(PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.ORG_SOURCES, 6));
	}

	@Test
	public void selectingSourcesSavesThemAndTellsTheScreens() {
		AtomicBoolean heard = new AtomicBoolean(), done = new AtomicBoolean();
		// This receiver only records that BROADCAST_NEWS_CHANGED arrived. The test waits for both
		// the broadcast and the task's completion, then reads back the saved NEWS selection.
		PLUtil.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.set(true);
			}
		}, Constants.BROADCAST_NEWS_CHANGED);
		Map<SourceSelection.SourceType, List<Integer>> selection = new HashMap<>();
		selection.put(SourceSelection.SourceType.NEWS, new ArrayList<>(Arrays.asList(1, 2)));
		PLUtil.executeSerialAsyncTask(new PLUtil.SelectOrgsSourcesTask(selection, result -> done.set(true)));
		StandIn.waitFor(() -> done.get() && heard.get());
		assertEquals(PLUtil.newHashSet(1, 2), SourceSelection.SourceType.NEWS.getSelectedIDs());
	}
}
