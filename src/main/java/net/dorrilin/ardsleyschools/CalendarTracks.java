/*
 * Shows the calendar tracks stored as a JSON array in settings, one two-line row per track with
 * its name and event count. onCreate copies the array into a list for the adapter and hides the
 * loading state straight away, since nothing is fetched. Tapping a row opens the events screen for
 * that track, passing its name and numeric id.
 */
package net.dorrilin.ardsleyschools;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarTracks extends PLRecyclerViewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Shown instead of the list when there are no tracks.
		setEmptyText(getString(R.string.No_calendar_tracks_found));

		final List<JSONObject> data = new ArrayList<JSONObject>();
		// When this setting is absent, the list stays empty and the empty text is shown.
		final JSONArray tracks = SettingsManager.getJsonArray(Setting.CalendarTracks);
		if (tracks != null) {
			for (int i = 0; i < tracks.length(); i++) {
				// Entries keep the array's order, so adapter position i maps to tracks index i.
				data.add(tracks.optJSONObject(i));
			}
		}
		setAdapter(new TracksListAdapter(data));

		// The data is already in memory, so the loading indicator is dismissed at once.
		showLoading(false);
	}

	private class TracksListAdapter extends PLRecyclerViewAdapter<JSONObject, TrackViewHolder> {

		public TracksListAdapter(final List<JSONObject> listItems) {
			super(listItems);
		}

		@Override
		public void onBindViewHolder(final TrackViewHolder holder, final int position) {
			final JSONObject track = getRow(position);
			holder.line1.setText(track.optString("name"));
			// optString formats a numeric count as text and gives an empty string when the key is
			// missing.
			holder.line2.setText(getString(R.string.events_placeholder, track.optString("eventCount")));
		}

		@Override
		public TrackViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_list_row_twoline_rightdetail, parent, false);
			return new TrackViewHolder(view);
		}
	}

	private static class TrackViewHolder extends PLRecyclerViewHolder {
		TextView line1;
		TextView line2;

		public TrackViewHolder(final View rowView) {
			super(rowView);
			// The row layout must define the standard text1 and text2 ids.
			line1 = (TextView)rowView.findViewById(android.R.id.text1);
			line2 = (TextView)rowView.findViewById(android.R.id.text2);
		}
	}

	@Override
	protected String getAnalyticsViewTitle() {
		return "Tracks";
	}

	@Override
	public void onItemSelected(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final int position, final long id) {
		// The position indexes the same list built in onCreate.
		final JSONObject track = ((TracksListAdapter)getAdapter()).getRow(position);
		final Intent intent = new Intent(CalendarTracks.this, CalendarTracksEvents.class);
		intent.putExtra("title", track.optString("name"));
		// optInt yields 0 when the track has no id; the receiving screen's -1 default applies only
		// when the extra is absent.
		intent.putExtra("trackID", track.optInt("id"));
		startActivity(intent);
	}

}
