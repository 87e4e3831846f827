/*
 * Lets the user pick one link of the kind given by the "type" intent extra and returns that link's
 * id as the activity result code. The first screen lists recently chosen links and then
 * organizations under headers. Picking an organization swaps in a second adapter with that
 * organization's links, and back swaps the first list in again. Both loads run as AsyncTasks
 * started only after organizations are loaded. Each task fetches from the API when its resource is
 * stale and reads the settings or local database otherwise. backgroundTask always refers to the
 * task in flight so onDestroy can cancel it.
 */
package net.dorrilin.ardsleyschools;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Link;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class SportsPageSelector extends PLRecyclerViewActivity {
    /**
     * onCreateViewHolder maps the RecyclerView view type back to one of these constants by
     * ordinal, so each row kind has its own layout.
     */
    private enum RowType {
        HEADER, LINK, ORGANIZATION
    }

    /**
     * Holds the first-level list. It is kept so onBackPressed can return to it and onItemSelected
     * can read rows from it. It stays null until LoadOrganizationInfo has finished building.
     */
    private OrganizationListAdapter organizations;
    /**
     * This is the running load task, or null once its onPostExecute has run.
     */
    private AsyncTask backgroundTask;
    /**
     * Built in onCreate from mType plus "_orgs" and "_recent". They hold the cached organization
     * ids and the ids of recently chosen links for this type.
     */
    private Setting mTypeSetting, mTypeRecentSetting;
    private String mType;

    /**
     * Builds the first-level rows on a background thread: a "recently viewed" header with its
     * links, then the headers and organizations from DatabaseUtil.
     */
    private class LoadOrganizationInfo extends AsyncTask<Void, Void, OrganizationListAdapter> {
        @Override
        protected OrganizationListAdapter doInBackground(Void... unused) {
            List<Integer> orgIDs;

            // When the org list is stale, it blocks on a VolleyFuture for the ids, stores them and
            // marks the time. If get() throws, the cached ids are used and no time is recorded, so
            // the next load asks the API again.
            if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.LINKS, "orgs", mType)) {
                orgIDs = new ArrayList<>();

                try {
                    JSONArray data = Api.OrganizationsWithLinks(mType, new VolleyFuture<JSONArray>()).get();

                    for (int i = 0; i < data.length(); i++) {
                        // optInt yields 0 for an entry that isn't a number.
                        orgIDs.add(data.optInt(i));
                    }

                    SettingsManager.setIntegerList(mTypeSetting, orgIDs);
                    PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.LINKS, "orgs", mType);
                } catch (InterruptedException | ExecutionException ignored) {
                    orgIDs = SettingsManager.getIntegerList(mTypeSetting);
                }
            } else {
                orgIDs = SettingsManager.getIntegerList(mTypeSetting);
            }

            List<RecyclerViewRow<RowType>> rows = new ArrayList<>();
            // This list is ordered and is also read by the comparator below, so it must be final.
            final List<Integer> recent = SettingsManager.getIntegerList(mTypeRecentSetting);

            if (!recent.isEmpty()) {
                List<Link> recentLinks = DatabaseUtil.queryByIntegerIDs(Link.class, recent);

                if (PLUtil.validateCollection(recentLinks)) {
                    // Query order is not the recent order, so links are sorted by where their id
                    // sits in the recent list. For example, with recent [7, 3] and query results
                    // [3, 7], the sort gives 7 then 3.
                    Collections.sort(recentLinks, new Comparator<Link>() {
                        @Override
                        public int compare(Link left, Link right) {
                            return Integer.valueOf(recent.indexOf(left.getId())).compareTo(recent.indexOf(right.getId()));
                        }
                    });

                    rows.add(RecyclerViewRow.wrap(RowType.HEADER, (getString(R.string.recently_viewed))));
                    rows.addAll(RecyclerViewRow.wrapList(RowType.LINK, recentLinks));
                }
            }

            // The returned list mixes CharSequence headers with Organization objects. Anything of
            // another type is skipped.
            for (Object obj : DatabaseUtil.getSortedOrganizationsWithIDs(orgIDs)) {
                if (obj instanceof CharSequence) {
                    rows.add(RecyclerViewRow.wrap(RowType.HEADER, obj));
                } else if (obj instanceof Organization) {
                    rows.add(RecyclerViewRow.wrap(RowType.ORGANIZATION, obj));
                }
            }

            // Also stores the adapter in the field, because onBackPressed and onItemSelected need
            // it after the link list replaces it.
            return (organizations = new OrganizationListAdapter(rows));
        }

        @Override
        protected void onPostExecute(OrganizationListAdapter result) {
            backgroundTask = null;
            setAdapter(result);
            showLoading(false);
        }
    }

    /**
     * Loads the links of one organization, passed as the single argument, into a flat list.
     */
    private class LoadSourceInfo extends AsyncTask<Integer, Void, SourceListAdapter> {
        @Override
        protected void onPreExecute() {
            showLoading(true);
        }

        @Override
        protected SourceListAdapter doInBackground(Integer... args) {
            // Caches the Organization per JSON orgID, so many links of the same organization cost
            // one database query. For example, ten links of org 5 cost one queryForId.
            final SparseArray<Organization> cachedOrgs = new SparseArray<>();
            final int orgID = args[0];

            // Runs in one database transaction, so all createOrUpdate calls for this fetch are
            // grouped together.
            return DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<SourceListAdapter>() {
                @Override
                public SourceListAdapter databaseTransaction(Data db) throws SQLException {
                    List<Link> data = new ArrayList<>();

                    // The staleness key combines the type with the organization id, so each
                    // organization's links age on their own.
                    if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.LINKS, mType, orgID)) {
                        try {
                            JSONArray apiData = Api.LinksGet(mType.toUpperCase(), orgID, new VolleyFuture<JSONArray>()).get();

                            for (int i = 0; i < apiData.length(); i++) {
                                JSONObject link = apiData.optJSONObject(i);
                                // Each link's organization comes from its own "orgID" field, not
                                // from the id that was selected.
                                int id = link.optInt("orgID");
                                Organization org = cachedOrgs.get(id);

                                if (org == null) {
                                    org = db.getOrganizations().queryForId(id);
                                    cachedOrgs.put(id, org);
                                }

                                Link newLink = Link.fromJson(link, org);

                                // Entries that Link.fromJson cannot turn into a Link are left out
                                // of both the list and the database.
                                if (newLink != null) {
                                    data.add(newLink);
                                    db.getLinks().createOrUpdate(newLink);
                                }
                            }

                            // If get() throws, no time is recorded and the cached links are shown.
                            PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.LINKS, mType, orgID);
                        } catch (InterruptedException | ExecutionException ignored) {
                            data = db.getLinks().queryBuilder().where().eq("organizationID", orgID).and().eq("type", mType)
                                    .query();
                        }
                    } else {
                        // If the data is fresh, the links come from the local table filtered by
                        // organization id and type.
                        data = db.getLinks().queryBuilder().where().eq("organizationID", orgID).and().eq("type", mType)
                                .query();
                    }

                    return new SourceListAdapter(data);
                }
            });
        }

        @Override
        protected void onPostExecute(SourceListAdapter result) {
            backgroundTask = null;
            setAdapter(result);
            showLoading(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result code defaults to 0. Later it is replaced with the chosen link's id, which the
        // caller reads as the result code.
        setResult(0);

        mType = getIntent().getStringExtra("type");
        mTypeSetting = Setting.fromKey(mType + "_orgs");
        mTypeRecentSetting = Setting.fromKey(mType + "_recent");

        // Registers under this key for the organizations-loaded callback, which starts
        // LoadOrganizationInfo. onDestroy cancels it under the same key.
        Organization.loadOrganizationsWithCompletion("SportsPageSelector", this);
    }

    @Override
    protected void onDestroy() {
        Organization.cancelOrgLoadedCallback("SportsPageSelector");

        if (backgroundTask != null) {
            // With cancel(false), a running doInBackground is allowed to finish, but AsyncTask
            // skips onPostExecute for a cancelled task.
            backgroundTask.cancel(false);
        }

        super.onDestroy();
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "SPORTSCORE".equals(mType) ? "Web View - Sports Score - Change" : "Web View - Sports Website - Change";
    }

    @Override
    public void onBackPressed() {
        // Back leaves the screen if the org list isn't built yet or is already showing. Otherwise
        // the link list is showing, and back returns to the org list without reloading it.
        if (organizations == null || organizations.equals(getAdapter())) {
            super.onBackPressed();
        } else {
            setAdapter(organizations);
        }
    }

    @Override
    public void onItemSelected(RecyclerView view, RecyclerView.ViewHolder viewHolder, int position, long id) {
        Link link = null;
        Organization org = null;

        // The adapter currently shown decides how the position is read. A header row sets neither
        // link nor org, so tapping it does nothing.
        if (view.getAdapter() instanceof OrganizationListAdapter) {
            RecyclerViewRow<RowType> row = organizations.getRow(position);

            switch (row.type) {
                case LINK: link = (Link)row.data; break;
                case ORGANIZATION: org = (Organization)row.data; break;
            }
        } else if (view.getAdapter() instanceof SourceListAdapter){
            link = ((SourceListAdapter)view.getAdapter()).getRow(position);
        }

        if (link != null) {
            // The link id becomes the result code and is added to the recent list before the
            // activity closes.
            setResult(link.getId());
            SettingsManager.addRecentInteger(mTypeRecentSetting, link.getId());
            finish();
        } else if (org != null) {
            // The task is stored before it starts, so onDestroy can cancel it while it is loading.
            backgroundTask = new LoadSourceInfo();
            PLUtil.executePooledAsyncTask(backgroundTask, org.getId());
        }
    }

    @Override
    public void organizationsLoaded(List<Organization> orgs) {
        // execute() returns the task itself, so it can be kept for cancelling.
        backgroundTask = new LoadOrganizationInfo().execute();
    }

    private class OrganizationListAdapter extends PLRecyclerViewAdapter<RecyclerViewRow<RowType>, OrganizationListAdapter.ViewHolder> {
        public OrganizationListAdapter(List<RecyclerViewRow<RowType>> data) {
            super(data);
        }

        /**
         * Which TextViews are set depends on the row kind. Header and organization layouts are a
         * bare TextView. The link layout is a two-line row with the platform text1 and text2 ids.
         */
        class ViewHolder extends PLRecyclerViewHolder {
            final RowType rowType;
            TextView text1;
            TextView text2;

            ViewHolder(View view, RowType rowType) {
                super(view);

                this.rowType = rowType;

                switch (rowType) {
                    case HEADER: text1 = (TextView)view; break;
                    case LINK: text1 = (TextView)view.findViewById(android.R.id.text1);
                        text2 = (TextView)view.findViewById(android.R.id.text2); break;
                    case ORGANIZATION: text1 = (TextView)view;
                }
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            RowType type = PLUtil.enumFromOrdinal(viewType, RowType.class);

            switch (type) {
                case HEADER: return new ViewHolder(inflater.inflate(R.layout.new_list_header, parent, false), type);
                case LINK: return new ViewHolder(inflater.inflate(R.layout.new_list_row_twoline, parent, false), type);
                case ORGANIZATION: return new ViewHolder(inflater.inflate(R.layout.new_list_row_oneline, parent, false), type);
            }

            // Returned only when the view type maps to none of the three row kinds.
            return null;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            RecyclerViewRow<RowType> row = getRow(position);

            switch (row.type) {
                case HEADER:
                    holder.text1.setText((CharSequence)row.data);
                break;
                case LINK:
                    Link link = (Link)row.data;
                    // A link row shows its organization's name above the link's own name, because
                    // recent links can come from different organizations.
                    holder.text1.setText(link.getOrganization().getName());
                    holder.text2.setText(link.getName());
                break;
                case ORGANIZATION:
                    Organization org = (Organization)row.data;
                    holder.text1.setText(org.getName());
                break;
            }
        }
    }

    /**
     * Shows one organization's links with a single line each: the link name.
     */
    private class SourceListAdapter extends PLRecyclerViewAdapter<Link, SourceListAdapter.ViewHolder> {
        public SourceListAdapter(List<Link> data) {
            super(data);
        }

        class ViewHolder extends PLRecyclerViewHolder {
            TextView text;

            ViewHolder(View view) {
                super(view);
                text = (TextView)view;
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new ViewHolder(inflater.inflate(R.layout.new_list_row_oneline, parent, false));

        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Link link = getRow(position);
            holder.text.setText(link.getName());
        }
    }
}
