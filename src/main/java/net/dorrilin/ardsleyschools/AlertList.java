/*
 * Lists the alerts of one alert type for the signed-in account or its linked students, and lets
 * the user open, mark read or delete them. initialize reads the type and filters from the
 * launching intent, sets the title and starts LoadAlertsTask, which fetches the alerts off the
 * main thread and builds the adapter; onPostExecute then attaches the adapter and rebuilds the
 * options menu. The unviewed count is state shared by loading, row taps and "mark all read", and
 * every change to it is sent back to the caller through the activity result, keyed by the alert
 * type.
 */
package net.dorrilin.ardsleyschools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.AccountAssignment;
import net.dorrilin.common.AccountClass;
import net.dorrilin.common.AccountInfo;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.model.StreamItem;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertList extends PLRecyclerViewActivity {

	private AlertListAdapter mAlertListAdapter;

	private boolean isCafeteriaBalance;
	private String mAlertType;
	private String cafeteriaLink;
	/**
	 * -1 means the count is unknown: onPostExecute reports a count only when it is not -1, and a
	 * delete reports -1 on purpose.
	 */
	private int mUnviewedCount = -1;
	private int mStudentPersonID;
	private String mSectionID;
	private int mOrganizationID;

	private LoadAlertsTask mLoadAlertsTask;

	class AlertListAdapter extends PLRecyclerViewAdapter<JSONObject, AlertListAdapter.ViewHolder> {

		public AlertListAdapter(List<JSONObject> data) {
			super(data);
		}

		@Override
		public int getItemViewType(int position) {
			JSONObject alert = getRow(position);
			boolean isMyAccount = PLUtil.getMyAccountID() == alert.optInt("studentAccountID");
			boolean isAssignment = alert.optBoolean("isAssignment", false);
			// The view type equals the number of text lines the row needs: an own assignment gives
			// 2+0=2, another student's assignment 2+1=3, an own class alert 1+0=1 and another
			// student's class alert 1+1=2.
			return (isAssignment ? 2 : 1) + (isMyAccount ? 0 : 1);
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());

			switch (viewType) {
				case 1:
					return new ViewHolder(inflater.inflate(R.layout.new_list_row_oneline_rightdetail, parent, false), viewType);
				case 2:
					return new ViewHolder(inflater.inflate(R.layout.new_list_row_twoline_rightdetail, parent, false), viewType);
				case 3:
					return new ViewHolder(inflater.inflate(R.layout.new_list_row_threeline_rightdetail, parent, false), viewType);
			}

			return null;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			JSONObject alert = getRow(position);
			boolean isMyAccount = PLUtil.getMyAccountID() == alert.optInt("studentAccountID");
			boolean isAssignment = alert.optBoolean("isAssignment", false);

			// Holders are recycled, and the branches below don't all write every line, so old text
			// is cleared first.
			if (holder.thirdLine != null) {
				holder.thirdLine.setText("");
			}

			if (holder.secondLine != null) {
				holder.secondLine.setText("");
			}

			String studentName = alert.optString("studentName");

			// Each branch writes only the lines its view type inflated: other students' rows get a
			// name line on top, so they use one more line than the account's own rows.
			if (isCafeteriaBalance) {

				String organizationName = alert.optString("orgName");

				if (isMyAccount) {
					holder.mainText.setText(organizationName);
				} else {
					holder.mainText.setText(studentName);
					holder.secondLine.setText(organizationName);
				}
			} else {

				String className = alert.optString("courseName");

				if (isAssignment) {
					String assignment = alert.optString("description");
					// When the description fails validateString, the assignment type is shown in
					// its place.
					if (!PLUtil.validateString(assignment)) {
						assignment = alert.optString("type");
					}

					if (isMyAccount) {
						holder.mainText.setText(className);
						holder.secondLine.setText(assignment);
					} else {
						holder.mainText.setText(studentName);
						holder.secondLine.setText(className);
						holder.thirdLine.setText(assignment);
					}
				} else {

					if (isMyAccount) {
						holder.mainText.setText(className);
					} else {
						holder.mainText.setText(studentName);
						holder.secondLine.setText(className);
					}
				}
			}

			String detailText;

			if (isCafeteriaBalance) {
				detailText = "$" + alert.optString("balance");
			} else if (isAssignment) {
				// The score is shown when it passes validateString; otherwise the grade field is
				// shown.
				detailText = alert.optString(PLUtil.validateString(alert.optString("score")) ? "score" : "grade");
			} else {
				detailText = alert.optString("gradeDisplay");
			}

			// An empty detail is hidden rather than left blank, so it takes no space in the row.
			if (PLUtil.validateString(detailText)) {
				holder.detail.setText(detailText);
				holder.detail.setVisibility(View.VISIBLE);
			} else {
				holder.detail.setVisibility(View.GONE);
			}

			// Set viewed status
			if (alert.optBoolean("viewed", true)) {
				// An alert with no "viewed" key is treated as already viewed and drawn in the read
				// style.
				holder.mainText.setTypeface(null, Typeface.NORMAL);
				holder.itemView.setBackgroundColor(PLUtil.getColor(R.color.InboxReadRowColor));
			} else {
				holder.mainText.setTypeface(null, Typeface.BOLD);
				holder.itemView.setBackgroundColor(PLUtil.getColor(R.color.White));
			}
		}

		class ViewHolder extends PLRecyclerViewHolder {

			TextView mainText;
			TextView secondLine;
			TextView thirdLine;
			TextView detail;

			public ViewHolder(View itemView, int viewType) {
				super(itemView);

				// Cases fall through so each layout binds its own line and all lines below it
				switch (viewType) {
					case 3:
						thirdLine = itemView.findViewById(R.id.text3);
					case 2:
						secondLine = itemView.findViewById(android.R.id.text2);
					case 1:
						mainText = itemView.findViewById(android.R.id.text1);
						detail = itemView.findViewById(R.id.detailText);
						break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initialize();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		// The adapter is only set after loading, so before then these items are left out;
		// onPostExecute calls invalidateOptionsMenu so this runs again once rows exist.
		RecyclerView.Adapter itemsAdapter = getAdapter();
		
		if (itemsAdapter != null && itemsAdapter.getItemCount() > 0)
		{
			MenuItem deleteMenuItem = menu.add(0, R.id.menu_trash, 0, R.string.Delete_all_alerts);
			deleteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

			MenuItem markReadMenuItem = menu.add(0, R.id.menu_edit, 0, R.string.Mark_all_alerts_as_read);
			markReadMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels a load that is still running so it doesn't try to attach an adapter after the
		// screen is gone.
		if (mLoadAlertsTask != null) {
			mLoadAlertsTask.cancel(true);
		}
	}

	@Override
	protected String getAnalyticsViewTitle() {
		String alertType = "";
		switch (mAlertType)
		{
			case "AssignmentGraded":
				alertType = "Assignment update";
				break;
			case "ClassGradeDropped":
				alertType = "Class grade drop";
				break;
			case "CafeteriaBalance":
				alertType = "Cafeteria balance";
				break;
			case "LowAssignmentScore":
				alertType = "Low score";
				break;
			case "MissingAssignment":
				alertType = "Missing assignment";
				break;
			case "ClassGradeUpdate":
				alertType = "Class grade update";
				break;
		}

		// A type not listed here gives the title "Alert List - " with nothing after it.
		return "Alert List - " + alertType;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.menu_edit:

				new AlertDialog.Builder(this)
					.setMessage(R.string.Confirm_mark_alerts_read)
					.setNegativeButton(R.string.no, null)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The server update is sent with a no-op listener, and the local rows
							// are marked read at once without waiting for a reply.
							Api.AlertsSetViewed(mAlertType, true, mStudentPersonID, mSectionID, mOrganizationID, VolleyListener.stringNoop);

							mUnviewedCount = 0;
							setUnviewedCountResult(mUnviewedCount);

							try {
								// The rows are the same JSONObjects the adapter binds, so setting
								// "viewed" here changes the row style after notifyDataSetChanged.
								for (JSONObject alert : mAlertListAdapter.getRows()) {
									alert.put("viewed", true);
								}
							} catch (JSONException ignored) {}

							mAlertListAdapter.notifyDataSetChanged();
						}
					})
					.show();

				return true;
			case R.id.menu_trash:

				new AlertDialog.Builder(this)
						.setMessage(R.string.Confirm_delete_alerts)
						.setNegativeButton(R.string.no, null)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								PLUtil.analyticsTrackEvent(AlertList.this, "Delete alert type", mAlertType);

								// Alerts of this type are removed both on the server and from the
								// local stream items, and -1 is reported before finishing.
								Api.AlertTypeDelete(mAlertType, VolleyListener.stringNoop);
								StreamItem.deleteItemsForAlertType(mAlertType);

								setUnviewedCountResult(-1);
								finish();
							}
						})
						.show();

				return true;
		}

		return super.onOptionsItemSelected(item);
	}
	

	private void initialize()
	{
		// Missing numeric extras default to 0, and a missing section ID stays null; all of them
		// are passed as they are to the alert requests.
		mAlertType = getIntent().getStringExtra("alertType");
		mStudentPersonID = getIntent().getIntExtra("studentPersonID", 0);
		mSectionID = getIntent().getStringExtra("sectionID");
		mOrganizationID = getIntent().getIntExtra("organizationID", 0);

		// With no alert type nothing is loaded, no title is set and no result is set.
		if (mAlertType == null) {
			return;
		}

		isCafeteriaBalance = "CafeteriaBalance".equals(mAlertType);
		
		String alertName = "";
		switch (mAlertType)
		{
			case "AssignmentGraded":
				alertName = getString(R.string.alert_description_assignment_graded);
				break;
			case "ClassGradeDropped":
				alertName = getString(R.string.alert_description_class_grade_drop);
				break;
			case "CafeteriaBalance":
				alertName = getString(R.string.alert_description_cafeteria_balance);
				break;
			case "LowAssignmentScore":
				alertName = getString(R.string.alert_description_low_score);
				break;
			case "MissingAssignment":
				alertName = getString(R.string.alert_description_missing_assignment);
				break;
			case "ClassGradeUpdate":
				alertName = getString(R.string.alert_description_class_grade_update);
				break;
		}

		setTitle(alertName);

		mLoadAlertsTask = new LoadAlertsTask();
		PLUtil.executeSerialAsyncTask(mLoadAlertsTask);

		// The caller gets RESULT_OK even if no count is ever reported; later calls to
		// setUnviewedCountResult replace this result with one that carries data.
		setResult(Activity.RESULT_OK);
	}

	private void setUnviewedCountResult(int unviewedCount) {

		Intent data = new Intent();
		// The extra's key is the alert type itself, for example "MissingAssignment" mapped to the
		// count.
		data.putExtra(mAlertType, unviewedCount);

		setResult(Activity.RESULT_OK, data);
	}

	/**
	 * Runs the blocking request on a background thread; the adapter and the shared fields it sets
	 * are read back in onPostExecute on the main thread.
	 */
	private class LoadAlertsTask extends AsyncTask<Void,Void,Void> {

		@Override
		protected void onPreExecute() {
			showLoading(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			List<JSONObject> alerts = new ArrayList<>();

			// The VolleyFuture lets get() below block this background thread until the response or
			// an error arrives.
			ApiJsonObjectRequest alertsRequest = Api.AlertsGet(mAlertType, mStudentPersonID, mSectionID, mOrganizationID, new VolleyFuture<>());

			try {
				JSONObject jOutput = alertsRequest.get();

				try {
					// The response is expected to hold an "alerts" object with an array under this
					// alert type's name, and an "alertDetail" array whose first entry carries the
					// cafeteria link and the unviewed count.
					JSONObject alertsObject = jOutput.getJSONObject("alerts");

					JSONArray alertsArray = alertsObject.getJSONArray(mAlertType);

					for (int i = 0; i < alertsArray.length(); i++) {
						alerts.add(alertsArray.getJSONObject(i));
					}

					// If parsing fails partway, the alerts read so far are kept, and the cafeteria
					// link and count keep their earlier values.
					JSONObject alertDetailObject = jOutput.getJSONArray("alertDetail").getJSONObject(0);
					cafeteriaLink = alertDetailObject.optString("cafeteriaLink", null);
					mUnviewedCount = alertDetailObject.optInt("unviewedCount", -1);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (InterruptedException | ExecutionException e) {
				setEmptyText(getString(R.string.error_loading_alerts));
			}

			mAlertListAdapter = new AlertListAdapter(alerts);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// -1 here means the response had no count, so the caller's value is left as it was.
			if (mUnviewedCount != -1)
			{
				setUnviewedCountResult(mUnviewedCount);
			}

			setAdapter(mAlertListAdapter);
			showLoading(false);
			invalidateOptionsMenu();
		}
	}
	
	@Override
	public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id)
	{
		// A tap on a row first marks it read and then opens the screen that fits the alert.
		JSONObject alert = mAlertListAdapter.getRow(position);

		// Rows without an "id" are not marked read but still open their screen.
		long streamID = alert.optLong("id", -1);
		if (streamID != -1) {
			boolean wasViewed = alert.optBoolean("viewed");
			try {
				alert.put("viewed", true);
			} catch (JSONException ignored) {}
			Api.AlertSetViewed(streamID, true, VolleyListener.stringNoop);

			// The count is lowered only while positive, so an unknown -1 or a 0 is never pushed
			// lower. For example, a count of 3 becomes 2 and is reported. A row that was already
			// read leaves it as it is.
			if (mUnviewedCount > 0 && !wasViewed) {
				mUnviewedCount--;
				setUnviewedCountResult(mUnviewedCount);
			}

			mAlertListAdapter.notifyItemChanged(position);
		}

		if (isCafeteriaBalance)
		{
			// A cafeteria link from the response takes priority; without one, the student's
			// account info screen opens.
			if (PLUtil.validateString(cafeteriaLink))
			{
				PLUtil.visitWebsite(cafeteriaLink, this);
			}
			else
			{
				Intent accountInfoActivityIntent = new Intent(this, AccountInfo.class);
				accountInfoActivityIntent.putExtra("accountID", alert.optInt("studentAccountID"));
				startActivity(accountInfoActivityIntent);
			}
		}
		else
		{
			boolean isAssignment = alert.optBoolean("isAssignment", false);

			if (isAssignment)
			{
				Intent accountAssignmentIntent = new Intent(this, AccountAssignment.class);
				// The full alert JSON is passed as a string for the next screen to read.
				accountAssignmentIntent.putExtra("assignment", alert.toString());
				startActivity(accountAssignmentIntent);
			}
			else
			{
				Intent accountClassIntent = new Intent(this, AccountClass.class);
				accountClassIntent.putExtra("accountID", alert.optInt("studentAccountID"));
				// Class alerts pass the student account ID, the alert JSON as the class, and a
				// flag marking that the screen was opened from an alert.
				accountClassIntent.putExtra("class", alert.toString());
				accountClassIntent.putExtra("fromAlert", true);
				startActivity(accountClassIntent);
			}
		}
	}
}
