/*
 * Lists flyers from the organisations picked in settings, in either a grid or a list that share
 * one backing list, flyersList. loadFlyers shows the loading child of the ViewFlipper and runs a
 * LoadFlyers task. The task fetches the current page in the background, then on the UI thread
 * replaces or extends flyersList and switches to the content or empty child. Binding the last item
 * in either adapter calls loadNextPage, which bumps page and runs the same task again, guarded by
 * loadingMore and finishedLoading. A flyer-changed broadcast restarts at page 0, and tapping a
 * flyer opens FlyerDetail with its three URLs.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLBitmapLoader;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.GridRecyclerView;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Flyers extends PLActivity {

    /**
     * Child positions inside the flipper; they must match the order of the flipper's children in
     * the flyers layout.
     */
    private static int LOADING_INDEX = 2;
    private static int EMPTY_INDEX = 1;
    private static int CONTENT_INDEX = 0;
    private FlyerListAdapter listAdapter;
    private ListRecyclerView listView;
    private List<JSONObject> flyersList = new ArrayList<>();
    private ViewFlipper viewFlipper;
    /**
     * Zero-based page requested by the next LoadFlyers run; 0 makes onPostExecute replace the list
     * rather than append to it.
     */
    private int page;
    /**
     * Set from the response's more flag; once true, binding the last item no longer asks for
     * another page.
     */
    private boolean finishedLoading;
    /**
     * True from loadNextPage until onPostExecute, so repeated binds of the last item don't queue
     * duplicate page requests.
     */
    private boolean loadingMore;
    private LinearLayout loadingMoreView;
    private GridRecyclerView gridView;

    private BroadcastReceiver flyerChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared ignoring case; resetting page to 0 makes the reload replace
            // the current flyers.
            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("BROADCAST_FLYER_CHANGED")) {
                page = 0;
                loadFlyers();
            }
        }
    };


    private FlyerGridAdapter gridAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.flyers);
        loadingMoreView = findViewById(R.id.loading_bar);

        viewFlipper = findViewById(R.id.flipper);

        listView = findViewById(android.R.id.list);

        listView.setHasFixedSize(true);

        // The list and grid listeners are identical: log a tap with the flyer's orgID, then open
        // the detail screen with its pdfUrl, registration and link fields, indexing flyersList by
        // position.
        listView.setOnItemSelectedListener(new OnRecyclerViewItemSelectedListener() {
            @Override
            public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder v, int position, long id) {
                PLUtil.analyticsTrackEvent("flyers", "tap",
                        flyersList.get(position).optString("orgID")
                );
                JSONObject flyer = flyersList.get(position);
                pdfClicked(flyer.optString("pdfUrl"), flyer.optString("registration"), flyer.optString("link"));
            }
        });

        listAdapter = new FlyerListAdapter();

        listView.setAdapter(listAdapter);

        gridView = findViewById(R.id.grid);

        gridAdapter = new FlyerGridAdapter();

        gridView.setAdapter(gridAdapter);

        gridView.setOnItemSelectedListener(new OnRecyclerViewItemSelectedListener() {
            @Override
            public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder v, int position, long id) {
                PLUtil.analyticsTrackEvent("flyers", "tap",
                        flyersList.get(position).optString("orgID")
                );
                JSONObject flyer = flyersList.get(position);
                pdfClicked(flyer.optString("pdfUrl"), flyer.optString("registration"), flyer.optString("link"));
            }
        });

        loadFlyers();

        // Registered after the first load, so later BROADCAST_FLYER_CHANGED broadcasts reload from
        // page 0.
        PLUtil.registerReceiver(flyerChangedReceiver, "BROADCAST_FLYER_CHANGED");
    }

    @Override
    protected void onDestroy() {
        PLUtil.unregisterReceiver(flyerChangedReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, R.id.ab_switch, Menu.NONE, "Switch").setIcon(R.drawable.ic_menu_agenda).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        Intent settingsIntent = new Intent(this, SourceSelection.class);
        // The settings screen is limited to the FLYERS source type and titled with this screen's
        // title.
        settingsIntent.putStringArrayListExtra("types", PLUtil.enumNames(new SourceSelection.SourceType[]{SourceSelection.SourceType.FLYERS}));
        settingsIntent.putExtra("title", getString(R.string.Setup_placeholder, getTitle()));

        menu.add(Menu.NONE, R.id.ab_settings, Menu.NONE, R.string.Settings).setIcon(R.drawable.ic_menu_preferences).setIntent(settingsIntent).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);


        return true;
    }

    private void loadFlyers() {
        // With no organisation IDs selected, the empty message asks the user to pick schools and
        // no request is made.
        if (SettingsManager.getIntegerSet(Setting.FlyerOrgIDs).isEmpty()) {
            showEmpty(getString(R.string.Please_select_schools_using_settings));
        } else {
            viewFlipper.setDisplayedChild(LOADING_INDEX);
            addTask(PLUtil.executeSerialAsyncTask(new LoadFlyers()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.ab_switch:
                // Flips the stored preference, treating an unset value as grid, then reads it back
                // to decide which view to show.
                SettingsManager.setBoolean(Setting.FlyerGridView, !SettingsManager.getBoolean(Setting.FlyerGridView, true));
                boolean isGrid = SettingsManager.getBoolean(Setting.FlyerGridView, true);
                if (isGrid) {
                    gridView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    gridView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadNextPage() {
        // page is incremented before the task starts because doInBackground reads it when building
        // the request.
        page++;
        loadingMore = true;
        addTask(PLUtil.executeSerialAsyncTask(new LoadFlyers()));
        loadingMoreView.setVisibility(View.VISIBLE);
    }

    private void showEmpty(String message) {
        TextView empty = findViewById(android.R.id.empty);
        empty.setText(message);
        viewFlipper.setDisplayedChild(EMPTY_INDEX);
    }

    private void loadFlyerImage(JSONObject flyerObj, NetworkImageView imageView) {
        String thumbnailUrl = flyerObj.optString("thumbnailUrl");
        // Without a thumbnail the URL is cleared, so a recycled view doesn't keep showing the
        // previous flyer's image.
        if (PLUtil.validateString(thumbnailUrl)) {
            imageView.setImageUrl(thumbnailUrl, NetworkUtil.getSharedImageLoader());
        } else {
            imageView.setImageUrl(null, null);
        }
    }

    private void pdfClicked(final String pdfUrl, String registrationUrl, String websiteUrl) {
        Intent intent = new Intent(this, FlyerDetail.class);
        // The extra keys must match the ones FlyerDetail reads in onCreate.
        intent.putExtra("pdfUrl", pdfUrl);
        intent.putExtra("registrationUrl", registrationUrl);
        intent.putExtra("websiteUrl", websiteUrl);
        startActivity(intent);
    }

    private class LoadFlyers extends AsyncTask<Void, Void, List<JSONObject>> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<JSONObject> doInBackground(Void... voids) {
            List<JSONObject> list = new ArrayList<>();
            try {
                // Blocks on the VolleyFuture inside the background thread, using the page and
                // organisation IDs current when the task runs.
                JSONObject json = Api.FlyersGet(SettingsManager.getIntegerSet(Setting.FlyerOrgIDs), page, new VolleyFuture<JSONObject>()).get();
                try {
                    JSONArray jsonArray = json.getJSONArray("flyers");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        list.add(jsonArray.getJSONObject(i));
                    }
                    // optBoolean returns false when more is absent, which marks loading as
                    // finished.
                    finishedLoading = !json.optBoolean("more");
                } catch (JSONException e) {
                    // A parse error keeps whatever flyers were added before it and leaves
                    // finishedLoading unchanged.
                    e.printStackTrace();
                }
            } catch (InterruptedException | ExecutionException e) {
                // An interrupted or failed request returns null, which onPostExecute tells apart
                // from a page without flyers.
                return null;
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<JSONObject> objects) {
            // A failed first page shows the failure and an empty first page the empty message; a
            // failed later page leaves the flyers shown and is asked for again when the last item
            // is bound next; an empty later page leaves the flyers shown.
            if (objects == null && page > 0) {
                page--;
                loadingMoreView.setVisibility(View.GONE);
            } else if (objects == null) {
                showEmpty(getString(R.string.unable_to_retrieve, "flyers"));
            } else if (objects.isEmpty() && page == 0) {
                showEmpty(getString(R.string.No_placeholder_available, "flyers"));
            } else {
                // Page 0 replaces the list and later pages append to it; both adapters are
                // notified because they read the same list.
                if (page == 0) {
                    flyersList.clear();
                }
                flyersList.addAll(objects);
                listAdapter.notifyDataSetChanged();
                gridAdapter.notifyDataSetChanged();
                viewFlipper.setDisplayedChild(CONTENT_INDEX);
                loadingMoreView.setVisibility(View.GONE);
                // Visibility is reapplied from the stored preference each time content arrives.
                boolean isGrid = SettingsManager.getBoolean(Setting.FlyerGridView, true);
                if (isGrid) {
                    listView.setVisibility(View.GONE);
                    gridView.setVisibility(View.VISIBLE);
                } else {
                    gridView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
            }
            loadingMore = false;
        }
    }

    private class FlyerListAdapter extends RecyclerView.Adapter<FlyerListAdapter.ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = getLayoutInflater().inflate(R.layout.library_row, parent, false);

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Binding the final row starts the next page unless a request is already in flight or
            // the server said there are no more; with 20 flyers, binding position 19 triggers it.
            if (!loadingMore && !finishedLoading && position + 1 == this.getItemCount()) {
                loadNextPage();
            }

            if (holder.loader != null) {
                holder.loader.cancel();
            }

            JSONObject flyer = flyersList.get(position);

            loadFlyerImage(flyer, holder.imageView);

            String title = flyer.optString("title");
            // optString turns a JSON null into the text null, so that case is hidden rather than
            // shown.
            if (title == null || title.equals("null")) {
                holder.title.setVisibility(View.GONE);
            } else {
                holder.title.setText(title);
                holder.title.setVisibility(View.VISIBLE);
            }
            holder.orgName.setText(flyer.optString("orgName"));


            // A view event is logged on every bind, including rebinds after scrolling.
            PLUtil.analyticsTrackEvent("flyers", "view", flyer.optString("orgID"));
        }

        @Override
        public int getItemCount() {
            return flyersList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            PLBitmapLoader loader;
            public NetworkImageView imageView;
            public TextView title;
            public TextView orgName;

            public ViewHolder(View v) {
                super(v);

                imageView = v.findViewById(R.id.bookImage);
                // The same placeholder shows while a thumbnail loads, when it fails, and when
                // loadFlyerImage clears the URL.
                imageView.setDefaultImageResId(R.drawable.peachjar_default);
                imageView.setErrorImageResId(R.drawable.peachjar_default);
                title = v.findViewById(android.R.id.text1);
                orgName = v.findViewById(android.R.id.text2);
                orgName.setVisibility(View.VISIBLE);
            }
        }
    }

    private class FlyerGridAdapter extends RecyclerView.Adapter<FlyerGridAdapter.ViewHolder> {
        int columns = 0;

        /**
         * Returns null for padding positions past the end of flyersList, which onBindViewHolder
         * draws as invisible cells.
         */
        public JSONObject getItem(int position) {
            JSONObject result = null;

            if (position < Flyers.this.flyersList.size()) {
                result = Flyers.this.flyersList.get(position);
            }
            return result;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.flyer_grid_cell, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            JSONObject flyer = getItem(position);

            // The last position may be a padding cell, so paging starts when the final cell, real
            // or not, is bound.
            if (!loadingMore && !finishedLoading && position + 1 == this.getItemCount()) {
                loadNextPage();
            }

            if (flyer != null) {

                if (holder.loader != null) {
                    holder.loader.cancel();
                }

                loadFlyerImage(flyer, holder.imageView);

                String title = flyer.optString("title");
                if (title == null || title.equals("null")) {
                    holder.title.setVisibility(View.GONE);
                } else {
                    holder.title.setText(title);
                    holder.title.setVisibility(View.VISIBLE);
                }
                holder.orgName.setText(flyer.optString("orgName"));

                holder.itemView.setVisibility(View.VISIBLE);

                PLUtil.analyticsTrackEvent("flyers", "view", flyer.optString("orgID"));
            } else {
                // INVISIBLE rather than GONE keeps the empty cell's space in the grid.
                holder.itemView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * The column count is re-read from the grid on each call, and with 0 columns no padding is
         * added. Otherwise the extra cells fill the last row: 7 flyers in 3 columns gives
         * (3 - 7 % 3) % 3 = 2, so 9 cells.
         */
        @Override
        public int getItemCount() {
            if (Flyers.this.gridView != null) {
                columns = Flyers.this.gridView.getNumColumns();
            }
            if (columns == 0) {
                return Flyers.this.flyersList.size();
            }
            int size = Flyers.this.flyersList.size();
            int last = (columns - size % columns) % columns;
            return size + last;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            PLBitmapLoader loader;
            public NetworkImageView imageView;
            public TextView title;
            public TextView orgName;

            public ViewHolder(View v) {
                super(v);

                imageView = v.findViewById(android.R.id.icon);
                title = v.findViewById(android.R.id.text1);
                orgName = v.findViewById(android.R.id.text2);
            }
        }
    }

}
