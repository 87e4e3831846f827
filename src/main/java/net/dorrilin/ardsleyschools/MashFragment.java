/*
 * Shows one mash as a paged grid of articles with shuffled ads mixed in. onCreateView loads ads,
 * and both ad callbacks then call loadFeedIDs. When the stored id list is stale and the network is
 * up, FetchArticleIDs downloads a new id list, stores it, prunes local rows of this mash and calls
 * loadFeedEntries; otherwise loadFeedEntries runs at once on the stored list. loadFeedEntries
 * starts FetchArticles, which reads up to 20 ids at a time from the database after asking the
 * server for missing or changed rows, then creates or extends MashAdapter. Binding the last grid
 * item asks for the next page. The two task fields, articleIDs, pagedIDCount and the loading and
 * keepLoading flags are shared, and each new task cancels the previous one of its kind.
 */
package net.dorrilin.ardsleyschools;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.GridRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.widget.MashEntry;

import org.json.JSONArray;
import org.json.JSONObject;

public class MashFragment extends Fragment
{
	/**
	 * Read from the "mash" argument; compared with Constants.MASH_ID_SUPER and MASH_ID_NEWS, and
	 * with 1 to 3 for the analytics screen name.
	 */
	private int             mashID;
	private ViewSwitcher    viewSwitcher;
	private GridRecyclerView  gridView;
	/**
	 * Ordered ids for this mash as stored under mashName + "_entries"; FetchArticles pages it by
	 * index, so its order decides page contents.
	 */
	private List<Integer>   articleIDs = new ArrayList<Integer>();
	/**
	 * Width and height are passed to the bitmap loader as the target size for each cell image.
	 */
	private int             itemWidth;
	private int             itemHeight;
	private Set<String>     imageLoadingSet = new HashSet<String>();
	private FetchArticleIDs loadArticleIDs;
	private FetchArticles   loadArticles;
	private MashAdapter     articleAdapter;
	/**
	 * Cleared when a page comes back empty and set again when a fresh id list is requested; while
	 * false, binding the last item starts no page.
	 */
	private boolean         keepLoading = true;
	/**
	 * True from startLoading until stopLoading; while set, onBindViewHolder starts no new page.
	 */
	private boolean         loading = false;
	private ViewGroup       bottomLoadingBar;
	private MenuItem        refresh;
	private TextView        messageView;
	/**
	 * Filled by the ad callback before loadFeedIDs runs; null ads or a frequency of 0 turn off ad
	 * insertion.
	 */
	private List<Advertisement> ads;
	private int adFrequency;
	private String          mashName;
	/**
	 * Set only by FetchArticleIDs, so a null value means no id fetch has run in this fragment.
	 */
	private String          maxAge;

	/**
	 * Reads the stored id list into articleIDs, then either shows a message or starts a page load.
	 * The adapter is not reset here, so if one exists, FetchArticles continues from its
	 * pagedIDCount.
	 */
	public void loadFeedEntries()
	{
		articleIDs = SettingsManager.getIntegerList(Setting.fromKey(mashName + "_entries"));

		
		if (articleIDs.isEmpty()) {
			// No page will load, so the bottom bar and refresh spinner are turned off.
			stopLoading();
			
			// Child 0 holds the message text; child 1 holds the grid.
			viewSwitcher.setDisplayedChild(0);
			
			if (PLUtil.isNetworkOn()) {
				
				// Without an id fetch in this view there is no maxAge to name.
				if (mashID == Constants.MASH_ID_SUPER || maxAge == null) {
					messageView.setText(getString(R.string.no_articles_at_this_time) + "\n\n" + getString(R.string.please_try_again_later));
				} else {
					messageView.setText(getString(R.string.no_articles_from_selected_sources, maxAge));
				}
				
			} else {
				messageView.setText(getString(R.string.no_network) + "\n\n" + getString(R.string.please_try_again_later));
			}
			
		} else {
			viewSwitcher.setDisplayedChild(1);
			// loadArticles is reassigned right after the cancel, so the cancelled task's
			// onCancelled sees a newer task and leaves the loading state alone.
			if (loadArticles != null) loadArticles.cancel(true);
			PLUtil.executeSerialAsyncTask(loadArticles = new FetchArticles());
		}
	}

	/**
	 * Entry point after the ad request finishes and on refresh. Returns early before the view
	 * exists, and cancels both tasks so only the branch chosen here delivers results.
	 */
	public void loadFeedIDs()
	{
		if (viewSwitcher          == null) return;
		if (loadArticles  != null) loadArticles.cancel(true);
		if (loadArticleIDs != null) loadArticleIDs.cancel(true);
		
		// An empty set of selected sources means there is nothing to fetch; the super mash shows a
		// generic message, the others ask for a source.
		if (SettingsManager.getIntegerSet(Setting.fromKey(mashName + "_selected")).isEmpty()) {
			viewSwitcher.setDisplayedChild(0);
			
			if (mashID == Constants.MASH_ID_SUPER) {
				messageView.setText(getString(R.string.no_articles_at_this_time) + "\n\n" + getString(R.string.please_try_again_later));
			} else {
				messageView.setText(getString(R.string.no_sources) + "\n\n" + getString(R.string.select_at_least_one_source));
			}
			
		} else if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.FEED_ENTRY_IDS, mashName) && PLUtil.isNetworkOn()) {
			// The old adapter is dropped so the next FetchArticles starts again at offset 0, and the
			// new list pages again.
			if (articleAdapter != null){
				gridView.setAdapter(null);
				gridView.postInvalidate();
				articleAdapter = null;
			}
			// A new id list may hold more pages than the one that ended paging, so paging is
			// allowed again.
			keepLoading = true;

			viewSwitcher.setDisplayedChild(1);
			PLUtil.executeSerialAsyncTask(loadArticleIDs = new FetchArticleIDs());
		} else {
			// Also taken when the list is stale but the network is off, so stored ids still show
			// offline.
			loadFeedEntries();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without a "mash" argument, a random id from 1 to 3 is used.
		mashID   = getArguments().getInt("mash", new Random().nextInt(3) + 1);
		mashName = PLUtil.MashName(mashID);
		itemWidth  = PLUtil.toDP(PLUtil.getScreenSize().x / 2);
		// Cells are 4:3; for example, a width of 200 gives a height of 150.
		itemHeight = (int) (itemWidth * .75);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// The refresh item is added when the "refresh" argument is true or absent; updating it at
		// once shows the spinner if a load is already running.
		if (getArguments().getBoolean("refresh", true)) {
			refresh = menu.add(0, R.id.ab_refresh, 0, R.string.Refresh).setIcon(R.drawable.ic_menu_refresh);
			refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			updateRefreshMenuItem();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		viewSwitcher = (ViewSwitcher) inflater.inflate(R.layout.mash, container, false);
		
		if (viewSwitcher != null){

			// The message child shows until loadFeedIDs picks a child.
			viewSwitcher.setDisplayedChild(0);

			bottomLoadingBar = (ViewGroup) viewSwitcher.findViewById(R.id.loading_bar);
			bottomLoadingBar.setVisibility(View.VISIBLE);
			
			gridView = (GridRecyclerView) viewSwitcher.findViewById(R.id.mash);
			gridView.setOnItemSelectedListener(new OnArticleSelectedListener());

			messageView = (TextView) viewSwitcher.findViewById(android.R.id.text1);

			Api.clearAdImpressions();

			// Loading ids waits for the ad request. Both callbacks call loadFeedIDs, so articles
			// load whether ads succeed or fail, and ads and adFrequency are set before any adapter
			// inserts ads.
			Advertisement.loadAdvertisementsFromServer(new net.dorrilin.common.PLUtil.Callback<List<Advertisement>>() {
				@Override
				public void onError(Exception e) {
					PLLog.error(getActivity(), "Error fetching ads", e);
					ads = null;
					adFrequency = 0;
					loadFeedIDs();
				}

				@Override
				public void onSuccess(List<Advertisement> advertisements) {
					ads = advertisements;
					adFrequency = Advertisement.getFrequency(Advertisement.Location.NEWS);
					// insertAds takes ads in turn by count, so shuffling changes which ad appears
					// first.
					Collections.shuffle(ads);
					loadFeedIDs();
				}

			}, Advertisement.Location.NEWS, "news");
		}

		return viewSwitcher;
	}
	
	public View getFragmentView() { return viewSwitcher; }
	
	@Override
	public void onDestroy() {
		// The "news" tag matches the one given to loadAdvertisementsFromServer, so a late ad
		// response is dropped after destruction.
		Advertisement.cancelLoadAdvertisementsCallback("news");

		if (loadArticleIDs != null) loadArticleIDs.cancel(true);
		if (loadArticles != null) loadArticles.cancel(true);

		try {
			super.onDestroy();
		}
		catch(NullPointerException npe){
			npe.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
			case R.id.ab_refresh:
				// Clearing both times makes the id list stale, so loadFeedIDs fetches it again
				// when online, and the next first page re-checks every stored article with the
				// server.
				PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.FEED_ENTRY_IDS, mashName);
				PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.FEED_ENTRIES, "refreshExisting");

				loadFeedIDs();
				return true;
		}
		return false;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Stays empty for mash ids other than 1 to 3.
		String screenName = "";
		
		switch (mashID) {
			case 1 : screenName = "Mash - News" ; break;
			case 2 : screenName = "Mash - Sports" ; break;
			case 3 : screenName = "Mash - Superintendent" ; break;
		}
		
		PLUtil.analyticsSendView(screenName);
	}

	public void setRefreshMenuItem(MenuItem item)
	{
		refresh = item;
		updateRefreshMenuItem();
	}

	private void startLoading()
	{
		// The guard makes repeated calls cheap; stopLoading has no guard and always hides the bar.
		if (loading) return;
		
		loading = true;
		bottomLoadingBar.setVisibility(View.VISIBLE);
		updateRefreshMenuItem();
	}

	private void stopLoading()
	{
		loading = false;
		bottomLoadingBar.setVisibility(View.GONE);
		updateRefreshMenuItem();
	}

	/**
	 * While loading, the refresh item shows the abs_refresh layout as its action view; otherwise
	 * it shows its icon.
	 */
	private void updateRefreshMenuItem()
	{
		if (refresh != null) {
			if (loading) {
				refresh.setActionView(R.layout.abs_refresh);
			} else {
				refresh.setActionView(null);
			}
		}
	}
	
	/**
	 * True while either task exists and has not reached FINISHED, whether pending or running.
	 */
	public boolean isArticleLoading(){
		if (loadArticles == null || loadArticles.getStatus() == AsyncTask.Status.FINISHED) {
			if (loadArticleIDs == null || loadArticleIDs.getStatus() == AsyncTask.Status.FINISHED) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * cancel(false) lets a running doInBackground go on, but its onPostExecute is skipped;
	 * FetchArticles also stops its JSON loop once cancelled.
	 */
	public void stopNewsLoading(){
		if (loadArticles != null && loadArticles.getStatus() != AsyncTask.Status.FINISHED) {
			loadArticles.cancel(false);
		}
		if (loadArticleIDs != null && loadArticleIDs.getStatus() != AsyncTask.Status.FINISHED) {
			loadArticleIDs.cancel(false);
		}
	}

	/**
	 * Articles open ArticleViewPager with the entry id, mash id and activity title; ads open their
	 * detail intent; an item with neither does nothing.
	 */
	private class OnArticleSelectedListener implements OnRecyclerViewItemSelectedListener
	{
		@Override
		public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder view, int position, long id)
		{
			Item item = articleAdapter.getItem(position);
			Intent intent;
			if (item.article != null) {
				intent = new Intent(getActivity(), ArticleViewPager.class);
				intent.putExtra("entryID", item.article.getId());
				intent.putExtra("mashID", mashID);
				intent.putExtra("title", getActivity().getTitle().toString());
				getActivity().startActivity(intent);
			} else if (item.ad != null) {
				intent = Advertisement.viewDetailIntent(getActivity(), item.ad);
				getActivity().startActivity(intent);
			}
		}
	}

	/**
	 * Holds articles and ads interleaved in one list, plus a bitmap cache shared by its cells.
	 * FetchArticles creates it for the first page and appends later pages to it.
	 */
	private class MashAdapter extends RecyclerView.Adapter<MashAdapter.Tag>
	{
		private static final int NO_DRAWABLE = 0;

		private LruCache<String, Bitmap> cache;
		private List<Item> items;
		// How many of articleIDs the pages so far covered, including ids that did not come back.
		private int pagedIDCount;

		public MashAdapter(List<Article> articles)
		{
			cache = PLBitmapCache.buildCache();
			items = new ArrayList<Item>();
			addAll(articles);
		}

		/**
		 * New articles go at the end, then insertAds places ads across the whole list, including
		 * the new rows.
		 */
		public void addAll(Collection<Article> articles)
		{
			for (Article article : articles) {
				Item item = new Item(article);
				items.add(item);
			}
			insertAds();
		}
		
		/**
		 * Only articles are counted, not ads.
		 */
		public int getFeedEntryCount()
		{
			int result = 0;
			for (Item item : items)
				if (item.article != null) result++;
			return result;
		}
		
		public Item getItem(int i) { return items.get(i); }

		@Override
		public int getItemCount() { return items.size(); }
		
		/**
		 * Counting the ads already present lets placement carry on from earlier pages. Each pass
		 * asks for the position of the next ad and inserts it, until the returned position is at
		 * or past the list size. Ads repeat in turn: with 3 ads, the fourth insert reuses ads[0].
		 */
		private void insertAds()
		{
			if (adFrequency == 0 || ! PLUtil.validateCollection(ads)) return;
			
			int adCount = 0;
			
			for (Item item : items)
				if (item.ad != null) adCount++;
			
			int index;
			
			while ((index = PLUtil.generateAdvertisementIndex(adCount, adFrequency, Advertisement.Location.NEWS)) < items.size()) {
				Item item = new Item(ads.get(adCount % ads.size()));
				items.add(index, item);
				adCount++;
			}
			
			
		}

		@Override
		public void onBindViewHolder(final Tag holder, int position) {
			
			// Paging starts on binding the last cell when no load is running and paging is still
			// allowed. For example, with 45 ids and pagedIDCount at 40, a page of 5 is fetched; at
			// 45 nothing starts.
			if (position == items.size() - 1 && !loading && keepLoading) {
				if (articleAdapter == null || pagedIDCount < articleIDs.size()) {
					if (loadArticles != null) loadArticles.cancel(true);
					PLUtil.executeSerialAsyncTask(loadArticles = new FetchArticles());
				}
			}

			String type;
			String title;
			String age;
			String img = null;
			String thumb = null;
			int typeID = NO_DRAWABLE;
			
			Item item = items.get(position);
			
			if (item.article != null) {
				// Newlines are replaced so titles stay on one line in a cell.
				title = item.article.getTitle().replaceAll("\n", " ");
				img   = item.article.getImageURL();
				thumb = item.article.getThumbnailURL();
				
				// A missing feed or organization falls back to the age alone.
				try {
					age = item.article.getFeed().getOrganization().getShortName() + " - " + PLUtil.calculateAge(item.article.getPosted());
				} catch (Exception e) {
					age = PLUtil.calculateAge(item.article.getPosted());
				}
				
				// A missing feed shows the RSS icon and is logged with the entry id.
				try {
					type = item.article.getFeed().getType();
				} catch (NullPointerException e) {
					type = "RSS";
					PLLog.error("FeedEntry has no feed. feedEntryID: " + item.article.getId() + ". feedentry: " + item.article);
				}
			} else if (item.ad != null) {
				type  = "AD";
				// Every bind reports an impression; the Api counts each ad once a view.
				Api.AdvertisementTrackEvent(Advertisement.Event.IMPRESSION, item.ad.getId());
				title = item.ad.getTitle();
				img   = item.ad.getImageUrl();
				thumb = item.ad.getThumbnailImageUrl();
				age   = getString(R.string.Sponsor);
			} else {
				title = "";
				type  = "RSS";
				age   = "";
			}
			
			holder.title.setText(title);
			holder.age.setText(age);
			
			// Unknown types, "AD" among them, keep NO_DRAWABLE, so the icon is hidden.
			switch (type) {
				case "YOUTUBE"  : typeID = R.drawable.ic_youtube_small; break;
				case "TWITTER"  : typeID = R.drawable.ic_twitter_small; break;
				case "FACEBOOK" : typeID = R.drawable.ic_facebook_small; break;
				case "RSS"      : typeID = R.drawable.ic_rss_small; break;
				case "SCHOOLWIRES" : typeID = R.drawable.ic_website_small; break;
			}
			
			if (typeID != NO_DRAWABLE) {
				holder.type.setImageResource(typeID);
				holder.type.setVisibility(View.VISIBLE);
			} else {
				holder.type.setVisibility(View.GONE);
			}
			
			// Holders are reused, so styling from a previous bind is reset. Ads use color index 0;
			// articles pick a color from their id.
			holder.gradient.setBackgroundResource(0);
			holder.image.setBackgroundColor(PLUtil.getColor(MashEntry.backgroundColorForIndex(item.article == null ? 0 : item.article.getId())));

			boolean hasImg = PLUtil.validateString(img);
			boolean hasThumb = PLUtil.validateString(thumb);

			// A valid thumbnail is fetched in preference to the full image, but nothing is fetched
			// unless the full image URL is valid.
			final String targetUrl = hasThumb ? thumb : img;

			if (!hasImg) {
				holder.image.setImageResource(android.R.color.transparent);
				holder.switcher.setDisplayedChild(0);
			} else {
				// Child 1 shows while the bitmap loads; the callback switches back to child 0 and
				// adds the gradient and white background.
				holder.switcher.setDisplayedChild(1);

				PLBitmapLoader.getLoader(targetUrl, itemWidth, itemHeight)
					.intoImageView(holder.image).withCache(cache)
					.withActivity((PLActivity) getActivity())
					.load(new net.dorrilin.common.PLUtil.BitmapLoadedCallback() {

						@Override
						public void bitmapLoaded(String url, Bitmap bitmap) {
							// Styling is applied only when the delivered URL is the one this bind
							// requested.
							if (url.equals(targetUrl)) {
								holder.gradient.setBackgroundResource(R.drawable.mash_entry_title_background);
								holder.image.setBackgroundColor(PLUtil.getColor(android.R.color.white));
								holder.switcher.setDisplayedChild(0);
							}
						}

					});
			}
		}

		@Override
		public Tag onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mash_entry,viewGroup,false);
			return new Tag(view);
		}

		/**
		 * Looks up each cell's child views once, so binds reuse them.
		 */
		class Tag extends RecyclerView.ViewHolder {
			ViewSwitcher switcher;
			ImageView image;
			ImageView type;
			TextView title;
			TextView age;
			View gradient;

			public Tag(View itemView) {
				super(itemView);
				switcher = (ViewSwitcher) itemView.findViewById(R.id.me_switcher);
				image = (ImageView) itemView.findViewById(R.id.background);
				type = (ImageView) itemView.findViewById(R.id.me_type);
				title = (TextView) itemView.findViewById(R.id.me_title);
				age = (TextView) itemView.findViewById(R.id.me_age);
				gradient = itemView.findViewById(R.id.me_gradient);
			}
		}
	}
	
	/**
	 * Each constructor sets one of the two fields and leaves the other null; the click listener
	 * and binder branch on which one is set.
	 */
	private class Item {
		public Article article;
		public Advertisement ad;
		
		public Item(Article a) {
			article = a;
		}
		
		public Item(Advertisement a) {
			ad = a;
		}
	}

	/**
	 * Loads one page of up to 20 articles. pageEnd carries the page's end index from the
	 * background work to onPostExecute.
	 */
	private class FetchArticles extends AsyncTask<Void, Void, List<Article>>
	{
		private int pageEnd;

		@Override
		protected void onPreExecute() { startLoading(); }

		@Override
		protected List<Article> doInBackground(Void... params)
		{
			final int start           = articleAdapter == null ? 0 : articleAdapter.pagedIDCount;
			// Pages of 20 ids starting after the ids already paged, shown or not returned, so no id
			// is asked twice. With 45 ids and start 40, size is 5; once start reaches the list
			// size, size is 0 and the page is empty.
			final int size            = (start + 20) > articleIDs.size() ? articleIDs.size() - start : 20;
			pageEnd = start + size;
			// Only the first page checks whether the "refreshExisting" time is stale; if it is,
			// the whole id list is sent for checking instead of one page.
			final boolean all         = start == 0 && PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.FEED_ENTRIES, "refreshExisting");
			final List<Integer> nextEntries = PLUtil.newArrayList(all ? articleIDs : articleIDs.subList(start, start + size));
			
			// Feeds are cached per task, so each feed id is read from the database at most once.
			final SparseArray<Feed> cachedFeeds = new SparseArray<Feed>();
			
			return DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<List<Article>>() {

				@Override
				public List<Article> databaseTransaction(Data data) throws SQLException {
					Dao<Article, Integer> articleDao = data.getArticles();
					Map<String, String> updatedDates = new HashMap<String, String>();
					
					List<Article> articles = articleDao.queryBuilder().where().in("_id", nextEntries).query();
					SparseArray<Article> sparse = new SparseArray<Article>(articles.size());
					for (Article article : articles)
						sparse.put(article.getId(), article);
					
					// Decides what goes to the server. Stored rows are sent with their modified
					// time only when all is set; missing rows are sent as "0" only within the
					// first size positions. For example, with page ids 7, 8 and 9 and only 8
					// missing, the map is {8: "0"}.
					for (int i = 0; i < nextEntries.size(); i++) {
						Integer articleId = nextEntries.get(i);
						Article article = sparse.get(articleId);
						String modifiedTime = article == null ? "0" : DateUtil.formatDateTime(article.getModified(), "yyyy-MM-dd HH:mm:ss");
						
						if ((article != null && all) || (article == null && i < size)) {
							updatedDates.put(String.valueOf(articleId), modifiedTime);
						}
					}
					
					boolean failed = false;
					if (!updatedDates.isEmpty()) {					
						try {
							// Blocks on the background thread; an interrupt or failure sets
							// failed, and the rows already stored are still returned.
							JSONArray json = Api.FeedEntriesGet(updatedDates, new VolleyFuture<JSONArray>()).get();
							
							for (int i = 0; i < json.length(); i++) {
								// Once cancelled, the loop stops writing rows and the task gives
								// back null.
								if (isCancelled()) return null;

								JSONObject obj  = json.optJSONObject(i);
								int feedId      = obj.optInt("feedID");
								Feed feed       = cachedFeeds.get(feedId);
								
								if (feed == null) {
									feed = data.getFeeds().queryForId(feedId);
									cachedFeeds.put(feedId, feed);
								}
								
								articleDao.createOrUpdate(Article.fromJSON(obj, feed));
							}
						} catch (InterruptedException e) {
							failed = true;
						} catch (ExecutionException e) {
							failed = true;
						}
					}
					
					
					// A failed server call leaves the refresh due, so the next first page asks again.
					if (all && !failed) PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.FEED_ENTRIES, "refreshExisting");
					// Results are sorted newest first and limited to the page range, so ids that
					// neither the database nor the server had are missing, and a page can be
					// shorter than size.
					Where<Article, Integer> where = articleDao.queryBuilder().orderBy("postedDate", false).where();
					return where.in("_id", articleIDs.subList(start, start + size)).query();
				}
				
			});
		}

		@Override
		protected void onPostExecute(List<Article> result)
		{
			// Loading ends first, so the next bind of the last cell can start another page.
			stopLoading();
			if (result == null) return;
			
			// The first page creates the adapter and attaches it; later pages append and refresh
			// the grid.
			if (articleAdapter == null) {
				articleAdapter = new MashAdapter(result);
				gridView.setAdapter(articleAdapter);
			} else {
				articleAdapter.addAll(result);
				articleAdapter.notifyDataSetChanged();
			}
			// Set to the page end whatever came back, so ids that returned nothing are not asked
			// for again.
			articleAdapter.pagedIDCount = pageEnd;

			// An empty page ends paging; this also happens when start has already reached the list
			// size.
			if (result.size() == 0) keepLoading = false;
		}

		@Override
		protected void onCancelled()
		{
			// A cancel with no newer task behind it ends the loading state.
			if (loadArticles == this && (loadArticleIDs == null || loadArticleIDs.getStatus() == AsyncTask.Status.FINISHED)) stopLoading();
		}
	}

	/**
	 * Downloads the mash's id list, stores it with its update time, deletes local rows the list no
	 * longer names, then hands off to loadFeedEntries.
	 */
	private class FetchArticleIDs extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute() { startLoading(); }

		@Override
		protected Void doInBackground(Void... params)
		{
			try {
				// Blocks on the background thread until the server replies.
				JSONObject jsonObj = Api.FeedEntryIDsGet(mashID, new VolleyFuture<JSONObject>()).get();
				JSONArray json = jsonObj.optJSONArray("feedEntryIDs");
				// optString gives an empty string when the key is absent, so maxAge is non-null
				// after any reply.
				maxAge = jsonObj.optString("maxAge");
				
				List<Integer> local = new ArrayList<Integer>();

				// Storage, the update time and pruning happen only when the reply holds an id
				// array.
				if (json != null) {

					for (int i = 0; i < json.length(); i++)
						local.add(json.optInt(i));

					SettingsManager.setIntegerList(Setting.fromKey(mashName + "_entries"), local);
					PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.FEED_ENTRY_IDS, mashName);

					// Removes local FeedEntry rows that belong to feeds of this mash but are not
					// in the new id list.
					final String query = String.format(
							"DELETE FROM FeedEntry WHERE _id IN (" +
								"SELECT FeedEntry._id FROM FeedEntry JOIN Feed ON FeedEntry.feedID = Feed._id AND Feed.mashID = %1$s WHERE FeedEntry._id NOT IN (%2$s)" +
							")",
							mashID,
							PLUtil.join(local)
					);

					DatabaseUtil.executeRawQuery(query);
				}

				// articleIDs still holds the earlier list here, because loadFeedEntries reloads it
				// only in onPostExecute; a changed non-empty news list sends the broadcast.
				if (mashID == Constants.MASH_ID_NEWS && local.size() != 0 && articleIDs.size() != 0 && ! local.equals(articleIDs)) {
					PLUtil.sendBroadcast(new Intent("BROADCAST_NEWS_CHANGED"));
				}
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) { loadFeedEntries(); }

		@Override
		protected void onCancelled()
		{
			// A cancel with no newer task behind it ends the loading state.
			if (loadArticleIDs == this && (loadArticles == null || loadArticles.getStatus() == AsyncTask.Status.FINISHED)) stopLoading();
		}
	}
}
