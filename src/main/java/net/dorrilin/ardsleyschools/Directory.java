/*
 * Shows one directory as a sectioned list of its organizations and lets the user search both those
 * organizations and the directory's accounts. In onCreate, cached directory info is read first; a
 * directory marked as having a single org is forwarded to an org screen and this activity
 * finishes. Otherwise loadDirectory leads to directoryLoaded, which stores the model and requests
 * organizations, and organizationsLoaded builds the rows. Typing in the search view is debounced
 * for 500 ms before a DirectorySearchTask filters the shared orgs list in the background and calls
 * the account search API, posting interim and final rows to the adapter. An "ORGS_UPDATED"
 * broadcast reloads the directory.
 */
package net.dorrilin.ardsleyschools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.dorrilin.common.AccountInfo;
import net.dorrilin.common.AllStatusRow;
import net.dorrilin.common.FilterableRecyclerViewAdapter;
import net.dorrilin.common.OrganizationAccountList;
import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.ActiveNotification;
import net.dorrilin.common.model.AlertTrigger;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.Predicate;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UI to display a directory
 */
public class Directory extends PLRecyclerViewActivity implements SearchView.OnQueryTextListener,
        MenuItem.OnActionExpandListener {

    /**
     * Static, so it holds the foreground state of whichever Directory instance last resumed or
     * paused: true after onResume, false after onPause.
     */
    public static boolean isOnScreen;
    private DirectoryAdapter adapter;
    /**
     * Null until directoryLoaded runs. onCreateOptionsMenu and onQueryTextChange check it, and
     * organizationsLoaded and onItemSelected read from it.
     */
    private net.dorrilin.common.model.Directory directory;
    /**
     * Comes from the "extraID" intent extra. A value of 0 means the extra was missing, and
     * onCreate stops there.
     */
    private int directoryID;
    private DirectoryChangedReceiver mBroadcastReceiver;
    /**
     * Holds at most one search in flight. Each new query and onDestroy cancel it.
     */
    private DirectorySearchTask searchTask;
    /**
     * Debounce timer for the search. It is replaced on each keystroke that passes the checks in
     * onQueryTextChange.
     */
    private Timer searchTimer;
    /**
     * Holds only the organizations that appear in this directory. organizationsLoaded replaces the
     * whole list rather than changing it, because DirectorySearchTask reads it on a background
     * thread.
     */
    private List<Organization> orgs = new ArrayList<>();

    /**
     * Runs once loadDirectory has produced the model. The org request uses the tag "Directory",
     * which is the same tag onDestroy passes to cancelOrgLoadedCallback.
     */
    @Override
    protected void directoryLoaded(net.dorrilin.common.model.Directory directory) {
        this.directory = directory;
        Organization.loadOrganizationsWithCompletion("Directory", this);
        // if directory is null options will be related to orgs, not directory accounts
        invalidateOptionsMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class is set up before any early return below, so the activity is fully created
        // even when the id is missing.
        super.onCreate(savedInstanceState);
        directoryID = getIntent().getIntExtra("extraID", 0);
        // With no id, the method logs and returns before the adapter, the load and the receiver
        // are set up.
        if (directoryID == 0) {
            PLLog.error("directory id can not be 0");
            return;
        }
        adapter = new DirectoryAdapter();
        setAdapter(adapter);
        try {
            JSONObject directoryInfo = null;
            JSONObject directoryInfoJSON = SettingsManager.getJsonObject(Setting.DirectoryInfo);
            if (directoryInfoJSON != null) {
                // A directory with no entry here is loaded like one with multiple orgs.
                directoryInfo = directoryInfoJSON.optJSONObject(String.valueOf(directoryID));
            }
            // optBoolean defaults to true, so only an explicit "hasMultipleOrgs": false forwards
            // to another screen. Example: {"hasMultipleOrgs": false, "type": "ORG", "orgID": 7}
            // opens OrganizationInfo for org 7, while a missing flag loads the full directory.
            if (directoryInfo != null && !directoryInfo.optBoolean("hasMultipleOrgs", true)) {
                // getString and getInt throw JSONException if "type" or "orgID" is absent, and the
                // catch below handles it. Any type other than "ORG" opens the account list.
                if ("ORG".equals(directoryInfo.getString("type"))) {
                    Intent openOrgInfoIntent = new Intent(this, OrganizationInfo.class);
                    openOrgInfoIntent.putExtra("orgID", directoryInfo.getInt("orgID"));
                    openOrgInfoIntent.putExtra("title", getTitle());
                    openOrgInfoIntent.putExtra("directoryID", directoryID);
                    startActivity(openOrgInfoIntent);
                } else {
                    Intent openAccountListIntent = new Intent(this, OrganizationAccountList.class);
                    openAccountListIntent.putExtra("orgID", directoryInfo.getInt("orgID"));
                    openAccountListIntent.putExtra("directoryID", directoryID);
                    openAccountListIntent.putExtra("title", getTitle());

                    startActivity(openAccountListIntent);
                }
                // Finishing keeps this activity off the back stack behind the screen it forwarded
                // to.
                finish();
            } else {
                // The receiver is registered only on this path, so only a directory that is
                // actually shown reloads on "ORGS_UPDATED".
                showLoading(true);
                loadDirectory(directoryID);
                mBroadcastReceiver = new DirectoryChangedReceiver();
                PLUtil.registerReceiver(mBroadcastReceiver, "ORGS_UPDATED");
            }
        } catch (JSONException e) {
            // A JSON error is only logged. The activity stays open, and no directory load has been
            // started.
            PLLog.printStackTrace(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // menu_directory is inflated only after directoryLoaded has set the model and invalidated
        // the menu. Before that, findItem returns null and no search listeners are attached.
        if (directory != null) {
            getMenuInflater().inflate(R.menu.menu_directory, menu);
        }
        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        if (searchItem != null) {
            searchItem.setOnActionExpandListener(this);
            SearchView searchView = (SearchView) searchItem.getActionView();
            searchView.setOnQueryTextListener(this);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // The org callback, receiver, pending debounce timer and running search are each stopped
        // before super.onDestroy. This keeps late results from reaching this activity's adapter.
        Organization.cancelOrgLoadedCallback("Directory");
        PLUtil.unregisterReceiver(mBroadcastReceiver);
        if (searchTimer != null) {
            searchTimer.cancel();
        }
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onItemSelected(final RecyclerView rv, RecyclerView.ViewHolder clickedViewHolder, int position, long id) {
        // ORG and ORG_STATUS rows both carry an Organization. Org directories open
        // OrganizationInfo with the whole org object, and other directories open the account list
        // by id, titled with the org name. ACCOUNT rows open AccountInfo, where optInt gives 0 if
        // "accountID" is missing. HEADER, ALL_STATUS and TEXT rows do nothing when clicked.
        DirectoryRow row = ((DirectoryAdapter) rv.getAdapter()).getRow(position);
        switch (row.type) {
            case ORG:
            case ORG_STATUS:
                Organization organization = row.getOrg();
                if (directory.isOrgDirectory()) {
                    Intent intent = new Intent(this, OrganizationInfo.class);
                    intent.putExtra("org", organization);
                    intent.putExtra("directoryID", directoryID);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, OrganizationAccountList.class);
                    intent.putExtra("orgID", organization.getId());
                    intent.putExtra("directoryID", directoryID);
                    intent.putExtra("title", organization.getName());
                    startActivity(intent);
                }
                break;
            case ACCOUNT:
                Intent intent = new Intent(this, AccountInfo.class);
                JSONObject account = row.getAccountObj();
                intent.putExtra("accountID", account.optInt("accountID"));
                intent.putExtra("inDirectory", true);
                startActivity(intent);
                break;
        }
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
        // Collapsing the search restores the unfiltered rows and hides any loading indicator a
        // search left showing.
        adapter.resetFilter();
        showLoading(false);
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem menuItem) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        switch (mi.getItemId()) {
            case R.id.menu_refresh:
                // Passing true also clears the stored update time for the schools resource, not
                // only the one for this directory.
                reloadDirectory(true);
                return true;

            default:
                return super.onOptionsItemSelected(mi);
        }
    }

    @Override
    protected void onPause() {
        isOnScreen = false;
        super.onPause();
    }

    @Override
    public boolean onQueryTextChange(final String query) {
        PLLog.debug("onQueryTextChange: " + query);

        // Each keystroke cancels the pending timer and any running search, so only the latest
        // query can deliver results. Example: typing "a", "ab", "abc" quickly schedules three
        // timers, but only the "abc" timer fires, 500 ms after the last key.
        if (searchTimer != null) {
            searchTimer.cancel();
        }

        if (PLUtil.asyncTaskIsRunning(searchTask)) {
            searchTask.cancel(true);
        }

        // A query that fails validateString, or any query typed before the directory is loaded,
        // shows the unfiltered list again.
        if (directory == null || !PLUtil.validateString(query)) {
            adapter.resetFilter(); // restore the unfiltered list
        } else {
            // debounce typing before starting a search
            searchTimer = new Timer();
            // TimerTask runs on the Timer's own thread. runOnUiThread moves the creation and start
            // of the AsyncTask onto the main thread, where its onPreExecute updates the adapter.
            searchTimer.schedule(new TimerTask() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            searchTask = new DirectorySearchTask(query);
                            PLUtil.executePooledAsyncTask(searchTask);
                        }
                    });
                }
            }, 500);
        }

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Searching is driven only by text changes. Submitting just consumes the event.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnScreen = true;
    }

    /**
     * Rows come from the directory's org groups, using only org ids that match a loaded
     * organization. The final order is: the status section at the top, then the "My" section, then
     * each group in directory order.
     */
    @Override
    public void organizationsLoaded(final List<Organization> orgs) {
        // Rebuilt on every load into a new list that replaces the old one when full, since a search
        // may be filtering it on another thread; it holds only orgs that appear in this directory.
        List<Organization> directoryOrgs = new ArrayList<>();
        List<DirectoryRow> rows = new ArrayList<>();

        // Indexes the loaded organizations by id. If two share an id, the later one wins.
        Map<Integer, Organization> orgsMap = new HashMap<>();
        if (orgs != null) {
            for (Organization org : orgs) {
                orgsMap.put(org.getId(), org);
            }
        }

        // The user's own org ids. Matching orgs are taken out of their groups and collected into
        // one section.
        Set<Integer> myOrgIDs = SettingsManager.getIntegerSet(Setting.MyOrgs);
        Set<Integer> addedOrgIDs = new HashSet<>();
        List<Organization> myOrgs = new ArrayList<>();

        JSONArray groups;
        groups = directory.getOrgGroups();

        // Starts as an empty string, so the first org with a valid status name sets the name,
        // description and start time that an all-status row would show.
        String statusName = "";
        String statusDescription = null;
        String statusStartTime = null;
        boolean allSameStatus = true;
        List<Organization> orgsWithStatus = new ArrayList<>();

        int matchedOrganizations = 0;
        try {
            // Ids with no loaded organization are skipped and are not counted in
            // matchedOrganizations.
            for (int groupIndex = 0; groupIndex < groups.length(); groupIndex++) {
                List<Organization> groupOrgs = new ArrayList<>();

                JSONObject group = groups.getJSONObject(groupIndex);
                JSONArray organizationIDs = group.optJSONArray("organizationIDs");
                for (int orgIndex = 0; orgIndex < organizationIDs.length(); orgIndex++) {

                    int orgID = organizationIDs.getInt(orgIndex);
                    final Organization org = orgsMap.get(orgID);
                    if (org != null) {
                        matchedOrganizations++;
                        // A My Org listed in several groups is added once, because addedOrgIDs
                        // records it. A group holding only My Orgs gets no header of its own,
                        // because of the isEmpty check below.
                        if (myOrgIDs.contains(orgID)) {
                            if (!addedOrgIDs.contains(orgID)) {
                                // make sure we keep a single copy of each "My Org"
                                myOrgs.add(org);
                                addedOrgIDs.add(orgID);
                                directoryOrgs.add(org);
                            }
                        } else {
                            groupOrgs.add(org);
                            directoryOrgs.add(org);
                        }

                        // Any org whose status name differs from the first one sets allSameStatus
                        // to false. An org listed in several groups is counted again in both
                        // orgsWithStatus and matchedOrganizations.
                        if (PLUtil.validateString(org.getStatusName())) {
                            if (!PLUtil.validateString(statusName)) {
                                statusName = org.getStatusName();
                                statusDescription = org.getStatusDescription();
                                statusStartTime = org.getStatusStartTime();
                            }
                            if (!statusName.equals(org.getStatusName())) {
                                allSameStatus = false;
                            }
                            orgsWithStatus.add(org);
                        }
                    }
                }
                // Groups are skipped when none of their orgs were loaded or all of them went to
                // the My section.
                if (!groupOrgs.isEmpty()) {
                    rows.add(DirectoryRow.headerRow(group.getString("name")));
                    rows.addAll(DirectoryRow.orgRows(groupOrgs));
                }
            }
            //making sure the order of the rows are correct
            if (!myOrgs.isEmpty()) {
                // Inserting the org rows at index 0 and then the header at index 0 puts the header
                // above them.
                rows.addAll(0, DirectoryRow.orgRows(myOrgs));
                rows.add(0, DirectoryRow.headerRow(getString(R.string.My_placeholder, PLUtil.getOrgLabel(true))));
            }

            if (!orgsWithStatus.isEmpty()) {
                List<DirectoryRow> statusOrgRows = new ArrayList<>();
                // if every loaded org has the same status show a single status row,
                // otherwise show the list of orgs with a status
                if (orgsWithStatus.size() >= matchedOrganizations && allSameStatus) {
                    rows.add(0, DirectoryRow.allStatusRow(statusName, statusDescription, statusStartTime));
                } else {
                    for (Organization org : orgsWithStatus) {
                        statusOrgRows.add(DirectoryRow.orgStatusRow(org));
                    }
                    rows.addAll(0, statusOrgRows);
                    rows.add(0, DirectoryRow.headerRow(getString(R.string.Organization_Status, PLUtil.getOrgLabel(false))));
                }
            }
        } catch (JSONException e) {
            // Rows built before the error are still shown below.
            PLLog.printStackTrace(e);
        }

        // The new list replaces the old one in a single assignment, and then the adapter gets the
        // rows and the loading indicator is hidden.
        this.orgs = directoryOrgs;
        adapter.setRows(rows);
        showLoading(false);

        // Once statuses are displayed, active notifications of the org-status-change type are
        // deleted.
        ActiveNotification.deleteNotificationsWithType(AlertTrigger.AlertType.OrgStatusChange);
    }

    /**
     * The refresh menu passes true. The broadcast receiver passes false, so it clears only this
     * directory's stored update time before reloading.
     */
    private void reloadDirectory(boolean clearSchools) {
        if (clearSchools)
            PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.SCHOOLS);
        PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.DIRECTORY, directoryID);
        showLoading(true);
        loadDirectory(directoryID);
    }

    @Override
    public void showLoading(boolean doShow) {
        // The adapter is null when onCreate returned early. The second argument is true only when
        // rows are already on screen.
        super.showLoading(doShow, adapter != null && adapter.getItemCount() > 0);
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "Directory";
    }

    /**
     * onCreateViewHolder turns a view type back into a constant with values()[viewType], so the
     * order of these constants matters for that lookup.
     */
    private enum DirectoryRowType {
        HEADER,
        ORG,
        ALL_STATUS,
        ORG_STATUS,
        ACCOUNT,
        TEXT
    }

    private class DirectoryAdapter extends FilterableRecyclerViewAdapter<DirectoryRow, DirectoryViewHolder> {

        public DirectoryAdapter() {
            super();
        }

        @Override
        public boolean isHeaderRow(DirectoryRow row) {
            // Header rows are the only ones the adapter treats as headers.
            return row.type == DirectoryRowType.HEADER;
        }

        @Override
        public void onBindViewHolder(final DirectoryViewHolder holder, int position) {
            // Each branch touches only the views that DirectoryViewHolder sets up for that row
            // type.
            DirectoryRow row = getRow(position);
            if (row.type == DirectoryRowType.HEADER) {
                holder.line1.setText(row.getHeader());
            } else if (row.type == DirectoryRowType.TEXT) {
                holder.line1.setText(row.getText());
            } else if (row.type == DirectoryRowType.ALL_STATUS) {
                AllStatusRow allStatusRow = row.getAllStatusRow();

                // The all-status row passes the shared status name, description and start time,
                // with the last argument set to true.
                holder.line1.setText(
                        Organization.getStatusText(allStatusRow.status, allStatusRow.statusDescription,
                                allStatusRow.statusStartTime, true));
            } else if (row.type == DirectoryRowType.ORG_STATUS || row.type == DirectoryRowType.ORG) {
                Organization org = row.getOrg();
                holder.line1.setText(org.getName());

                if (row.type == DirectoryRowType.ORG_STATUS) {
                    // Only ORG_STATUS rows fill line2. ORG rows are built without a line2 view.
                    holder.line2.setText(Organization.getStatusText(org.getStatusName()));
                }

                String img = org.getThumbnail();
                // The holder's default drawable shows until the thumbnail loads, and also when the
                // URL fails.
                holder.imageView.setImageUrl(img, NetworkUtil.getInstance().getImageLoader());
            } else if (row.type == DirectoryRowType.ACCOUNT) {
                JSONObject obj = row.getAccountObj();
                holder.line1.setText(obj.optString("sortName"));
                String directoryTitle;
                // optString returns "" for missing keys. Example: title "Principal" with orgName
                // "North" gives "Principal (North)". With no title, it gives "North". If both are
                // empty, line2 is hidden.
                if (PLUtil.validateString(obj.optString("title"))) {
                    directoryTitle = obj.optString("title") + " (" + obj.optString("orgName") + ")";
                } else {
                    directoryTitle = obj.optString("orgName");
                }
                if (directoryTitle.length() > 0) {
                    holder.line2.setVisibility(View.VISIBLE);
                    holder.line2.setText(directoryTitle);
                } else {
                    holder.line2.setVisibility(View.GONE);
                }

                String img = obj.optString("thumbnail");
                holder.imageView.setImageUrl(img, NetworkUtil.getInstance().getImageLoader());
            }
        }

        @Override
        public DirectoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Converts the view type back to the row type, then picks a layout. ORG_STATUS and
            // ACCOUNT share the two-line layout.
            DirectoryRowType type = DirectoryRowType.values()[viewType];

            View v;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            switch (type) {
                case ORG_STATUS:
                case ACCOUNT:
                    v = inflater.inflate(R.layout.new_list_row_twoline_leftimage_nopad, parent, false);
                    break;
                case ORG:
                    v = inflater.inflate(R.layout.new_list_row_oneline_leftimage_nopad, parent, false);
                    break;
                case HEADER:
                    v = inflater.inflate(R.layout.new_list_header, parent, false);
                    break;
                case ALL_STATUS:
                case TEXT:
                    v = inflater.inflate(R.layout.new_list_row_wrap, parent, false);
                    break;
                // Each of the six current constants is handled above, so this branch runs only if
                // a new type is added without a layout.
                default:
                    PLLog.error("Unexpected row type: " + type);
                    return null;
            }

            // The type is passed so the holder knows which child views exist in the inflated
            // layout.
            return new DirectoryViewHolder(v, type);
        }

        @Override
        protected void onFilterUpdated() {
            showLoading(isCurrentlyFiltering());
        }
    }

    private class DirectoryChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared ignoring case. The reload keeps the schools resource's stored
            // update time.
            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("ORGS_UPDATED")) {
                reloadDirectory(false);
            }
        }
    }

    /**
     * Each accessor returns data cast for its row type, and null for any other type. Callers check
     * the type before calling one.
     */
    private static class DirectoryRow extends RecyclerViewRow<DirectoryRowType> {
        protected DirectoryRow(DirectoryRowType type, Object data) {
            super(type, data);
        }

        public JSONObject getAccountObj() {
            if (type == DirectoryRowType.ACCOUNT) {
                return (JSONObject) data;
            }
            return null;
        }

        public AllStatusRow getAllStatusRow() {
            if (type == DirectoryRowType.ALL_STATUS) {
                return (AllStatusRow) data;
            }
            return null;
        }

        public CharSequence getHeader() {
            if (type == DirectoryRowType.HEADER) {
                return (CharSequence) data;
            }
            return null;
        }

        public Organization getOrg() {
            if (type == DirectoryRowType.ORG || type == DirectoryRowType.ORG_STATUS) {
                return (Organization) data;
            }
            return null;
        }

        public CharSequence getText() {
            if (type == DirectoryRowType.TEXT) {
                return (CharSequence) data;
            }
            return null;
        }

        public static DirectoryRow accountRow(JSONObject account) {
            return new DirectoryRow(DirectoryRowType.ACCOUNT, account);
        }

        public static DirectoryRow allStatusRow(String status, String statusDescription, String statusStartTime) {
            return new DirectoryRow(DirectoryRowType.ALL_STATUS,
                    new AllStatusRow(status, statusDescription, statusStartTime));
        }

        public static DirectoryRow headerRow(CharSequence title) {
            return new DirectoryRow(DirectoryRowType.HEADER, title);
        }

        public static DirectoryRow orgRow(Organization org) {
            return new DirectoryRow(DirectoryRowType.ORG, org);
        }

        /**
         * Keeps the input order, which is the order the rows appear in.
         */
        public static List<DirectoryRow> orgRows(List<Organization> orgs) {
            List<DirectoryRow> list = new ArrayList<>();
            for (Organization org : orgs) {
                list.add(orgRow(org));
            }
            return list;
        }

        public static DirectoryRow orgStatusRow(Organization org) {
            return new DirectoryRow(DirectoryRowType.ORG_STATUS, org);
        }

        public static DirectoryRow textRow(CharSequence text) {
            return new DirectoryRow(DirectoryRowType.TEXT, text);
        }
    }

    /**
     * Progress and Result are both row lists. Progress carries an interim list while the account
     * request is pending, and Result carries the final list.
     */
    private class DirectorySearchTask extends AsyncTask<Void, List<DirectoryRow>, List<DirectoryRow>> {

        final String constraint;

        /**
         * The query is lowercased and then trimmed. Example: "  Ab " becomes "ab". The length
         * check in doInBackground therefore counts the trimmed text.
         */
        DirectorySearchTask(String constraint) {
            constraint = constraint.toLowerCase();
            this.constraint = constraint.trim();
        }

        @Override
        protected List<DirectoryRow> doInBackground(Void... params) {

            PLLog.debug("Initiating search for \"" + constraint + "\".");

            List<DirectoryRow> rows = new ArrayList<>();
            List<Organization> results =
                    PLUtil.filter(orgs, new Predicate<Organization>() {
                        @Override
                        public boolean apply(Organization organization) {
                            return organization.getName().toLowerCase().contains(constraint);
                        }
                    });
            // the sorted list mixes section titles (String) and organizations
            for (Object obj : Organization.getSortedOrgListFromOrgs(results)) {
                if (obj instanceof String) {
                    rows.add(DirectoryRow.headerRow((String) obj));
                } else if (obj instanceof Organization) {
                    rows.add(DirectoryRow.orgRow((Organization) obj));
                }
            }

            // A query under 2 characters after trimming skips the account search. Example: "a"
            // shows any org matches followed by a prompt for more characters.
            if (constraint.length() < 2) {
                rows.add(DirectoryRow.headerRow(getString(R.string.search_results)));

                rows.add(DirectoryRow.textRow(getString(R.string.Please_enter_at_least_2_characters)));
            } else {
                // Temporarily include organization matches with results
                List<DirectoryRow> tempRows = PLUtil.newArrayList(rows);
                tempRows.add(DirectoryRow.headerRow(getString(R.string.search_results)));
                tempRows.add(DirectoryRow.textRow(getString(R.string.searching_accounts)));
                publishProgress(tempRows);

                // getOrNull blocks this background thread until the request ends. It returns null
                // when the request failed or was cancelled.
                JSONObject response = net.dorrilin.common.Api.DirectorySearchAccounts(constraint, directory,
                        new VolleyFuture()).getOrNull();
                if (response != null) {
                    JSONArray groupsArr = response.optJSONArray("roleGroups");
                    // If "roleGroups" fails validateJsonArray, a "no results" section is shown.
                    if (!PLUtil.validateJsonArray(groupsArr)) {
                        rows.add(DirectoryRow.headerRow(getString(R.string.search_results)));

                        rows.add(DirectoryRow.textRow(getString(R.string.no_results)));
                    } else {
                        // Each role group adds a header named by "roleName", followed by one row
                        // per account. Entries that are not objects are skipped.
                        for (int x = 0; x < groupsArr.length(); x++) {
                            JSONObject group = groupsArr.optJSONObject(x);
                            if (group == null) continue;

                            rows.add(DirectoryRow.headerRow(group.optString("roleName")));
                            JSONArray accs = group.optJSONArray("accounts");
                            if (PLUtil.validateJsonArray(accs)) {
                                for (int i = 0; i < accs.length(); i++) {
                                    rows.add(DirectoryRow.accountRow(accs.optJSONObject(i)));
                                }
                            }
                        }
                    }

                    // A positive "nextPage" means more accounts matched. Only this first page is
                    // listed, followed by a note.
                    if (response.optInt("nextPage") > 0) {
                        rows.add(DirectoryRow.textRow(getString(R.string.more_matches)));
                    }
                } else {
                    // Without a response, the result holds only the org matches.
                    PLLog.debug("Search for \"" + constraint + "\" cancelled or failed.");
                }
            }

            return rows;
        }

        @Override
        protected void onCancelled(List<DirectoryRow> directoryRows) {
            super.onCancelled(directoryRows);
            PLLog.debug("Search for \"" + constraint + "\" cancelled.");
        }

        @Override
        protected void onPostExecute(List<DirectoryRow> rows) {
            super.onPostExecute(rows);
            PLLog.debug("Results for \"" + constraint + "\" received.");
            // This runs on the main thread and replaces the interim rows with the final list for
            // this constraint.
            adapter.setFilterResults(constraint, rows);
        }

        @Override
        protected void onPreExecute() {
            adapter.setCurrentlyFiltering(true);
            adapter.onFilterUpdated();
        }

        @Override
        @SafeVarargs
        protected final void onProgressUpdate(List<DirectoryRow>... progress) {
            super.onProgressUpdate(progress);
            adapter.setFilterResults(constraint, progress[0], true);
        }
    }

    /**
     * Which fields are set depends on the row type. imageView and line2 stay null for header,
     * all-status and text rows, and line2 also stays null for ORG rows.
     */
    private class DirectoryViewHolder extends PLHeaderItemRecyclerViewHolder<DirectoryRow> {

        public TextView line1;
        public TextView line2;
        public NetworkImageView imageView;

        public DirectoryViewHolder(View root, DirectoryRowType type) {
            super(root);
            switch (type) {
                case ORG:
                    imageView = (NetworkImageView) root.findViewById(R.id.image);
                    imageView.setDefaultImageResId(R.drawable.organization_default);
                    imageView.setErrorImageResId(R.drawable.organization_default);

                    line1 = (TextView) root.findViewById(android.R.id.text1);
                    break;
                case ORG_STATUS:
                case ACCOUNT:
                    imageView = (NetworkImageView) root.findViewById(R.id.image);
                    imageView.setDefaultImageResId(type == DirectoryRowType.ORG_STATUS ?
                            R.drawable.organization_default : R.drawable.account_default
                    );
                    imageView.setErrorImageResId(type == DirectoryRowType.ORG_STATUS ?
                            R.drawable.organization_default : R.drawable.account_default
                    );

                    line1 = (TextView) root.findViewById(android.R.id.text1);
                    line2 = (TextView) root.findViewById(android.R.id.text2);
                    break;
                case HEADER:
                case ALL_STATUS:
                case TEXT:
                    // For these types, the inflated root is itself the TextView.
                    line1 = (TextView) root;
                    break;
            }
        }

        @Override
        protected PLRecyclerViewAdapter<DirectoryRow, ?> getAdapter() {
            // Returns this activity's own adapter, cast to the directory adapter type.
            return (DirectoryAdapter) Directory.this.getAdapter();
        }

        @Override
        protected boolean rowIsHeader(DirectoryRow row) {
            // Uses the same header test as DirectoryAdapter.isHeaderRow.
            return row.type == DirectoryRowType.HEADER;
        }
    }

}
