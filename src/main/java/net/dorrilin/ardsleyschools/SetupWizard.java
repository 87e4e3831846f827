/*
 * Runs a three-page setup dialog: a welcome page, a school-selection page and a finish page, held
 * in a non-swipe pager that changes page only through the segue methods. The activity owns the
 * shared toolbar views (title, page indicator, search bar, map/list switch, next and close
 * buttons), and the selection fragment reaches into them through the outer-class fields. A loading
 * overlay hides the pager until the organization load reports back through organizationsLoaded.
 * Picking a school starts loading its sources; pressing next waits until every pending load has
 * finished, then saves the chosen IDs per source type and moves to the finish page. The map view
 * is reached by registering a local broadcast receiver for location updates, starting updates once
 * permission is handled, and showing the nearest schools of each type as markers.
 */
package net.dorrilin.ardsleyschools;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLCallback;
import net.dorrilin.common.model.BasicInfo;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.PermissionUtil;
import net.dorrilin.common.util.ToastUtil;
import net.dorrilin.common.util.location.ILocationUtilSuccessCallback;
import net.dorrilin.common.util.location.LocationUtil;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.NonSwipeViewPager;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;

public class SetupWizard extends PLActivity implements View.OnClickListener {

    // MEMBER VARIABLES **********************************************

    private static final float MAX_HEIGHT = PLUtil.dipsToPixels(PLApplication.getContext(), 700);
    private static final float MAX_WIDTH = PLUtil.dipsToPixels(PLApplication.getContext(), 400);

    /**
     * Pager positions; SectionsPagerAdapter maps each one to a fragment and the segue methods pass
     * them to setCurrentItem.
     */
    public static final int WELCOME_FRAGMENT_PAGE_INDEX = 0;
    public static final int SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX = 1;
    public static final int FINISH_FRAGMENT_PAGE_INDEX = 2;

    // UI
    private SchoolSelectFragment schoolSelectFragment;
    private WelcomeFragment welcomeFragment;
    private FinishedFragment finishedFragment;
    private Button nextButton;
    private Button closeButton;
    private ImageButton searchButton;
    private RelativeLayout searchBar;
    private Button mapListSwitch;
    private TextView dialogTitle;
    private TextView vpi; // view pager "indicator"
    private ImageView abPrevious;
    private LinearLayout buttonBar;
    private LinearLayout loadingView;
    private NonSwipeViewPager viewPager;
    // End UI elements

    private int currentFragmentIndex = WELCOME_FRAGMENT_PAGE_INDEX;
    /**
     * Last result of the Play Services availability check, replaced on every onResume.
     */
    private int playServicesStatus;
    /**
     * Static so the nested fragments can read it directly; true only when the latest check
     * returned ConnectionResult.SUCCESS.
     */
    public static boolean hasPlayServices = false;
    /**
     * Set to true once a location-driven map display has finished populating the markers and list.
     */
    public boolean canShowMap = false;
    public static boolean mapEnabled = true;
    public static String locationProvider = null;

    private BroadcastReceiver onDataLoadedReceiver;
    /**
     * Null means no location receiver is held; clearLocationReceiver resets it so the next
     * createMapListener builds a fresh one.
     */
    private BroadcastReceiver mLocationReceiver;


    // LIFECYCLE METHODS *********************************************

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        // Replaced with the real status in onResume, which the lifecycle runs after onCreate.
        playServicesStatus = 10; // default to not available

        setContentView(R.layout.setup_wizard_main);

        nextButton = (Button) findViewById(R.id.next);
        closeButton = (Button) findViewById(R.id.close);
        searchButton = (ImageButton) findViewById(R.id.search_button);
        searchBar = (RelativeLayout) findViewById(R.id.dialog_search_bar);
        mapListSwitch = (Button) findViewById(R.id.map_list_switch);

        dialogTitle = (TextView) findViewById(R.id.dialog_action_bar_title);
        vpi = (TextView) findViewById(R.id.vpi);

        viewPager = (NonSwipeViewPager) findViewById(R.id.pager);
        loadingView = (LinearLayout) findViewById(R.id.loading_overlay);
        buttonBar = (LinearLayout) findViewById(R.id.button_bar);
        abPrevious = (ImageView) findViewById(R.id.ab_previous);

        // Setup event listeners
        mapListSwitch.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // The search controls stay hidden on the welcome page; showList and setSearchBarActive
        // reveal them on the selection page.
        searchBar.setVisibility(View.GONE);
        searchButton.setVisibility(View.INVISIBLE);

        dialogTitle.setText(getString(R.string.app_setup));
        vpi.setText(getString(R.string.setup_wizard_page_1_of_3));
        mapListSwitch.setVisibility(View.GONE);

        // Setup fragments
        viewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
        welcomeFragment = new WelcomeFragment();
        schoolSelectFragment = new SchoolSelectFragment();
        finishedFragment = new FinishedFragment();
        // After a rotation the pager shows the restored pages and never asks getItem for these
        // again, so the restored pages take their place.
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            if (restored instanceof WelcomeFragment) welcomeFragment = (WelcomeFragment) restored;
            if (restored instanceof SchoolSelectFragment) schoolSelectFragment = (SchoolSelectFragment) restored;
            if (restored instanceof FinishedFragment) finishedFragment = (FinishedFragment) restored;
        }

        // Only show loading overlay
        loadingView.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);
        buttonBar.setVisibility(View.GONE);

        // The tag lets onDestroy cancel this same callback; organizationsLoaded then swaps the
        // overlay for the pager and button bar.
        Organization.loadOrganizationsWithCompletion("SetupWizard", this);

        setupWindow();
    }

    @Override
    protected void onDestroy() {
        // Must use the same tag string passed to loadOrganizationsWithCompletion in onCreate.
        Organization.cancelOrgLoadedCallback("SetupWizard");
        if (onDataLoadedReceiver != null)
            PLUtil.unregisterReceiver(onDataLoadedReceiver);

        // Unregisters the location receiver and stops location updates, so a pending location
        // request does not outlive the activity.
        clearLocationReceiver();
        super.onDestroy();
    }


    /**
     * The list is not used here; the selection fragment loads its own copy under a separate tag.
     */
    @Override
    public void organizationsLoaded(List<Organization> orgs) {
        // Show fully setup wizard
        loadingView.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        buttonBar.setVisibility(View.VISIBLE);
    }

    /**
     * Dispatches clicks from the four toolbar controls registered in onCreate; any other id falls
     * through and does nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.map_list_switch: {
                onSwitchButtonClicked(view);
                break;
            }
            case R.id.next: {
                nextButtonClicked(view);
                break;
            }
            case R.id.search_button: {
                expandSearch();
                break;
            }
            case R.id.close: {
                exitSetupWizard(view);
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checked on each resume so hasPlayServices reflects the current state when the welcome
        // fragment reads it in its own onResume.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        setPlayServicesStatus(status);
    }

    /**
     * Also serves as the finish action, since segueToFinish relabels the close button.
     */
    public void exitSetupWizard(View button) {
        finish();
    }

    public void expandSearch() {
        schoolSelectFragment.expandSearch();
    }

    public int getCurrentPage() {
        return viewPager.getCurrentItem();
    }

    public boolean getHasPlayServices() {
        return hasPlayServices;
    }

    public Button getNextButton() {
        return nextButton;
    }

    /**
     * The fragment starts saving (or waits for pending source loads); the toolbar is then put back
     * to its non-search state, hiding the search bar, switch and back arrow and showing the title
     * and page indicator.
     */
    public void nextButtonClicked(View button) {
        schoolSelectFragment.onNextButtonClicked(button);

        dialogTitle.setVisibility(View.VISIBLE);
        vpi.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.INVISIBLE);
        searchBar.setVisibility(View.GONE);
        mapListSwitch.setVisibility(View.GONE);
        abPrevious.setVisibility(View.GONE);
    }

    public void onSwitchButtonClicked(View button) {
        schoolSelectFragment.onSwitchButtonClicked(button, dialogTitle);
    }

    /**
     * Called with null from the save callback; hides next and relabels close as finish, so the
     * only way on is exitSetupWizard.
     */
    public void segueToFinish(View button) {
        currentFragmentIndex = FINISH_FRAGMENT_PAGE_INDEX;

        viewPager.setCurrentItem(currentFragmentIndex);

        dialogTitle.setText(getString(R.string.app_setup));
        vpi.setText(getString(R.string.setup_wizard_page_3_of_3));

        nextButton.setVisibility(View.GONE);
        closeButton.setText(R.string.finish);
    }

    /**
     * The switch is offered only when Play Services is available and starts labelled for the map,
     * because the list is what is shown.
     */
    public void segueToList(View button) {
        currentFragmentIndex = SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX;

        viewPager.setCurrentItem(currentFragmentIndex);

        dialogTitle.setText(getString(R.string.Select));
        vpi.setText(getString(R.string.setup_wizard_page_2_of_3));

        nextButton.setVisibility(View.VISIBLE);

        if (hasPlayServices) {
            mapListSwitch.setVisibility(View.VISIBLE);
            mapListSwitch.setText(R.string.map);
        }

        schoolSelectFragment.showList();
    }

    /**
     * Convenience overload for callers with no switch button to relabel.
     */
    public void createMapListener() {
        createMapListener(null);
    }

    /**
     * Builds the location receiver once and reuses it; the unregister before register keeps
     * repeated calls from leaving it registered twice. The optional view is the map/list switch,
     * which is made visible and relabelled once the map is shown.
     */
    public void createMapListener(final View v) {

        final SchoolSelectFragment ssf = schoolSelectFragment;

        if (mLocationReceiver == null) {

            mLocationReceiver = LocationUtil.createBroadcastReceiver(new ILocationUtilSuccessCallback() {
                // Callback for location util
                @Override
                public void run(Location location) {
                    // Stored on the fragment before the hop to the main thread, so the posted work
                    // and getClosestOrgs can read it.
                    ssf.currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
                    PLUtil.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // The runnable runs only after the map is ready; if organizations have
                            // not loaded yet, showMap returns early and this runnable never runs.
                            ssf.showMap(new Runnable() {
                                @Override
                                public void run() {
                                    // Same page change as segueToList, but with the location title
                                    // and the switch labelled for the list.
                                    currentFragmentIndex = SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX;

                                    viewPager.setCurrentItem(currentFragmentIndex);

                                    dialogTitle.setText(getString(R.string.Location));
                                    vpi.setText(getString(R.string.setup_wizard_page_2_of_3));

                                    nextButton.setVisibility(View.VISIBLE);

                                    mapListSwitch.setText(R.string.list);
                                    ssf.mapVisible = true;

                                    dialogTitle.setText(R.string.Location);

                                    if (v != null) {
                                        v.setVisibility(View.VISIBLE);
                                        ((Button) v).setText(R.string.list);
                                    }

                                    // Up to two nearest schools of each of the three types, so at
                                    // most six; the result is then re-sorted by Organization's
                                    // natural ordering for display.
                                    List<Organization> closestOrgs = ssf.getClosestOrgs(ssf.currentLocation);
                                    Collections.sort(closestOrgs);

                                    canShowMap = true;
                                    // mapSearchResults feeds both the map list adapter and
                                    // updateMarkers, so it is replaced before either uses it.
                                    ssf.mapSearchResults.clear();
                                    ssf.mapSearchResults.addAll(closestOrgs);
                                    ssf.updateMarkers();
                                    // Must follow updateMarkers, because the camera bounds are
                                    // computed from the markers list.
                                    ssf.zoomMap(ssf.currentLocation);

                                    ssf.mapList.getAdapter().notifyDataSetChanged();
                                }
                            });

                            clearLocationReceiver();
                        }
                    });
                    // Runs right after posting, before the posted work, so only the first location
                    // fix drives the map and updates stop straight away.
                    clearLocationReceiver();
                }
            }, null);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocationReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocationReceiver, new IntentFilter("LocationUtilBroadcastUpdate"));
    }

    /**
     * Registers the receiver before updates start so the first broadcast is caught; location
     * updates are started only inside the runnable handed to the permission request.
     */
    public void segueToMap(final View button) {

        createMapListener();

        mapListSwitch.setVisibility(View.VISIBLE);

        PermissionUtil.requestLocationPermission(SetupWizard.this, new Runnable() {
            @Override
            public void run() {
                // Only the welcome page's find-by-location button is relabelled while the location
                // is fetched.
                if (button.getId() == R.id.find_by_my_location) {
                    ((Button) button).setText(R.string.Getting_User_Location);
                }

                ToastUtil.showToast(SetupWizard.this, R.string.Getting_User_Location);

                LocationUtil.startLocationUpdates(SetupWizard.this.getApplicationContext());
            }
        });
    }

    /**
     * Can be called when nothing is registered: it skips the unregister, leaves the field null and
     * still stops location updates.
     */
    private void clearLocationReceiver() {

        if (mLocationReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocationReceiver);
        }
        mLocationReceiver = null;
        LocationUtil.stopLocationUpdates();
    }

    public void setAbPreviousVisibility(int visibility) {
        abPrevious.setVisibility(visibility);
    }

    public void setDialogTitleVisibility(int visibility) {
        dialogTitle.setVisibility(visibility);
    }

    public void setPagerVisibility(int visibility) {
        vpi.setVisibility(visibility);
    }

    // HELPER METHODS ************************************************

    private void setPlayServicesStatus(int status) {
        // Any status other than SUCCESS, including the default set in onCreate, leaves
        // hasPlayServices false.
        playServicesStatus = status;
        hasPlayServices = (status == ConnectionResult.SUCCESS);
    }

    /**
     * Sizes the dialog window to the screen minus 60 dp of width and 120 dp of height, capped at
     * 400 by 700 dp. For example, a 2560 by 1600 px screen at a scale of 2 gives a width of 2560 -
     * 120 = 2440, capped to 800, and a height of 1600 - 240 = 1360, under the 1400 cap.
     */
    private void setupWindow() {
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // Dims the content behind the dialog window by 75 percent.
        attributes.dimAmount = 0.75f;
        getWindow().setAttributes(attributes);

        Point screenSize = PLUtil.getScreenSize();
        float screenWidth = screenSize.x;
        float screenHeight = screenSize.y;

        float width = screenWidth - PLUtil.dipsToPixels(this, 60);
        float height = screenHeight - PLUtil.dipsToPixels(this, 120);
        if (width > MAX_WIDTH) {
            width = (int) (MAX_WIDTH);
        }
        if (height > MAX_HEIGHT) {
            height = (int) (MAX_HEIGHT);
        }

        getWindow().setLayout((int) width, (int) height);
        // Touches outside the window do not close the wizard; only the close or finish button
        // does.
        setFinishOnTouchOutside(false);
    }

    /**
     * Returns the distance in metres between two points, or 0 when either is null, so the
     * comparator treats a missing point as nearest.
     */
    public static float distanceBetween(LatLng p1, LatLng p2) {
        if (p1 == null || p2 == null) {
            return 0;
        }

        float[] results = new float[1];
        // Location.distanceBetween writes the metre distance into results[0]; the array must hold
        // at least one element.
        Location.distanceBetween(p1.latitude, p1.longitude, p2.latitude, p2.longitude, results);
        return results[0];
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionIDs, int[] grantResults) {
        // Forwards the outcome to the shared PermissionUtil instance; the request code is not
        // used.
        PermissionUtil.getInstance().processPermissionsResult(permissionIDs, grantResults);
    }

    // MEMBER TYPES *************************************************

    private class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns the activity's current fragment fields; positions outside the three page
         * constants return null, though getCount keeps the pager within them.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case WELCOME_FRAGMENT_PAGE_INDEX: {
                    return SetupWizard.this.welcomeFragment;
                }
                case SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX: {
                    return SetupWizard.this.schoolSelectFragment;
                }
                case FINISH_FRAGMENT_PAGE_INDEX: {
                    return SetupWizard.this.finishedFragment;
                }
            }

            return null;
        }

        @Override
        public int getCount() {
            // Must match the number of page index constants.
            return 3;
        }
    }

    /**
     * Public, static and with a no-argument constructor so the framework can recreate it after a
     * configuration change.
     */
    public static class WelcomeFragment extends Fragment {

        private Button findByMapButton;

        public WelcomeFragment() { }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.setup_wizard_welcome, container, false);

            if (v != null) {
                TextView text = (TextView) v.findViewById(R.id.frag_text);
                // Fills the organization label, lower-cased, into the instructions text.
                text.setText(getString(R.string.to_get_started, PLUtil.getOrgLabel(true).toLowerCase()));

                // Read in onResume, which therefore depends on onCreateView having inflated the
                // layout.
                findByMapButton = (Button) v.findViewById(R.id.find_by_my_location);
            }

            return v;
        }

        @Override
        public void onResume() {
            super.onResume();
            // The map of the nearest schools needs Play Services.
            findByMapButton.setVisibility(((SetupWizard) getActivity()).getHasPlayServices() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Lets the user pick schools from the full list, from search results or from the
     * nearest-schools map list. Three org lists back three adapters, and a ViewFlipper switches
     * between child 0 loading, 1 empty, 2 search results, 3 map and 4 full list. The search views
     * belong to the activity's layout and are wired up here.
     */
    public static class SchoolSelectFragment extends Fragment implements OnRecyclerViewItemSelectedListener, TextView.OnEditorActionListener, TextWatcher, View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Setting empty text fires onTextChanged, which cancels any pending search and shows
            // the full list before the bar is collapsed.
            if (v == clearSearchButton) {
                // Clear search text view
                searchEditText.setText("");
                if ((searchEditText.getVisibility() == View.VISIBLE)) {
                    collapseSearch();
                }
            }
            else if(v == logoButton) {
                // Show list if search is open
                if ((searchEditText.getVisibility() == View.VISIBLE)) {
                    collapseSearch();
                }
            }
        }

        /**
         * Keeps the org ID rather than the position, because the same org sits at different
         * positions in the three lists.
         */
        class SetupListViewHolder extends RecyclerView.ViewHolder {
            private CheckedTextView checkedTextView;
            private Integer orgID;

            public SetupListViewHolder(View view) {
                super(view);
                checkedTextView = (CheckedTextView) view;
            }

            public void setOrganization(Organization org) {
                orgID = org.getId();
                checkedTextView.setText(org.getName());
                // Checked state is read from selectedOrgIDs on each bind, so recycled rows show
                // the current selection.
                checkedTextView.setChecked(SchoolSelectFragment.this.selectedOrgIDs.contains(orgID));
            }
        }

        /**
         * Backs the full list with allOrgs.
         */
        class ListAdapter extends RecyclerView.Adapter<SetupListViewHolder> {
            @Override
            public int getItemCount() {
                return allOrgs.size();
            }

            @Override
            public void onBindViewHolder(SetupListViewHolder holder, int idx) {
                holder.setOrganization(allOrgs.get(idx));
            }

            @Override
            public SetupListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                CheckedTextView view = (CheckedTextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.new_list_row_checkable_right, parent, false);
                return new SetupListViewHolder(view);
            }
        }

        /**
         * Backs the nearest-schools list with mapSearchResults.
         */
        class MapListAdapter extends RecyclerView.Adapter<SetupListViewHolder> {
            @Override
            public int getItemCount() {
                return mapSearchResults.size();
            }

            @Override
            public void onBindViewHolder(SetupListViewHolder holder, int idx) {
                holder.setOrganization(mapSearchResults.get(idx));
            }

            @Override
            public SetupListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                CheckedTextView view = (CheckedTextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.new_list_row_checkable_right, parent, false);
                return new SetupListViewHolder(view);
            }
        }

        /**
         * Backs the search results list with orgSearchResults.
         */
        class SearchResultsAdapter extends RecyclerView.Adapter<SetupListViewHolder> {
            @Override
            public int getItemCount() {
                return orgSearchResults.size();
            }

            @Override
            public void onBindViewHolder(SetupListViewHolder holder, int idx) {
                holder.setOrganization(orgSearchResults.get(idx));
            }

            @Override
            public SetupListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                CheckedTextView view = (CheckedTextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.new_list_row_checkable_right, parent, false);
                return new SetupListViewHolder(view);
            }
        }

        /**
         * Orders organizations nearest first from a fixed point; equal distances compare as 0.
         */
        class OrgDistanceComparator implements Comparator<Organization> {

            private LatLng location;

            public OrgDistanceComparator(LatLng location) { this.location = location; }

            @Override
            public int compare(Organization o, Organization o2) {
                // Both organizations must have a non-null location; validMapOrgs ensures this for
                // getClosestOrgs.
                float dist1 = distanceBetween(location, new LatLng(o.getLocation().getLatitude(), o.getLocation().getLongitude()));
                float dist2 = distanceBetween(location, new LatLng(o2.getLocation().getLatitude(), o2.getLocation().getLongitude()));

                // Compares explicitly instead of casting a difference, so small float differences
                // are not rounded to 0.
                return dist1 < dist2 ? -1 : (dist2 < dist1 ? 1 : 0);
            }
        }

        /**
         * Case-insensitive substring search of organization names in allOrgs, run off the UI
         * thread.
         */
        class SearchTask extends AsyncTask<Void, Void, List<Organization>> {

            // Copied on the UI thread, where the task is made, since the user may type on while
            // the search runs.
            private final String text = searchEditText.getText() == null ? null : searchEditText.getText().toString();

            @Override
            protected List<Organization> doInBackground(Void... voids) {
                List<Organization> result = new ArrayList<Organization>();
                if (text != null) {
                    // For example, typed text "  Lake " becomes "lake", matching any name
                    // containing that word in any case.
                    String searchTerm = text.toLowerCase().trim();
                    for (Organization org : allOrgs) {
                        if (org.getName().toLowerCase().contains(searchTerm))
                            result.add(org);
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(List<Organization> orgs) {
                // Clears the fragment's reference so onQueryTextChange and onDestroyView no longer
                // cancel a finished task.
                searchTask = null;

                // No matches shows the empty view with a message; otherwise the previous results
                // are replaced and sorted.
                if (orgs.isEmpty()) {
                    showEmpty(getString(R.string.No_results));
                } else {
                    orgSearchResults.clear();
                    orgSearchResults.addAll(orgs);
                    Collections.sort(orgSearchResults);

                    showSearchResults();
                }
            }
        }

        /**
         * How many schools of each type the nearest-schools map shows.
         */
        private static final int NUM_CLOSEST_SCHOOLS = 2;

        private ViewFlipper viewFlipper;
        private TextView loadingText;
        private TextView emptyText;
        private ListRecyclerView listView;
        private ListRecyclerView searchResultsList;
        private ListRecyclerView mapList;
        private RelativeLayout searchBar;
        private EditText searchEditText;
        private LinearLayout logoButton;
        private ImageButton clearSearchButton;
        private ImageButton searchButton;

        private boolean isNextButtonClicked = false;
        /**
         * Source-loading tasks keyed by org ID; while any remain, pressing next waits for them.
         */
        private SparseArray<PLUtil.LoadOrgSourcesAsyncTask> loadingTasks;
        private Set<Integer> selectedOrgIDs;
        private PLUtil.SelectOrgsSourcesTask selectTask;
        /**
         * Remembered so orgsLoaded shows the map instead of the list if the map was asked for
         * before the load finished.
         */
        private boolean mapVisible = false;
        private List<Organization> allOrgs = new ArrayList<Organization>();
        private List<Organization> orgSearchResults = new ArrayList<Organization>();
        private List<Organization> mapSearchResults = new ArrayList<Organization>();

        private Timer searchTimer;
        private SearchTask searchTask;
        /**
         * Read by showList to keep the search button hidden while search is open.
         */
        private boolean searchBarActive = false;

        // GoogleMap
        private GoogleMap map;
        private SupportMapFragment mapFragment;
        private LatLng currentLocation;
        private int markerWidth;
        private int markerHeight;
        private List<Marker> markers;
        /**
         * showList and showMap return early until this is set.
         */
        private boolean orgsLoaded = false;

        public SchoolSelectFragment() {
            loadingTasks = new SparseArray<PLUtil.LoadOrgSourcesAsyncTask>();
            selectedOrgIDs = new HashSet<Integer>();
            markers = new ArrayList<Marker>();
        }

        public void collapseSearch() {
            setSearchBarActive(false);
        }

        public void expandSearch() {
            setSearchBarActive(true);
        }

        // MEMBER METHODS ********************************************

        private List<Organization> getClosestOrgs(LatLng location) {
            // Sorts the valid orgs by distance from the fragment's currentLocation, then walks
            // them taking the first two of each type; other types are skipped. For example, the
            // order E1, E2, E3, M1, H1, M2, H2 yields E1, E2, M1, H1, M2, H2, with E3 dropped.
            List<Organization> result = new ArrayList<Organization>();

            List<Organization> filteredOrgs = validMapOrgs();

            Collections.sort(filteredOrgs, new OrgDistanceComparator(currentLocation));

            int elemCount = 0;
            int middleCount = 0;
            int highCount = 0;
            for (Organization o : filteredOrgs) {
                // Stops early once all three type quotas are full.
                if (elemCount >= NUM_CLOSEST_SCHOOLS && middleCount >= NUM_CLOSEST_SCHOOLS && highCount >= NUM_CLOSEST_SCHOOLS) {
                    break;
                }

                // Each org's type must be non-null, since a switch on a null String throws.
                switch (o.getType()) {
                    case "MIDDLE":
                        if (middleCount < NUM_CLOSEST_SCHOOLS) {
                            result.add(o);
                            middleCount++;
                        }
                        break;
                    case "ELEMENTARY":
                        if (elemCount < NUM_CLOSEST_SCHOOLS) {
                            result.add(o);
                            elemCount++;
                        }
                        break;
                    case "HIGH":
                        if (highCount < NUM_CLOSEST_SCHOOLS) {
                            result.add(o);
                            highCount++;
                        }
                        break;
                }
            }

            return result;
        }

        /**
         * Starts at most one source load per org; an existing entry means it is already loading.
         * When the last pending load finishes after next was pressed, saving starts here instead
         * of in onNextButtonClicked.
         */
        private void loadOrgSources(final Integer orgID) {
            PLUtil.LoadOrgSourcesAsyncTask task = loadingTasks.get(orgID);

            if (task == null) {
                task = PLUtil.loadOrgSources(orgID, EnumSet.allOf(SourceSelection.SourceType.class),
                        new PLCallback<Void, Void>() {
                            @Override
                            public void onPostExecute(Void result) {
                                loadingTasks.remove(orgID);

                                if (loadingTasks.size() == 0 && isNextButtonClicked) {
                                    runSelectOrgsSourcesTask();
                                }
                            }
                        });
                loadingTasks.put(orgID, task);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Requires the host to be SetupWizard, whose search bar, search button and logo are
            // taken over by this fragment.
            View v = inflater.inflate(R.layout.setup_wizard_map, container, false);

            viewFlipper = (ViewFlipper) v.findViewById(R.id.setup_map_list_flipper);
            loadingText = (TextView) v.findViewById(R.id.loadingText);
            emptyText = (TextView) v.findViewById(android.R.id.empty);
            searchResultsList = (ListRecyclerView) v.findViewById(R.id.results_list);
            mapList = (ListRecyclerView) v.findViewById(R.id.closest_schools_list);
            listView = (ListRecyclerView) v.findViewById(R.id.setup_list);
            // All three lists report taps to onItemSelected through this fragment.
            listView.setAdapter(new ListAdapter());
            mapList.setAdapter(new MapListAdapter());
            searchResultsList.setAdapter(new SearchResultsAdapter());
            listView.setOnItemSelectedListener(this);
            mapList.setOnItemSelectedListener(this);
            searchResultsList.setOnItemSelectedListener(this);

            SetupWizard parent = (SetupWizard) getActivity();
            searchBar = parent.searchBar;
            searchButton = parent.searchButton;
            searchEditText = (EditText) searchBar.findViewById(R.id.pl__searchbar_textview);
            clearSearchButton = (ImageButton) searchBar.findViewById(R.id.pl__searchbar_clear_btn);
            logoButton = (LinearLayout) parent.findViewById(R.id.dialog_logo_button);

            logoButton.setOnClickListener(this);
            clearSearchButton.setOnClickListener(this);
            searchEditText.setOnEditorActionListener(this);
            searchEditText.addTextChangedListener(this);

            // The loading child stays shown until the organization callback reaches orgsLoaded.
            showLoading(getString(R.string.Getting_User_Location));

            // Load all orgs and set up list
            Organization.loadOrganizationsWithCompletion("SetupWizard.SchoolSelectFragment",
                    new Organization.OrganizationsLoadedCallback() {

                        @Override
                        public void organizationsLoaded(List<Organization> orgs) {
                            allOrgs.addAll(orgs);
                            Organization user = PLUtil.getLoginOrg();
                            // The organization the user is logged into is left out of the choices.
                            if (user != null)
                                allOrgs.remove(user);

                            Collections.sort(allOrgs);

                            listView.getAdapter().notifyDataSetChanged();
                            orgsLoaded();
                        }
                    });

            return v;
        }

        /**
         * Widens bounds by metre distances, converting metres to degrees with the scale at each
         * edge's latitude and using the same scale for latitude and longitude. For example, at
         * latitude 41 the scale is about 84,014 m per degree, so 1000 m north adds about 0.0119
         * degrees.
         */
        private LatLngBounds addPaddingToBounds(LatLngBounds bounds, double northMeters, double eastMeters, double southMeters, double westMeters) {
            double northLatitude = bounds.northeast.latitude;
            double eastLongitude = bounds.northeast.longitude;
            double metersPerDegreeAtNorthEast = metersPerDegreeAtDegreesLatitude(northLatitude);

            double southLatitude = bounds.southwest.latitude;
            double westLongitude = bounds.southwest.longitude;
            double metersPerDegreeAtSouthWest = metersPerDegreeAtDegreesLatitude(southLatitude);

            LatLng northEast = new LatLng(northLatitude + (northMeters/metersPerDegreeAtNorthEast),
                    eastLongitude + (eastMeters/metersPerDegreeAtNorthEast));

            LatLng southWest = new LatLng(southLatitude - (southMeters/metersPerDegreeAtSouthWest),
                    westLongitude - (westMeters/metersPerDegreeAtSouthWest));

            return new LatLngBounds(southWest, northEast);
        }

        private double metersPerDegreeAtDegreesLatitude(double latitude) {
            // Metres per degree of longitude at the equator; multiplying by the cosine of the
            // latitude gives the value at that latitude, about 55,660 at 60 degrees.
            final double equator = 111319.9;
            double cosine = Math.cos(Math.toRadians(latitude));

            return equator * cosine;
        }

        /**
         * The user position is always included, so the builder has at least one point even with no
         * markers.
         */
        private LatLngBounds calculateBoundsForMarkers(LatLng userPosition) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            builder.include(userPosition);
            for (Marker m : markers) {
                LatLng position = m.getPosition();
                builder.include(position);
            }
            return builder.build();
        }

        @Override
        public void onDestroyView() {
            // Cancels all pending callbacks and tasks so none of them touches the views after they
            // are gone.
            Organization.cancelOrgLoadedCallback("SetupWizard.SchoolSelectFragment");

            if (loadingTasks.size() != 0) {
                for (int i = 0; i < loadingTasks.size(); i++)
                    loadingTasks.valueAt(i).cancel(true);
            }

            if (searchTimer != null) searchTimer.cancel();
            if (searchTask != null) searchTask.cancel(true);
            if (selectTask != null) selectTask.cancel(true);

            super.onDestroyView();
        }

        @Override
        public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder view, int position, long l) {
            // Toggles the tapped org by ID; only adding starts a source load, and removal does not
            // cancel one.
            Integer id = ((SetupListViewHolder) view).orgID;

            if (selectedOrgIDs.contains(id)) {
                selectedOrgIDs.remove(id);
            } else {
                selectedOrgIDs.add(id);
                loadOrgSources(id);
            }

            ((SetupWizard) getActivity()).nextButton.setEnabled(!selectedOrgIDs.isEmpty());
            parent.getAdapter().notifyItemChanged(position);
        }

        /**
         * The flag is set before the check, so a load that finishes later still triggers saving
         * through loadOrgSources' callback.
         */
        public void onNextButtonClicked(View button) {
            collapseSearch();

            showLoading(getString(R.string.saving_settings));
            button.setEnabled(false);
            isNextButtonClicked = true;

            if (loadingTasks.size() == 0)
                runSelectOrgsSourcesTask();
        }

        /**
         * Debounces searching: each change cancels the pending timer and task, and a search starts
         * only after 500 ms without typing. Typing "ab" quickly runs one search for "ab"; a single
         * character shows a minimum-length message; empty text returns to the full list at once.
         */
        public boolean onQueryTextChange(final String newText) {
            final String searchTerm = newText.trim();

            if (searchTimer != null) searchTimer.cancel();
            if (searchTask != null) searchTask.cancel(true);

            if (searchTerm.length() == 0) {
                showList();
                return true;
            } else {
                showLoading(getString(R.string.searching));

                searchTimer = new Timer();
                searchTimer.schedule(
                        new TimerTask() {
                            public void run() {
                                // The timer fires on its own thread, so the work is moved to the
                                // UI thread, which views and AsyncTask creation need.
                                getActivity().runOnUiThread(
                                        new Runnable() {
                                            public void run() {
                                                searchTimer = null;
                                                if (searchTerm.length() < 2) {
                                                    showEmpty(getString(R.string.Please_enter_at_least_2_characters));
                                                } else {
                                                    // execute returns the task itself, kept so the next
                                                    // keystroke can cancel it.
                                                    searchTask = (SearchTask) new SearchTask().execute();
                                                }
                                            }
                                        });
                            }
                        },
                        500
                );

                return true;
            }
        }

        @Override
        public void onResume() {
            super.onResume();

        }

        @Override
        public void onPause() {
            super.onPause();
        }

        /**
         * Map to list switches at once; list to map asks for location permission and passes the
         * button so createMapListener relabels it once the map is ready.
         */
        public void onSwitchButtonClicked(final View button, View title) {
            Button switchButton = (Button) button;
            TextView titleView = (TextView) title;

            if (mapVisible) {
                mapVisible = !mapVisible;

                titleView.setText(R.string.Select);
                switchButton.setText(R.string.map);
                showList();

            } else {
                PermissionUtil.requestLocationPermission(getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(getActivity(), R.string.Getting_User_Location);
                        ((SetupWizard) getActivity()).createMapListener(button);
                        LocationUtil.startLocationUpdates(getActivity());
                    }
                });

            }
        }

        /**
         * Shows whichever view was requested while the organizations were loading.
         */
        private void orgsLoaded() {
            orgsLoaded = true;

            if (mapVisible) {
                showMap(null);
            } else {
                showList();
            }
        }

        /**
         * Builds the saved IDs for every source type, starting from the type's current selected
         * IDs. Singleton types get the selected org IDs themselves; the others get the IDs of the
         * selected orgs' sources from the database. The save runs serially and its callback moves
         * to the finish page.
         */
        private void runSelectOrgsSourcesTask() {
            Map<SourceSelection.SourceType, List<Integer>> selectedSourceIDs = new HashMap<SourceSelection.SourceType, List<Integer>>();

            for (SourceSelection.SourceType type : SourceSelection.SourceType.values()) {
                Set<Integer> sourceIDs = type.getSelectedIDs();

                if (SourceSelection.SingletonSourceTypes.contains(type)) {
                    sourceIDs.addAll(selectedOrgIDs);
                } else {
                    sourceIDs.addAll(sourceIDsForOrgsSourceType(selectedOrgIDs, type));
                }

                selectedSourceIDs.put(type, new ArrayList<Integer>(sourceIDs));
            }

            PLCallback<Void, Void> callback = new PLCallback<Void, Void>() {
                @Override
                public void onPostExecute(Void result) {
                    ((SetupWizard) getActivity()).segueToFinish(null);
                }
            };

            selectTask = new PLUtil.SelectOrgsSourcesTask(selectedSourceIDs, callback);
            PLUtil.executeSerialAsyncTask(selectTask);
        }

        /**
         * Switches the toolbar between search mode and normal mode; each control is shown in one
         * mode and hidden in the other, and the map/list switch also needs Play Services.
         */
        private void setSearchBarActive(boolean newActive) {
            SetupWizard parent = (SetupWizard) getActivity();
            searchBarActive = newActive;

            PLUtil.setSoftKeyboardVisible(searchEditText, newActive);

            // The map/list switch is hidden while searching and is shown only with Play Services.
            parent.mapListSwitch.setVisibility(!newActive && hasPlayServices ? View.VISIBLE : View.GONE);
            searchButton.setVisibility(newActive ? View.GONE : View.VISIBLE);
            parent.setDialogTitleVisibility(newActive ? View.GONE : View.VISIBLE);
            parent.setPagerVisibility(newActive ? View.GONE : View.VISIBLE);
            parent.setAbPreviousVisibility(newActive ? View.VISIBLE : View.GONE);
            searchBar.setVisibility(newActive ? View.VISIBLE : View.GONE);
            if (newActive) {
                searchEditText.requestFocus();
            } else {
                // Clearing the text fires onTextChanged, which returns the flipper to the full
                // list.
                searchEditText.setText("");
                searchEditText.clearFocus();
            }
        }

        /**
         * A null argument keeps the previous empty message.
         */
        public void showEmpty(CharSequence emptyText) {
            if (emptyText != null)
                this.emptyText.setText(emptyText);

            viewFlipper.setDisplayedChild(1);
        }

        public void showList() {
            // Recorded before the load check so orgsLoaded shows the list.
            mapVisible = false;

            if (!orgsLoaded) return;

            viewFlipper.setDisplayedChild(4);
            listView.getAdapter().notifyDataSetChanged();

            // The search button appears only on the selection page and only outside search mode.
            if (((SetupWizard) getActivity()).currentFragmentIndex == SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX && !searchBarActive) {
                searchButton.setVisibility(View.VISIBLE);
                searchBar.setVisibility(View.GONE);
            }
        }

        /**
         * A null argument keeps the previous loading message.
         */
        public void showLoading(CharSequence loadingText) {
            if (loadingText != null)
                this.loadingText.setText(loadingText);

            viewFlipper.setDisplayedChild(0);
        }

        public void showMap(final Runnable callback) {
            // Recorded before the load check so orgsLoaded shows the map.
            mapVisible = true;

            if (!orgsLoaded) return;

            viewFlipper.setDisplayedChild(3);
            mapList.getAdapter().notifyDataSetChanged();

            searchButton.setVisibility(View.INVISIBLE);
            searchBar.setVisibility(View.GONE);

            // The map fragment lives in this fragment's child manager and is looked up once, then
            // cached.
            if (mapFragment == null) {
                mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.setup_map);
            }
            if (mapFragment != null) {
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        if (googleMap != null) {
                            map = googleMap;
                            map.setMyLocationEnabled(true);
                            UiSettings uiSettings = map.getUiSettings();
                            uiSettings.setMyLocationButtonEnabled(false);
                            uiSettings.setRotateGesturesEnabled(false);
                            uiSettings.setTiltGesturesEnabled(false);
                            uiSettings.setZoomControlsEnabled(false);

                            // The high-school marker's size stands in for all markers when zoomMap
                            // works out how much padding the camera bounds need.
                            Drawable marker = getResources().getDrawable(R.drawable.ic_locmark_highschool);
                            if (marker != null) {
                                markerWidth = marker.getIntrinsicWidth();
                                markerHeight = marker.getIntrinsicHeight();
                            }

                            // Runs only after the map has been stored and configured, so
                            // updateMarkers and zoomMap can use it.
                            if (callback != null) {
                                callback.run();
                            }
                        }
                    }
                });
            }
        }

        public void showSearchResults() {
            searchResultsList.getAdapter().notifyDataSetChanged();
            // Child 2 holds the search results list.
            viewFlipper.setDisplayedChild(2);
        }

        /**
         * Collects the IDs of the given orgs' sources of one type from the database; any type not
         * listed throws IllegalArgumentException.
         */
        private Set<Integer> sourceIDsForOrgsSourceType(Set<Integer> orgIDs, SourceSelection.SourceType type) {
            Set<Integer> sourceIDs = new HashSet<Integer>();

            List<? extends BasicInfo> sources;
            switch (type) {
                case NEWS:
                    sources = DatabaseUtil.getFeedsInMash(Constants.MASH_ID_NEWS, orgIDs);
                    break;
                case SPORTS:
                    sources = DatabaseUtil.getFeedsInMash(Constants.MASH_ID_SPORTS, orgIDs);
                    break;
                case CALENDAR:
                    // Calendars and cafeteria calendars come from the same query, told apart by
                    // its last argument.
                    sources = DatabaseUtil.getCalendars(true, orgIDs, false);
                    break;
                case CAFETERIA:
                    sources = DatabaseUtil.getCalendars(true, orgIDs, true);
                    break;
                case MEDIA:
                    sources = DatabaseUtil.getMediaSources(orgIDs);
                    break;
                case MENUS:
                    sources = DatabaseUtil.getCafeteriaMenus(orgIDs);
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected source type");

            }

            for (BasicInfo source : sources)
                sourceIDs.add(source.getId());

            return sourceIDs;
        }

        /**
         * Rebuilds all markers from mapSearchResults; needs map to be set, which happens in
         * showMap's ready callback. Orgs with no location stay in the list but get no marker, and
         * types other than the three known ones get the red marker.
         */
        private void updateMarkers() {
            map.clear();
            markers.clear();
            for (Organization org : mapSearchResults) {
                int drawable;
                switch (org.getType()) {
                    case "ELEMENTARY":
                        drawable = R.drawable.ic_locmark_elementary;
                        break;
                    case "MIDDLE":
                        drawable = R.drawable.ic_locmark_middleschool;
                        break;
                    case "HIGH":
                        drawable = R.drawable.ic_locmark_highschool;
                        break;
                    default:
                        drawable = R.drawable.ic_locmark_blank_red;
                }

                if (org.getLocation() != null) {

                    Location location = org.getLocation();
                    LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
                    MarkerOptions options = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(drawable)).title(org.getName()).snippet(org.getAddressLine1()).position(position);
                    Marker marker = map.addMarker(options);
                    markers.add(marker);
                }
            }
        }

        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            // Marks every editor action as handled; searching is driven by onTextChanged instead.
            return true;
        }

        @Override
        public void afterTextChanged(Editable editable) { }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every text change, including clearing it in code, goes through the debounce in
            // onQueryTextChange.
            onQueryTextChange(s.toString());
        }

        /**
         * Keeps orgs whose location lies within valid latitude and longitude ranges, leaving out
         * the exact point 0,0; for example, 91,10 and 0,0 are dropped while 0,10 is kept.
         */
        private List<Organization> validMapOrgs() {
            List<Organization> result = new ArrayList<Organization>();

            for (Organization entry : allOrgs) {
                if (entry.getLocation() != null) {
                    double lat = entry.getLocation().getLatitude();
                    double lon = entry.getLocation().getLongitude();

                    if (lat >= -90 && lat <= 90 &&
                            lon >= -180 && lon <= 180 &&
                            (lat != 0 || lon != 0)) {
                        result.add(entry);
                    }
                }
            }
            return result;
        }

        /**
         * Without markers the camera zooms to level 15 on bounds.northeast, which is the user
         * position alone. Otherwise the bounds get extra padding when the marker is large relative
         * to the map: a 96 px marker on a 1200 px tall map gives 0.08, above 0.06, so 1000 m north
         * instead of 600.
         */
        private void zoomMap(final LatLng userPosition) {
            View view = mapFragment.getView();
            // Falls back to 1 by 1 when the map view is absent, which avoids dividing by zero
            // below.
            int mapWidth = 1;
            int mapHeight = 1;

            if (view != null) {
                mapWidth = view.getMeasuredWidth();
                mapHeight = view.getMeasuredHeight();
            }

            LatLngBounds bounds = calculateBoundsForMarkers(userPosition);

            CameraUpdate update;

            if(markers.isEmpty()) {
                update = CameraUpdateFactory.newLatLngZoom(bounds.northeast, 15);
            } else {
                float svgPercentX = (float)markerWidth / (float)mapWidth;
                float svgPercentY = (float)markerHeight / (float)mapHeight;

                double northMeters = svgPercentY > 0.06f ? 1000 : 600;
                double eastMeters = svgPercentX > 0.06f ? 400 : 300;
                double southMeters = 500;
                double westMeters = eastMeters;

                LatLngBounds paddedBounds = addPaddingToBounds(bounds, northMeters, eastMeters, southMeters, westMeters);
                // Padding is already built into the bounds, so the pixel padding argument is 0.
                update = CameraUpdateFactory.newLatLngBounds(paddedBounds, mapWidth, mapHeight, 0);
            }

            // Animates the camera over 1500 ms with no completion callback.
            map.animateCamera(update, 1500, null);
        }
    }

    /**
     * Shows the static completion page; finishing is handled by the activity's close button.
     */
    public static class FinishedFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.setup_wizard_done, container, false);
        }
    }
}
