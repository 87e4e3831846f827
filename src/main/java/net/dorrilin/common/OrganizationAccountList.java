/*
 * Fetches the organization's role groups from the directory and flattens them into one row list:
 * each group adds a header row with its role name, then one row per account. The adapter picks the
 * layout and binding by row type, and only account rows take taps, which open AccountInfo for that
 * account.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;

import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/** The accounts of one organization ("orgID") in a directory ("directoryID"), under their roles; a tap opens the account. */
public class OrganizationAccountList extends PLRecyclerViewActivity {

	private enum RowType { HEADER, ACCOUNT }

	private final PLRecyclerViewAdapter<RecyclerViewRow<RowType>, PLRecyclerViewHolder> adapter = new PLRecyclerViewAdapter<RecyclerViewRow<RowType>, PLRecyclerViewHolder>() {
		@Override
		public PLRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// A viewType equal to HEADER's ordinal gets the header layout; any other viewType gets
			// the two-line account row.
			return new PLRecyclerViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType == RowType.HEADER.ordinal()
				? R.layout.new_list_header_light : R.layout.new_list_row_twoline_leftimage_nopad, parent, false));
		}

		@Override
		public void onBindViewHolder(PLRecyclerViewHolder holder, int position) {
			RecyclerViewRow<RowType> row = getRow(position);
			// A header's inflated view is itself the TextView, so its text is set on itemView
			// directly.
			if(row.type == RowType.HEADER) {
				((TextView) holder.itemView).setText((String) row.data);
				return;
			}
			JSONObject account = (JSONObject) row.data;
			((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(account.optString("sortName"));
			((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(account.optString("title"));
			NetworkImageView image = holder.itemView.findViewById(R.id.image);
			image.setDefaultImageResId(R.drawable.account_default);
			// Rows are recycled, so the default image is set on every bind; it shows while the
			// thumbnail loads.
			image.setImageUrl(account.optString("thumbnail"), NetworkUtil.getInstance().getImageLoader());
		}

		@Override
		public boolean isRowEnabled(int position) {
			// Headers cannot be selected, so every row reaching onItemSelected holds a JSONObject
			// account.
			return getRow(position).type == RowType.ACCOUNT;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAdapter(adapter);
		setEmptyText(R.string.no_results);
		// A missing extra is read as 0.
		Api.DirectoryOrganizationAccounts(getIntent().getIntExtra("directoryID", 0), getIntent().getIntExtra("orgID", 0),
			new VolleyListener<JSONObject>(this) {
				@Override
				public void onResponse(JSONObject response) {
					JSONArray groups = response.optJSONArray("roleGroups");
					// A missing roleGroups or accounts array adds no rows, while a group with no
					// accounts still adds its header. For example, groups of 3 and 0 accounts give
					// 5 rows.
					for(int i = 0; groups != null && i < groups.length(); i++) {
						JSONObject group = groups.optJSONObject(i);
						adapter.add(RecyclerViewRow.wrap(RowType.HEADER, group.optString("roleName")));
						JSONArray accounts = group.optJSONArray("accounts");
						for(int j = 0; accounts != null && j < accounts.length(); j++)
							adapter.add(RecyclerViewRow.wrap(RowType.ACCOUNT, accounts.optJSONObject(j)));
					}
					// The loading state ends on an answer and on an error alike.
					showLoading(false);
				}

				@Override
				public void onErrorResponse(com.android.volley.VolleyError error) {
					super.onErrorResponse(error);
					showLoading(false);
				}
			});
	}

	@Override
	public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
		// The account's accountID is passed to AccountInfo, with inDirectory set to true.
		startActivity(new Intent(this, AccountInfo.class).putExtra("accountID", ((JSONObject) adapter.getRow(position).data).optInt("accountID"))
			.putExtra("inDirectory", true));
	}

	@Override
	protected String getAnalyticsViewTitle() {
		return "Directory - Accounts";
	}
}
