/*
 * Shows a paged list of marketplace items for the organizations chosen in settings, fetching each
 * page on a background task and feeding it to a recycler adapter. Binding the last row asks for
 * the next page, guarded by the loadingMore and finishedLoading flags that the fetch task clears
 * or sets. Page counts from zero, and a result for page zero replaces the list instead of
 * appending. A broadcast saying the chosen organizations changed resets the page to zero and
 * reloads. Tapping an item opens its link, wrapped in a sign-on redirect when logged in.
 */
package net.dorrilin.ardsleyschools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.PLBitmapLoader;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Marketplace extends PLRecyclerViewActivity {

  private ItemListAdapter listAdapter;
  /**
   * Zero-based page index that LoadItems reads when it runs; zero means its result replaces the
   * rows rather than appending.
   */
  private int page;
  /**
   * True from a next-page request until its result arrives, so repeated binds of the last row do
   * not queue duplicate requests.
   */
  private boolean loadingMore;
  /**
   * Set when the server reports no more pages or a request fails; while true no further page is
   * requested.
   */
  private boolean finishedLoading;

  private BroadcastReceiver marketplaceOrgIDsChangedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The action is compared ignoring case, and resetting the page makes the reload replace the
      // current rows.
      if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("BROADCAST_MARKETPLACE_CHANGED")) {
        page = 0;
        loadItems();
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    listAdapter = new ItemListAdapter();
    setAdapter(listAdapter);
    loadItems();
    PLUtil.registerReceiver(marketplaceOrgIDsChangedReceiver, "BROADCAST_MARKETPLACE_CHANGED");
  }

  @Override
  protected void onDestroy() {
    PLUtil.unregisterReceiver(marketplaceOrgIDsChangedReceiver);
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // The settings item opens SourceSelection limited to the marketplace source type, with a title
    // built from this screen's title.
    Intent i = new Intent(this, SourceSelection.class);
    i.putStringArrayListExtra("types",
        PLUtil.enumNames(new SourceSelection.SourceType[]{SourceSelection.SourceType.MARKETPLACE}));
    i.putExtra("title", getString(R.string.Setup_placeholder, getTitle()));
    menu.add(0, R.id.ab_settings, 0, R.string.Settings).setIcon(R.drawable.ic_menu_preferences)
        .setIntent(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    return true;
  }

  @Override
  public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder v, int position, long id) {
    // optString yields an empty string when the row has no "url".
    String url = listAdapter.getRow(position).optString("url");
    PLUtil.visitWebsite(ssoUrl(url), this);
  }

  /**
   * When logged in, wraps the item link in an SSO redirect on the district's server with the account
   * ID; the item link is URL-encoded so its own query string survives as one parameter. Logged
   * out, or if encoding fails, the link is returned unchanged.
   */
  public static String ssoUrl(String url) {
    if (PLUtil.isLoggedIn()) {
      try {
        // For example, with account 42, a link ending "item?a=1&b=2" becomes the API base plus
        // "schoolpaySsoRedirect?personID=42&itemRedirect=" and the encoded link, in which "?", "="
        // and "&" turn into %3F, %3D and %26.
        url = PLUtil.getApiUrl() + "schoolpaySsoRedirect?personID=" + PLUtil.getMyAccountID() +
            "&itemRedirect=" + URLEncoder.encode(url, "utf8");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    return url;
  }

  private void loadItems() {
    // With no organizations selected no request is made; the list is cleared and the prompt to
    // pick schools shows instead.
    if (SettingsManager.getIntegerSet(Setting.MarketplaceOrgIDs).isEmpty()) {
      listAdapter.clear();
      setEmptyText(R.string.Please_select_schools_using_settings);
      showLoading(false);
    } else {
      showLoading(true);
      addTask(PLUtil.executeSerialAsyncTask(new LoadItems()));
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }

  private void loadNextPage() {
    // The page is raised before the task starts, so the background fetch asks for the new value;
    // after page 0 is shown, reaching the last row requests page 1.
    ++page;
    loadingMore = true;
    showLoading(true, true);
    addTask(PLUtil.executeSerialAsyncTask(new LoadItems()));
  }

  private class ItemListAdapter extends PLRecyclerViewAdapter<JSONObject, ItemListAdapter.ViewHolder> {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View v = getLayoutInflater().inflate(R.layout.marketplace_item, parent, false);
      return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
      // Request the next page once the last row is bound
      if (!loadingMore && !finishedLoading && position + 1 >= getItemCount()) {
        loadNextPage();
      }
      // Holders are reused across rows, so the previous image load is cancelled before it can land
      // in this row's ImageView.
      if (holder.loader != null) {
        holder.loader.cancel();
      }
      JSONObject item = getRow(position);
      // The view event fires on every bind, so scrolling back to a row records it again.
      PLUtil.analyticsTrackEvent("marketplace", "view", item.optString("organizationID"));
      holder.loader = PLBitmapLoader.getLoader(item.optString("imageUrl"), item.optInt("imgWidth"), item.optInt("imgHeight"))
          .withPlaceholderID(Marketplace.defaultImage())
          .intoImageView(holder.imageView)
          .withActivity(Marketplace.this)
          .load();
      holder.title.setText(item.optString("title"));
      holder.orgName.setText(item.optString("orgName"));
      String price = item.optString("baseAmountString");
      // Each optional view is set visible or gone on both branches, so a reused holder does not
      // keep a previous row's price, note or description.
      if (PLUtil.validateString(price)) {
        holder.price.setText(price);
        holder.price.setVisibility(View.VISIBLE);
      } else {
        holder.price.setVisibility(View.GONE);
      }
      // Rows flagged "open" show the note that the amount is entered at checkout.
      if (item.optBoolean("open")) {
        holder.info.setText(R.string.Enter_amount_at_checkout);
        holder.info.setVisibility(View.VISIBLE);
      } else {
        holder.info.setVisibility(View.GONE);
      }
      String description = item.optString("description");
      if (PLUtil.validateString(description)) {
        holder.description.setText(description);
        holder.description.setVisibility(View.VISIBLE);
      } else {
        holder.description.setVisibility(View.GONE);
      }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
      /**
       * The image load now bound to this holder, kept so a later bind can cancel it.
       */
      PLBitmapLoader loader;
      public ImageView imageView;
      public TextView title;
      public TextView orgName;
      public TextView price;
      public TextView info;
      public TextView description;

      public ViewHolder(View v) {
        super(v);
        imageView = (ImageView) v.findViewById(R.id.image);
        title = (TextView) v.findViewById(R.id.title);
        orgName = (TextView) v.findViewById(R.id.org_name);
        price = (TextView) v.findViewById(R.id.price);
        info = (TextView) v.findViewById(R.id.info);
        description = (TextView) v.findViewById(R.id.description);
      }
    }
  }

  private class LoadItems extends AsyncTask<Void, Void, List<JSONObject>> {
    @Override
    protected List<JSONObject> doInBackground(Void... voids) {
      List<JSONObject> items = new ArrayList<>();
      try {
        // Blocks this background thread on the future until the response arrives; the organization
        // set is read again here, so the request uses the settings current at run time.
        JSONObject root = Api.MarketplaceItemsGet(SettingsManager.getIntegerSet(Setting.MarketplaceOrgIDs), page, new VolleyFuture<JSONObject>()).get();
        JSONArray rows;
        try {
          rows = root.getJSONArray("items");
          for (int i = 0; i < rows.length(); i++) {
            items.add(rows.getJSONObject(i));
          }
          // A response without "more" counts as false, which ends paging.
          finishedLoading = !root.optBoolean("more");
        } catch (JSONException e) {
          // If the items array is missing or malformed, the rows read before the error still
          // return as a normal page and finishedLoading keeps its earlier value.
          e.printStackTrace();
        }
      } catch (ExecutionException e) {
        return null;
      } catch (InterruptedException e) {
        return null;
      }
      // Interrupted or failed requests return null, which onPostExecute tells from no items.
      return items;
    }

    @Override
    protected void onPostExecute(List<JSONObject> items) {
      // A failed request keeps the rows shown and ends paging, so the rebind of the last row does
      // not ask again at once; with no rows the error shows. An empty first page clears the list
      // and shows the empty text; an empty later page keeps the earlier pages.
      if (items == null) {
        finishedLoading = true;
        setEmptyText(getString(R.string.unable_to_retrieve, "items"));
      } else if (items.isEmpty() && page == 0) {
        listAdapter.clear();
        setEmptyText(getString(R.string.No_placeholder_available, "items"));
      } else {
        // A non-empty first page, such as after the change broadcast, replaces the old rows; later
        // pages are appended after them.
        if (page == 0) {
          listAdapter.clear();
        }
        listAdapter.addAll(items);
        listAdapter.notifyDataSetChanged();
      }
      // Cleared on every result, even an empty or failed one, so the next bind of the last row can
      // request another page unless loading has finished.
      loadingMore = false;
      showLoading(false, true);
    }
  }

  public static int logoImage() {
    // Only the exact value "SCHOOLPAY" picks the SchoolPay icon; any other or unset source gets
    // the generic marketplace icon.
    return "SCHOOLPAY".equals(SettingsManager.getString(Setting.MarketplaceSource, "")) ?
        R.drawable.ic_schoolpay_small : R.drawable.ic_marketplace_small;
  }

  public static int defaultImage() {
    // Same source test as logoImage, choosing the placeholder shown while an item image loads.
    return "SCHOOLPAY".equals(SettingsManager.getString(Setting.MarketplaceSource, "")) ?
        R.drawable.schoolpay_default : R.drawable.marketplace_default;
  }
}
