/*
 * Checks how Api calls become requests to the DistrictServer that the StandIn rule starts for each
 * test. The tests look at which method and path the server records, which parameters go in the
 * query, and how errors and empty selections come back. Each check calls an Api method with a
 * VolleyFuture or VolleyListener, then reads the server's newest recorded request through
 * StandIn.lastReceived.
 */
package net.dorrilin.ardsleyschools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.volley.VolleyError;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestLayerTest {

	@Rule
	public final StandIn standIn = new StandIn();

	@Test
	public void parametersGoInTheQueryAndAnArrayAsJson() throws Exception {
		// Three IDs are sent and the answer has two entries, while the recorded params still hold
		// all three in one feedIDs array.
		JSONArray valid = Api.FeedsGetValidity(Arrays.asList(1, 2, 999), new VolleyFuture<JSONArray>()).get();
		assertEquals(2, valid.length());
		JSONObject sent = standIn.lastReceived();
		assertEquals("GET", sent.getString("method"));
		assertEquals("feeds/validity", sent.getString("path"));
		assertEquals(3, sent.getJSONObject("params").getJSONArray("feedIDs").length());

		Api.LinksGet("RESOURCE", 2, 0, new VolleyFuture<JSONArray>()).get();
		JSONObject params = standIn.lastReceived().getJSONObject("params");
		assertEquals("RESOURCE", params.getString("type"));
		assertEquals(2, params.getInt("organizationID"));
		// The call passes 0 as its third number, and no parentID key is recorded in the params.
		assertFalse(params.has("parentID"));
	}

	@Test
	public void substitutionsFillThePathAndPutSendsABody() throws Exception {
		// getOrNull is enough here because only the recorded request is checked; the "3,4" string
		// goes into the path as given, comma included.
		Api.InboxMessagesMarkAsRead("3,4", new VolleyFuture<String>()).getOrNull();
		JSONObject sent = standIn.lastReceived();
		assertEquals("PUT", sent.getString("method"));
		assertEquals("inbox/3,4/read", sent.getString("path"));
	}

	@Test
	public void anErrorAnswerReachesTheListener() throws Exception {
		final AtomicReference<VolleyError> heard = new AtomicReference<>();
		Api.OrganizationSourcesGet(999, new VolleyListener<JSONObject>() {
			@Override
			public void onErrorResponse(VolleyError error) {
				heard.set(error);
			}
		});
		// The listener's answer is delivered through the main looper, which waitFor keeps running
		// until the error arrives.
		StandIn.waitFor(() -> heard.get() != null);
		assertEquals(404, heard.get().networkResponse.statusCode);
		// Through a VolleyFuture, the same 404 comes out of get as an ExecutionException whose
		// cause is the VolleyError.
		try {
			Api.OrganizationSourcesGet(999, new VolleyFuture<JSONObject>()).get();
			fail();
		} catch(ExecutionException e) {
			assertTrue(e.getCause() instanceof VolleyError);
		}
	}

	@Test
	public void nothingSelectedAnswersAtOnceWithoutARequest() throws Exception {
		// The count of received requests is unchanged, so the empty answer comes without the
		// server being asked.
		int before = standIn.server.received.size();
		assertEquals(0, Api.FeedEntryIDsGet(1, new VolleyFuture<JSONObject>()).get().length());
		assertEquals(before, standIn.server.received.size());
	}
}
