/*
 * Shows a paged feed of media from the sources selected in settings, either as a detailed list or
 * as a thumbnail grid. Both adapters read the same shared order list and media JSON map, so a
 * position means the same item in either view. A LoadMedia AsyncTask copies that state in
 * onPreExecute, fetches a page in the background and writes the results back in onPostExecute on
 * the UI thread. Binding the last item of either adapter asks for the next page. A broadcast about
 * changed sources resets to page 0 and reloads at once, or on the next resume if the page is not
 * visible.
 */
package net.dorrilin.ardsleyschools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.GridRecyclerView;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;
import net.dorrilin.common.widget.SquareImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * The Media activity.
 * This displays either a list of media (with organization, date and description) and pictures, or a
 * grid of media thumbnails that can be clicked.
 */
public class Media extends PLActivity {
    /**
     * Both adapters count and index through this list. After each load it is replaced by the list
     * LoadMedia built or extended.
     */
    private List<String> order = new ArrayList<>();                 // Ordered list of media ID's
    /**
     * Stays null until a load finishes. The adapters never read it while order is empty, because
     * their item count is then zero.
     */
    private JSONObject media;                                       // Map of media info, keyed by media ID
    /**
     * Set when the server reports no further matches. Together with loadingMore it stops the
     * adapters from asking for another page.
     */
    private boolean finishedLoading;                                // The list of media is complete
    private boolean loadingMore;                                    // Indicates a call to load more media is in process
    /**
     * Set in onPostResume and cleared in onStop. The broadcast receiver uses it to choose between
     * reloading now and setting needsRefresh.
     */
    private boolean visible = false;                                // Whether this page is visible or not
    private boolean needsRefresh = false;                           // A signal that something has been changed and this page has not been notified
    private ListRecyclerView listView;                              // The ListView component for showing a list of media
    private ListViewAdapter listViewAdapter;                        // The ListView component's data adapter and click handler
    private GridRecyclerView gridView;                              // The GridView component for showing a grid of media thumbnails
    private GridViewAdapter gridViewAdapter;                        // The GridView component's data adapter and click handler
    /**
     * Fixed at 115 dp in onCreate and passed to PLUtil.decodeFile when decoding grid thumbnails.
     */
    private int gridItemSize;                                       // Maximum dimension (width or height, whichever is larger) for thumbnails in the GridView
    private TextView emptyView;                                     // The message view for empty list messages
    private int maxMediaImageWidth;                                 // Max media width (screen width less a margin) that can be displayed for the ListView
    private int maxMediaImageHeight;                                // Max media height (a ratio of the width) that can be displayed for the ListView
    private int orgImageWidth;                                      // Width of Organization images in the ListView
    private String maxAge;                                          // The configuration for the starting point from which to get media
    private LinearLayout loadingMoreView;                           // Used to show a loading indicator when there is more media to retrieve
    /**
     * Incremented by loadNextPage and reset to 0 by the broadcast receiver. Page 0 makes LoadMedia
     * start new collections instead of appending.
     */
    private int currentPage;                                        // The current page of media being shown
    private boolean isGridView;                                     // True to show the GridView, false to show the ListView
    private RelativeLayout imageLayout;                             // The top-level layout containing image components
    /**
     * While true, Back returns to the grid instead of leaving the activity.
     */
    private boolean selectedItemFromGrid;                           // Whether an item was selected from the grid to show as media
    /**
     * Non-null while a load is pending and cleared in onPostExecute. loadMedia uses it to either
     * skip a new load or cancel the old one.
     */
    private AsyncTask loadMediaTask;                                // AsyncTask that gets the next set of media


    /**
     * Determine the maximum size that this image should be based on the given dimensions
     * and the max screen width and max image height. If one dimension is larger than the
     * other, make sure it fits. Otherwise, fit the aspect ratio.
     * @param origW Width of the image as stored by the server
     * @param origH Height of the image as stored by the server
     * @return The size to show the image at
     */
    private Size getTargetMediaSize(int origW, int origH) {
        // For example, with a 1000 x 1333 box, a 2000 x 1000 image becomes 1000 x 500 and a 600 x
        // 900 image becomes 888 x 1333.
        int w;
        int h;
        // A missing dimension gets the whole box, which also avoids dividing by zero below.
        if (origW == 0 || origH == 0) {
            w = maxMediaImageWidth;
            h = maxMediaImageHeight;
        }
        else if (origW > origH) {
            w = maxMediaImageWidth;
            h = (int)(origH * ((float)w / origW));
        }
        else {
            // Portrait and square images are first fitted to the full height.
            h = maxMediaImageHeight;
            w = (int)(h / (float)origH * origW);
            // The height-first fit can be too wide. A 1000 x 1000 image fitted to a height of 1333
            // gets a width of 1333, so it is refitted to a width of 1000 and a height of 1000.
            if (w > maxMediaImageWidth) {
                w = maxMediaImageWidth;
                h = (int)(origH * (w / (float)origW));
            }
        }
        return new Size(w, h);
    }


    /**
     * Load the first page of media.
     */
    private void loadMedia(boolean cancelOld) {
        // With cancelOld false, a pending load is left to finish and no new one starts. With true,
        // the pending task is cancelled, and a cancelled AsyncTask gets onCancelled instead of
        // onPostExecute, so its stale page never overwrites the shared state.
        if (loadMediaTask != null) {
            if (cancelOld)
                loadMediaTask.cancel(true);
            else
                return;
        }
        showLoading(true);
        // currentPage is 0 here on every path that calls this: onCreate sets it, and the receiver
        // resets it before a reload.
        loadMediaTask = new LoadMedia().execute(currentPage);
    }


    /**
     * Load the next page of media.
     */
    private void loadNextPage() {
        // The page number is raised before the task starts. The task's onPreExecute runs during
        // execute and takes the existing entries, so the new page is appended to a copy of them.
        currentPage++;
        loadMediaTask = new LoadMedia().execute(currentPage);
        // Keeps further binds of the last row from requesting more pages until onPostExecute
        // writes the flag back.
        loadingMore = true;
        loadingMoreView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // An item opened from the grid is shown in the list, so Back restores the grid instead of
        // finishing.
        if (selectedItemFromGrid) {
            selectedItemFromGrid = false;
            isGridView = true;
            updateView();
        }
        else
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.media);

        // Restores the view mode that onOptionsItemSelected saved.
        isGridView = SettingsManager.getBoolean(Setting.MediaGridView, false);

        currentPage = 0;
        // The list image box is the screen width less 40 dp, and its height is 4/3 of that width.
        // For example, a width of 1000 gives a height of 1333.
        maxMediaImageWidth = PLUtil.getScreenSize().x - PLUtil.toDP(40);
        maxMediaImageHeight = (int)(maxMediaImageWidth * 1.333333333);
        orgImageWidth = PLUtil.toDP(65);

        listView = (ListRecyclerView)findViewById(android.R.id.list);
        listViewAdapter = new ListViewAdapter();
        listView.setAdapter(listViewAdapter);

        gridItemSize = PLUtil.toDP(115);

        imageLayout = (RelativeLayout)findViewById(R.id.image_layout);
        emptyView = (TextView)findViewById(android.R.id.empty);
        loadingMoreView = (LinearLayout)findViewById(R.id.loading_bar);
        gridView = (GridRecyclerView)findViewById(R.id.grid);
        // Tapping a thumbnail switches to the list and scrolls it to the same position. Because
        // both adapters index the same order list, the tapped item appears as a full entry.
        gridView.setOnItemSelectedListener(new OnRecyclerViewItemSelectedListener() {
            @Override
            public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder v, int position, long id) {
                PLUtil.analyticsTrackEvent(Media.this, "Click grid view thumbnail");
                isGridView = false;
                selectedItemFromGrid = true;
                updateView();
                Media.this.listView.scrollToPosition(position);
            }
        });
        gridViewAdapter = new GridViewAdapter();
        gridView.setAdapter(gridViewAdapter);

        // With no sources selected, the message is shown and no load starts.
        if (SettingsManager.getIntegerSet(Setting.MediaSourcesSelected).isEmpty())
            showMessage(getString(R.string.no_sources) + "\n\n" + getString(R.string.select_at_least_one_source));
        else
            loadMedia(false);
        updateView();

        // Register to receive notifications that a source setting has changed
        PLUtil.registerReceiver(mediaChangedReceiver, "BROADCAST_MEDIA_CHANGED");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The Switch item toggles between grid and list and is always shown in the action bar.
        MenuItem item = menu.add(0, R.id.ab_switch, 0, "Switch").setIcon(R.drawable.ic_menu_agenda);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // The Settings item carries an intent to SourceSelection limited to media sources.
        // onOptionsItemSelected hands this item to super, which lets the attached intent launch.
        Intent intent = new Intent(this, SourceSelection.class);
        intent.putStringArrayListExtra("types",
                PLUtil.enumNames(new SourceSelection.SourceType[]{SourceSelection.SourceType.MEDIA}));
        intent.putExtra("title", getString(R.string.Setup_placeholder, getTitle()));
        item = menu.add(0, R.id.ab_settings, 0, R.string.Settings)
            .setIcon(R.drawable.ic_menu_preferences)
                .setIntent(intent);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);


        return true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops a pending load from writing to the views after the activity is gone.
        if (loadMediaTask != null)
            loadMediaTask.cancel(true);
        PLUtil.unregisterReceiver(mediaChangedReceiver);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.ab_switch:        // Switch view type
                PLUtil.analyticsTrackEvent(this, "Toggle view");
                // The new mode is saved so onCreate restores it next time.
                isGridView = !isGridView;
                SettingsManager.setBoolean(Setting.MediaGridView, isGridView);
                if (isGridView) {
                    selectedItemFromGrid = false;
                    // Carries the first visible position across views. This works because both
                    // views index the same order list.
                    gridView.scrollToPosition(listView.findFirstVisibleItemPosition());
                } else
                    listView.scrollToPosition(gridView.findFirstVisibleItemPosition());
                updateView();
                return true;
            // Only logs the click, then falls through to super so the item's intent starts
            // SourceSelection.
            case R.id.ab_settings:
                PLUtil.analyticsTrackEvent(this, "Load settings");
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPostResume() {
        super.onPostResume();
        visible = true;
        // Runs a reload the receiver put off while the page was not visible. The list scrolls to
        // the top because a page-0 load replaces its contents.
        if (needsRefresh) {
            listView.scrollToPosition(0);
            needsRefresh = false;
            loadMedia(true);
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        visible = false;
    }


    /**
     * Show a thumbnail image.
     * @param iv The ImageView to set
     * @param imgFilename The filename of the image to show
     */
    private void setGridViewImage(ImageView iv, File imgFilename) {
        // Decodes at gridItemSize. If memory runs out, the view keeps whatever image it had; a
        // null file clears it.
        if (imgFilename != null) {
            try {
                Bitmap bm = PLUtil.decodeFile(imgFilename, gridItemSize);
                iv.setImageBitmap(bm);
            }
            catch (OutOfMemoryError e) {}       // Give up on showing the thumbnail
        }
        else
            iv.setImageBitmap(null);
    }


    /**
     * Set information about the image to get and show in a media entry.
     * @param iv The image component to show the media in
     * @param url Location of the image
     * @param width Width of the image as stored by the server
     * @param height Height of the image as stored by the server
     */
    private void setMediaImage(NetworkImageView iv, String url, int width, int height) {
        // Setting the layout size before the download reserves the image's space in the row. An
        // invalid URL is passed as null.
        Size targetSize = getTargetMediaSize(width, height);
        ViewGroup.LayoutParams lp = iv.getLayoutParams();
        lp.width = targetSize.width;
        lp.height = targetSize.height;
        iv.setImageUrl(PLUtil.validateString(url) ? url : null, NetworkUtil.getSharedImageLoader());
    }


    /**
     * Set information about the media to get and show in a media entry.
     * @param iv Image component to show the resized media image
     * @param vw View to show while the image is loading. Set this invisible when the image is loaded.
     * @param filename Name of the media file when it has been saved in local storage
     * @param width Width of the image as stored by the server
     * @param height Height of the image as stored by the server
     * @param mediaID Identifies the media image
     * @param holder The entry the image is shown in
     */
    private void setMediaImage(
            final ImageView iv,
            final View vw,
            final File filename,
            final int width,
            final int height,
            final String mediaID,
            final MediaViewHolder holder) {
        // Does nothing if the holder has already been bound to different media.
        if (mediaID.equals(holder.mediaID)) {
            final Size targetSize = getTargetMediaSize(width, height);

            // The placeholder and the image get the same layout params so the image takes the
            // placeholder's place once it is loaded.
            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(targetSize.width, targetSize.height);
            lp.gravity = Gravity.CENTER;
            // Resets the recycled views: the image is hidden, the placeholder is shown at the
            // target size, and the old click handler is removed.
            iv.setImageBitmap(null);
            iv.setVisibility(View.GONE);
            vw.setLayoutParams(lp);
            vw.setVisibility(View.VISIBLE);
            iv.setOnClickListener(null);
            if (filename != null) {
                PLUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Try smaller sizes when memory runs out
                        double[] fractions = {1, 0.5, 0.25};

                        // For a 1000 x 1333 target this tries 1000 x 1333, then 500 x 666, then
                        // 250 x 333. If every size runs out of memory, the placeholder stays
                        // visible.
                        for (double fraction : fractions) {
                            try {
                                final Bitmap bm = PLUtil.decodeFile(
                                    filename,
                                    (int)(targetSize.width * fraction),
                                    (int)(targetSize.height * fraction));
                                // The decode runs in the runnable handed to PLUtil.execute, and
                                // view changes are posted back to the UI thread with
                                // runOnUiThread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        iv.setLayoutParams(lp);
                                        iv.setImageBitmap(bm);
                                        vw.setVisibility(View.GONE);
                                        iv.setVisibility(View.VISIBLE);
                                        iv.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                PLUtil.viewImage(Media.this, filename);
                                            }
                                        });
                                    }
                                });
                                // Stops after the first size that decodes.
                                return;
                            } catch (OutOfMemoryError e) {
                            }
                        }
                    }
                });
            }
        }
    }


    /**
     * Show a message in place of the media.
     * @param msg The message to show
     */
    private void showMessage(String msg) {
        // Hides the whole image layout and the loading indicator, so only the message remains.
        imageLayout.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(msg);
        showLoading(false);
    }


    /**
     * Update the view to show the current media view.
     */
    private void updateView() {
        // Exactly one of the two views is visible at a time.
        if (isGridView) {
            gridView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        else {
            gridView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Provide the View title
     * @return view name used when reporting usage analytics
     */
    @Override
    protected String getAnalyticsViewTitle() {
        return "Media";
    }


    /**
     * Handler for notifications that the selected media sources have changed.
     */
    private BroadcastReceiver mediaChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equalsIgnoreCase("BROADCAST_MEDIA_CHANGED")) {
                // The reset means the next load builds new collections. The reload runs now if the
                // page is visible, otherwise onPostResume runs it.
                currentPage = 0;
                if (visible)
                    loadMedia(true);
                else
                    needsRefresh = true;
            }
        }
    };


    /**
     * Used to manage the size of an image.
     */
    private class Size {
        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }


    /**
     * A single media entry, used by both the ListViewAdapter and GridViewAdapter.
     */
    private class MediaViewHolder extends PLRecyclerViewHolder {
        /**
         * Set on every bind. The file-based setMediaImage compares against it to skip holders that
         * have been rebound.
         */
        String mediaID;                         // Identifies the media this view is for
        boolean isGrid;                         // Whether this is for a grid view entry

        public MediaViewHolder(View itemView, boolean isGrid) {
            super(itemView);
            this.isGrid = isGrid;
            mediaID = null;
        }
    }


    /**
     * Asynchronously perform a call to get media from the server.
     */
    private class LoadMedia extends AsyncTask<Integer, Void, Boolean> {
        /**
         * Working copies, filled from the activity in onPreExecute on the UI thread, changed in
         * doInBackground, and written back in onPostExecute. For pages after 0, doInBackground
         * appends the new entries to copies of the activity's list and map.
         */
        private List<String> _order;                                    // Temporary order object for adding new page data to
        private JSONObject _media;                                      // Map of media info, keyed by media ID
        private boolean _finishedLoading;                               // The list of media is complete
        private boolean _loadingMore;                                   // Indicates a call to load more media is in process
        private String _maxAge;                                         // The configuration for the starting point from which to get media

        @Override
        protected Boolean doInBackground(Integer... params) {
            int currentPage = params[0];
            Set<Integer> sids = SettingsManager.getIntegerSet(Setting.MediaSourcesSelected);
            PLLog.debug("Loading media for sources " + sids.toString());
            // No selected sources counts as success with empty data, and onPostExecute then shows
            // the no-sources message.
            if (sids.isEmpty()) {
                _order = new ArrayList<>();
                _media = new JSONObject();
                _maxAge = "year";
                return true;
            }

            // Retrieve the media and format it
            JSONObject json = null;
            try {
                // Blocks this background thread on the Volley future. It passes the page number,
                // the selected source IDs as a JSON array, and 50.
                json = Api.CommunityMediaGet(currentPage, new JSONArray(sids), 50, new VolleyFuture<JSONObject>()).get();
                if (json != null) {
                    // Organize the data for displaying
                    JSONArray order = json.optJSONArray("order");        // The order JSON attribute has the array of all IDs
                    // A response without an order array falls through to the false return.
                    if (order != null) {
                        // Page 0 starts new collections, so a reload replaces the old media
                        // instead of adding to it. Later pages are added to copies, so the
                        // adapters keep reading the shown list and map until onPostExecute hands
                        // the copies over.
                        if (currentPage == 0) {
                            _order = new ArrayList<>();
                            _media = new JSONObject();
                        } else {
                            _order = new ArrayList<>(_order);
                            _media = new JSONObject(_media, _order.toArray(new String[0]));
                        }
                        JSONObject mediaList = json.optJSONObject("media");
                        // Each ID in order is added to _order, and its object from the media map
                        // is stored under that ID. If an ID has no object, getJSONObject throws
                        // and the load returns false.
                        for (int i = 0; i < order.length(); ++i) {
                            String key = order.optString(i);
                            _order.add(key);
                            _media.put(key, mediaList.getJSONObject(key));
                        }
                        _maxAge = json.optString("maxAge");
                        // Loading counts as finished when the response has no true hasMoreMatches.
                        _finishedLoading = !json.optBoolean("hasMoreMatches");
                        _loadingMore = false;
                        return true;
                    }
                }
            }
            catch (JSONException e) {
                // The return value will be false, indicating an error
                PLLog.printStackTrace(e);
            }
            catch (ExecutionException ignored) {        // An error has occurred
            }
            catch (InterruptedException ignored) {
            }
            return false;
        }


        @Override
        protected void onPostExecute(Boolean ok) {
            // The state is written back on every outcome, except that a failure keeps the shown
            // list and map. On failure the other fields hold what onPreExecute copied.
            if (ok) {
                order = _order;
                media = _media;
            }
            maxAge = _maxAge;
            finishedLoading = _finishedLoading;
            loadingMore = _loadingMore;

            // The checks run in order: failure, then no sources, then an empty result, and only
            // then the media is shown. A failed later page keeps the media shown, and the page is
            // asked for again when the last item is bound next. The empty-result message includes
            // the maxAge from the response.
            if (!ok && currentPage > 0) {
                currentPage--;
                loadingMoreView.setVisibility(View.GONE);
            }
            else if (!ok) {
                showMessage(getString(R.string.unable_to_retrieve, "media"));
            }
            else if (SettingsManager.getIntegerSet(Setting.MediaSourcesSelected).isEmpty())
                showMessage(getString(R.string.no_sources) + "\n\n" + getString(R.string.select_at_least_one_source));
            else if (order.size() == 0)
                showMessage(getString(R.string.no_articles_from_selected_sources, maxAge));
            else {
                // Both adapters are notified because they share the same data.
                listViewAdapter.notifyDataSetChanged();
                gridViewAdapter.notifyDataSetChanged();
                emptyView.setVisibility(View.GONE);
                imageLayout.setVisibility(View.VISIBLE);
                loadingMoreView.setVisibility(View.GONE);
                showLoading(false);
            }
            // Clearing the task lets loadMedia start a new load.
            loadMediaTask = null;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread inside execute(), so it sees the activity state as it was when
            // the load started.
            _order = Media.this.order;
            _media = Media.this.media;
            _maxAge = Media.this.maxAge;
            _finishedLoading = Media.this.finishedLoading;
            _loadingMore = Media.this.loadingMore;
        }

    }


    /**
     * Used by the list of media items.
     */
    public class ListViewAdapter extends RecyclerView.Adapter<ListViewAdapter.ViewHolder> implements View.OnClickListener {

        @Override
        public int getItemCount() {
            return order.size();
        }


        @Override
        public void onBindViewHolder(ListViewAdapter.ViewHolder holder, int position) {
            // Binding the last row asks for the next page. For example, with 50 items, binding
            // position 49 gives 49 + 1 == 50, so loadNextPage runs unless a load is pending or
            // loading has finished.
            if (!loadingMore && !finishedLoading && (position + 1) == getItemCount())
                loadNextPage();

            String mediaID = order.get(position);
            JSONObject entry = media.optJSONObject(mediaID);
            holder.mediaID = mediaID;
            holder.orgName.setText(entry.optString("orgName"));
            // Parses the "created" field and shows it in the "MMM d, yyyy" pattern.
            holder.date.setText(DateUtil.formatDateTime(DateUtil.parseDateTime(entry.optString("created")), "MMM d, yyyy"));

            // The group name and description rows are hidden when their text is not valid.
            if (PLUtil.validateString(entry.optString("groupName"))) {
                holder.groupName.setText(entry.optString("groupName"));
                holder.groupName.setVisibility(View.VISIBLE);
            }
            else
                holder.groupName.setVisibility(View.GONE);

            if (PLUtil.validateString(entry.optString("combinedDescription"))) {
                holder.description.setText(entry.optString("combinedDescription"));
                holder.description.setVisibility(View.VISIBLE);
            }
            else
                holder.description.setVisibility(View.GONE);

            // Without a valid thumbnail, the organization image is cleared and shows its default
            // image.
            if (PLUtil.validateString(entry.optString("orgThumbnail")))
                holder.orgImage.setImageUrl(entry.optString("orgThumbnail"), NetworkUtil.getSharedImageLoader());
            else
                holder.orgImage.setImageUrl(null, null);
            // The source icon is chosen from the entry's sourceType.
            int imgID = Feed.getTypeImageResource(entry.optString("sourceType"));
            holder.sourceImage.setVisibility(View.VISIBLE);
            holder.sourceImage.setImageResource(imgID);

            // The main image is sized with getTargetMediaSize before its URL is loaded.
            setMediaImage(holder.mediaImage,
                entry.optString("url"),
                entry.optInt("width"),
                entry.optInt("height"));
        }


        @Override
        public void onClick(View view) {
            ViewHolder vh = (ViewHolder)view.getTag();
            String imageURL = vh.mediaImage.getImageURL();
            if (PLUtil.validateString(imageURL)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(imageURL), "image/*");
                startActivity(intent);
            }
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getLayoutInflater().inflate(R.layout.media_entry, parent, false);
            return new ViewHolder(v, false);
        }


        /**
         * Share the link of a media item through a chosen app.
         */
        public void shareMedia(String mediaID) {
            // Sends the entry's "link" as plain text through the share chooser.
            JSONObject entry = media.optJSONObject(mediaID);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            intent.putExtra(Intent.EXTRA_SUBJECT, "Check out this photo");
            intent.putExtra(Intent.EXTRA_TEXT, entry.optString("link"));

            startActivity(Intent.createChooser(intent, getString(R.string.Share_using)));

        }


        /**
         * Used by media entries in the list view adapter to save information for modifying the UI.
         * Individual components are saved for efficient repainting of the list.
         */
        public class ViewHolder extends MediaViewHolder {
            TextView orgName;
            TextView date;
            TextView groupName;
            TextView description;
            NetworkImageView orgImage;
            ImageView sourceImage;
            ImageView shareImage;
            NetworkImageView mediaImage;
            View mediaImagePlaceholder;

            public ViewHolder(View itemView, boolean isGrid) {
                super(itemView, isGrid);
                orgName = (TextView)itemView.findViewById(R.id.organization_name);
                date = (TextView)itemView.findViewById(R.id.date);
                groupName = (TextView)itemView.findViewById(R.id.group_name);
                description = (TextView)itemView.findViewById(R.id.description);
                orgImage = (NetworkImageView)itemView.findViewById(R.id.organization_image);
                sourceImage = (ImageView)itemView.findViewById(R.id.source_image);
                shareImage = (ImageView)itemView.findViewById(R.id.share_image);
                mediaImage = (NetworkImageView)itemView.findViewById(R.id.media_image);
                // The adapter handles clicks on the media image, and the tag lets it find this
                // holder.
                mediaImage.setOnClickListener(ListViewAdapter.this);
                mediaImage.setTag(this);
                mediaImagePlaceholder = itemView.findViewById(R.id.media_image_placeholder);
                shareImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // mediaID is read when the click happens, so it shares whatever item is
                        // bound to the holder at that moment.
                        PLLog.debug("Sharing image mediaID: " + mediaID);
                        shareMedia(mediaID);
                    }
                });
                // The organization image falls back to the default drawable while loading and on
                // error.
                orgImage.setDefaultImageResId(R.drawable.organization_default);
                orgImage.setErrorImageResId(R.drawable.organization_default);
            }

        }
    }


    /**
     * Used by the grid of media thumbnails.
     */
    public class GridViewAdapter extends RecyclerView.Adapter<MediaViewHolder> {

        @Override
        public int getItemCount() {
            return order.size();
        }

        @Override
        public void onBindViewHolder(MediaViewHolder holder, int position) {
            // The same last-row trigger as the list asks for the next page.
            if (!loadingMore && !finishedLoading && (position + 1) == getItemCount())
                loadNextPage();

            String mediaID = order.get(position);
            JSONObject entry = media.optJSONObject(mediaID);
            holder.mediaID = mediaID;
            // Uses url_small, falls back to url, and uses null if neither exists.
            String url = entry.optString("url_small", entry.optString("url", null));
            ((SquareImageView)holder.itemView).setImageUrl(url, NetworkUtil.getInstance().getImageLoader());
        }

        @Override
        public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each cell is a black-backed SquareImageView set to use its width.
            SquareImageView v = (SquareImageView)getLayoutInflater().inflate(R.layout.square_imageview, parent, false);
            v.setUseWidth(true);
            v.setBackgroundColor(PLUtil.getColor(R.color.Black));
            return new MediaViewHolder(v, true);
        }

    }

}
