/*
 * Loads the events of one calendar track and shows them in a grouped list. A pooled background
 * task fetches fresh JSON from the API when the cached copy is stale, storing it with an update
 * time, and otherwise reads the cached copy. Inside one database transaction it upserts each
 * referenced calendar and each event, keeping locally saved notes, and fills the adapter's event
 * map. onPostExecute installs the adapter or shows an error, and selecting an event row opens its
 * detail screen.
 */
package net.dorrilin.ardsleyschools;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.CalendarEventDetail;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarTracksEvents extends PLRecyclerViewActivity {

	/**
	 * Taken from the intent, or -1 when missing; it keys the staleness check, the API request and
	 * the cached JSON.
	 */
	private int trackID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setEmptyText(R.string.No_events);

		trackID = getIntent().getIntExtra("trackID", -1);

		// trackID is set before this line because doInBackground reads it.
		addTask(PLUtil.executePooledAsyncTask(new LoadEvents()));
	}

	private class LoadEvents extends AsyncTask<Integer, List, CalendarEventListAdapter> {

		protected CalendarEventListAdapter doInBackground(Integer... params) {
			return DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<CalendarEventListAdapter>() {
				public CalendarEventListAdapter databaseTransaction(final Data db) throws SQLException {
					final JSONObject response;
					// Staleness is tracked per resource and track id, so each track's events are
					// cached independently.
					if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.CALENDAR_TRACKS_EVENTS, trackID)) {
						final ApiJsonObjectRequest request = Api.CalendarTracksEventsGet(trackID, new VolleyFuture<JSONObject>());
						try {
							// Blocks the background thread until the Volley future completes.
							response = request.get();
							// The response is stored before the update time is set, so a track is
							// only marked fresh once its JSON is saved.
							SettingsManager.setJsonObjectV(Setting.TracksEventsV, trackID, response);
							PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.CALENDAR_TRACKS_EVENTS, trackID);
						}
						catch (final InterruptedException e) {
							// An interrupted or failed request returns null, which onPostExecute
							// reports as an error; the cached copy is not used in that case.
							return null;
						}
						catch (final ExecutionException e) {
							return null;
						}
					}
					else {
						response = SettingsManager.getJsonObjectV(Setting.TracksEventsV, trackID);
					}
					if (response != null) {
						final JSONObject calendars = response.optJSONObject("calendars");
						final JSONArray events = response.optJSONArray("calendarEvents");
						// Both keys must be present, otherwise the method falls through to null
						// and an error is shown.
						if (calendars != null && events != null) {
							final Dao<Cal, Integer> calendarDao = db.getCalendars();
							final Dao<CalendarEvent, String> eventDao = db.getEvents();
							// Calendars are upserted once per load per calendar id; for example,
							// 10 events spread over 2 calendars cause 2 insertOrUpdate calls.
							final Map<String, Cal> calendarCache = new HashMap<String, Cal>();
							final CalendarEventListAdapter eventAdapter = new CalendarEventListAdapter(CalendarTracksEvents.this);

							// TreeMap keeps the map's keys in sorted order as events are added.
							eventAdapter.eventMap = new TreeMap();
							for (int i = 0; i < events.length(); i++) {
								final JSONObject current = events.optJSONObject(i);
								if (current != null) {
									final String curCalendarID = current.optString("calendarID");
									Cal calendar = calendarCache.get(curCalendarID);
									if (calendar == null) {
										// The calendars object is keyed by the same calendar id
										// string the event carries.
										final JSONObject calendarJSON = calendars.optJSONObject(curCalendarID);
										calendar = Cal.insertOrUpdate(calendarJSON, calendarDao);
										calendarCache.put(curCalendarID, calendar);
									}
									final CalendarEvent event = CalendarEvent.fromJSON(current, calendar);
									// The stored row is read first so that notes saved on the
									// device survive overwriting the event with server data.
									CalendarEvent dbEvent = eventDao.queryForId(event.getId());
									if (dbEvent != null) {
										event.setNotes(dbEvent.getNotes());
									}
									eventDao.createOrUpdate(event);
									event.populateEventMap(eventAdapter.eventMap);
								}
							}
							// Called only after every event has been added to the map, so the
							// adapter reflects the complete set.
							eventAdapter.update();
							return eventAdapter;
						}
					}
					return null;
				}
			});
		}

		/**
		 * Runs on the main thread; a null adapter stands for any failure in doInBackground.
		 */
		protected void onPostExecute(final CalendarEventListAdapter adapter) {
			if (adapter == null) {
				showError(getString(R.string.error_occurred));
			}
			else {
				setAdapter(adapter);
			}
			// The loading indicator is hidden in both branches.
			showLoading(false);
		}
	}

	@Override
	public void onItemSelected(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final int position, final long id) {
		final RecyclerViewRow row = ((CalendarEventListAdapter)recyclerView.getAdapter()).getRow(position);

		// Only event rows open details; rows of any other type do nothing on selection.
		if (row.type == Calendar.CalendarEventRowType.EVENT) {
			final Intent intent = new Intent(CalendarTracksEvents.this, CalendarEventDetail.class);
			intent.putExtra("eventID", ((CalendarEvent)row.data).getId());
			startActivity(intent);
		}
	}

	@Override
	protected String getAnalyticsViewTitle() {
		return "Tracks - Events";
	}

}
