/*
 * Shows a grid of district resources for one organization at one folder level, and opens a folder
 * or a file when its cell is picked. Once organizations are loaded, CheckOrgsWithCustomLinks
 * refreshes the cached list of organization IDs that have resources and picks the organization to
 * show. It then starts ResourceRetriever, which syncs that folder's links from the API into the
 * local database when they are stale and reads them back in order. Its onPostExecute fills
 * ResourceAdapter and switches the ViewSwitcher between the status text and the grid. The loading
 * flag, bottom loading bar and refresh menu item are kept in step by startLoading and stopLoading,
 * and onDestroy cancels the pending tasks and organization callbacks.
 */
package net.dorrilin.ardsleyschools;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.CustomLink;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.FileLauncher;
import net.dorrilin.common.PLBitmapLoader;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.DistrictResource;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.CroppedImageView;
import net.dorrilin.common.widget.GridRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceFragment extends Fragment {
	/**
	 * Taken from the fragment arguments; CheckOrgsWithCustomLinks later replaces org, orgID and
	 * parentLinkID with its own choice.
	 */
	private DistrictResource parentLink;
	private Organization org;
	private int orgID;
	private int parentLinkID;

	private int itemWidth, itemHeight;

	private ViewSwitcher viewSwitcher;
	private TextView emptyTextView;
	private GridRecyclerView gridView;
	private ViewGroup bottomLoadingBar;

	private ResourceAdapter resourcesAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen width is halved before it is converted, so a 1080-wide screen passes 540 to
		// toDP.
		this.itemWidth = PLUtil.toDP(PLUtil.getScreenSize().x >> 1); // Items take half the phone's width.
		// For example, a width of 300 gives 225, and the cast drops any fraction.
		this.itemHeight = (int) (this.itemWidth * 0.75); // Items are 4:3; height is the short edge.

		// Arguments must be set before onCreate, as Resources does; the IDs fall back to 0 when an
		// object is absent.
		this.parentLink = (DistrictResource) this.getArguments().get(Resources.PARENT_KEY);
		this.org = (Organization) this.getArguments().get(Resources.ORGANIZATION_KEY);

		this.parentLinkID = this.parentLink != null ? this.parentLink.getId() : 0;
		this.orgID = this.org != null ? this.org.getId() : 0;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if (resultCode == android.app.Activity.RESULT_CANCELED)
			return;

		switch(requestCode) {
			case Resources.CHOOSE_ORG_REQUEST_CODE:
				Bundle extras = data.getExtras();
				if (extras != null) {
					Organization selectedOrg = (Organization) extras.get(Resources.ORGANIZATION_KEY);
					// The ID is read as its own int extra, defaulting to 0, and compared with the
					// current organization's ID.
					Integer selectedOrgID = data.getIntExtra(Resources.ORGANIZATION_ID_KEY, 0);
					// If the chosen org matches the current one, don't reload.
					if (!selectedOrgID.equals(org.getId())) {
						// Restarts HomeScreen with CLEAR_TOP, asking it to open Resources for the
						// new organization at folder ID 0.
						Intent intent = new Intent(getActivity(), HomeScreen.class);
						intent.putExtra("launchActivity", "Resources");
						intent.putExtra(Resources.ORGANIZATION_KEY, selectedOrg);
						intent.putExtra(Resources.ORGANIZATION_ID_KEY, selectedOrgID);
						intent.putExtra(Resources.PARENT_ID_KEY, 0);
						intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				}
			break;
			default:
				// Request codes other than the organization chooser are passed on unchanged.
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Child 0 of this switcher shows the status text and child 1 shows the grid, as
		// onPostExecute relies on.
		viewSwitcher = (ViewSwitcher) inflater.inflate(R.layout.mash, container, false);

		if (viewSwitcher != null) {
			viewSwitcher.setDisplayedChild(0);
			emptyTextView = (TextView) viewSwitcher.findViewById(android.R.id.text1);
			emptyTextView.setText(R.string.loading);
			bottomLoadingBar = (ViewGroup) viewSwitcher.findViewById(R.id.loading_bar);
			bottomLoadingBar.setVisibility(View.VISIBLE);

			gridView = (GridRecyclerView) viewSwitcher.findViewById(R.id.mash);
			gridView.setOnItemSelectedListener(new ResourceFragment.OnResourceSelectedListener());
		}

		this.updateTitle();

		// The tag string must match the one cancelled in onDestroy so the callback cannot fire
		// after the fragment is gone.
		Organization.loadOrganizationsWithCompletion("ResourceFragment.OnCreateView", new Organization.OrganizationsLoadedCallback() {
			@Override
			public void organizationsLoaded(List<Organization> organizations) {
				// Kept in orgListBuilder so onDestroy can cancel it and the finished task can
				// clear it.
				ResourceFragment.this.orgListBuilder = PLUtil.executePooledAsyncTask(new CheckOrgsWithCustomLinks());
			}
		});

		return viewSwitcher;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The item is kept so its action view can become a spinner while loading;
		// updateRefreshMenuItem applies any load already running.
		this.refresh = menu.add(0, R.id.ab_refresh, 0, R.string.Refresh).setIcon(R.drawable.ic_menu_refresh);
		this.refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		this.updateRefreshMenuItem();
		menu.add(0, R.id.menu_settings, 0, R.string.Settings).setIcon(R.drawable.ic_menu_preferences).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.ab_refresh:
				// Both timestamps are cleared so the folder links and the organization list are
				// fetched again instead of read from cache.
				PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.LINKS, "RESOURCES", orgID, parentLinkID);
				PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.LINKS, "RESOURCES");
				Organization.loadOrganizationsWithCompletion("ResourceFragment.OnOptionsItemSelected", new Organization.OrganizationsLoadedCallback() {
					@Override
					public void organizationsLoaded(List<Organization> organizations) {
						// Reruns the organization check, which then starts a fresh
						// ResourceRetriever.
						ResourceFragment.this.orgListBuilder = new CheckOrgsWithCustomLinks().execute();
					}
				});
				return true;

			case R.id.menu_settings:
				Intent chooseIntent = new Intent(this.getActivity(), OrgChooser.class);
				chooseIntent.putExtra("title", getString(R.string.Select_placeholder, PLUtil.getOrgLabel(false)));
				// The chosen organization comes back through onActivityResult under
				// CHOOSE_ORG_REQUEST_CODE.
				chooseIntent.putExtra("orgIdFilterSetting", Resources.ORGS_WITH_RESOURCES_SETTING);
				this.startActivityForResult(chooseIntent, Resources.CHOOSE_ORG_REQUEST_CODE);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		// Each tag matches one passed to loadOrganizationsWithCompletion.
		Organization.cancelOrgLoadedCallback("ResourceFragment.OnCreateView");
		Organization.cancelOrgLoadedCallback("ResourceFragment.OnOptionsItemSelected");
		if (loadResourcesTask != null) loadResourcesTask.cancel(true);
		if (orgListBuilder != null) orgListBuilder.cancel(true);
		// A NullPointerException from the superclass is logged and not rethrown.
		try {
			super.onDestroy();
		}
		catch (NullPointerException e ) {
			PLLog.printStackTrace(e);
		}
	}

	//
	// Private methods
	//

	private AsyncTask loadResourcesTask;
	private AsyncTask orgListBuilder;

	private void startLoading() {
		// The guard makes repeated calls harmless; bottomLoadingBar exists only after
		// onCreateView.
		if (loading) return;
		loading = true;
		bottomLoadingBar.setVisibility(View.VISIBLE);
		this.updateRefreshMenuItem();
	}

	private void stopLoading() {
		this.loading = false;
		bottomLoadingBar.setVisibility(View.GONE);
		this.updateRefreshMenuItem();
	}

	/**
	 * refresh stays null until the options menu is built, so calls before then change nothing.
	 */
	private void updateRefreshMenuItem() {
		if (this.refresh != null) {
			if (this.loading) {
				this.refresh.setActionView(R.layout.abs_refresh);
			}
			else {
				this.refresh.setActionView(null);
			}
		}
	}

	/**
	 * The folder name wins over the organization name; nothing is set while the fragment is
	 * detached.
	 */
	private void updateTitle() {
		final Activity a = getActivity();
		if (a != null) {
			if (this.parentLink != null)
				a.setTitle(this.parentLink.getName());
			else if (this.org != null)
				a.setTitle(this.org.getName());
		}
	}

	//
	// Adapters and listeners
	//

	private class OnResourceSelectedListener implements OnRecyclerViewItemSelectedListener {
		@Override
		public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder v, int position, long id) {
			// A folder opens a new Resources screen one level deeper for the same organization; a
			// file goes through FileLauncher.
			final DistrictResource r = resourcesAdapter.getRow(position);
			if (r.isFolder()) {
				final Intent intent = new Intent(getActivity(), Resources.class);
				intent.putExtra(Resources.PARENT_KEY, r);
				intent.putExtra(Resources.PARENT_ID_KEY, r.getId());
				intent.putExtra(Resources.ORGANIZATION_KEY, org);
				intent.putExtra(Resources.ORGANIZATION_ID_KEY, org.getId());
				startActivity(intent);

				PLUtil.analyticsTrackEvent(getActivity(), "View resource folder");
			}
			else {
				PLUtil.analyticsTrackEvent(getActivity(), "View resource");
				// Every failure callback falls back to opening the URL in CustomLink.
				FileLauncher fileLauncher = new FileLauncher(r.getUrl(), getActivity(), new FileLauncher.FileLauncherCallback() {
					@Override
					public boolean exceptionThrown(Exception e) {
						openUrl();
						return true;
					}

					@Override
					public boolean noPotentialActivities() {
						openUrl();
						return true;
					}

					@Override
					public void noFileTypeHandlerFound() {
						openUrl();
					}

					@Override
					public Boolean shouldDownloadFile() {
						// Always asks the launcher to download the file.
						return true;
					}

					private void openUrl() {
						final Intent customLinkIntent = new Intent(getActivity(), CustomLink.class);
						customLinkIntent.putExtra("url", r.getUrl());
						getActivity().startActivity(customLinkIntent);
					}
				});

				// FileLauncher runs as a pooled task.
				PLUtil.executePooledAsyncTask(fileLauncher);
			}
		}
	}

	private class ResourceAdapter extends PLRecyclerViewAdapter<DistrictResource, ResourceAdapter.Tag> {

		public ResourceAdapter(List<DistrictResource> data) {
			super(data);
		}

		@Override
		public ResourceAdapter.Tag onCreateViewHolder(ViewGroup parent, int position) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View v = inflater.inflate(R.layout.mash_entry, parent, false);
			ResourceAdapter.Tag tag = new ResourceAdapter.Tag(v);
			// Images are cropped around their center to fill the cell.
			tag.image.setCropGravity(CroppedImageView.CropGravity.Center);
			return tag;
		}

		@Override
		public void onBindViewHolder(final Tag t, int position) {
			final DistrictResource row = getRow(position);

			t.title.setText(row.getName());
			t.info.setVisibility(View.GONE);

			String url = row.getImageUrl(true);
			// With no image URL, the row's default icon is sized to the cell; a default icon of 0
			// falls back to the folder icon.
			if (!PLUtil.validateString(url)) {
				final int placeholderResourceID = row.getDefaultIcon();
				if (placeholderResourceID != 0) {
					Drawable d = PLUtil.getDrawable(placeholderResourceID);
					if (d != null) d.setBounds(0, 0, itemWidth, itemHeight);
					t.image.setImageDrawable(d);
				} else
					t.image.setImageResource(R.drawable.resourceicon_folder);

				// Child 0 shows the image and child 1 the loading bar.
				t.switcher.setDisplayedChild(0);
			} else {
				t.switcher.setDisplayedChild(1); // Loading bar.
				// The loader is stored on the holder so onViewRecycled can cancel it when the cell
				// is reused.
				t.imageLoader = PLBitmapLoader.getLoader(url, itemWidth, itemHeight).intoImageView(t.image).load(new net.dorrilin.common.PLUtil.BitmapLoadedCallback() {
					@Override
					public void bitmapLoaded(String url, Bitmap b) {
						// Load the PDF icon in place of the failed image.
						if (b == null) {
							t.imageLoader = PLBitmapLoader.getLoader("https://storage.googleapis.com/static_pl/images/pdf.png", itemWidth, itemHeight).intoImageView(t.image).load();
						}
						// The image is shown again whether or not the bitmap loaded.
						t.switcher.setDisplayedChild(0);
					}
				});
			}
		}

		@Override
		public void onViewRecycled(Tag holder) {
			super.onViewRecycled(holder);
			// Cancelling stops a late bitmap from landing in a cell now bound to another row.
			if (holder.imageLoader != null) holder.imageLoader.cancel();
		}

		/**
		 * Holds the views of one mash_entry cell and the loader that is filling its image.
		 */
		class Tag extends PLRecyclerViewHolder {
			ViewSwitcher switcher;
			CroppedImageView image;
			ImageView type;
			TextView title;
			TextView age;
			View info;
			PLBitmapLoader imageLoader;

			public Tag(View itemView) {
				super(itemView);
				switcher = (ViewSwitcher) itemView.findViewById(R.id.me_switcher);
				image = (CroppedImageView) itemView.findViewById(R.id.background);
				type = (ImageView) itemView.findViewById(R.id.me_type);
				title = (TextView) itemView.findViewById(R.id.me_title);
				age = (TextView) itemView.findViewById(R.id.me_age);
				info = itemView.findViewById(R.id.me_info);
			}
		}
	}

	/**
	 * The organization is passed as params[0], and parentLinkID must be set through
	 * setParentLinkID before the task runs.
	 */
	private class ResourceRetriever extends AsyncTask<Organization, Void, Void> {

		public List<DistrictResource> resources;
		public int parentLinkID = 0;

		@Override
		protected Void doInBackground(final Organization... params) {
			final Organization o = params[0];
			// The sync and the read run in one database transaction.
			DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Object>() {
				@Override
				public Object databaseTransaction(Data database) throws SQLException {
					Dao<DistrictResource, Integer> resourceDao = database.getResources();

					// The network is used only when this organization and folder are stale;
					// otherwise cached rows are read.
					if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.LINKS, "RESOURCES", o.getId(), parentLinkID)) {
						Integer orgID = o.getId();
						Set<Integer> fileIDs = new HashSet<Integer>();
						// When links is null, the timestamp is not set and the cached rows are
						// left, so the next load tries the network again.
						JSONArray links = Api.LinksGet("RESOURCE", orgID, parentLinkID, new VolleyFuture<JSONArray>()).getOrNull();

						if (links != null) {
							for (int i = 0; i < links.length(); i++) {
								// A cancelled task returns before the timestamp is set or any rows
								// are pruned.
								if (isCancelled()) return null;

								JSONObject entry = links.optJSONObject(i);

								// Entries that fromJSON rejects are not added to fileIDs, so their
								// cached rows are pruned too.
								final DistrictResource r = DistrictResource.fromJSON(entry, o);
								if (r != null) {
									resourceDao.createOrUpdate(r); // We need to update to allow for server changes.
									fileIDs.add(r.getId());
								}
							}

							PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.LINKS, "RESOURCES", o.getId(), parentLinkID);

							final DeleteBuilder<DistrictResource, Integer> builder = resourceDao.deleteBuilder();
							// Only this organization and folder are pruned: if the server sends
							// IDs 4 and 7 and the cache holds 4, 7 and 9, row 9 is deleted.
							builder.where().eq("organizationID", orgID).and().eq("parentLinkID", parentLinkID).and().notIn("_id", fileIDs);
							PLLog.debug("Deleted " + builder.delete() + " cached resources for org " + orgID + "; folder " + parentLinkID + ".");
						}
					}

					// Rows are read back in ascending "order", whether or not a sync ran.
					QueryBuilder<DistrictResource, Integer> qb = resourceDao.queryBuilder();
					qb.orderBy("order", true);
					qb.where().eq("organizationID", o.getId()).and().eq("parentLinkID", parentLinkID);
					resources = qb.query();

					return null;
				}
			});
			// A cancelled task leaves the block before resources is read.
			if (isCancelled()) return null;

			PLLog.debug("--- # of Resources: " + resources.size());

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {

			// The first result creates the adapter; later results clear and refill the same one.
			if (resourcesAdapter == null) resourcesAdapter = new ResourceAdapter(resources);
			else {
				resourcesAdapter.clear();
				resourcesAdapter.addAll(resources);
			}

			// An empty folder shows its message in the status child.
			if (resources.isEmpty()) {
				emptyTextView.setText(getString(R.string.collection_empty));
				viewSwitcher.setDisplayedChild(0);
			} else {
				gridView.setAdapter(resourcesAdapter);
				// Remeasure in case we scrolled in the past.
				gridView.postInvalidate();
				viewSwitcher.setDisplayedChild(1);
			}

			// Clearing the reference keeps onDestroy from cancelling a finished task.
			loadResourcesTask = null;
			stopLoading();
		}

		public ResourceRetriever setParentLinkID(int parentLinkID) {
			this.parentLinkID = parentLinkID;
			return this;
		}
	}

	private class CheckOrgsWithCustomLinks extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work, showing the loading bar.
			startLoading();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The cached ID list from settings is used unless a fresh fetch replaces it.
			List<Integer> orgIDs = SettingsManager.getIntegerList(Setting.OrgsWithResources);

			if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.LINKS, "RESOURCES")) {
				try {
					// get() blocks this background thread until the request finishes.
					JSONArray orgArray = Api.OrganizationsWithLinks("RESOURCE", new VolleyFuture<JSONArray>()).get();
					orgIDs.clear(); // the cached ids stay when the request fails
					for (int i = 0; i < orgArray.length(); i++) {
						orgIDs.add(orgArray.optInt(i));
					}
					SettingsManager.setIntegerList(Setting.OrgsWithResources, orgIDs);
					PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.LINKS, "RESOURCES");
				} catch (InterruptedException e) {
				} catch (ExecutionException e) {
				}
			}

			// organizations is shared with onPostExecute and getOrgWithID.
			organizations = DatabaseUtil.queryByIntegerIDs(Organization.class, orgIDs);
			return null;
		}

		/**
		 * Linear search; returns null when no organization has the ID.
		 */
		private Organization getOrgWithID(Integer orgID) {
			for (Organization org: organizations) {
				if (org.getId().equals(orgID))
					return org;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			if (PLUtil.validateCollection(organizations)) {
				// The IDs are read from the arguments again, not from the fields.
				Integer orgID = getArguments().getInt(Resources.ORGANIZATION_ID_KEY, 0);
				Integer parentID = getArguments().getInt(Resources.PARENT_ID_KEY, 0);

				Organization selection;
				// An argument ID of 0 means the login organization, unless it is -1; for example,
				// a login ID of 5 missing from the list falls back to organizations.get(0).
				if (orgID == 0) {
					Integer userOrganizationID = PLUtil.getLoginOrgID();
					if (userOrganizationID.intValue() != -1) {
						selection = getOrgWithID(userOrganizationID);
					} else {
						selection = null;
					}
				} else {
					selection = getOrgWithID(orgID);
				}

				if (selection == null) {
					selection = organizations.get(0);
				}

				org = selection;
				ResourceFragment.this.orgID = org.getId();
				parentLinkID = parentID;

				updateTitle();

				// Stores the chosen organization as the last one viewed.
				SettingsManager.setInteger(Setting.LastResourcesOrgID, org.getId());

				// The retriever gets the chosen organization as its task parameter.
				loadResourcesTask = PLUtil.executePooledAsyncTask(
						new ResourceRetriever().setParentLinkID(parentLinkID),
						org);
			} else {
				// With no organizations, no retriever is started and the "no sources" text is
				// shown.
				emptyTextView.setText(getString(R.string.no_sources));
				viewSwitcher.setDisplayedChild(0);
			}

			orgListBuilder = null;
			stopLoading();
		}
	}

	/**
	 * Built in onCreateOptionsMenu and read by updateRefreshMenuItem.
	 */
	private MenuItem refresh;
	private boolean loading;
	/**
	 * Filled by CheckOrgsWithCustomLinks in the background and read in its onPostExecute.
	 */
	private List<Organization> organizations;
}
