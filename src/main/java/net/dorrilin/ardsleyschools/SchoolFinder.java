/*
 * Runs a school search around one point and shows the results either on a map or in a list. The
 * point comes from a one-shot location broadcast or from geocoding a submitted query.
 * searchLocation then starts an OrgSearchAsyncTask, which asks Api for the ids of organizations
 * containing that point. Its result loads the matching Organization rows from the local database
 * into the adapter, and updateMap draws markers from those adapter rows. So the adapter must be
 * filled before markers are built. A ViewFlipper switches among loading, empty, list and map
 * children. Play services status and location permission decide whether the map toggle is offered
 * at all.
 */
package net.dorrilin.ardsleyschools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.j256.ormlite.stmt.PreparedQuery;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.PermissionUtil;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.location.ILocationUtilSuccessCallback;
import net.dorrilin.common.util.location.LocationUtil;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds schools around the user's location or a searched address and shows
 * them on a map or in a list.
 */
public class SchoolFinder extends PLActivity implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener,
        GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnInfoWindowClickListener {

	/**
	 * These values are passed to setDisplayedChild, so each one is the position of a child in the
	 * map_list_container flipper.
	 */
	public static final int EMPTY_INDEX = 1;
	public static final int LIST_INDEX = 2;
	public static final int LOADING_INDEX = 0;
	public static final int MAP_INDEX = 3;

	/**
	 * Rebuilt by calculateBoundsForMarkers from searchedLocation plus every marker, and read only
	 * by zoomMap.
	 */
	private LatLngBounds bounds;

	/**
	 * Holds at most the single closest geocoded address. Each entry becomes a blue marker in
	 * updateMap, and the list is emptied when searching by current location.
	 */
	private List<Address> geocodeResults;
	private Geocoder geocoder;
	/**
	 * True while the list is the chosen view. It decides which flipper child a finished search
	 * shows and what title the toggle carries.
	 */
	private boolean listSelected;

	/**
	 * Set false in onCreate without location permission. The location receiver, both geolocate
	 * buttons and the map/list toggle are then all unavailable.
	 */
	private boolean locationEnabled = true;
	/**
	 * Stays null when there is no login organization. distanceBetween then yields 0 for every
	 * address, so the comparator treats all addresses as equal.
	 */
	private LatLng loginOrgLoc;
	private BroadcastReceiver mLocationReceiver;
	private GoogleMap map;
	private SupportMapFragment mapFragment;
	/**
	 * Holds both organization markers and geocoded-address markers, so that all of them can be
	 * removed and fitted into the camera bounds.
	 */
	private List<Marker> markers;
	private Toast noResultsToast;

	private SearchResultsAdapter orgAdapter;
	/**
	 * Holds organization markers only. Info-window clicks and custom info contents therefore apply
	 * to organization markers, never to the blue address marker.
	 */
	private HashMap<Marker, Organization> orgMarkerMap;
	/**
	 * At most one search is tracked. searchLocation cancels the previous task before starting a
	 * new one.
	 */
	private OrgSearchAsyncTask orgSearchTask;
	private int playServicesStatus;

	private ListRecyclerView resultsListView;
	/**
	 * Ids from the latest finished search. Its emptiness chooses the empty child over the list
	 * child.
	 */
	private List<String> schoolsList;
	private MenuItem searchItem;
	private String searchQuery;
	private SearchView searchView;
	private LatLng searchedLocation;
	private MenuItem toggleMapList;
	/**
	 * While true, onResume asks for a fresh location fix. A geocoded search clears it so that
	 * resuming keeps the typed address.
	 */
	private boolean usingCurrentLocation;
	private ViewFlipper viewFlipper;

	/**
	 * With no markers, the bounds collapse to the single searched point, and zoomMap handles that
	 * case by zooming to a fixed level.
	 */
	private void calculateBoundsForMarkers() {
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();

        bounds.include(searchedLocation);

        for (Marker marker : markers) {
            bounds.include(marker.getPosition());
        }

        this.bounds = bounds.build();
	}

    /**
     * Builds an ORMLite query for Organization rows whose "_id" is in schoolsList, run inside
     * DatabaseUtil.executeBlock. It is only reached when schoolsList is non-empty.
     */
    private PreparedQuery<Organization> getFoundOrgsQuery() {
        return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<PreparedQuery<Organization>>() {
            @Override
            public PreparedQuery<Organization> databaseTransaction(Data db) throws SQLException {
                return db.getOrganizations().queryBuilder().where().in("_id", schoolsList).prepare();
            }
        });
    }

	/**
	 * Initialize and configure the map.
	 */
	private void initializeMap() {
        // Also called again by setPlayServicesStatus each time Play services turns available,
        // which re-applies the listeners below to the map it delivers.
        mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap newMap) {
                // A null map from the callback leaves the previously stored map in place, and the
                // setup below runs on that.
                if (newMap != null) {
                    // Map is Ready
                    map = newMap;
                }

				// Info-window clicks and the my-location button are routed back to this activity.
				// The my-location layer follows locationEnabled as it stands when the map becomes
				// ready.
				map.setOnInfoWindowClickListener(SchoolFinder.this);
				map.setInfoWindowAdapter(new CustomWindowAdapter());
				map.setOnMyLocationButtonClickListener(SchoolFinder.this);
				map.setMyLocationEnabled(locationEnabled);
				map.getUiSettings().setRotateGesturesEnabled(false);
            }
        });

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.school_finder);

		// Start by assuming a current-location search, with no previous search point, bounds or
		// query.
		usingCurrentLocation = true;
		listSelected = false;
		searchedLocation = null;
		bounds = null;
		searchQuery = null;
		// Start from a non-success status so the first successful check sets up the map.
		playServicesStatus = 10;

		markers = new ArrayList<>();
		geocoder = new Geocoder(this);
		orgMarkerMap = new HashMap<>();
		geocodeResults = new ArrayList<>();
		schoolsList = new ArrayList<>();

		// Without permission, both the location layer and current-location searching are switched
		// off before any view is set up.
		if (!PermissionUtil.hasLocationPermission(this)) {
			locationEnabled = false;
			usingCurrentLocation = false;
		}

		loginOrgLoc = null;
		Organization org = PLUtil.getLoginOrg();

		// The login organization's coordinates are used only by LoginOrgDistanceComparator to rank
		// geocoder results.
		if (org != null) {
			Location orgLoc = org.getLocation();
			loginOrgLoc = new LatLng(orgLoc.getLatitude(), orgLoc.getLongitude());
		}

		orgAdapter = new SearchResultsAdapter();
		viewFlipper = findViewById(R.id.map_list_container);
		resultsListView = findViewById(android.R.id.list);

		TextView emptyView = findViewById(android.R.id.empty);
		emptyView.setText(getString(R.string.no_orgs_found, PLUtil.getOrgLabel(true)));

		setSearchText(R.string.loading);

		resultsListView.setAdapter(orgAdapter);
		// The adapter is also the selection listener, so tapping an organization row opens
		// OrganizationInfo.
		resultsListView.setOnItemSelectedListener(orgAdapter);

		// The loading child stays visible until a search task finishes and picks the empty, list
		// or map child.
		viewFlipper.setDisplayedChild(LOADING_INDEX);

		Button geolocButton = findViewById(R.id.geolocate_button);

		geolocButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchByMyLocation();
            }
        });

		// Geolocating needs permission, so the button is hidden rather than left to fail.
		if (!locationEnabled) {
			geolocButton.setVisibility(View.GONE);
		}

		Button emptyButton = findViewById(R.id.geolocate_button_empty);

		emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchByMyLocation();
            }
        });

		if (!locationEnabled) {
			emptyButton.setVisibility(View.GONE);
		}

		// The receiver is registered before updates start, so the first broadcast fix is not
		// missed.
		createLocationReceiver();

		initializeMap();

		LocationUtil.startLocationUpdates(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The SearchView uses the action bar's themed context so that it matches the bar it sits
		// in.
		searchView = new SearchView(getActionBar().getThemedContext());
		searchView.setOnQueryTextListener(this);

		// The search item expands into the SearchView, and this activity receives its expand and
		// collapse events.
		searchItem = menu.add(Menu.NONE, R.id.menu_search, Menu.NONE, R.string.search)
		                 .setOnActionExpandListener(this)
		                 .setActionView(searchView);

		searchView.setQueryHint(getString(R.string.Enter_Address));

		searchItem
				.setIcon(R.drawable.ic_menu_search)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
						                 | MenuItem.SHOW_AS_ACTION_ALWAYS);

		// The toggle is titled after the view it would switch to: "Map" while the list is shown,
		// "List" otherwise.
		toggleMapList =
				menu.add(
						Menu.NONE,
						R.id.ab_switch,
						Menu.NONE,
						getString(listSelected ? R.string.map : R.string.list));
		toggleMapList.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		// The status is re-applied now that toggleMapList exists, so the toggle's visibility is
		// set. The status is already stored, so the map is not re-initialised, but a failure
		// status shows its dialog and the list again.
		setPlayServicesStatus(playServicesStatus);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Clear the location update receiver.
	 */
	@Override
	public void onDestroy() {
		clearLocationReceiver();
		super.onDestroy();
	}

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Only organization markers are keys here, so a click on the blue address marker does
        // nothing.
        if (orgMarkerMap.containsKey(marker)) {
            Organization org = orgMarkerMap.get(marker);
            Intent i = new Intent(this, OrganizationInfo.class);
            i.putExtra("org", org);
            this.startActivity(i);
        }
    }

    /**
	 * Initializes a new location update receiver if location
	 * services are still enabled, and then starts listening for
	 * location updates.
	 */
	public void createLocationReceiver() {
		// With location disabled, no receiver is created and nothing is registered.
		if (!locationEnabled) {
			return;
		}

		if (mLocationReceiver == null) {
			// The callback hands the fix to the main thread for searchLocation. It also clears the
			// receiver at once, so only one fix triggers a search.
			mLocationReceiver = LocationUtil.createBroadcastReceiver(new ILocationUtilSuccessCallback() {
				@Override
				public void run(final Location location) {
                    net.dorrilin.ardsleyschools.PLUtil.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            PLLog.debug(SchoolFinder.this, "Location Update Received");

                            searchLocation(new LatLng(location.getLatitude(), location.getLongitude()));
                            // By now the receiver field is already null, so this call only stops
                            // location updates again.
                            clearLocationReceiver();
                        }
                    });

                    clearLocationReceiver();
				}
			}, null);
		}

		// Unregistering first prevents the same receiver from being registered twice when
		// requestLocation runs while it is still listening.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocationReceiver);
		LocalBroadcastManager.getInstance(this).registerReceiver(mLocationReceiver,
		                                                         new IntentFilter("LocationUtilBroadcastUpdate")
		);
	}

	/**
	 * Cleanup the location update receiver and stop location updates.
	 */
	private void clearLocationReceiver() {
		// The field is nulled so the next createLocationReceiver builds a fresh receiver. Updates
		// are stopped even when no receiver existed.
		if (mLocationReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocationReceiver);
		}
		mLocationReceiver = null;

		LocationUtil.stopLocationUpdates();
	}

	//
	// SearchView.OnQueryTextListener
	// MenuItem.OnActionExpandListener
	//
	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		return true;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		// The last submitted query is put back without being submitted again, since the second
		// argument is false.
		searchView = (SearchView)item.getActionView();
		searchView.onActionViewExpanded();

		if (searchQuery != null) {
			searchView.setQuery(searchQuery, false);
		}
		return true;
	}

	@Override
	public boolean onMyLocationButtonClick() {
		// Returning true consumes the click, so the map does not also move its camera to the
		// user's location.
		searchByMyLocation();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Only the map/list toggle is handled here; every other item goes to the superclass.
		if (id == R.id.ab_switch) {
			if (listSelected) {
				showMap();
			} else {
				showList();
			}
		} else {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Triggered when the user submits a query in the search field. Geocodes
	 * the query and searches around the closest result.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		// A typed search stops current-location mode, so that onResume does not replace it with a
		// fresh fix.
		usingCurrentLocation = false;
		searchQuery = query;

		try {
			// Asks for up to ten candidate addresses for the query.
			List<Address> results = geocoder.getFromLocationName(query, 10);
			geocodeResults.clear();

			// The geocoder may answer null (no backend service, or no match); that counts as no
			// results.
			if (results != null && results.size() > 0) {

				// Sort by distance to the login organization so index 0 is the closest.
				Collections.sort(results, new LoginOrgDistanceComparator());

				// After sorting, the closest candidate is taken. For example, candidates 15 km and
				// 2 km from the login organization give the 2 km one. Only it is kept, so one blue
				// marker appears.
				Address result = results.get(0);

				geocodeResults.add(result);

				LatLng latLng = new LatLng(result.getLatitude(), result.getLongitude());

				searchLocation(latLng);

			} else {

				// no results found for query!

				AlertDialog builder = new AlertDialog.Builder(this).create();
				builder.setMessage("No locations found for search.");
				builder.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (Message)null);
				builder.show();
			}
		}
		catch (IOException e) {
			// The geocoder throws IOException when its network lookup fails. The user gets an
			// alert and the current results stay as they are.
			e.printStackTrace();

			PLUtil.getAlertDialogBuilder(this)
			      .setMessage("Error retrieving search coordinates from Google. " +
					                  "Rebooting your device may solve the issue.")
			      .setPositiveButton(R.string.ok, null)
			      .show();
		}

		// In map mode the search field collapses so the map is visible. In list mode it stays open
		// with the query.
		if (!listSelected) {
			searchItem.collapseActionView();
		}

		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return true;
	}

	@Override
	protected void onResume() {
		// Play services is rechecked on every resume. A change from failure to success sets up the
		// map.
		setPlayServicesStatus(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this));

        // A current-location search is refreshed each time the activity returns, provided
        // permission was granted.
        if (usingCurrentLocation && locationEnabled) {
            requestLocation();
        }

		super.onResume();
	}

	@Override
	protected void onStop() {
		// The long no-results toast is cancelled so it does not linger over other screens.
		if (noResultsToast != null) {
			noResultsToast.cancel();
		}
		super.onStop();
	}

	/**
	 * Request a location update. When the location update is received this
	 * activity will search using the location.
	 */
	private void requestLocation() {
		// Shows the loading child with a location message until the receiver's fix starts a
		// search.
		setSearchText(R.string.Getting_User_Location);
		viewFlipper.setDisplayedChild(LOADING_INDEX);
		PLLog.debug(this, "Requesting location updates");

		createLocationReceiver();
		LocationUtil.startLocationUpdates(this);
	}

	public void searchByMyLocation() {
		usingCurrentLocation = true;
		// The geocoded address is dropped so that no blue marker is drawn for a current-location
		// search.
		geocodeResults.clear();
		searchItem.collapseActionView();
		requestLocation();
	}

	/**
	 * Search for schools using the given location.
	 *
	 * @param location Center of search area.
	 */
	private void searchLocation(LatLng location) {
		// Stored before the task starts, because calculateBoundsForMarkers later includes it.
		searchedLocation = location;

		// A superseded task is deregistered and cancelled. A cancelled AsyncTask does not run
		// onPostExecute, so its stale ids never overwrite newer results.
		if (orgSearchTask != null) {
			removeTask(orgSearchTask);

			orgSearchTask.cancel(true);
		}

		// The field is assigned before execution, so this task's onPostExecute deregisters itself
		// through orgSearchTask.
		addTask(orgSearchTask = new OrgSearchAsyncTask());
		PLUtil.executePooledAsyncTask(orgSearchTask, searchedLocation);
	}

	private void setOrgsFromQuery() {
		// getSortedOrgList returns a mixed list: Organization objects become org rows, and any
		// other element is cast to String and becomes a header row.
		List<Object> orgs = Organization.getSortedOrgList(getFoundOrgsQuery());

		orgAdapter.clear();

		for (Object obj : orgs) {
			if (Organization.class.isInstance(obj)) {
				orgAdapter.add(SearchResultRow.orgRow((Organization)obj));
			} else {
				orgAdapter.add(SearchResultRow.headerRow((String)obj));
			}
		}

		// add does not notify the RecyclerView itself, so a single notify follows the full
		// rebuild.
		orgAdapter.notifyDataSetChanged();
	}

	private void setPlayServicesStatus(int status) {
		// Setup happens only on the change from a non-success status to success. Because the map
		// arrives asynchronously, map may still be null here, and then the flipper is left on its
		// current child.
		if (status == ConnectionResult.SUCCESS && playServicesStatus != ConnectionResult.SUCCESS) {

			initializeMap();

			if (locationEnabled) {
				if (map != null) {
					showMap();
				}
			} else {
				showList();
			}
		}

		playServicesStatus = status;

		// Any failed status shows the Play services error dialog, where one is available for the
		// status, and falls back to the list, since the map needs Play services.
		if (status != ConnectionResult.SUCCESS) {
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, this, 0);
			if (errorDialog != null) {
				errorDialog.show();
			}
			showList();
		}

		if (toggleMapList != null) {

			// The toggle is offered only when both location and Play services are available. For
			// example, with permission denied it is hidden and only the list is used.
			boolean show = (locationEnabled && status == ConnectionResult.SUCCESS);

			toggleMapList.setVisible(show)
			             .setEnabled(show);
		}

	}

	private void setSearchText(int resID) {
		// The label belongs to the loading child, so it describes whatever currently shows the
		// spinner.
		TextView loadingTV = findViewById(R.id.loadingText);
		loadingTV.setText(getString(resID));
	}

	private void showList() {
		listSelected = true;
		// The empty child is chosen over the list whenever the last search returned no ids.
		viewFlipper.setDisplayedChild(schoolsList.isEmpty() ? EMPTY_INDEX : LIST_INDEX);

		if (toggleMapList != null) {
			toggleMapList.setTitle(R.string.map);
		}
	}

	private void showMap() {
		listSelected = false;
		// The map child is shown even with no results; the no-results case is covered by a toast
		// instead.
		viewFlipper.setDisplayedChild(MAP_INDEX);

		if (toggleMapList != null) {
			toggleMapList.setTitle(R.string.list);
		}
	}

	/**
	 * Update the map markers.
	 */
	private void updateMap() {
		// Nothing is drawn before the map is ready, so a search that finishes earlier leaves the
		// map without markers.
		if (map == null) {
			return;
		}

		// Old markers are removed from the map before both collections are cleared, so no stale
		// marker keeps its organization mapping.
		for (Marker m : markers) {
			m.remove();
		}

		markers.clear();
		orgMarkerMap.clear();

		for (SearchResultRow row : orgAdapter.getRows()) {
			Organization org = row.org;

			// Header rows carry no organization and get no marker.
			if (org == null) {
				continue;
			}

			Location orgLoc = org.getLocation();

			// A location of exactly 0,0 is taken as a missing location, and that organization is
			// left off the map.
			if (orgLoc.getLatitude() == 0 && orgLoc.getLongitude() == 0) {
				continue;
			}

			LatLng latLng = new LatLng(orgLoc.getLatitude(), orgLoc.getLongitude());

			int resId;

			// The organization type string picks the marker icon; any other type, including an
			// unrecognised one, gets a red blank marker.
			switch (org.getType()) {
				case "ELEMENTARY":
					resId = R.drawable.ic_locmark_elementary;
					break;

				case "HIGH":
					resId = R.drawable.ic_locmark_highschool;
					break;

				case "MIDDLE":
					resId = R.drawable.ic_locmark_middleschool;
					break;

				default:
					resId = R.drawable.ic_locmark_blank_red;
					break;
			}

			Marker marker = map.addMarker(
					new MarkerOptions()
							.icon(BitmapDescriptorFactory.fromResource(resId))
							.title(org.getName())
							.snippet(org.getAddressLine1())
							.position(latLng)
			);

			markers.add(marker);
			orgMarkerMap.put(marker, org);
		}

		// Geocoded addresses get blue markers titled with their first two address lines. They are
		// kept only in markers, not in orgMarkerMap.
		for (Address result : geocodeResults) {
			LatLng latLng = new LatLng(result.getLatitude(), result.getLongitude());

			Marker marker = map.addMarker(
					new MarkerOptions()
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_locmark_blank_blue))
							.position(latLng)
							.title(result.getAddressLine(0))
							.snippet(result.getAddressLine(1))
			);

			markers.add(marker);
		}

		zoomMap();
	}

	/**
	 * Zoom the map so that the searched location and all markers are visible.
	 */
	private void zoomMap() {
		calculateBoundsForMarkers();

		CameraUpdate update;

		// Without organization markers, the bounds hold only the searched point (and its address
		// marker at the same spot), so the camera centers on a corner of that point at zoom 15.
		if (orgMarkerMap.isEmpty()) {
			update = CameraUpdateFactory.newLatLngZoom(bounds.northeast, 15);
		} else {
			// Passing the fragment view's measured size lets newLatLngBounds work without waiting
			// for map layout. The bounds are padded by 150 px.
			int width = mapFragment.getView().getMeasuredWidth();
			int height = mapFragment.getView().getMeasuredHeight();

			update = CameraUpdateFactory.newLatLngBounds(bounds, width, height, 150);
		}

		// Animates over 1500 ms. Both callbacks are intentionally empty.
		map.animateCamera(update, 1500, new GoogleMap.CancelableCallback() {

			@Override
			public void onCancel() {
			}

			@Override
			public void onFinish() {
			}
		});
	}

	/**
	 * Returns the distance in metres from Location.distanceBetween, or 0 when either point is
	 * null, so a missing login location ranks every address equally.
	 */
	public static float distanceBetween(LatLng pos1, LatLng pos2) {
		float distance = 0;

		if (pos1 != null && pos2 != null) {
			float[] results = new float[1];

			Location.distanceBetween(
					pos1.latitude,
					pos1.longitude,
					pos2.latitude,
					pos2.longitude,
					results
			);

			distance = results[0];
		}

		return distance;
	}

	/**
	 * Simple helper method for reverse lookups in maps.
	 *
	 * @param map   Map to search.
	 * @param value Value to look for.
	 * @param <K>   Map key type.
	 * @param <V>   Map value type.
	 *
	 * @return Key for found value. Returns null if no value found.
	 */
	private static <K, V> K keyForValue(HashMap<K, V> map, V value) {
		// Values are compared by identity, not equals, in a linear scan. The first matching key
		// wins, and null means the value is absent.
		for (K key : map.keySet()) {
			if (map.get(key) == value) {
				return key;
			}
		}
		return null;
	}

	public static class SearchResultViewHolder extends PLRecyclerViewHolder {
		boolean header;
		TextView headerTextView;
		NetworkImageView orgImageView;
		TextView orgNameTextView;
		TextView orgAddressTextView;

		/**
		 * A header row's view is itself the TextView. An organization row looks up its image and
		 * two text lines, and falls back to the default organization image while loading or on
		 * error.
		 */
		public SearchResultViewHolder(View view, boolean header) {
			super(view);

			this.header = header;

			if (header) {
				headerTextView = (TextView)view;
			} else {
				orgImageView = view.findViewById(R.id.image);
				orgNameTextView = view.findViewById(android.R.id.text1);
				orgAddressTextView = view.findViewById(android.R.id.text2);

				orgImageView.setDefaultImageResId(R.drawable.organization_default);
				orgImageView.setErrorImageResId(R.drawable.organization_default);
			}
		}

		@Override
		public boolean shouldDecorate() {
			return !header;
		}
	}

	public static class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultViewHolder> implements
			OnRecyclerViewItemSelectedListener {

		/**
		 * These values are what getItemViewType returns and onCreateViewHolder switches on.
		 */
		private static final int HEADER = 0;
		private static final int ORG = 1;

		/**
		 * getRows hands out this live list, which updateMap reads directly to build markers.
		 */
		private List<SearchResultRow> rows = new ArrayList<>();

		public void add(SearchResultRow row) {
			rows.add(row);
		}

		public void clear() {
			rows.clear();
		}

		@Override
		public int getItemCount() {
			return rows.size();
		}

		@Override
		public int getItemViewType(int position) {
			// A row is a header exactly when its header text is set; the factory methods guarantee
			// the other field is null.
			return rows.get(position).header != null ? HEADER : ORG;
		}

		public List<SearchResultRow> getRows() {
			return rows;
		}

		@Override
		public void onBindViewHolder(SearchResultViewHolder holder, int position) {
			SearchResultRow row = rows.get(position);

			if (holder.header) {
				holder.headerTextView.setText(row.header);
			} else {
				// Without a valid thumbnail the URL is set to null, which also clears any image
				// left on a recycled row.
				if (PLUtil.validateString(row.org.getThumbnail())) {
					holder.orgImageView.setImageUrl(row.org.getThumbnail(), NetworkUtil.getSharedImageLoader());
				} else {
					holder.orgImageView.setImageUrl(null, null);
				}

				holder.orgNameTextView.setText(row.org.getName());
				holder.orgAddressTextView.setText(row.org.getAddressLine1());
			}
		}

		@Override
		public SearchResultViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

			switch (viewType) {
				case HEADER: {
					View v = inflater.inflate(R.layout.new_list_header, viewGroup, false);
					return new SearchResultViewHolder(v, true);
				}

				case ORG: {
					View v = inflater.inflate(R.layout.new_list_row_twoline_leftimage_nopad, viewGroup, false);
					return new SearchResultViewHolder(v, false);
				}

				default: {
					// Unreachable in practice, since getItemViewType only returns HEADER or ORG.
					return null;
				}
			}
		}

		@Override
		public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder viewHolder, int position, long rowID) {
			// Header rows have no organization, so selecting them does nothing.
			Organization org = rows.get(position).org;

			if (org != null) {
				Context context = parent.getContext();

				if (context != null) {
					Intent intent = new Intent(context, OrganizationInfo.class);
					intent.putExtra("org", org);
					context.startActivity(intent);
				}
			}
		}
	}

	public static class SearchResultRow {
		final String header;
		final Organization org;

		/**
		 * Private so that rows come only from the factories, each of which sets exactly one of
		 * header or org.
		 */
		private SearchResultRow(String header, Organization org) {
			this.header = header;
			this.org = org;
		}

		public static SearchResultRow headerRow(String header) {
			return new SearchResultRow(header, null);
		}

		public static SearchResultRow orgRow(Organization org) {
			return new SearchResultRow(null, org);
		}
	}

	/**
	 * Comparator implementation for determining the (rough) distance between
	 * an instance of `android.location.Address` and the login organization.
	 */
	private class LoginOrgDistanceComparator implements Comparator<Address> {

		@Override
		public int compare(Address lhs, Address rhs) {
			// Both distances are recomputed on every comparison, and nearer addresses sort first.
			// Equal distances return 0, so with a null loginOrgLoc the sort keeps the geocoder's
			// order.
			LatLng lhsLatLng = new LatLng(lhs.getLatitude(), lhs.getLongitude());
			float lhsDistance = distanceBetween(loginOrgLoc, lhsLatLng);

			LatLng rhsLatLng = new LatLng(rhs.getLatitude(), rhs.getLongitude());
			float rhsDistance = distanceBetween(loginOrgLoc, rhsLatLng);

			if (lhsDistance < rhsDistance) {
				return -1;
			} else if (rhsDistance < lhsDistance) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	private class CustomWindowAdapter implements GoogleMap.InfoWindowAdapter {

		/**
		 * One infoView is inflated once and refilled for every marker. currentOrg remembers whose
		 * window was requested last, so image callbacks for an earlier organization are ignored.
		 */
		private ImageView imageView;
		private View infoView;
		private Organization currentOrg;

		CustomWindowAdapter() {
			infoView = getLayoutInflater().inflate(R.layout.custom_map_infoview, null);
			currentOrg = null;
		}

		@Override
		public View getInfoContents(Marker marker) {
			// For a non-organization marker, currentOrg is reset and null is returned, so the map
			// draws its default contents from the title and snippet.
			if (orgMarkerMap.containsKey(marker)) {
				TextView title = infoView.findViewById(R.id.popup_title);
				TextView subtitle = infoView.findViewById(R.id.popup_subtitle);
				imageView = infoView.findViewById(R.id.popup_image);

				Organization org = orgMarkerMap.get(marker);
				currentOrg = org;

				final String imageURL = org.getThumbnail();

				// A non-empty thumbnail URL starts fetchImage. Each call creates a new callback
				// whose fetching flag starts false.
				if (imageURL != null && imageURL.length() != 0) {
					org.fetchImage(true, new Organization.OrgImageLoadedCallback() {

						private boolean fetching = false;

						@Override
						public void fetchingOrgImage(Organization org, boolean isThumbnail) {
							// The placeholder image shows while the download runs, and fetching
							// marks that the window was already drawn without the real image.
							fetching = true;
							PLLog.debug(SchoolFinder.this,
									">>> Fetching image for org: " + org.getName() +
											" thumbnail: " + isThumbnail);

							imageView.setImageDrawable(
									PLUtil.getDrawable(R.drawable.organization_default));
						}

						@Override
						public void orgImageLoaded(Organization org, File file, boolean isThumbnail) {
							PLLog.debug(SchoolFinder.this, ">>> Fetched image for org: " + org.getName());

							// Only update if the org for the (potentially newly opened) infoWindow
							// matches the org for the image we loaded.
							if (org == currentOrg) {

								PLLog.debug(SchoolFinder.this, ">>> Updating imageView: " + imageView);
								// The file is decoded to a square bitmap of one_line_row_height on
								// each side.
								int size = net.dorrilin.common.Constants.one_line_row_height;
								Bitmap bitmap = PLUtil.decodeFile(file, size, size);

								imageView.setImageBitmap(bitmap);

								// The map draws an info window as a snapshot, so setting the
								// bitmap does not change a window already on screen. Reshowing the
								// marker's window makes the map call getInfoContents again and
								// redraw it.
								if (fetching) {
									// This finds the marker for the org again and reshows it so
									// the map redraws the window with the new bitmap. A newer
									// search may have cleared the markers; then none is shown.
									Marker shown = keyForValue(orgMarkerMap, org);
									if (shown != null) {
										shown.showInfoWindow();
									}
								}
							}
						}
					});
				} else {
					// Without a thumbnail, the default image replaces whatever an earlier marker
					// left in the shared view.
					imageView.setImageDrawable(PLUtil.getDrawable(R.drawable.organization_default));
				}

				// Title and snippet come from the marker, which updateMap set to the organization
				// name and first address line.
				title.setText(marker.getTitle());
				subtitle.setText(marker.getSnippet());
				return infoView;
			} else {
				currentOrg = null;
			}

			return null;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			// Returning null keeps the map's default window frame, with getInfoContents supplying
			// the inside.
			return null;
		}
	}

	/**
	 * Asynchronous task for retrieving the list of organizations near a
	 * given location.
	 */
	private class OrgSearchAsyncTask
			extends AsyncTask<LatLng, Void, List<String>> {

		@Override
		protected List<String> doInBackground(LatLng... params) {
			// Runs the Api request synchronously on the background thread. getOrNull yields null
			// on failure, and the resulting NullPointerException below ends the parse with an
			// empty list.
			JSONObject root =
					Api.getSchoolsThatContainLocation(
							params[0].latitude,
							params[0].longitude,
							new VolleyFuture<JSONObject>()).getOrNull();

			List<String> schoolsList = new ArrayList<>();

			try {
				JSONObject organizations = root.getJSONObject("organizations");

				// Each key under "organizations" maps to an array of objects with an "id". For
				// example, {"organizations":{"A":[{"id":"12"},{"id":"40"}]}} gives ["12","40"]. A
				// malformed key is skipped without losing the others.
				for (Iterator<String> iter = organizations.keys(); iter.hasNext(); ) {

					String classCode = iter.next();

					try {
						JSONArray classCodeContainedArray = organizations.getJSONArray(classCode);

						for (int i = 0; i < classCodeContainedArray.length(); i++) {
							JSONObject org = classCodeContainedArray.getJSONObject(i);

							schoolsList.add(org.getString("id"));
						}
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			catch (JSONException | NullPointerException e) {
				e.printStackTrace();
			}

			return schoolsList;
		}

		@Override
		protected void onPostExecute(List<String> result) {
			// Assigned on the main thread; the background method fills only its own local list of
			// the same name.
			schoolsList = result;

			removeTask(orgSearchTask);
			orgSearchTask = null;

			// With no ids, list mode shows the empty child while map mode keeps the map and shows
			// a toast. The adapter is emptied so updateMap removes the previous organization
			// markers.
			if (schoolsList.isEmpty()) {

				if (listSelected) {
					viewFlipper.setDisplayedChild(EMPTY_INDEX);
				} else {
					viewFlipper.setDisplayedChild(MAP_INDEX);
					noResultsToast = Toast
							.makeText(SchoolFinder.this,
							          getString(R.string.no_orgs_found, PLUtil.getOrgLabel(true)),
							          Toast.LENGTH_LONG
							);

					noResultsToast.show();
				}

				orgAdapter.clear();

			} else {
				setOrgsFromQuery();
				// updateMap runs after this in both cases and rebuilds the markers from the
				// adapter rows that were just loaded.
				viewFlipper.setDisplayedChild(listSelected ? LIST_INDEX : MAP_INDEX);
			}

			// update the map markers with the new results
			updateMap();
		}

		@Override
		protected void onPreExecute() {
			// The loading child stays up with a "searching" message until onPostExecute chooses
			// the result view.
			setSearchText(R.string.searching);
			viewFlipper.setDisplayedChild(LOADING_INDEX);
		}
	}
}
