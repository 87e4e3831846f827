package net.dorrilin.ardsleyschools;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.sql.SQLException;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

/**
 * Picks one web calendar (or menu, for the "category" extra "_CAFETERIA") of the district: the result code is the chosen
 * calendar's id, 0 when none was chosen.
 */
public class WebViewSelector extends PLRecyclerViewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(0);
		final String category = getIntent().getStringExtra("category").replace("_", "");
		addTask(PLUtil.executePooledAsyncTask(new AsyncTask<Void, Void, List<Cal>>() {
			@Override
			protected List<Cal> doInBackground(Void... params) {
				CommunityDataUtil.fetchAllCalendars();
				return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<List<Cal>>() {
					@Override
					public List<Cal> databaseTransaction(Data data) throws SQLException {
						return data.getCalendars().queryBuilder().orderBy("name", true).where().eq("type", Constants.CALENDAR_WEB)
							.and().eq("category", category).query();
					}
				});
			}

			@Override
			protected void onPostExecute(List<Cal> calendars) {
				setAdapter(new PLRecyclerViewAdapter<Cal, PLRecyclerViewHolder>(calendars) {
					@Override
					public PLRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
						return new PLRecyclerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.new_list_row_oneline, parent, false));
					}

					@Override
					public void onBindViewHolder(PLRecyclerViewHolder holder, int position) {
						((TextView) holder.itemView).setText(getRow(position).getName());
					}
				});
				showLoading(false);
			}
		}));
	}

	@Override
	public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
		setResult(((Cal) ((PLRecyclerViewAdapter<?, ?>) getAdapter()).getRow(position)).getId());
		finish();
	}

	@Override
	protected String getAnalyticsViewTitle() {
		return "Web View - Choose";
	}
}
