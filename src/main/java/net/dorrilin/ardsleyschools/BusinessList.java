/*
 * Shows the businesses of one business type in a recycler view, with a category (tag) filter and a
 * live search over names and tags. onCreate takes businesses and tags from cached settings, or
 * fetches them from the API when missing or stale and caches the response. setBusinessListAdapter
 * builds the tag-filtered rows on a background runnable and swaps in a new adapter on the UI
 * thread. Each keystroke starts a SearchTask that shows its matches in a separate reusable
 * adapter; clearing the query or collapsing the search view restores the filtered list. The search
 * and categories menu items stay hidden until their data exists, and the network callbacks reveal
 * them once it arrives.
 */
package net.dorrilin.ardsleyschools;

import android.content.DialogInterface;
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

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessList extends PLRecyclerViewActivity implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {

    /**
     * Adapter for the tag-filtered list. It is replaced by a new instance each time
     * setBusinessListAdapter finishes, and is put back when a search is cleared or collapsed.
     */
    private BusinessListAdapter businessListAdapter;
    /**
     * Created once in onCreate; every SearchTask copies its results into this same instance
     * through setRows.
     */
    private BusinessListAdapter searchResultsAdapter;
    /**
     * Read from the "businessTypeID" intent extra (-1 when absent) and used as the key for every
     * cached setting, staleness check and API request here.
     */
    private int businessTypeID;

    private SearchView searchView;
    private MenuItem searchMenuItem;
    /**
     * The most recent search, kept so that a new or emptied query can cancel it.
     */
    private SearchTask searchTask;
    /**
     * Tag objects whose "name" fills the categories dialog; null until cached or fetched, which
     * keeps the categories item hidden.
     */
    private JSONArray tags;
    /**
     * Business objects that both the filtered list and the search read from; null until cached or
     * fetched, which keeps the search item hidden.
     */
    private JSONArray businesses;
    private MenuItem categoriesMenuItem;
    /**
     * Title without the tag suffix, used to rebuild the title and for the analytics title.
     */
    private String originalTitle;

    /**
     * The ordinal serves as the recycler view type, so getItemViewType and onCreateViewHolder
     * depend on this constant order; only BUSINESS rows are built in this class.
     */
    private enum BusinessRowType {
        HEADER, BUSINESS
    }

    @Override
    protected String getAnalyticsViewTitle() {
        // For example, an original title of "Shops" reports "Places - Shops".
        return "Places - " + originalTitle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the original title of the activity (minus any category suffix).
        CharSequence title = getTitle();
        // Must run before setSelectedTag or setTitleWithTag below, since both build the title from
        // this value.
        originalTitle = (title != null ? title.toString() : null);

        setEmptyText(R.string.No_businesses);

        businessTypeID = getIntent().getIntExtra("businessTypeID", -1);
        String overrideTag = getIntent().getStringExtra("overrideTag");
        // A non-empty "overrideTag" extra is stored as this type's selected tag, replacing the
        // saved one; otherwise the saved tag only sets the title.
        if (PLUtil.validateString(overrideTag)) {
            setSelectedTag(overrideTag);
        }
        else setTitleWithTag();

        businesses = SettingsManager.getJsonArrayV(Setting.BusinessesV, businessTypeID);
        // The cached array is used only when present and not stale; otherwise nothing is listed
        // until the fetch below returns.
        if (businesses != null && !PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.BUSINESSES, businessTypeID)) {
            setBusinessListAdapter();
        }
        else {
            // The menu may be created before or after this response arrives, so both sides check:
            // onCreateOptionsMenu hides search while businesses is null, and the response shows it
            // if the menu already exists.
            Api.BusinessesGet(businessTypeID, new VolleyListener<JSONObject>(this) {
                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    showError(getString(R.string.unable_to_retrieve, "businesses"));
                }

                @Override
                public void onResponse(JSONObject response) {
                    super.onResponse(response);
                    try {
                        businesses = response.getJSONArray("businesses");
                        SettingsManager.setJsonArrayV(Setting.BusinessesV, businessTypeID, businesses);
                        PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.BUSINESSES, businessTypeID);
                        if (searchMenuItem != null && hasBusinesses()) {
                            searchMenuItem.setVisible(true);
                        }
                        setBusinessListAdapter();
                    }
                    catch (JSONException ex) {
                        // A response with no "businesses" array goes through the same error path
                        // as a network failure and shows the unable-to-retrieve message.
                        onErrorResponse(new VolleyError(ex));
                    }
                }
            });
        }

        tags = SettingsManager.getJsonArrayV(Setting.BusinessesTagsV, businessTypeID);
        // Tags are cached and checked for staleness apart from businesses, with the extra "tags"
        // key. This listener overrides only onResponse, so when the fetch fails tags stays null
        // and the categories item stays hidden.
        if (tags == null || PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.BUSINESSES_TAGS, businessTypeID, "tags")) {
            Api.BusinessesTagsGet(businessTypeID, new VolleyListener<JSONArray>(this) {
                @Override
                public void onResponse(JSONArray response) {
                    super.onResponse(response);
                    tags = response;
                    SettingsManager.setJsonArrayV(Setting.BusinessesTagsV, businessTypeID, tags);
                    PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.BUSINESSES_TAGS, businessTypeID, "tags");
                    if (categoriesMenuItem != null && hasTags()) {
                        categoriesMenuItem.setVisible(true);
                    }
                }
            });
        }

        // Given its own empty ArrayList because setRows clears and refills this list in place.
        searchResultsAdapter = new BusinessListAdapter(new ArrayList<RecyclerViewRow<BusinessRowType>>());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        searchView = new SearchView(getActionBar().getThemedContext());
        searchView.setOnQueryTextListener(this);
        searchMenuItem = menu.add(
                Menu.NONE,
                R.id.menu_search,
                Menu.NONE,
                R.string.search)
                .setOnActionExpandListener(this)
                .setActionView(searchView);
        // COLLAPSE_ACTION_VIEW lets the search view fold back into an icon, which calls
        // onMenuItemActionCollapse to restore the filtered list.
        searchMenuItem
                .setIcon(R.drawable.ic_menu_search)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        if (!hasBusinesses()) {
            searchMenuItem.setVisible(false);
        }

        categoriesMenuItem = menu.add(Menu.NONE, R.id.menu_switch, Menu.NONE, getString(R.string.Categories));
        categoriesMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Shown later by the tags callback once the tags arrive.
        if (!hasTags()) {
            categoriesMenuItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the categories item is handled here; every item is still passed on to super.
        if (item.getItemId() == R.id.menu_switch) {
            showTagSelectionDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // A query of only spaces counts as empty. SearchTask rereads the query from the search
        // view itself, lowercased but not trimmed.
        String searchString = newText.trim();
        if (searchString.length() == 0) {
            // A cancelled AsyncTask skips onPostExecute, so a pending search cannot overwrite the
            // restored list.
            if (PLUtil.asyncTaskIsRunning(searchTask)) {
                searchTask.cancel(true);
            }
            setAdapter(businessListAdapter);
            showLoading(false);
            return true;
        }

        showLoading(true);
        if (PLUtil.asyncTaskIsRunning(searchTask)) {
            searchTask.cancel(true);
        }
        setEmptyText(R.string.No_results);
        // The assignment keeps the new task so that the next keystroke can cancel it.
        PLUtil.executePooledAsyncTask(searchTask = new SearchTask());
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Results already update on every change, so a submit only needs to be consumed.
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // The search adapter keeps its last rows; only the filtered adapter is shown again.
        setAdapter(businessListAdapter);
        showLoading(false);
        return true;
    }

    /**
     * Relies on tags being non-null, which holds because the categories item is only visible when
     * hasTags is true. A tag without a "name" throws, and the dialog is then not shown and the
     * error is only logged.
     */
    private void showTagSelectionDialog() {
        try {
            final List<String> tagNames = new ArrayList<>();
            // "All" comes first, so selectedIndex 0 means no filter and index i+1 maps to tags[i].
            tagNames.add(getString(R.string.All));
            for (int i = 0; i < tags.length(); i++) {
                tagNames.add(tags.getJSONObject(i).getString("name"));
            }

            PLUtil.getAlertDialogBuilder(this)
                    .setTitle(R.string.Category)
                    .setItems(tagNames.toArray(new String[tagNames.size()]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int selectedIndex) {
                            String currentTag = getSelectedTag();
                            String newTag = tagNames.get(selectedIndex);
                            // Picking "All" when no tag is stored still goes on: currentTag is
                            // null, so "" is saved again and the list is rebuilt.
                            if (currentTag != null && currentTag.equals(newTag)) {
                                return; // Same tag was selected.
                            }
                            setSelectedTag(newTag);
                            // Without businesses (not loaded yet, or their fetch failed) there is
                            // nothing to filter; the tag applies once they arrive.
                            if (hasBusinesses()) {
                                setBusinessListAdapter();
                            }
                        }
                    }).show();
        }
        catch (JSONException ex) {
            PLLog.printStackTrace(ex);
        }
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
        // Takes the adapter from the clicked recycler view, so clicks work for both the filtered
        // and the search adapter.
        BusinessListAdapter adapter = (BusinessListAdapter) parent.getAdapter();
        RecyclerViewRow<BusinessRowType> row = adapter.getRow(position);

        if (row.type == BusinessRowType.BUSINESS) {
            JSONObject thisBusiness = (JSONObject) row.data;
            Intent intent = new Intent(this, OrganizationInfo.class);
            intent.putExtra("isBusiness", true);
            // optInt gives 0 when "businessID" is missing.
            intent.putExtra("orgID", thisBusiness.optInt("businessID"));

            Organization org = new Organization(thisBusiness);
            // The image is set on the Organization only when imageURL passes validateString.
            if (PLUtil.validateString(thisBusiness.optString("imageURL"))) {
                org.setImage(thisBusiness.optString("imageURL"));
            }
            intent.putExtra("org", org);
            intent.putExtra("title", getString(R.string.Business_Info));
            startActivity(intent);
        }
    }

    private String getSelectedTag() {
        // Stored per business type with a default of ""; a value that fails validateString is
        // returned as null, meaning no filter.
        String tag = SettingsManager.getStringV(Setting.BusinessTagV, businessTypeID, "");
        return PLUtil.validateString(tag) ? tag : null;
    }

    private void setSelectedTag(String tag) {
        // Save the tag as the empty string if "All" was selected, so that it's treated as nothing.
        if (getString(R.string.All).equals(tag)) {
            tag = "";
        }
        // The title is rebuilt after saving because setTitleWithTag reads the tag back from
        // settings.
        SettingsManager.setStringV(Setting.BusinessTagV, businessTypeID, tag);
        setTitleWithTag();
    }

    private void setTitleWithTag() {
        String tag = getSelectedTag();
        if (tag == null) {
            setTitle(originalTitle);
        } else {
            // For example, "Shops" with tag "Food" gives "Shops - Food".
            setTitle(originalTitle + " - " + tag);
        }
    }

    private boolean hasTags() {
        // Null means not loaded yet; an empty array still counts as present.
        return tags != null;
    }

    private boolean hasBusinesses() {
        return businesses != null;
    }

    /**
     * Callers call this only once businesses is non-null, because the loop below reads it
     * directly.
     */
    private void setBusinessListAdapter() {
        showLoading(true);
        PLUtil.execute(new Runnable() {
            @Override
            public void run() {
                final List<RecyclerViewRow<BusinessRowType>> list = new ArrayList<>();
                try {
                    // Read once per build, so the rows reflect the tag selected when the build
                    // starts.
                    String tag = getSelectedTag();
                    for (int i = 0; i < businesses.length(); i++) {
                        JSONObject aBusiness = businesses.getJSONObject(i);

                        // Filter out the ones that don't have the selected tag.
                        if (tag != null) {
                            // Matching uses exact, case-sensitive equality. A business with no
                            // "tags" array is left out whenever a tag is selected, and the break
                            // adds a business only once even if it lists the tag twice.
                            JSONArray businessTags = aBusiness.optJSONArray("tags");
                            if (businessTags != null) {
                                for (int j = 0; j < businessTags.length(); j++) {
                                    String thisBusinessTag = businessTags.optString(j, "");
                                    if (thisBusinessTag.equals(tag)) {
                                        list.add(RecyclerViewRow.wrap(BusinessRowType.BUSINESS, aBusiness));
                                        break;
                                    }
                                }
                            }
                        } else {
                            list.add(RecyclerViewRow.wrap(BusinessRowType.BUSINESS, aBusiness));
                        }
                    }
                } catch (JSONException ex) {
                    PLLog.printStackTrace(ex);
                }
                // The list is built off the UI thread, so the adapter is created and attached only
                // back on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        businessListAdapter = new BusinessListAdapter(list);
                        setAdapter(businessListAdapter);
                        showLoading(false);
                    }
                });
            }
        });
    }

    /**
     * Filters the full businesses array, ignoring the selected tag.
     */
    private class SearchTask extends AsyncTask<Integer, Void, List<RecyclerViewRow<BusinessRowType>>> {

        private String searchString;

        @Override
        protected void onPreExecute() {
            showLoading(true);
            // The query is read on the UI thread before the background work starts, and lowercased
            // with the default locale.
            searchString = searchView.getQuery().toString().toLowerCase();
        }

        @Override
        protected List<RecyclerViewRow<BusinessRowType>> doInBackground(Integer... params) {
            List<RecyclerViewRow<BusinessRowType>> results = null;
            try {
                results = new ArrayList<>();
                for (int i = 0; i < businesses.length(); i++) {
                    JSONObject aBusiness = businesses.getJSONObject(i);
                    // Case-insensitive substring match on the name first, then on each tag; for
                    // example, query "caf" matches the name "Cafe Roma" or the tag "Coffee &
                    // Cafe", and each business is added at most once.
                    if (aBusiness.optString("name").toLowerCase().contains(searchString)) {
                        results.add(RecyclerViewRow.wrap(BusinessRowType.BUSINESS, aBusiness));
                    }
                    else {
                        JSONArray businessTags = aBusiness.optJSONArray("tags");
                        if (businessTags != null) {
                            for (int j = 0; j < businessTags.length(); j++) {
                                String thisBusinessTag = businessTags.optString(j, "");
                                if (thisBusinessTag.toLowerCase().contains(searchString)) {
                                    results.add(RecyclerViewRow.wrap(BusinessRowType.BUSINESS, aBusiness));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            catch (JSONException ex) {
                PLLog.printStackTrace(ex);
            }

            return results;
        }

        @Override
        protected void onPostExecute(List<RecyclerViewRow<BusinessRowType>> results) {
            if (results == null) {
                showError(getString(R.string.unable_to_retrieve, "search results"));
            }
            else {
                // Copies the rows into the shared search adapter and refreshes it before it is
                // attached.
                searchResultsAdapter.setRows(results);
                setAdapter(searchResultsAdapter);
            }
            showLoading(false);
        }
    }

    private class BusinessListAdapter extends RecyclerView.Adapter<BusinessListAdapter.ViewHolder> {

        /**
         * setRows mutates this list, while the filtered adapter gets a fresh list each time it is
         * built.
         */
        List<RecyclerViewRow<BusinessRowType>> rows;

        public BusinessListAdapter(List<RecyclerViewRow<BusinessRowType>> rows) {
            super();
            this.rows = rows;
        }

        public void setRows(List<RecyclerViewRow<BusinessRowType>> rows) {
            this.rows.clear();
            this.rows.addAll(rows);
            notifyDataSetChanged();
        }

        public RecyclerViewRow<BusinessRowType> getRow(int position) {
            return rows.get(position);
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        // Inflates and returns a view holder containing the given row type.
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is the ordinal returned by getItemViewType, mapped back to the enum
            // constant.
            BusinessRowType rowType = BusinessRowType.values()[viewType];
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            ViewHolder viewHolder = null;
            switch (rowType) {
                case HEADER:
                    viewHolder = new ViewHolder(inflater.inflate(R.layout.new_list_header_light, parent, false), rowType);
                    break;
                case BUSINESS:
                    viewHolder = new ViewHolder(inflater.inflate(R.layout.new_list_row_twoline_leftimage_nopad, parent, false), rowType);
                    break;
            }
            return viewHolder;
        }

        // Binds a view holder to data for the given position.
        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            RecyclerViewRow<BusinessRowType> row = rows.get(position);
            switch (row.type) {
                case HEADER:
                    viewHolder.text1.setText((String) row.data);
                    break;

                case BUSINESS:
                    JSONObject thisBusiness = (JSONObject) row.data;
                    viewHolder.text1.setText(thisBusiness.optString("name"));

                    // text2 is set visible or gone each time because holders are recycled between
                    // rows with and without an address.
                    String addressLine1 = thisBusiness.optString("addressLine1");
                    if (PLUtil.validateString(addressLine1)) {
                        viewHolder.text2.setText(addressLine1);
                        viewHolder.text2.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.text2.setVisibility(View.GONE);
                    }

                    String imageUrl = thisBusiness.optString("imageURL");
                    if (PLUtil.validateString(imageUrl)) {
                        viewHolder.imageView.setImageUrl(imageUrl, NetworkUtil.getSharedImageLoader());
                    } else {
                        // A null URL clears any request left from a recycled row, so the default
                        // image shows instead of another business's picture.
                        viewHolder.imageView.setImageUrl(null, null);
                    }
                    break;
            }
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position).type.ordinal();
        }

        class ViewHolder extends PLRecyclerViewHolder {
            TextView text1;
            TextView text2;
            NetworkImageView imageView;
            final BusinessRowType rowType;

            public ViewHolder(View itemView, BusinessRowType rowType) {
                super(itemView);
                this.rowType = rowType;

                // For HEADER rows the inflated root is itself the TextView, so it is cast
                // directly.
                switch (rowType) {
                    case HEADER:
                        text1 = (TextView) itemView;
                        break;

                    case BUSINESS:
                        text1 = (TextView) itemView.findViewById(android.R.id.text1);
                        text2 = (TextView) itemView.findViewById(android.R.id.text2);
                        imageView = (NetworkImageView) itemView.findViewById(R.id.image);
                        // Rows with no image or a failed load both show the organization
                        // placeholder.
                        imageView.setDefaultImageResId(R.drawable.organization_default);
                        imageView.setErrorImageResId(R.drawable.organization_default);
                        break;
                }
            }
        }
    }
}
