/*
 * Shows a list of business types, taken from cached settings JSON when it is present and not stale
 * and otherwise fetched through Api and cached. If a single business type is configured, it skips
 * the list and opens BusinessList directly. A search action view swaps the list's adapter for a
 * search-results adapter. Typing is debounced for 500 ms by a Timer before page 0 is requested,
 * and an EndlessScrollListener asks for later pages as the user nears the end. The fields
 * searchTimer and searchTask are shared by the query handler, the network callbacks and onDestroy,
 * which cancels both.
 */
package net.dorrilin.ardsleyschools;

import android.app.ProgressDialog;
import android.content.Intent;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.ApiRequest;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessTypes extends PLRecyclerViewActivity implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {

    /**
     * Holds "businessTypeDict" (type id as a string key, mapped to its name) and
     * "businessTypeOrder" (array of ids), as read by getBusinessTypes; it is null until loaded
     * from settings or the network.
     */
    private JSONObject businessTypes;
    /**
     * Reinstated whenever the search text is cleared or the search view collapses.
     */
    private BusinessTypeAdapter businessTypesAdapter;
    /**
     * Recreated for each debounced search; onItemSelected compares getAdapter() against this
     * reference to decide which row shape it is handling.
     */
    private SearchResultsAdapter searchResultsAdapter;
    private SearchView searchView;
    /**
     * Non-null only while a debounce delay is pending; the timer's UI runnable sets it back to
     * null when it fires.
     */
    private Timer searchTimer;
    /**
     * The in-flight search request; both callbacks null it so that later cancels only reach a
     * request that is still live.
     */
    private ApiRequest searchTask;
    /**
     * Replaced on every page-0 response, which resets its page count and total.
     */
    private EndlessScrollListener endlessScrollListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A value of 0 means no single type is configured, and the normal list is shown.
        int singleBusinessTypeID = SettingsManager.getInteger(Setting.SingleBusinessTypeID, 0);
        if (singleBusinessTypeID != 0) {
            //Skip this list when only one business type is configured
            Intent i = new Intent(this, BusinessList.class);
            i.putExtra("businessTypeID", singleBusinessTypeID);
            i.putExtra("title", getTitle());
            startActivity(i);
            // Finishing removes this activity, so Back from BusinessList does not return to an
            // empty type list.
            finish();
        } else {
            setEmptyText(R.string.No_businesses);
            businessTypes = SettingsManager.getJsonObject(Setting.BusinessTypes);
            // The cached JSON is used only when it exists and its timestamp is not stale;
            // otherwise the list waits for the network response.
            if (businessTypes != null && !PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.BUSINESSES_TYPES)) {
                businessTypesAdapter = new BusinessTypeAdapter(getBusinessTypes());
                setAdapter(businessTypesAdapter);
                showLoading(false);
            } else {
                Api.BusinessTypesGet(new VolleyListener<JSONObject>(this) {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        showError(getString(R.string.unable_to_retrieve, "businesses"));
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        super.onResponse(response);
                        businessTypes = response;
                        // Storing the response and stamping its update time lets a later onCreate
                        // within the freshness window skip the request.
                        SettingsManager.setJsonObject(Setting.BusinessTypes, businessTypes);
                        PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.BUSINESSES_TYPES);

                        businessTypesAdapter = new BusinessTypeAdapter(getBusinessTypes());
                        setAdapter(businessTypesAdapter);
                        showLoading(false);
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending or outstanding search so its callback does not act after the activity
        // is gone.
        if (searchTimer != null) {
            searchTimer.cancel();
        }
        if (searchTask != null) {
            searchTask.cancel();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The action bar's themed context makes the search view follow the action bar's styling.
        searchView = new SearchView(getActionBar().getThemedContext());
        searchView.setOnQueryTextListener(this);

        // SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW makes the item expand into the search view;
        // collapsing it calls onMenuItemActionCollapse, which restores the type list.
        menu.add(0, R.id.menu_search, 0, R.string.search)
                .setOnActionExpandListener(this)
                .setActionView(searchView)
                .setIcon(R.drawable.ic_menu_search)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Returning true lets the search view expand.
        return true;
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder view, int position, long id) {
        // Row data differs by adapter: search rows carry JSONObjects, while type rows carry the
        // maps built by getBusinessTypes.
        if (getAdapter() == searchResultsAdapter) {
            RecyclerViewRow<RowType> searchRow = searchResultsAdapter.rows.get(position);
            // Section headers are not clickable.
            if (searchRow.type == RowType.HEADER)
                return;

            try {
                JSONObject searchObj = (JSONObject) searchRow.data;
                int businessTypeID = searchObj.getInt("businessTypeID");
                // A category opens BusinessList for its type, with the category name passed as
                // overrideTag.
                if (searchRow.type == RowType.CATEGORY) {
                    Intent i = new Intent(this, BusinessList.class);
                    i.putExtra("businessTypeID", businessTypeID);
                    i.putExtra("title", searchObj.optString("businessTypeName"));
                    i.putExtra("overrideTag", searchObj.optString("name"));
                    startActivity(i);
                } else {
                    //We can just grab the business object from cache if it exists
                    JSONArray businesses = SettingsManager.getJsonArrayV(Setting.BusinessesV, businessTypeID);
                    JSONObject foundBusiness = null;
                    if (businesses != null) {
                        for (int j = 0; j < businesses.length(); j++) {
                            JSONObject business = businesses.optJSONObject(j);
                            if (business != null && business.optInt("businessID") == searchObj.optInt("id"))
                                foundBusiness = business;
                        }
                    }
                    // Without a cached match, the business is fetched by id before it is shown.
                    if (foundBusiness != null)
                        showBusiness(foundBusiness);
                    else
                        loadBusiness(searchObj.getInt("id"));
                }
            } catch (JSONException e) {
                PLLog.error("JSONException handling click", e);
            }

        } else {
            // In the type list, each row's data holds key_title and businessTypeID.
            Map<String, ?> businessType = (Map<String, ?>) businessTypesAdapter.rows.get(position).data;
            Intent i = new Intent(this, BusinessList.class);
            i.putExtra("businessTypeID", (Integer) businessType.get("businessTypeID"));
            i.putExtra("title", (String) businessType.get("key_title"));
            startActivity(i);
        }
    }

    /**
     * Shows a non-cancelable progress dialog during the fetch and dismisses it in both callbacks
     * before showing either the business or the error.
     */
    private void loadBusiness(int businessID) {
        final ProgressDialog progressDialog = PLUtil.getProgressDialog(this, getString(R.string.loading), false);
        progressDialog.show();
        Api.BusinessGet(businessID, new VolleyListener<JSONObject>(this) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                progressDialog.dismiss();
                showError(getString(R.string.unable_to_retrieve, "business"));
            }

            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);
                progressDialog.dismiss();
                showBusiness(response);
            }
        });
    }

    /**
     * Sends the search view's current text with a page number. For example, page 0 with 3
     * categories and 4 businesses yields 9 rows (header, 3 categories, header, 4 businesses), and
     * the scroll listener starts with previousTotal 9. Later pages append rows without headers.
     */
    private void search(final int page) {
        searchTask = Api.BusinessesSearch(searchView.getQuery().toString(), page, new VolleyListener<JSONObject>(this) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                // Cleared so onDestroy or the next keystroke does not cancel a finished request.
                searchTask = null;
                showError(getString(R.string.unable_to_retrieve, "search results"));
            }

            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);
                searchTask = null;
                List<RecyclerViewRow<RowType>> newRows = new ArrayList<RecyclerViewRow<RowType>>();
                try {
                    JSONArray categories = response.getJSONArray("categories");
                    JSONArray businesses = response.getJSONArray("businesses");

                    if (categories.length() != 0) {
                        if (page == 0)
                            newRows.add(RecyclerViewRow.wrap(RowType.HEADER, getString(R.string.Categories)));
                        for (int i = 0; i < categories.length(); i++) {
                            JSONObject category = categories.getJSONObject(i);
                            newRows.add(RecyclerViewRow.wrap(RowType.CATEGORY, category));
                        }
                    }
                    if (businesses.length() != 0) {
                        if (page == 0)
                            newRows.add(RecyclerViewRow.wrap(RowType.HEADER, getString(R.string.Businesses)));
                        for (int i = 0; i < businesses.length(); i++) {
                            JSONObject business = businesses.getJSONObject(i);
                            newRows.add(RecyclerViewRow.wrap(RowType.BUSINESS, business));
                        }
                    }

                    // Only the first page installs a new scroll listener, so paging state starts
                    // fresh for each new query.
                    if (page == 0) {
                        endlessScrollListener = new EndlessScrollListener(newRows.size());
                        listView.setOnScrollListener(endlessScrollListener);
                    }
                    // A missing hasMoreMatches reads as false, which stops further paging.
                    endlessScrollListener.setHasMore(response.optBoolean("hasMoreMatches"));

                    // The rows are appended to whichever SearchResultsAdapter is current when the
                    // response arrives.
                    searchResultsAdapter.rows.addAll(newRows);
                    showLoading(false);
                } catch (JSONException e) {
                    // A malformed response is routed through the same error path as a network
                    // failure.
                    onErrorResponse(new VolleyError(e));
                }
            }
        });
    }

    /**
     * Builds an Organization from the business JSON and sets its image only when validateString
     * accepts imageURL, then opens OrganizationInfo in business mode.
     */
    private void showBusiness(JSONObject business) {
        Intent i = new Intent(BusinessTypes.this, OrganizationInfo.class);
        i.putExtra("isBusiness", true);
        i.putExtra("orgID", business.optInt("businessID"));

        Organization org = new Organization(business);
        if (PLUtil.validateString(business.optString("imageURL")))
            org.setImage(business.optString("imageURL"));
        i.putExtra("org", org);
        i.putExtra("title", getString(R.string.Business_Info));
        startActivity(i);
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Collapsing the search view brings back the business type list and hides the loading
        // state.
        setAdapter(businessTypesAdapter);
        showLoading(false);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        PLLog.error("onQueryTextChange: " + newText);
        // Surrounding whitespace is ignored, so text made only of spaces behaves like empty text.
        final String finalSearchTerm = newText.trim();
        if (finalSearchTerm.length() == 0) {
            // A pending debounce is cancelled so it cannot replace the restored type list with
            // search results.
            if (searchTimer != null) {
                searchTimer.cancel();
                searchTimer = null;
            }
            setAdapter(businessTypesAdapter);
            showLoading(false);
        } else {
            // Each keystroke cancels the pending timer and any in-flight search, so only text left
            // unchanged for 500 ms triggers a request.
            showLoading(true);
            if (searchTimer != null)
                searchTimer.cancel();
            if (searchTask != null)
                searchTask.cancel();
            searchTimer = new Timer();
            searchTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's background thread, so adapter and view changes
                    // are posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            searchTimer = null;
                            // A fresh empty adapter discards the previous query's results.
                            searchResultsAdapter = new SearchResultsAdapter(new ArrayList<RecyclerViewRow<RowType>>());
                            setAdapter(searchResultsAdapter);
                            // For example, "a" shows the two-character hint without searching,
                            // while "ab" searches.
                            if (finalSearchTerm.length() < 2) {
                                setEmptyText(R.string.Please_enter_at_least_2_characters);
                                showLoading(false);
                            } else {
                                setEmptyText(R.string.No_results);
                                // search reads the query from the search view at this moment, not
                                // from finalSearchTerm.
                                search(0);
                            }
                        }
                    });
                }
            }, 500);

        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submit adds nothing; searching is driven entirely by text changes.
        return true;
    }

    /**
     * Walks the order array and looks up each id's name under the id's string form, wrapping each
     * as a BUSINESS row. For example, order [3,1] with dict {"1":"Food","3":"Shops"} gives Shops,
     * then Food. On malformed or null data it clears the cached setting so the next onCreate
     * fetches again, and it returns the rows built so far.
     */
    private List<RecyclerViewRow<RowType>> getBusinessTypes() {
        List<RecyclerViewRow<RowType>> rows = new ArrayList<RecyclerViewRow<RowType>>();
        try {
            JSONObject types = businessTypes.getJSONObject("businessTypeDict");
            JSONArray order = businessTypes.getJSONArray("businessTypeOrder");
            for (int i = 0; i < order.length(); i++) {
                int id = order.getInt(i);
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("key_title", types.getString(id + ""));
                map.put("businessTypeID", id);
                rows.add(RecyclerViewRow.wrap(RowType.BUSINESS, map));
            }
        } catch (JSONException | NullPointerException e) {
            SettingsManager.setJsonObject(Setting.BusinessTypes, null);
            PLLog.printStackTrace(e);
        }
        return rows;
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "Places - Types";
    }

    /**
     * Requests the next page when the list scrolls near its end. After a request, the loading flag
     * holds until the item count grows past previousTotal; currentPage is then advanced.
     */
    public class EndlessScrollListener extends RecyclerView.OnScrollListener {
        /**
         * Number of rows from the end at which the next page is requested.
         */
        private int visibleThreshold = 5;

        private int currentPage = 0;
        private int previousTotal = 0;
        private boolean loading = false;
        private boolean hasMoreMatches = false;

        public EndlessScrollListener(int beginningSize) {
            previousTotal = beginningSize;
        }

        public void setHasMore(boolean more) {
            hasMoreMatches = more;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Acts only while search results are showing and the server reported more matches.
            if (getAdapter() == searchResultsAdapter && hasMoreMatches) {
                int totalItemCount = searchResultsAdapter.getItemCount();
                // This is the last visible position minus the first. For example, positions 2 to 7
                // give 5.
                int visibleItemCount = ((ListRecyclerView) recyclerView).findLastVisibleItemPosition()
                        - ((ListRecyclerView) recyclerView).findFirstVisibleItemPosition();
                int firstVisibleItem = ((ListRecyclerView) recyclerView).findFirstVisibleItemPosition();

                if (loading) {
                    if (totalItemCount > previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                        currentPage++;
                    }
                }
                // With 9 items, visibleItemCount 5 and firstVisibleItem 2, the check is 9-5=4 <=
                // 2+5=7, so page currentPage+1 is requested.
                if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    // Load the next page
                    search(currentPage + 1);
                    loading = true;
                }
            }
        }
    }

    /**
     * Five dp converted to pixels, applied as top and bottom padding on wrap-content rows.
     */
    private static int businessRowPadding = PLUtil.toDP(5);


    /**
     * Ordinals serve as RecyclerView view types and are turned back into constants, so both
     * adapters depend on this order.
     */
    private enum RowType {
        HEADER, BUSINESS, CATEGORY;
    }

    /**
     * Creates views for HEADER and BUSINESS rows; getBusinessTypes produces only BUSINESS rows,
     * whose data is a map.
     */
    private class BusinessTypeAdapter extends RecyclerView.Adapter<ViewHolder> {

        List<RecyclerViewRow<RowType>> rows;

        public BusinessTypeAdapter(List<RecyclerViewRow<RowType>> rows) {
            this.rows = rows;
        }

        @SuppressWarnings("unchecked")
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater li = LayoutInflater.from(parent.getContext());
            // Converts the view type back from getItemViewType's ordinal.
            RowType rowType = RowType.values()[viewType];
            switch (rowType) {
                case HEADER:
                    return new ViewHolder(li.inflate(R.layout.new_list_header_light, parent, false), rowType);
                case BUSINESS:
                    return new ViewHolder(li.inflate(R.layout.new_list_row_oneline_leftimage, parent, false), rowType);
                default:
                    return null;
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            RecyclerViewRow<RowType> row = rows.get(position);
            switch (row.type) {
                case HEADER:
                    holder.text.setText((String) row.data);
                    break;
                case BUSINESS:
                    Map<String, ?> businessType = (Map<String, ?>) row.data;
                    holder.text.setText((String) businessType.get("key_title"));
                    // Business type rows have no image, so the image view is removed from the
                    // layout.
                    holder.imageView.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position).type.ordinal();
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

    }

    /**
     * Renders headers, categories and businesses from search JSON; category and business rows are
     * built with wrapContent so their multi-line text fits.
     */
    private class SearchResultsAdapter extends RecyclerView.Adapter<ViewHolder> {

        List<RecyclerViewRow<RowType>> rows;

        public SearchResultsAdapter(List<RecyclerViewRow<RowType>> rows) {
            this.rows = rows;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater li = LayoutInflater.from(parent.getContext());
            RowType rowType = PLUtil.enumFromOrdinal(viewType, RowType.class);
            switch (rowType) {
                case HEADER:
                    return new ViewHolder(li.inflate(R.layout.new_list_header_light, parent, false), rowType);
                case BUSINESS:
                    return new ViewHolder(li.inflate(R.layout.new_list_row_oneline_leftimage, parent, false), rowType, true);
                case CATEGORY:
                    return new ViewHolder(li.inflate(R.layout.new_list_row_oneline, parent, false), rowType, true);
                default:
                    return null;
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            RecyclerViewRow<RowType> row = rows.get(position);
            switch (row.type) {
                case HEADER:
                    holder.text.setText((String) row.data);
                    break;
                case BUSINESS: {
                    JSONObject business = (JSONObject) row.data;
                    // The first line is the business name; the styled second part is the type name
                    // and, on a new line, the first address line.
                    holder.text.setText(PLUtil.apply2LineStyle(
                            business.optString("name"),
                            business.optString("businessTypeName") + "\n" + business.optString("addressLine1")
                    ));
                    String imageURL = business.optString("imageURL");
                    // An invalid URL clears the image, so a recycled holder does not keep the
                    // previous row's picture.
                    if (PLUtil.validateString(imageURL))
                        holder.imageView.setImageUrl(imageURL, NetworkUtil.getSharedImageLoader());
                    else
                        holder.imageView.setImageUrl(null, null);
                }
                break;
                case CATEGORY: {
                    JSONObject category = (JSONObject) row.data;
                    holder.text.setText(PLUtil.apply2LineStyle(
                            category.optString("name"),
                            category.optString("businessTypeName")
                    ));
                }
                default:
                    break;
            }
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position).type.ordinal();
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }

    /**
     * Binds the text view and, for business rows, the network image view. Header and category
     * layouts are themselves the TextView, while business layouts hold text1 and an image with the
     * organization placeholder for the default and error states.
     */
    class ViewHolder extends PLRecyclerViewHolder {
        final RowType rowType;
        TextView text;
        NetworkImageView imageView;

        public ViewHolder(View itemView, RowType rowType) {
            this(itemView, rowType, false);
        }

        public ViewHolder(View itemView, RowType rowType, boolean wrapContent) {
            super(itemView);
            this.rowType = rowType;
            switch (rowType) {
                case HEADER:
                    this.text = (TextView) itemView;
                    break;
                case BUSINESS:
                    this.text = (TextView) itemView.findViewById(android.R.id.text1);
                    imageView = (NetworkImageView) itemView.findViewById(R.id.image);
                    imageView.setDefaultImageResId(R.drawable.organization_default);
                    imageView.setErrorImageResId(R.drawable.organization_default);
                    break;
                case CATEGORY:
                    this.text = (TextView) itemView;
                    break;
            }

            // Overrides the inflated fixed height with wrap-content and applies businessRowPadding
            // above and below, so multi-line text fits.
            if (wrapContent) {
                itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                itemView.setPadding(itemView.getPaddingLeft(), businessRowPadding, itemView.getPaddingRight(), businessRowPadding);
            }
        }
    }

}
