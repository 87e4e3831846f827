/*
 * Lists the delivery ways of one account and lets a tap switch each one on or off. onCreate
 * fetches the ways as a JSON array into a list that is shared with the adapter. onItemSelected
 * flips a way's "enabled" flag in place, redraws that row and sends the new value to the server.
 * The adapter shows each way's name and address, with a check mark for "enabled".
 */
package net.dorrilin.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.util.network.JsonArrayRequestBuilder;
import net.dorrilin.common.util.network.StringRequestBuilder;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The ways the district reaches an account (extra "accountID"), each on or off; a tap turns one on or off on the server. */
public class UserDeliveryPreferences extends PLRecyclerViewActivity {

	/**
	 * The server's JSON objects, changed in place by taps; the same list is handed to the adapter.
	 */
	private final List<JSONObject> ways = new ArrayList<>();
	private int accountID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.edit_delivery_preferences);
		// Falls back to 0 when the extra is absent; this id fills the resource URL of both
		// requests.
		accountID = getIntent().getIntExtra("accountID", 0);
		setAdapter(new WaysAdapter());
		JsonArrayRequestBuilder.with(PLUtil.Resource.DELIVERY_PREFERENCES, new VolleyListener<JSONArray>(this) {
			@Override
			public void onResponse(JSONArray response) {
				// Rows are appended in server order, and row positions index this list.
				for(int i = 0; i < response.length(); i++) ways.add(response.optJSONObject(i));
				showLoading(false);
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				super.onErrorResponse(error);
				setEmptyText(R.string.error_occurred);
				showLoading(false);
			}
		}).withSubstitutions(accountID).buildAndAdd();
	}

	/**
	 * The row is updated before the request is sent, so the check mark shows the new state before
	 * the server answers.
	 */
	@Override
	public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
		JSONObject way = ways.get(position);
		try {
			// optBoolean reads a missing flag as false, so the first tap on such a way sends true.
			way.put("enabled", !way.optBoolean("enabled"));
		} catch(JSONException e) {
			PLLog.error("Delivery preference not changed", e);
		}
		getAdapter().notifyItemChanged(position);
		StringRequestBuilder.with(PLUtil.Resource.DELIVERY_PREFERENCES_PUT, new VolleyListener<String>(this))
			.withSubstitutions(accountID)
			.addParam("id", way.optInt("id"))
			.addParam("enabled", way.optBoolean("enabled"))
			.buildAndAdd();
	}

	private class WaysAdapter extends PLRecyclerViewAdapter<JSONObject, PLRecyclerViewHolder> {

		WaysAdapter() {
			super(ways);
		}

		@Override
		public PLRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new PLRecyclerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.new_list_row_checkable_right, parent, false));
		}

		@Override
		public void onBindViewHolder(PLRecyclerViewHolder holder, int position) {
			JSONObject way = getRow(position);
			CheckedTextView view = (CheckedTextView) holder.itemView;
			// Name on the first line and address on the second; optString gives "" for a missing
			// field.
			view.setText(way.optString("name") + "\n" + way.optString("address"));
			view.setChecked(way.optBoolean("enabled"));
		}
	}
}
