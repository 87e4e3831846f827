/*
 * Lists organizations with a search filter and returns the one the user picks. The adapter is
 * built only after the organizations-loaded callback fires, and until then a loading view is
 * shown. The result stays RESULT_CANCELED unless an organization row is tapped. That tap sets
 * RESULT_OK with the organization and its id as extras.
 */
package net.dorrilin.ardsleyschools;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.dorrilin.common.OrganizationRecyclerViewAdapter;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.RecyclerViewRow;

public class TipLineOrgChooser extends PLRecyclerViewActivity implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {

    /**
     * Stays null until organizationsLoaded runs. The search and item callbacks all go through it;
     * the search callbacks skip it while it is null.
     */
    private OrganizationRecyclerViewAdapter orgAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(PLUtil.getOrgLabel(false));
        setEmptyText(R.string.no_results);
        // Cancelled is the default result, so leaving with back reports no choice.
        setResult(RESULT_CANCELED);

        showLoading(true);
        // This key must match the one that onDestroy cancels.
        Organization.loadOrganizationsWithCompletion("TipLineOrgChooser", this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.searchview, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_search);

        if (searchItem != null) {
            searchItem.setOnActionExpandListener(this);
            SearchView searchView = (SearchView) searchItem.getActionView();
            searchView.setOnQueryTextListener(this);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        Organization.cancelOrgLoadedCallback("TipLineOrgChooser");
        super.onDestroy();
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "";
    }

    @Override
    public void onItemSelected(RecyclerView view, RecyclerView.ViewHolder viewHolder, int position, long id) {
        // Only organization rows produce a result. Taps on other row kinds are ignored.
        RecyclerViewRow<OrganizationRecyclerViewAdapter.RowType> row = (RecyclerViewRow<OrganizationRecyclerViewAdapter.RowType>) orgAdapter.getRow(position);

        if (row.type == OrganizationRecyclerViewAdapter.RowType.ORGANIZATION) {
            Intent resultIntent = new Intent();
            Organization org = (Organization)row.data;

            // The extras carry both the Organization object and its id, so the caller can use
            // either.
            resultIntent.putExtra("org", org);
            resultIntent.putExtra("orgID", org.getId());

            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    @Override
    public void organizationsLoaded(List<Organization> orgs) {
        orgAdapter = new OrganizationRecyclerViewAdapter(orgs);

        setAdapter(orgAdapter);
        showLoading(false);
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Collapsing the search clears the filter so the full list comes back, and hides the soft
        // keyboard. While the list is still loading there is no filter to clear.
        if (orgAdapter != null) {
            orgAdapter.resetFilter();
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(item.getActionView().getWindowToken(), 0);

        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // For the search field item, the action bar icon is set and focus moves to its action
        // view.
        if (item.getItemId() == R.id.menu_search) {
            ActionBar actionBar = getActionBar();

            if (actionBar != null) {
                actionBar.setIcon(R.drawable.plmark);
            }

            View view = item.getActionView();
            view.requestFocus();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Each text change refilters the list. Submitting runs the same filter. While the list is
        // still loading there is nothing to filter.
        if (orgAdapter != null) {
            orgAdapter.getFilter().filter(query);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return onQueryTextChange(query);
    }
}
