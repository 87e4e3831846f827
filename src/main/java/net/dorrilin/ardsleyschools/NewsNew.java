/*
 * Shows a paged list of articles for one mash, with advertisements mixed in at intervals, inside a
 * flipper that switches between a stream view and an empty-state text. When the view is created
 * the ads are requested first, and both the success and error callbacks then call loadFeedIDs.
 * That method either fetches a fresh ID list in the background through FetchArticleIDs, when the
 * stored IDs are stale and the network is on, or goes straight to loadFeedEntries. The ID list is
 * kept in settings under the mash name and copied into articleIDs. FetchArticles turns the next
 * slice of it into Article rows: it downloads missing entries (and, on a due refresh, stored ones)
 * into the local database, then reads the slice back ordered by posting date. MashAdapter holds
 * articles and ads as rows and asks for the next page when its last row is bound, while
 * startLoading and stopLoading keep the loading flag, the bottom bar and the refresh action view
 * in step.
 */
package net.dorrilin.ardsleyschools;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLBitmapCache;
import net.dorrilin.common.PLBitmapLoader;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Advertisement;
import net.dorrilin.common.model.Article;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.StreamItem;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.widget.MashEntry;
import net.dorrilin.widget.ProfileIcon;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class NewsNew extends Fragment
{
    public ListRecyclerView streamListView;
    private LinearLayout loadingView;
    private RelativeLayout streamView;
    private ViewGroup bottomLoadingBar;
    /**
     * Root view whose children are switched between streamView and emptyView; while it is null,
     * loadFeedIDs returns without doing anything.
     */
    private ViewFlipper viewFlipper;
    private TextView emptyView;

    /**
     * Set from the ID response by FetchArticleIDs and still null until that task has run in this
     * fragment, which loadFeedEntries checks before naming it in the empty-state text.
     */
    public String maxAge;
    public String mashName;
    public int mashID;
    /**
     * Full ordered ID list for the mash, replaced from settings by each loadFeedEntries call;
     * pages are slices of it by position, tracked through the adapter's pagedIDCount.
     */
    public List<Integer> articleIDs = new ArrayList<>();
    public MashAdapter articleAdapter;
    /**
     * Fragment-level cache that clearCachedBitmaps empties; row images load through the adapter's
     * own cache instead.
     */
    private LruCache<String, Bitmap> cache = PLBitmapCache.buildCache();

    /**
     * Cleared when a page comes back with no articles, which stops the adapter from requesting
     * more pages; set again when a fresh ID fetch starts.
     */
    public boolean keepLoading = true;
    /**
     * True between startLoading and stopLoading; the adapter does not request a page while it is
     * set.
     */
    public boolean loading = false;

    /**
     * Stays 0 until ads load successfully, and 0 turns ad insertion off in insertAds.
     */
    public int adFrequency;
    /**
     * Null when the ad request failed; shuffled once on success so the order ads appear in varies
     * per load.
     */
    public List<Advertisement> ads;

    private FetchArticleIDs loadArticleIDs;
    /**
     * Holds the latest started task of each kind; each task's onCancelled compares itself against
     * these fields to tell whether a newer task has taken over.
     */
    public FetchArticles loadArticles;

    private boolean needsRefresh = false;
    private DateTime pageDateTime = null;
    private List<StreamItem.CreateOrUpdateTask> saveStreamTasks = new ArrayList<>();
    private Map<String, Set<Object>> tiebreakerIDs = new HashMap<>();

    /**
     * Null until onCreateOptionsMenu or setRefreshMenuItem provides it; updateRefreshMenuItem does
     * nothing while it is null.
     */
    private MenuItem refresh;

    /**
     * Empties the fragment cache and, when an adapter exists, the adapter cache that row images
     * are actually drawn from.
     */
    private void clearCachedBitmaps()
    {
        cache.evictAll();
        if (articleAdapter != null)
        {
            articleAdapter.cache.evictAll();
        }
    }

    private Bitmap getCachedBitmap(String key)
    {
        return cache.get(key);
    }

    /**
     * getArguments() is read without a null check, so the fragment must be created with an
     * arguments bundle.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without a "mash" argument, one of 1, 2 or 3 is picked at random.
        mashID = getArguments().getInt("mash", new Random().nextInt(3) + 1);
        // mashName is the prefix of the settings keys for selected sources and stored IDs, and the
        // key for the ID staleness check.
        mashName = PLUtil.MashName(mashID);
    }

    /**
     * Inflates the flipper, wires the list to an empty adapter, and holds back all article loading
     * until the ad request answers, so the first page can already have ads inserted.
     */
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        viewFlipper = (ViewFlipper) layoutInflater.inflate(R.layout.layout_news_new, viewGroup, false);

        if (viewFlipper != null)
        {
            streamListView = (ListRecyclerView) viewFlipper.findViewById(android.R.id.list);
            loadingView = (LinearLayout) viewFlipper.findViewById(R.id.loading_overlay);
            streamView = (RelativeLayout) viewFlipper.findViewById(R.id.stream_layout);
            bottomLoadingBar = (LinearLayout) viewFlipper.findViewById(R.id.loading_bar);
            emptyView = (TextView) viewFlipper.findViewById(android.R.id.empty);

            // The bar shows from the start; stopLoading hides it once a page or an empty state
            // arrives.
            bottomLoadingBar.setVisibility(View.VISIBLE);

            // An empty adapter exists from the start, so the first FetchArticles pages from its
            // pagedIDCount of 0 and appends into it, unless loadFeedIDs drops it first.
            articleAdapter = new MashAdapter();
            streamListView.setAdapter(articleAdapter);

            Api.clearAdImpressions();
            // ID loading waits for this callback; on error, ads and adFrequency are left unset, so
            // insertAds adds nothing.
            Advertisement.loadAdvertisementsFromServer(new net.dorrilin.common.PLUtil.Callback<List<Advertisement>>() {
                @Override
                public void onError(Exception e)
                {
                    PLLog.error(getActivity(), "Error fetching ads", e);
                    loadFeedIDs();
                }

                @Override
                public void onSuccess(List<Advertisement> advertisements)
                {
                    ads = advertisements;
                    adFrequency = Advertisement.getFrequency(Advertisement.Location.NEWS);
                    // Shuffles in place; insertAds later cycles through the ads in this shuffled
                    // order.
                    Collections.shuffle(ads);
                    loadFeedIDs();
                }
            }, Advertisement.Location.NEWS, "news" + hashCode());
        }
        return viewFlipper;
    }

    /**
     * Starts a full load or reload: cancels running tasks, shows the empty state when no sources
     * are chosen, and otherwise either fetches new IDs or loads pages from the stored ones.
     */
    public void loadFeedIDs()
    {
        if (viewFlipper == null)
        {
            return;
        }

        // A task cancelled this way runs onCancelled instead of onPostExecute, so a late result
        // from an older load is not appended to the new list.
        if (loadArticles != null)
        {
            loadArticles.cancel(true);
        }

        if (loadArticleIDs != null)
        {
            loadArticleIDs.cancel(true);
        }

        // Sources chosen for this mash are stored under "<mashName>_selected"; with none chosen,
        // nothing is fetched.
        Set<Integer> selectedSources = SettingsManager.getIntegerSet(Setting.fromKey(mashName + "_selected"));
        if (selectedSources.isEmpty())
        {
            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(emptyView));
            // The super mash gets the generic no-articles text instead of being asked to pick
            // sources.
            if (mashID == Constants.MASH_ID_SUPER)
            {
                emptyView.setText(getString(R.string.no_articles_at_this_time) + "\n\n" + getString(R.string.please_try_again_later));
            }
            else
            {
                emptyView.setText(getString(R.string.no_sources) + "\n\n" + getString(R.string.select_at_least_one_source));
            }
            return;
        }

        // New IDs are fetched only when the stored list is stale and the network is up; otherwise
        // the stored list is used as it is, even if it is old or empty.
        if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.FEED_ENTRY_IDS, mashName) && PLUtil.isNetworkOn())
        {
            // Dropping the adapter makes the next FetchArticles start from index 0 and build a new
            // adapter, so the old list is not appended to; the new list pages again.
            if (articleAdapter != null)
            {
                streamListView.setAdapter(null);
                streamListView.postInvalidate();
                articleAdapter = null;
            }
            // A new ID list may hold entries again, so paging is allowed once more.
            keepLoading = true;

            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(streamView));
            loadArticleIDs = new FetchArticleIDs();
            PLUtil.executeSerialAsyncTask(loadArticleIDs);
        }
        else
        {
            loadFeedEntries();
        }
    }

    /**
     * Reads the stored IDs and either shows an empty-state text or starts a page fetch;
     * FetchArticleIDs.onPostExecute calls this after every ID fetch that was not cancelled.
     */
    public void loadFeedEntries()
    {
        articleIDs = SettingsManager.getIntegerList(Setting.fromKey(mashName + "_entries"));
        if (articleIDs.isEmpty())
        {
            // Ends any loading state begun by an ID fetch, since no page task will run to end it.
            stopLoading();
            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(emptyView));
            if (PLUtil.isNetworkOn())
            {
                // Without an ID fetch in this view there is no maxAge to name.
                if (mashID == Constants.MASH_ID_SUPER || maxAge == null)
                {
                    emptyView.setText(getString(R.string.no_articles_at_this_time) + "\n\n" + getString(R.string.please_try_again_later));
                }
                else
                {
                    emptyView.setText(getString(R.string.no_articles_from_selected_sources, maxAge));
                }
            }
            else
            {
                emptyView.setText(getString(R.string.no_network) + "\n\n" + getString(R.string.please_try_again_later));
            }
        }
        else
        {
            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(streamView));
            // A running page task is replaced rather than run alongside, so two pages are not
            // appended from the same start index.
            if (loadArticles != null)
            {
                loadArticles.cancel(true);
            }
            loadArticles = new FetchArticles();
            PLUtil.executeSerialAsyncTask(loadArticles);
        }
    }

    /**
     * Has no effect if loading is already set, so a second call does not change anything.
     */
    private void startLoading()
    {
        if (loading)
        {
            return;
        }
        loading = true;
        bottomLoadingBar.setVisibility(View.VISIBLE);

        updateRefreshMenuItem();
    }

    /**
     * Clears the flag and hides the bar unconditionally, even when nothing was loading.
     */
    private void stopLoading()
    {
        loading = false;
        bottomLoadingBar.setVisibility(View.GONE);

        updateRefreshMenuItem();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        // A "refresh" argument of false keeps the item out of the menu; without the argument it is
        // shown.
        boolean showRefresh = getArguments().getBoolean("refresh", true);
        if (showRefresh)
        {
            refresh = menu.add(Menu.NONE, R.id.ab_refresh, 0, R.string.Refresh);
            refresh.setIcon(R.drawable.ic_menu_refresh);
            refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // Shows the spinner action view immediately if a load is already running when the menu
            // is built.
            updateRefreshMenuItem();
        }
    }

    @Override
    public void onDetach()
    {
        // Only this fragment's own callback is dropped; a fragment that replaces it (after a
        // rotation) keeps its own.
        Advertisement.cancelLoadAdvertisementsCallback("news" + hashCode());
        super.onDetach();
    }

    @Override
    public void onLowMemory()
    {
        clearCachedBitmaps();
        super.onLowMemory();
    }

    public View getFragmentView()
    {
        return viewFlipper;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.ab_refresh:
                // Both update times are cleared before loadFeedIDs runs, so its staleness check
                // and the first page's refreshExisting check start with no recorded update.
                PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.FEED_ENTRY_IDS, mashName);
                PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.FEED_ENTRIES, "refreshExisting");
                loadFeedIDs();
                return true;
            default:
                return false;
        }
    }

    /**
     * Lets a host supply the refresh item instead of onCreateOptionsMenu, and syncs its spinner
     * with the current loading state.
     */
    public void setRefreshMenuItem(MenuItem refresh)
    {
        this.refresh = refresh;
        updateRefreshMenuItem();
    }

    /**
     * Swaps in a progress layout as the item's action view while loading, and removes it
     * otherwise.
     */
    private void updateRefreshMenuItem()
    {
        if (refresh != null)
        {
            if (loading)
            {
                refresh.setActionView(R.layout.abs_refresh);
            }
            else
            {
                refresh.setActionView(null);
            }
        }
    }

    /**
     * Returns false only when each task is either absent or has reached FINISHED; a task that is
     * pending or running counts as loading.
     */
    public boolean isArticleLoading()
    {
        if (loadArticles == null || loadArticles.getStatus() == AsyncTask.Status.FINISHED)
        {
            if (loadArticleIDs == null || loadArticleIDs.getStatus() == AsyncTask.Status.FINISHED)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Cancels without interrupting, so a request already under way runs to its end, but its result
     * goes to onCancelled rather than onPostExecute.
     */
    public void stopNewsLoading()
    {
        if (loadArticles != null && loadArticles.getStatus() != AsyncTask.Status.FINISHED)
        {
            loadArticles.cancel(false);
        }

        if (loadArticleIDs != null && loadArticleIDs.getStatus() != AsyncTask.Status.FINISHED)
        {
            loadArticleIDs.cancel(false);
        }
    }

    /**
     * Rows are Items that hold either an article or an ad; insertAds splices ads in after each
     * batch of articles is appended.
     */
    private class MashAdapter extends RecyclerView.Adapter<MashAdapter.Tag>
    {
        /**
         * Looks up the row's views once and installs its click handlers once; each handler finds
         * its row by the current adapter position at the time of the tap.
         */
        class Tag extends RecyclerView.ViewHolder
        {
            ImageView image;
            ImageView share;
            ImageView type;
            TextView title;
            TextView age;
            TextView cardTitle;
            TextView cardSubTitle;
            TextView viewOn;
            public RelativeLayout imageLayout;
            public RelativeLayout postContentLayout;
            public View progressBar;
            View bulletView;
            View gradient;
            ProfileIcon profileIcon;

            public Tag(View view)
            {
                super(view);
                image = (ImageView) view.findViewById(R.id.stream_post_image);
                share = (ImageView) view.findViewById(R.id.social_share_button);
                type = (ImageView) view.findViewById(R.id.card_type_image);
                title = (TextView) view.findViewById(R.id.stream_post_title);
                age = (TextView) view.findViewById(R.id.tv_timestamp);
                cardTitle = (TextView) view.findViewById(R.id.card_title);
                cardSubTitle = (TextView) view.findViewById(R.id.card_subtitle);
                viewOn = (TextView) view.findViewById(R.id.tv_view_on);
                bulletView = view.findViewById(R.id.view_bullet);
                profileIcon = (ProfileIcon) view.findViewById(R.id.stream_profile_icon);
                imageLayout = (RelativeLayout) view.findViewById(R.id.rl_image);
                postContentLayout = (RelativeLayout) view.findViewById(R.id.ll_post_content);
                gradient = view.findViewById(R.id.me_gradient);
                progressBar = view.findViewById(R.id.stream_post_loading);

                // Opens the article image in an external viewer; ad rows and articles without an
                // image URL do nothing.
                image.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        int position = getAdapterPosition();
                        Item item = articleAdapter.getItem(position);
                        if (item.article != null)
                        {
                            String imageUrl = item.article.getImageURL();
                            if (imageUrl != null && imageUrl.length() > 0)
                            {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(imageUrl), "image/*");
                                startActivity(intent);
                            }
                        }
                    }
                });

                // Opens the article's link with a view intent; taps on ad rows are ignored.
                viewOn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        int position = getAdapterPosition();
                        Item item = articleAdapter.getItem(position);
                        if (item.article != null)
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.article.getLink()));
                            startActivity(intent);
                        }
                    }
                });

                // Shares the title and link as plain text; on an ad row the text is empty, but the
                // chooser still opens.
                share.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        int position = getAdapterPosition();
                        Item item = articleAdapter.getItem(position);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        String message = "";
                        if (item.article != null)
                        {
                            message = item.article.getTitle() + "\n" + item.article.getLink();
                        }

                        intent.putExtra(Intent.EXTRA_SUBJECT, "Check out this article");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                        startActivity(Intent.createChooser(intent, getString(R.string.Share_using)));
                    }
                });

                // A tap on the row opens the article pager for article rows, passing the entry ID,
                // mash and activity title, or the ad's detail intent for ad rows.
                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        int position = getAdapterPosition();
                        Item item = articleAdapter.getItem(position);
                        if (item.article != null)
                        {
                            Intent intent = new Intent(getContext(), ArticleViewPager.class);
                            intent.putExtra("entryID", item.article.getId());
                            intent.putExtra("mashID", mashID);
                            intent.putExtra("title", getActivity().getTitle().toString());
                            // An entry without a stored feed has no organization picture.
                            Feed feed = item.article.getFeed();
                            String orgImage = feed == null || feed.getOrganization() == null ? null : feed.getOrganization().getImage();
                            intent.putExtra("regardingPictureUrl", orgImage);
                            intent.putExtra("orgThumbnailUrl", orgImage);
                            startActivity(intent);
                        }
                        else if (item.ad != null)
                        {
                            Intent intent = Advertisement.viewDetailIntent(getContext(), item.ad);
                            startActivity(intent);
                        }
                    }
                });
            }
        }

        /**
         * Only the field chosen by the constructor is set; callers test article first and ad
         * second.
         */
        private class Item
        {
            public Article article;
            public Advertisement ad;
            public Item(Article article){this.article = article;}
            public Item(Advertisement ad){this.ad = ad;}
        }

        /**
         * Row images load through this cache, and clearCachedBitmaps empties it as well.
         */
        private LruCache<String, Bitmap> cache = PLBitmapCache.buildCache();
        /**
         * Article and ad rows in display order; every position and count in the adapter refers to
         * this list.
         */
        private List<Item> items;
        // How many of articleIDs the pages so far covered, including IDs that did not come back.
        private int pagedIDCount;

        public MashAdapter()
        {
            items = new ArrayList<>();
        }

        /**
         * Used for the first page when no adapter exists yet; ads are inserted right away through
         * addAll.
         */
        public MashAdapter(List<Article> articleList)
        {
            items = new ArrayList<>();
            addAll(articleList);
        }

        /**
         * Appends articles in the given order and then runs insertAds over the whole list, so new
         * ad slots can fall among the new rows. It does not notify the list; onPostExecute calls
         * notifyDataSetChanged afterwards.
         */
        public void addAll(Collection<Article> articleCollection)
        {
            for (Article article : articleCollection)
            {
                items.add(new Item(article));
            }
            insertAds();
        }

        /**
         * Counts only article rows and skips ad rows.
         */
        public int getFeedEntryCount()
        {
            int entryCount = 0;
            for (Item item : items)
            {
                if (item.article != null)
                {
                    entryCount++;
                }
            }
            return entryCount;
        }

        public Item getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        /**
         * Counts the ads already present, then inserts at the index generateAdvertisementIndex
         * gives for the next ad number until that index falls at or past the end of the list. Ads
         * already placed stay put, and new ones go only where the next index lands inside the
         * list.
         */
        private void insertAds()
        {
            // Skipped when the ads failed to load or the frequency is 0.
            if (adFrequency != 0 && PLUtil.validateCollection(ads))
            {
                int numAds = 0;
                for (Item item : items)
                {
                    if (item.ad != null)
                    {
                        numAds++;
                    }
                }

                int adPosition = PLUtil.generateAdvertisementIndex(numAds, adFrequency, Advertisement.Location.NEWS);

                // items.size() grows by one with each insert, and the loop re-reads it before
                // every further insert.
                while (adPosition < items.size())
                {
                    // Ads are cycled by ad number; with 3 ads, numAds 4 gives 4 % 3 = 1, so the
                    // second ad in the list is reused.
                    items.add(adPosition, new Item(ads.get(numAds % ads.size())));
                    numAds++;
                    adPosition = PLUtil.generateAdvertisementIndex(numAds, adFrequency, Advertisement.Location.NEWS);
                }
            }
        }

        /**
         * Fills a row from its article or ad, picks the source icon and "view on" label from the
         * feed type, sizes the image box to a 3:2 ratio and starts the image load; binding the
         * last row may also start the next page.
         */
        @Override
        public void onBindViewHolder(final Tag tag, int position)
        {
            // The next page is requested only when the last row is bound, no load is running, and
            // the previous page was not empty.
            if (position == items.size() - 1 && !loading && keepLoading)
            {
                // Only the IDs paged so far count against the total ID count, not ad rows.
                if (articleAdapter == null || pagedIDCount < articleIDs.size())
                {
                    if (loadArticles != null)
                    {
                        loadArticles.cancel(true);
                    }
                    loadArticles = new FetchArticles();
                    PLUtil.executeSerialAsyncTask(loadArticles);
                }
            }

            // These defaults are kept for any field an article or ad does not set.
            String shortTitle = "";
            String type = "RSS";
            String time = "";
            String organization = "";
            String authorHandle = "";
            String imageURL = null;

            Item item = items.get(position);
            if (item.article != null)
            {
                // Newlines become spaces so the title reads as one run of text.
                shortTitle = item.article.getTitle().replaceAll("\n", " ");
                imageURL = item.article.getImageURL();
                time = DateUtil.formatDateTime(item.article.getPosted(), "d MMM yyyy");
                try
                {
                    // An entry without a stored feed is logged and shown as RSS without its
                    // organization rather than failing the bind.
                    type = item.article.getFeed().getType();
                    organization = item.article.getFeed().getOrganization().getName();
                    tag.profileIcon.init("", "", item.article.getFeed().getOrganization().getImage());
                }
                catch (NullPointerException e)
                {
                    PLLog.error("FeedEntry has no feed. feedEntryID: " + item.article.getId() + ". feedentry: " + item.article);
                    type = "RSS";
                }
                // A non-empty author shows as an @handle subtitle; an empty author leaves the
                // subtitle blank.
                if (!item.article.getAuthor().isEmpty())
                {
                    authorHandle = "@" + item.article.getAuthor();
                }
            }
            else if (item.ad != null)
            {
                // Every bind reports an impression; the Api counts each ad once a view.
                Api.AdvertisementTrackEvent(Advertisement.Event.IMPRESSION, item.ad.getId());

                shortTitle = item.ad.getTitle();
                imageURL = item.ad.getImageUrl();
                // "AD" matches no case in the switch below, so ad rows get no source icon and no
                // "view on" link.
                type = "AD";
                time = getString(R.string.Sponsor);
                organization = item.ad.getSponsorName();
                authorHandle = getString(R.string.Sponsor);
            }

            tag.title.setText(shortTitle);
            tag.age.setText(time);
            tag.cardTitle.setText(organization);
            tag.cardSubTitle.setText(authorHandle);

            int externResource;
            // Each known type sets its icon and whether the "view on" link and its bullet show;
            // YOUTUBE shows only the icon.
            switch (type)
            {
                case "FACEBOOK":
                    externResource = R.drawable.ic_facebook_new;
                    tag.viewOn.setText("View on Facebook");
                    tag.viewOn.setVisibility(View.VISIBLE);
                    tag.bulletView.setVisibility(View.VISIBLE);
                    break;
                case "TWITTER":
                    externResource = R.drawable.ic_twitter_new2;
                    tag.viewOn.setText("View on Twitter");
                    tag.viewOn.setVisibility(View.VISIBLE);
                    tag.bulletView.setVisibility(View.VISIBLE);
                    break;
                case "SCHOOLWIRES":
                    externResource = R.drawable.ic_website_new;
                    tag.viewOn.setText("View on Web");
                    tag.viewOn.setVisibility(View.VISIBLE);
                    tag.bulletView.setVisibility(View.VISIBLE);
                    break;
                case "YOUTUBE":
                    externResource = R.drawable.ic_youtube;
                    tag.viewOn.setVisibility(View.GONE);
                    tag.bulletView.setVisibility(View.GONE);
                    break;
                case "RSS":
                    externResource = R.drawable.ic_rss;
                    tag.viewOn.setText("View on Web");
                    tag.viewOn.setVisibility(View.VISIBLE);
                    tag.bulletView.setVisibility(View.VISIBLE);
                    break;
                // Any other type, including AD, shows no icon, link or bullet.
                default:
                    externResource = 0;
                    tag.viewOn.setVisibility(View.GONE);
                    tag.bulletView.setVisibility(View.GONE);
                    tag.viewOn.setCompoundDrawablesWithIntrinsicBounds(externResource,0,0,0);
                    break;
            }
            // A zero resource means no type icon, so the view is hidden rather than left showing a
            // recycled row's icon.
            if (externResource != 0)
            {
                tag.type.setImageResource(externResource);
                tag.type.setVisibility(View.VISIBLE);
            }
            else
            {
                tag.type.setVisibility(View.GONE);
            }

            // Article rows get a placeholder color keyed by article ID, so an article gets the
            // same color on every bind; all ad rows use index 0.
            int colorIndex = item.article == null ? 0 : item.article.getId();
            int color = PLUtil.getColor(MashEntry.backgroundColorForIndex(colorIndex));
            tag.image.setBackgroundColor(color);

            boolean hasImage = PLUtil.validateString(imageURL);

            if (hasImage)
            {
                tag.imageLayout.setVisibility(View.VISIBLE);

                tag.progressBar.setVisibility(View.VISIBLE);

                // Before layout the image width is 0, so it is estimated as the screen width minus
                // list and image padding.
                int imageWidth = tag.image.getWidth();
                if (imageWidth == 0)
                {
                    Point screenSize = PLUtil.getScreenSize();
                    int listPadding = streamListView.getPaddingLeft() + streamListView.getPaddingRight();
                    int tagPadding = tag.image.getPaddingLeft() + tag.image.getPaddingRight();
                    // For example, on a 1080-px screen with 16 px of list padding on each side and
                    // no image padding, the width is 1080 - 32 - 0 = 1048.
                    imageWidth = screenSize.x - listPadding - tagPadding;
                }
                // Height is the width divided by 1.5 and rounded up: 1048 / 1.5 = 698.67, which
                // gives 699.
                int imageHeight = (int) Math.ceil(imageWidth / 1.5F);

                // The view is given the same size that the bitmap is requested at, before the load
                // starts.
                ViewGroup.LayoutParams layoutParams = tag.image.getLayoutParams();
                if (layoutParams != null)
                {
                    layoutParams.width = imageWidth;
                    layoutParams.height = imageHeight;
                    tag.image.setLayoutParams(layoutParams);
                }

                tag.title.setText(shortTitle);

                // The URL this bind asked for, held final so the callback can compare it with the
                // URL that loaded.
                final String targetUrl = imageURL;
                PLBitmapLoader.getLoader(imageURL, imageWidth, imageHeight)
                        .intoImageView(tag.image)
                        .withCache(cache)
                        .withActivity((PLActivity) getActivity())
                        .load(new net.dorrilin.common.PLUtil.BitmapLoadedCallback() {
                            @Override
                            public void bitmapLoaded(String url, Bitmap bitmap)
                            {
                                tag.image.setVisibility(View.VISIBLE);
                                tag.progressBar.setVisibility(View.GONE);
                                if (url.equals(targetUrl))
                                {
                                    tag.image.setBackgroundColor(PLUtil.getColor(android.R.color.white));
                                }
                            }
                        });
            }
            else
            {
                // Rows without an image clear any recycled bitmap and hide the whole image area;
                // the title may then run up to ten lines, ending in an ellipsis.
                tag.image.setImageResource(android.R.color.transparent);
                tag.progressBar.setVisibility(View.GONE);
                tag.imageLayout.setVisibility(View.GONE);
                tag.image.setVisibility(View.GONE);

                tag.title.setText(shortTitle);
                tag.title.setMaxLines(10);
                tag.title.setEllipsize(TextUtils.TruncateAt.END);
            }
        }

        @Override
        public Tag onCreateViewHolder(ViewGroup viewGroup, int viewType)
        {
            // Every row inflates the same layout, and viewType is not used.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_news_new, viewGroup, false);
            return new Tag(view);
        }

        private void imageClicked(Tag tag)
        {

        }

        private void actionButtonClicked(Tag tag)
        {

        }
    }

    /**
     * Fetches the mash's current ID list, stores it in settings with an update time, and deletes
     * this mash's local entries that are no longer listed; loadFeedEntries then runs on the main
     * thread.
     */
    private class FetchArticleIDs extends AsyncTask<Void, Void, Void>
    {
        public Void doInBackground(Void... args)
        {
            try
            {
                // Blocks the worker thread until the request completes or fails.
                JSONObject feedEntryData = Api.FeedEntryIDsGet(mashID, new VolleyFuture<JSONObject>()).get();
                JSONArray feedEntryIDJSONArray = feedEntryData.optJSONArray("feedEntryIDs");
                maxAge = feedEntryData.optString("maxAge");
                // A local list, compared below with the fragment's field before loadFeedEntries
                // replaces that field.
                ArrayList<Integer> articleIDs = new ArrayList<>();
                // Without an ID array in the response, nothing is stored or deleted, and the old
                // list stays in settings.
                if (feedEntryIDJSONArray != null)
                {
                    for (int i = 0; i < feedEntryIDJSONArray.length(); i++)
                    {
                        articleIDs.add(feedEntryIDJSONArray.optInt(i));
                    }
                    // Stored under "<mashName>_entries", the key loadFeedEntries reads back.
                    SettingsManager.setIntegerList(Setting.fromKey(mashName + "_entries"), articleIDs);
                    PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.FEED_ENTRY_IDS, mashName);

                    // Remove stored entries of this mash that are no longer listed
                    String deleteQuery = String.format("DELETE FROM FeedEntry WHERE _id IN " +
                                    "(SELECT FeedEntry._id FROM FeedEntry JOIN Feed ON FeedEntry.feedID = Feed._id AND Feed.mashID = %1$s " +
                                    "WHERE FeedEntry._id NOT IN (%2$s))",
                            mashID,
                            PLUtil.join(articleIDs));
                    // The join on Feed.mashID keeps entries of other mashes out of the delete; the
                    // NOT IN list is the new ID list as built by PLUtil.join.
                    DatabaseUtil.executeRawQuery(deleteQuery);
                }

                // Only the news mash broadcasts, and only when both the old and new lists are
                // non-empty and differ, so a first load or an empty response sends nothing.
                if (mashID == Constants.MASH_ID_NEWS)
                {
                    if (articleIDs.size() != 0 && NewsNew.this.articleIDs.size() != 0 && !articleIDs.equals(NewsNew.this.articleIDs))
                    {
                        // Notify listeners that the news list changed.
                        PLUtil.sendBroadcast(new Intent("BROADCAST_NEWS_CHANGED"));
                    }
                }
            }
            catch (InterruptedException | ExecutionException e)
            {
            }
            // Results reach the main thread through settings and the database, not through a
            // return value.
            return null;
        }

        public void onPreExecute()
        {
            // Shows the loading state on the main thread before the request is sent.
            startLoading();
        }

        public void onPostExecute(Void unused)
        {
            // Also runs after a caught request failure, so the stored list, old or new, is loaded
            // next.
            loadFeedEntries();
        }

        /**
         * Called in place of onPostExecute after a cancel, so this task does not lead on to
         * loadFeedEntries.
         */
        @Override
        protected void onCancelled()
        {
            // A cancel with no newer task behind it ends the loading state.
            if (loadArticleIDs == this && (loadArticles == null || loadArticles.getStatus() == AsyncTask.Status.FINISHED))
            {
                stopLoading();
            }
        }
    }

    /**
     * Loads one page of up to 20 IDs. It finds which IDs are missing from the database (and, on a
     * due first page, which stored ones to refresh), downloads and saves those, then returns the
     * page's stored articles newest first for onPostExecute to append.
     */
    private class FetchArticles extends AsyncTask<Void, Void, List<Article>>
    {
        /**
         * End index in articleIDs of this page; it is written into the adapter after the page is
         * appended so the next page starts there.
         */
        private int pageEnd;

        protected List<Article> doInBackground(Void... args)
        {
            // The page starts after the IDs already paged, shown or not returned, so it lines up
            // with positions in articleIDs and no ID is asked twice; with no adapter (first load
            // or after a refresh dropped it) paging restarts at 0.
            final int startingIndex = articleAdapter == null ? 0 : articleAdapter.pagedIDCount;
            // The page is 20 IDs, or whatever is left at the end. With 45 IDs and 40 already
            // paged, 40 + 20 > 45, so size is 45 - 40 = 5.
            final int size = startingIndex + 20 > articleIDs.size() ? articleIDs.size() - startingIndex : 20;
            pageEnd = startingIndex + size;
            // Only a first page refreshes stored entries, and only when the refresh time is stale;
            // a refresh then scans the whole ID list, not just this page.
            boolean refreshExisting = startingIndex == 0 && PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.FEED_ENTRIES, "refreshExisting");
            final List<Integer> nextEntries = PLUtil.newArrayList(refreshExisting ? articleIDs : articleIDs.subList(startingIndex, startingIndex + size));
            // Feeds looked up while saving this page's downloads, so each feed ID is normally
            // queried once.
            final SparseArray<Feed> cachedFeeds = new SparseArray<>();

            return DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<List<Article>>()
            {
                @Override
                public List<Article> databaseTransaction(Data db) throws SQLException
                {
                    Dao<Article, Integer> dao = db.getArticles();
                    Map<String, String> ids = new HashMap<>();
                    List<Article> fromDB = dao.queryBuilder().where().in("_id", nextEntries).query();

                    // Indexed by ID so each wanted ID can be checked without another query.
                    SparseArray<Article> entries = new SparseArray<>(fromDB.size());
                    for (Article article : fromDB)
                    {
                        entries.put(article.getId(), article);
                    }

                    for (int i = 0; i < nextEntries.size(); i++)
                    {
                        Integer id = nextEntries.get(i);
                        Article article = entries.get(id);
                        // The modified time is sent with each ID; entries that are not stored are
                        // sent with "0" in its place.
                        String cachedTimestamp = article == null ? "0" : DateUtil.formatDateTime(article.getModified(), "yyyy-MM-dd HH:mm:ss");

                        // An ID is requested if it is stored and this is a refresh, or if it is
                        // missing and lies within this page. For example, with refresh on, size 20
                        // and 45 IDs, a missing ID at index 30 is skipped while a stored one at
                        // index 30 is requested again.
                        if ((article != null && refreshExisting) ||
                                (article == null && i < size))
                        {
                            ids.put(String.valueOf(id), cachedTimestamp);
                        }
                    }

                    boolean failed = false;
                    if (!ids.isEmpty())
                    {
                        try
                        {
                            JSONArray arr = Api.FeedEntriesGet(ids, new VolleyFuture<JSONArray>()).get();
                            for (int i = 0; i < arr.length(); i++)
                            {
                                // Checked for each item, so a cancelled task stops saving and
                                // returns no list.
                                if (isCancelled())
                                {
                                    return null;
                                }

                                JSONObject obj = arr.optJSONObject(i);

                                int feedID = obj.optInt("feedID");
                                Feed feed = cachedFeeds.get(feedID);
                                // An unknown feed ID yields a null feed, which is cached as null
                                // and so is looked up again on each use; the entry is still saved
                                // with it.
                                if (feed == null)
                                {
                                    feed = db.getFeeds().queryForId(feedID);
                                    cachedFeeds.put(feedID, feed);
                                }

                                // createOrUpdate adds new entries and overwrites refreshed ones
                                // with the same ID.
                                dao.createOrUpdate(Article.fromJSON(obj, feed));
                            }
                        }
                        catch (InterruptedException | ExecutionException e)
                        {
                            // Entries saved before the failure stay, and the page is still read
                            // back from whatever is stored.
                            failed = true;
                        }
                    }

                    if (refreshExisting && !failed)
                    {
                        // A failed request leaves the refresh due, so the next first page asks again.
                        PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.FEED_ENTRIES, "refreshExisting");
                    }

                    // Reads the page slice back newest first; IDs that were neither stored nor
                    // downloaded are left out, so the result can be shorter than size while
                    // pageEnd still moves past them.
                    return dao.queryBuilder().orderBy("postedDate", false).where().in("_id", articleIDs.subList(startingIndex, startingIndex + size)).query();
                }
            });
        }

        public void onPreExecute()
        {
            // Shows the loading state on the main thread before the database and network work
            // starts.
            startLoading();
        }

        /**
         * A null result leaves the adapter, pagedIDCount and keepLoading as they were.
         */
        public void onPostExecute(List<Article> articles)
        {
            stopLoading();
            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(streamView));

            if (articles != null)
            {
                if (articleAdapter == null)
                {
                    // First page, or the first after a refresh dropped the adapter: a new adapter,
                    // with ads already inserted, replaces whatever the list showed.
                    articleAdapter = new MashAdapter(articles);
                    streamListView.setAdapter(articleAdapter);
                }
                else
                {
                    articleAdapter.addAll(articles);
                    articleAdapter.notifyDataSetChanged();
                }
                // Recorded after appending, so the next FetchArticles starts after every ID of
                // this page, including ones that did not come back.
                articleAdapter.pagedIDCount = pageEnd;

                // An empty page stops further page requests from the adapter; a page of zero IDs,
                // reached once every ID has been paged, also comes back empty.
                if (articles.size() == 0)
                {
                    keepLoading = false;
                }
            }
        }

        @Override
        protected void onCancelled()
        {
            // A cancel with no newer task behind it ends the loading state.
            if (loadArticles == this && (loadArticleIDs == null || loadArticleIDs.getStatus() == AsyncTask.Status.FINISHED))
            {
                stopLoading();
            }
        }
    }
}
