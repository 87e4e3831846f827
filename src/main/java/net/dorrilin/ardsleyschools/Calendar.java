/*
 * Shows school calendar events either as a pager of month grids, 16 pages starting three months
 * before the current month, or as one continuous list; when MyEventsEnabled is set, it shows a
 * saved "my events" list beside the full list instead. Months load in batches through LoadEvents
 * tasks. Each task fetches the months from the API, deletes local events the server no longer
 * lists, upserts the server events, then queries the local database for the selected calendars and
 * merges the results into mDateMap, which both the list adapter and the month views read.
 * mLoadedMonthsList holds the per-month state: loadEvents marks months LOADING before it starts a
 * task, and onPostExecute marks them LOADED and recomputes mEventsLoading and mDoneLoading. Page
 * selection, list scrolling and calendar-change broadcasts all trigger further loads through
 * loadEvents.
 */
package net.dorrilin.ardsleyschools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.innovattic.font.TypefaceManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.Where;
import com.viewpagerindicator.TitlePageIndicator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.CalendarEventDetail;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.CalendarMonthView;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public class Calendar extends PLActivity implements CalendarMonthView.CalendarMonthViewDelegate, CalendarMonthView.CalendarMonthViewDataSource, ViewPager.OnPageChangeListener, AbsListView.OnScrollListener, CalendarEventListAdapter.CalendarScrollObserver {
  /**
   * Per-month states stored in mLoadedMonthsList; NOT_LOADED is 0, so a freshly allocated int
   * array starts with every month not loaded.
   */
  private final static int NOT_LOADED = 0;
  private final static int LOADING = 1;
  private final static int LOADED = 2;

  /**
   * Month index i is (i - CUR_MONTH_INDEX) months from the current month, so index 0 is mStart and
   * index 15 is twelve months ahead.
   */
  private final static int MONTH_COUNT = 16;
  private final static int CUR_MONTH_INDEX = 3;

  /**
   * Selects child 1 of mViewSwitcher: the list instead of the month grid, or in my-events mode the
   * full list instead of my events. It is saved per category in onDestroy.
   */
  private boolean mListShown = false;

  /**
   * True while any month is LOADING; it suppresses scroll-driven loadEvents(-1) calls so only one
   * open-ended batch is queued at a time.
   */
  private boolean mEventsLoading = false;
  /**
   * Becomes true only when all MONTH_COUNT entries are LOADED; the cleanup task then runs and
   * scroll-driven loading stops.
   */
  private boolean mDoneLoading = false;

  private ViewSwitcher mViewSwitcher;

  /**
   * Read once in onCreate. When true, the month pager, its switchers and mDayEvents are never
   * assigned, so code that touches them runs behind !myEventsEnabled checks or from menu items
   * added only in month mode.
   */
  private boolean myEventsEnabled = false;

  // Month View
  private MonthPagerAdapter mMonthPagerAdapter;
  private ViewPager mMonthViewPager;
  /**
   * Child 1 is shown once loaded events exist, and the receiver resets it to 0 on a calendar
   * change.
   */
  private ViewSwitcher mMonthViewSwitcher;
  /**
   * Child 0 while the selected page's month is not yet LOADED, child 1 once it is (see
   * onPageSelected).
   */
  private ViewSwitcher mMonthEventListViewSwitcher;
  /**
   * Child 1 is the empty view, shown only when every month has loaded and mDateMap is still empty.
   */
  private ViewSwitcher mMonthLoadingViewSwitcher;

  // handles showing calendar events of a single day
  private ListRecyclerView mDayEvents;
  /**
   * Full event list backed by mCompleteEventListAdapter, which reads mDateMap directly.
   */
  private ListRecyclerView mEventList;
  // handles switching between the empty list holder and the events holder
  private ViewSwitcher mListViewSwitcher;

  /**
   * Used in both modes; it reports row display back through calendarEventListWillDisplayItem to
   * drive further loading.
   */
  private CalendarEventListAdapter mCompleteEventListAdapter;
  /**
   * Created only in my-events mode; initMyEvents dereferences it, so initMyEvents must run only in
   * that mode.
   */
  private CalendarEventListAdapter mMyEventsListAdapter;

  /**
   * Sent to the API and used as the key for every per-category setting. An empty value selects the
   * calendar variants of the menu text and the source type, and any other value selects the menu
   * and cafeteria variants.
   */
  private String mCategory = "";
  private String mTitle = "";

  /**
   * Calendar IDs passed to the in("calendarID", ...) filter. updateEmptyListText sets it, and an
   * empty set makes the query return no rows.
   */
  private Set<Integer> mSelectedCalendars;

  /**
   * Day highlighted in the month view. It carries across pages with its day-of-month clamped to
   * the new month's length.
   */
  private LocalDate mCurrentDay = LocalDate.now();

  // this is the complete list
  private TreeMap<LocalDate, List<CalendarEvent>> mDateMap = new TreeMap<>();

  // this is for use at the my events pane
  private TreeMap<LocalDate, List<CalendarEvent>> mMyEventsDateMap = new TreeMap<>();

  // Loading Logic
  private LocalDate mStart = LocalDate.now().withDayOfMonth(1).minusMonths(3);

  // Receiver to reload calendars
  private CalendarsChangedReceiver mReceiver = new CalendarsChangedReceiver();

  // Receiver to reload my events
  private MyEventsChangedReceiver mMyEventsReceiver = new MyEventsChangedReceiver();

  /**
   * Started once all months are LOADED and cancelled, without interrupting, on destroy or on a
   * switch to the web calendar.
   */
  private CleanupEventsTask mCleanupEventsTask;

  /**
   * Every LoadEvents task ever started; the shown code never removes entries, so the cancel loops
   * also reach tasks that already finished.
   */
  private ArrayList<LoadEvents> mLoadEventsTaskList = new ArrayList<>();

  // keep track of what months have been loaded
  private int[] mLoadedMonthsList = new int[MONTH_COUNT];

  /**
   * Latest server map from calendar ID to an array of event IDs, written from the background
   * thread inside LoadEvents.
   */
  private JSONObject validEvents;

  /**
   * Opens the detail screen for a tapped event. Taps on header or loading rows fall through the
   * null check and do nothing.
   */
  private class EventClickListener implements OnRecyclerViewItemSelectedListener {
    @Override
    public void onItemSelected(RecyclerView r, RecyclerView.ViewHolder holder, int index, long itemID) {
      RecyclerView.Adapter adapter = r.getAdapter();

      CalendarEvent event = null;

      if (adapter instanceof CalendarEventListAdapter) {
        // The full and my-events adapters mix header, loading and event rows, and only EVENT rows
        // carry a CalendarEvent as their data.
        RecyclerViewRow<CalendarEventRowType> row = ((CalendarEventListAdapter)adapter).getRow(index);
        if (row.type == CalendarEventRowType.EVENT) {
          event = (CalendarEvent)row.data;
        }
      } else if (adapter instanceof DailyEventListAdapter) {
        // The daily adapter holds only event rows, so its rows can be cast directly.
        event = ((DailyEventListAdapter)adapter).getEvent(index);
      }

      if (event == null) {
        return;
      }

      Intent i = new Intent(r.getContext(), CalendarEventDetail.class);
      // Only the event ID is passed, so the detail screen must look the event up itself.
      i.putExtra("eventID", event.getId());

      startActivity(i);
    }
  }

  @Override
  public void calendarEventListWillDisplayItem(CalendarEventListAdapter calendarEventListAdapter, int position, int totalItems) {
    // Fires when a row within 10 of the end of the full list is displayed and no batch is running.
    // For example, with 50 rows, showing row 40 requests the next two unloaded months. The
    // my-events adapter is excluded by the identity check.
    if ((calendarEventListAdapter == mCompleteEventListAdapter) && (!mDoneLoading) && !mEventsLoading && (position >= (totalItems - 10))) {
      mCompleteEventListAdapter.restoreScrollPosition = true;
      loadEvents(-1);
    }
  }

  /**
   * One background load for a batch of month indexes; the indexes were marked LOADING before the
   * task was created.
   */
  private class LoadEvents extends AsyncTask<Void, Void, List<CalendarEvent>> {
    /**
     * Caches Cal lookups per calendar ID for the life of this task, so events from the same
     * calendar need only one queryForId.
     */
    private SparseArray<Cal> cachedCalendars = new SparseArray<>();
    private ArrayList<Integer> mMonthIndexesToLoad = new ArrayList<>();

    public LoadEvents(ArrayList<Integer> monthsToLoad) {
      mMonthIndexesToLoad = monthsToLoad;
    }

    @Override
    protected List<CalendarEvent> doInBackground(Void... params) {
      // Runs the whole sync inside one database transaction, so the deletes, upserts and final
      // query form one unit.
      return DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<List<CalendarEvent>>() {
        public List<CalendarEvent> databaseTransaction(Data data) throws SQLException {
          Dao<CalendarEvent, String> eventDao = data.getEvents();
          Dao<Cal, Integer> calDao = data.getCalendars();

          LocalDate minDate = null;
          LocalDate maxDate = null;

          ArrayList<LocalDate> monthStart = new ArrayList<>();

          for (Integer index : mMonthIndexesToLoad) {
            // Converts a pager index to the first day of its month; for example index 0 gives the
            // first of the month three months back and index 5 the first of the month two months
            // ahead.
            LocalDate date = LocalDate.now().withDayOfMonth(1).plusMonths(index - CUR_MONTH_INDEX);

            monthStart.add(date);

            // minDate becomes the earliest month start, while maxDate becomes the last day of the
            // latest month. For indexes [3, 4] the span runs from the first of this month to the
            // last day of next month.
            if ((minDate == null) || (date.isBefore(minDate))) {
              minDate = date;
            }

            if ((maxDate == null) || (date.isAfter(maxDate))) {
              maxDate = date.dayOfMonth().withMaximumValue();
            }
          }

          // One request covers every month in the batch, identified by their first days.
          ApiJsonObjectRequest eventRequest = Api.CalendarEventsForMonthsGet(monthStart, mCategory, new VolleyFuture<JSONObject>(Calendar.this));

          JSONObject syncData;

          try {
            // Blocks this background thread until the response arrives. Cancelling the task with
            // interruption ends here through the InterruptedException branch.
            syncData = eventRequest.get();
          } catch (InterruptedException ex) {
            // if interrupted just return no events
            return null;
          } catch (ExecutionException ex) {
            // if the request fails just return no events
            return null;
          }

          // If the response has no eventInstanceIDs object, this is null and the delete phase is
          // skipped.
          validEvents = syncData.optJSONObject("eventInstanceIDs");

          // The window runs from midnight UTC on minDate up to midnight UTC after maxDate. For a
          // batch of March and April it runs from March 1 to May 1.
          DateTime startTime = minDate.toDateTimeAtStartOfDay(DateTimeZone.UTC);
          DateTime endTime = maxDate.plusDays(1).toDateTimeAtStartOfDay(DateTimeZone.UTC);

          // For each calendar in the server map, local events of that calendar starting inside the
          // window whose IDs the server no longer lists are deleted.
          if(validEvents != null && validEvents.length() > 0) {
            //clean up events that no longer exist
            Iterator<String> eventIterator;
            List<String> eventIds = new ArrayList<>();

            eventIterator = validEvents.keys();
            while (eventIterator.hasNext()) {
              String calendarID = eventIterator.next();

              JSONArray ids = validEvents.optJSONArray(calendarID);

              for (int i = 0; i < ids.length(); i++) {
                eventIds.add(ids.optString(i));
              }

              DeleteBuilder<CalendarEvent, String> deleteBuilder = eventDao.deleteBuilder();

              deleteBuilder.where().eq("calendarID", calendarID).and().notIn("_id", eventIds).and().between("start", startTime.getMillis(), endTime.getMillis());
              deleteBuilder.delete();

              // eventIds is reused across calendars, so it must be cleared before the next
              // calendar's IDs are added.
              eventIds.clear();
            }
          }

          // Upserts every server event. An empty response object skips straight to the local
          // query.
          if (syncData.length() > 0) {
            JSONObject serverEvents = syncData.optJSONObject("events");
            if ((serverEvents != null) && (serverEvents.length() != 0)) {
              Iterator<String> it = serverEvents.keys();
              while (it.hasNext()) {
                String key = it.next();

                JSONObject jEvent = serverEvents.optJSONObject(key);
                int calendarID = jEvent.optInt("calendarID");

                Cal cal = cachedCalendars.get(calendarID);

                if (cal == null) {
                  cal = calDao.queryForId(calendarID);
                  cachedCalendars.put(calendarID, cal);
                }

                CalendarEvent event = CalendarEvent.fromJSON(jEvent, cal);

                // Server JSON does not carry the user's notes, so they are copied from the stored
                // row before createOrUpdate overwrites it.
                CalendarEvent existingEvent = eventDao.queryForId(event.getId());

                if (existingEvent != null) {
                  event.setNotes(existingEvent.getNotes());
                }

                eventDao.createOrUpdate(event);
              }
            }
          }

          // ORMLite combines clauses as a stack. and(2) joins the lt and gt clauses into "starts
          // before and ends after the window", or(3) joins that with the two between clauses, and
          // the final and(2) joins the result with the calendar filter. For a window of March 1 to
          // May 1, an event from February 20 to March 5 matches because its end lies in the
          // window.
          Where<CalendarEvent, String> dateWhere = eventDao.queryBuilder().orderBy("start", true).where().in("calendarID", mSelectedCalendars).between("start", startTime.getMillis(), endTime.getMillis()).between("end", startTime.getMillis(), endTime.getMillis()).lt("start", startTime.getMillis()).gt("end", endTime.getMillis()).and(2).or(3).and(2);

          PreparedQuery<CalendarEvent> preparedQuery = dateWhere.prepare();
          PLLog.debug("[Query] " + preparedQuery.getStatement());

          return eventDao.query(preparedQuery);
        }
      });
    }

    @Override
    protected void onPostExecute(List<CalendarEvent> events) {
      // A null result from a failed or interrupted request adds nothing, but the months below are
      // still marked LOADED.
      if (events != null) {
        for (CalendarEvent event : events) {
          // Each event is handed mDateMap so it can add itself under its days.
          event.populateEventMap(mDateMap);
        }
      }

      // Marking the batch LOADED before the scan lets the scan see this batch as finished.
      for (Integer monthIndex : mMonthIndexesToLoad) {
        mLoadedMonthsList[monthIndex] = LOADED;
      }

      // loading stays true if another queued batch still has months LOADING, and complete requires
      // every one of the 16 entries to be LOADED.
      boolean loading = false;
      boolean complete = true;

      // check if there are still loading months
      for (int i = 0; i < MONTH_COUNT; i++) {
        if (mLoadedMonthsList[i] == LOADING) {
          loading = true;
        }
        if (mLoadedMonthsList[i] != LOADED) {
          complete = false;
        }
      }

      mDoneLoading = complete;

      mCompleteEventListAdapter.loading = !mDoneLoading;

      mEventsLoading = loading;

      // Once everything is fetched, rows that end before mStart are purged from the database.
      if (mDoneLoading) {
        mCleanupEventsTask = new CleanupEventsTask();
        mCleanupEventsTask.execute();
      }

      // Re-runs page selection so the visible month picks up the new events and its day list.
      if (!myEventsEnabled) {
        // make sure dates refresh
        onPageSelected(mMonthViewPager.getCurrentItem());
      }

      mCompleteEventListAdapter.update();

      // Three outcomes follow. When everything is loaded and empty, the empty views show. When
      // there are no events and nothing is running, the next two unloaded months load, which
      // chains until events appear or all months are LOADED. When events exist, the content shows.
      boolean haveEvents = mDateMap.size() != 0;

      if (mDoneLoading && !haveEvents) {
        // if we are done loading and don't have events, make sure we show the empty view
        if (!myEventsEnabled) {
          mMonthLoadingViewSwitcher.setDisplayedChild(1);
        }
        mListViewSwitcher.setDisplayedChild(1);
      } else if (!haveEvents && !mEventsLoading) {
        // if we don't have events in the list and nothing is still loading
        // try loading the next month
        loadEvents(-1);
      } else if (haveEvents) {
        // if we have events go ahead and show them
        if (!myEventsEnabled) {
          mMonthViewSwitcher.setDisplayedChild(1);
        }
        mListViewSwitcher.setDisplayedChild(1);
      }
    }
  }

  /**
   * Reacts to a change in calendar selection: it re-reads the selected calendars and empty texts,
   * drops every loaded event, resets all months to NOT_LOADED and reloads from the current month.
   */
  private class CalendarsChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent i) {
      if (i.getAction() != null && i.getAction().equalsIgnoreCase("BROADCAST_CALENDAR_CHANGED")) {
        updateEmptyListText();

        // This causes every calendar to refresh
        mDateMap.clear();
        // A new int array is all zeros, which is NOT_LOADED for every month.
        mLoadedMonthsList = new int[MONTH_COUNT];

        if (!myEventsEnabled) {
          // make sure dates refresh
          onPageSelected(mMonthViewPager.getCurrentItem());

          mMonthViewSwitcher.setDisplayedChild(0);
          mMonthEventListViewSwitcher.setDisplayedChild(0);
          mMonthLoadingViewSwitcher.setDisplayedChild(0);
        }

        // If the pager is on page 3, the onPageSelected call above already started batch 0–4 and
        // this returns early. On page 5, that call loads month 5 alone and this call then loads
        // 0–4.
        loadEvents(CUR_MONTH_INDEX);
        mListViewSwitcher.setDisplayedChild(0);
      }
    }
  }

  /**
   * Rebuilds the my-events list whenever the saved set changes; it is registered only in my-events
   * mode.
   */
  private class MyEventsChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("BROADCAST_MY_EVENTS_CHANGED")) {
        initMyEvents();
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    myEventsEnabled = SettingsManager.getBoolean(Setting.MyEventsEnabled, false);

    setContentView(myEventsEnabled ? R.layout.calendar_my_events : R.layout.calendar);

    if(getIntent().getExtras().containsKey("calendarCategory")) {
      mCategory = getIntent().getExtras().getString("calendarCategory");
    }

    if (getIntent().getExtras().containsKey("title")){
      mTitle = getIntent().getExtras().getString("title");
    }

    // The list-or-month choice is stored per category and defaults to the list in my-events mode.
    mListShown = SettingsManager.getBooleanV(Setting.CalendarNativeListViewV, mCategory, myEventsEnabled);

    analyticsSendView();

    mViewSwitcher = (ViewSwitcher)findViewById(R.id.native_calendar_view);
    mListViewSwitcher = (ViewSwitcher)findViewById(R.id.list_view_switcher);

    // Child 0 is the month grid or my-events list, and child 1 is the full list.
    mViewSwitcher.setDisplayedChild(mListShown ? 1 : 0);

    if (myEventsEnabled) {
      mMyEventsListAdapter = new CalendarEventListAdapter(this);
      mMyEventsListAdapter.eventMap = mMyEventsDateMap;

      ListRecyclerView myEventsList = (ListRecyclerView)findViewById(R.id.my_events);

      myEventsList.setAdapter(mMyEventsListAdapter);
      myEventsList.setOnItemSelectedListener(new EventClickListener());
      myEventsList.setEmptyView(findViewById(R.id.myEventsEmpty));

      initMyEvents();

      PLUtil.registerReceiver(mMyEventsReceiver, "BROADCAST_MY_EVENTS_CHANGED");
    } else {
      TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.tabs);
      indicator.setTypeface(TypefaceManager.getInstance().getTypeface("opensans"));

      // The page-change listener goes on the indicator, which takes over the pager's listener once
      // setViewPager binds them.
      mMonthPagerAdapter = new MonthPagerAdapter();
      mMonthViewPager = (ViewPager)findViewById(R.id.pager);
      mMonthViewPager.setAdapter(mMonthPagerAdapter);

      indicator.setViewPager(mMonthViewPager);
      indicator.setOnPageChangeListener(this);

      mMonthViewSwitcher = (ViewSwitcher)findViewById(R.id.month_view_switcher);
      mMonthLoadingViewSwitcher = (ViewSwitcher)findViewById(R.id.month_loading_empty_view_switcher);
      mMonthEventListViewSwitcher = (ViewSwitcher)findViewById(R.id.month_event_list_view_switcher);

      mDayEvents = (ListRecyclerView)findViewById(R.id.day_events);
      mDayEvents.setOnItemSelectedListener(new EventClickListener());
    }

    // The full list exists in both modes and reads mDateMap directly, so later map changes show
    // after update().
    mCompleteEventListAdapter = new CalendarEventListAdapter(this);
    mCompleteEventListAdapter.eventMap = mDateMap;
    mCompleteEventListAdapter.scrollObserver = this;

    mEventList = (ListRecyclerView)findViewById(R.id.all_events);
    mEventList.setAdapter(mCompleteEventListAdapter);
    mEventList.setOnItemSelectedListener(new EventClickListener());
    mEventList.setEmptyView(findViewById(R.id.listEmpty));

    mCompleteEventListAdapter.listView = mEventList;

    // Must precede any load, because it sets mSelectedCalendars for the query's in() filter.
    updateEmptyListText();

    PLUtil.registerReceiver(mReceiver, "BROADCAST_CALENDAR_CHANGED");

    if (!myEventsEnabled) {
      // default to current month
      mMonthViewPager.setCurrentItem(CUR_MONTH_INDEX);
    }

    // The initial batch waits until the calendars are loaded. If pager page creation already
    // marked month 3, loadEvents returns early.
    Cal.loadCalendarsWithCompletion("Calendar", new Cal.CalendarsLoadedCallback() {
      @Override
      public void calendarsLoaded(List<Cal> cals) {
        loadEvents(CUR_MONTH_INDEX);
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // The menu is kept in action_menu so onOptionsItemSelected can relabel the switch item later.
    action_menu = menu;

    if (myEventsEnabled) {
      // The switch item is labelled with the view it switches to; with the list shown, it offers
      // "My events".
      MenuItem item = menu.add(0, R.id.ab_switch, 0, mListShown ? R.string.My_events : R.string.All_events);
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_IF_ROOM);
    } else {
      MenuItem item = menu.add(0, R.id.today, 0, R.string.today);
      item.setIcon(R.drawable.ic_menu_today);
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_IF_ROOM);

      item = menu.add(0, R.id.ab_switch, 0, mListShown ? R.string.month : R.string.list);
      item.setIcon(mListShown ? R.drawable.ic_menu_calendar : R.drawable.ic_menu_agenda);
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    MenuItem item = menu.add(0, R.id.ab_settings, 0, R.string.Settings);
    item.setIcon(R.drawable.ic_menu_preferences);
    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

    // The web-calendar switch is offered only when the per-category setting allows it, and its
    // text depends on whether a category is set.
    boolean webCalendar = SettingsManager.getBooleanV(Setting.WebCalendarsV, mCategory, false);
    if (webCalendar) {
      String menuText = "".equals(mCategory)
              ? getString(R.string.switch_to_web_calendars)
              : getString(R.string.switch_to_web_menus);
      menu.add(0, R.id.ab_switch_calendars, 0, menuText)
              .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case R.id.today:
        selectToday();
        return true;
      case R.id.ab_switch:
        // Toggles the view and relabels the switch item exactly as onCreateOptionsMenu labels it.
        mListShown = !mListShown;
        mViewSwitcher.setDisplayedChild(mListShown ? 1 : 0);
        analyticsSendView();

        if (myEventsEnabled) {
          action_menu.findItem(R.id.ab_switch).setTitle(mListShown ? R.string.My_events : R.string.All_events);
        } else {
          action_menu.findItem(R.id.ab_switch).setTitle(mListShown ? R.string.month : R.string.list);
          action_menu.findItem(R.id.ab_switch).setIcon(mListShown ? R.drawable.ic_menu_calendar : R.drawable.ic_menu_agenda);
        }
        return true;
      case R.id.ab_switch_calendars: {
        // cancel any running loading tasks
        Cal.cancelCalendarsLoadedCallback("Calendar");
        Cal.stopCalendarLoading();

        SettingsManager.setBooleanV(Setting.CalendarDefaultViewNativeV, mCategory, false);

        if (mLoadEventsTaskList != null ) {
          for(LoadEvents task : mLoadEventsTaskList) {
            if( task != null ) {
              // cancel(true) interrupts the blocked eventRequest.get(); a cancelled AsyncTask does
              // not run onPostExecute, so no UI updates follow.
              task.cancel(true);
            }
          }
        }

        if( mCleanupEventsTask != null )  {
          mCleanupEventsTask.cancel(false);
        }

        Intent i = new Intent(Calendar.this, CalendarWeb.class);
        i.putExtra("calendarCategory", mCategory);
        i.putExtra("title", mTitle);

        startActivity(i);
        finish();

        return true;
      }
      case R.id.ab_settings: {
        Intent i = new Intent(this, SourceSelection.class);

        // The source picker opens for calendars when no category is set and for cafeteria sources
        // otherwise. It is started with request code 0.
        SourceSelection.SourceType type = "".equals(mCategory)
                ? SourceSelection.SourceType.CALENDAR
                : SourceSelection.SourceType.CAFETERIA;

        i.putStringArrayListExtra("types", PLUtil.enumNames(new SourceSelection.SourceType[]{type}));
        i.putExtra("title", getString(R.string.Setup_placeholder, getTitle()));
        i.putExtra("logo", R.drawable.ic_calendar);

        startActivityForResult(i, 0);
        return true;
      }
      default:
        // let the superclass handle any other item
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onPostResume() {
    // Only month mode has a pager to redraw.
    if (!myEventsEnabled) {
      // re-setting the current page redraws the pager
      mMonthViewPager.setCurrentItem(mMonthViewPager.getCurrentItem());
    }
    super.onPostResume();
  }

  @Override
  protected void onDestroy() {
    // Drops the pending calendars callback so it cannot call loadEvents after this point.
    Cal.cancelCalendarsLoadedCallback("Calendar");

    LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);

    bm.unregisterReceiver(mReceiver);
    if( mMyEventsReceiver != null) {
      bm.unregisterReceiver(mMyEventsReceiver);
    }

    // Persists the current view choice per category for the next onCreate.
    SettingsManager.setBooleanV(Setting.CalendarNativeListViewV, mCategory, mListShown);

    if( mLoadEventsTaskList != null ) {
      for(LoadEvents task : mLoadEventsTaskList ) {
        if( task != null ) {
          task.cancel(true);
        }
      }
    }

    if( mCleanupEventsTask != null ) {
      mCleanupEventsTask.cancel(false);
    }

    // The adapter is null in my-events mode. Each live month view unregisters the locale listener
    // it registered in instantiateItem.
    if (mMonthPagerAdapter != null) {
      for (CalendarMonthView view : mMonthPagerAdapter.views.values()) {
        view.unregisterLocaleChanged(this);
      }
    }

    super.onDestroy();
  }

  private void analyticsSendView() {
    // The analytics screen name follows the view currently shown.
    PLUtil.analyticsSendView("Calendar - " + (mListShown ? "List" : "Month"));
  }

  private class CleanupEventsTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
      // Removes stored events whose end falls before midnight, in the default zone, at the start
      // of mStart. That is everything older than the first month the pager covers.
      DatabaseUtil.deleteWhere("CalendarEvent", "end < '" + mStart.toDateTimeAtStartOfDay().getMillis() + "'");
      return null;
    }
  }

  private void initMyEvents() {
    // Rebuilds synchronously on the calling thread from the database's my-events query, replacing
    // the previous map contents.
    mMyEventsDateMap.clear();

    List<CalendarEvent> events = DatabaseUtil.getCalendarEvents(CalendarEvent.getMyEvents());

    if (events != null) {
      for(CalendarEvent e : events) {
        e.populateEventMap(mMyEventsDateMap);
      }
    }

    mMyEventsListAdapter.update();
  }

  @Override
  public boolean dateHasEvents(LocalDate date) {
    // Month views call this to decide day markers; a missing or empty day list counts as no
    // events.
    List<CalendarEvent> events = mDateMap.get(date);

    return events != null && !events.isEmpty();
  }

  @Override
  public void dateSelected(LocalDate date) {
    // A tapped day outside the displayed month pages one month back or forward, and onPageSelected
    // then clamps and selects mCurrentDay. For example, tapping February 27 while viewing March
    // moves to February with the 27th selected. A day inside the month rebuilds the day list
    // instead.
    mCurrentDay = date;

    LocalDate currentMonth = mMonthPagerAdapter.getCurrentMonth();

    if (date.isBefore(currentMonth)) {
      mMonthViewPager.setCurrentItem(mMonthViewPager.getCurrentItem() - 1, true);
    } else if (date.isAfter(currentMonth.dayOfMonth().withMaximumValue())) {
      mMonthViewPager.setCurrentItem(mMonthViewPager.getCurrentItem() + 1, true);
    } else {
      mDayEvents.setAdapter(new DailyEventListAdapter(date));

      // The day's empty label shows only when the new adapter has no rows.
      findViewById(R.id.dayEmpty).setVisibility(mDayEvents.getAdapter().getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  @Override
  public void onPageSelected(int position) {
    // The action depends on the selected month's state. A NOT_LOADED month shows the loading child
    // and starts its load, a LOADED month shows its events, and a LOADING month keeps the loading
    // child until onPostExecute calls back here.
    LocalDate currentMonth = mMonthPagerAdapter.getCurrentMonth();

    if (mLoadedMonthsList[position] == NOT_LOADED) {
      mMonthEventListViewSwitcher.setDisplayedChild(0);
      loadEvents(position);
    } else {
      CalendarMonthView monthView = mMonthPagerAdapter.views.get(position);

      if (mLoadedMonthsList[position] == LOADED) {
        mMonthEventListViewSwitcher.setDisplayedChild(1);

        // Clamps the remembered day to the new month's length; for example, the 31st selected in
        // January becomes February 28 or 29 on the February page.
        mCurrentDay = currentMonth.withDayOfMonth(Math.min(mCurrentDay.getDayOfMonth(),
                currentMonth.dayOfMonth().getMaximumValue()));

        // The load can end before the pager makes the page; instantiateItem then selects the day.
        if (monthView != null) {
          monthView.setMonth(mCurrentDay.dayOfMonth().withMinimumValue());
          monthView.setSelectedDate(mCurrentDay);
        }

        // The clamped day lies inside this month, so dateSelected fills the day list instead of
        // paging.
        dateSelected(mCurrentDay);
      } else {
        mMonthEventListViewSwitcher.setDisplayedChild(0);
      }
    }
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // We do not need to take measures if data is already loaded
    if (!mListShown || totalItemCount == 0 || mDoneLoading || mEventsLoading) {
      return;
    }

    // Loads more when the visible rows reach within 10 of the end; for example, with 40 rows,
    // first 25 plus 6 visible gives 31, which is at least 30 and so triggers a load.
    if ((firstVisibleItem + visibleItemCount) >= (totalItemCount - 10)) {
      mCompleteEventListAdapter.restoreScrollPosition = true;

      loadEvents(-1);
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {}

  private void loadEvents(int monthIndex) {
    // An explicit index is loaded only if it is still NOT_LOADED, while -1 skips this guard and
    // picks months below.
    if (monthIndex != -1 && !(mLoadedMonthsList[monthIndex] == NOT_LOADED)) {
      return;
    }

    ArrayList<Integer> indexesToLoad = new ArrayList<>();

    // The current month loads as a five-month batch, indexes 0 to 4. All five are marked LOADING
    // whatever their earlier state.
    if (monthIndex == CUR_MONTH_INDEX) {
      indexesToLoad.add(CUR_MONTH_INDEX - 3);
      indexesToLoad.add(CUR_MONTH_INDEX - 2);
      indexesToLoad.add(CUR_MONTH_INDEX - 1);
      indexesToLoad.add(CUR_MONTH_INDEX);
      indexesToLoad.add(CUR_MONTH_INDEX + 1);
    } else if (monthIndex == -1 && !mEventsLoading) {
      // -1 means that we don't care, just load the
      // first 2 that aren't loaded
      for (int i = 0; i < MONTH_COUNT; i++) {
        if (mLoadedMonthsList[i] == NOT_LOADED) {
          indexesToLoad.add(i);
          if (i + 1 < MONTH_COUNT) {
            indexesToLoad.add(i + 1);
          }
          break;
        }
      }
    } else {
      indexesToLoad.add(monthIndex);
    }

    // Months are marked LOADING before the task starts, so repeated triggers during the load skip
    // them.
    if (indexesToLoad.size() > 0) {
      for (Integer i : indexesToLoad) {
        mLoadedMonthsList[i] = LOADING;
      }

      mEventsLoading = true;

      LoadEvents task = new LoadEvents(indexesToLoad);
      mLoadEventsTaskList.add(task);

      PLUtil.executeSerialAsyncTask(task);
    }
  }

  private void selectToday() {
    // With no row for today in the list, it scrolls to the last row.
    if (mCompleteEventListAdapter.todaysIndex != -1) {
      mEventList.scrollToPositionWithOffset(mCompleteEventListAdapter.todaysIndex, 0);
    } else {
      mEventList.scrollToPositionWithOffset(mCompleteEventListAdapter.getItemCount() - 1, 0);
    }

    mCurrentDay = LocalDate.now();

    // On the current-month page, today is selected directly on that page's view; otherwise the
    // page changes and onPageSelected selects mCurrentDay, which is now today.
    if (mMonthViewPager.getCurrentItem() == CUR_MONTH_INDEX) {
      LocalDate date = mMonthPagerAdapter.getCurrentMonth().withDayOfMonth(mCurrentDay.getDayOfMonth());

      mMonthPagerAdapter.views.get(CUR_MONTH_INDEX).setSelectedDate(date);
      dateSelected(date);
    } else {
      mMonthViewPager.setCurrentItem(CUR_MONTH_INDEX);
    }
  }

  private void updateEmptyListText() {
    // Also refreshes mSelectedCalendars. It shows "no calendars" when none are selected, and
    // otherwise "network required" or "no events" depending on connectivity.
    Set<Integer> selectedCalendars = SettingsManager.getIntegerSetV(Setting.CalendarsSelectedNativeV, mCategory);

    if (PLUtil.validateCollection(selectedCalendars)) {
      mSelectedCalendars = selectedCalendars;

      if (PLUtil.isNetworkOn()) {
        ((TextView)findViewById(R.id.listEmpty)).setText(R.string.no_events);
        if (!myEventsEnabled) {
          ((TextView)findViewById(R.id.monthEmptyTextView)).setText(R.string.no_events);
        }
      } else {
        ((TextView)findViewById(R.id.listEmpty)).setText(R.string.network_required);
        if (!myEventsEnabled) {
          ((TextView)findViewById(R.id.monthEmptyTextView)).setText(R.string.network_required);
        }
      }
    } else {
      // An empty set keeps the in() filter valid, so queries return nothing instead of failing on
      // null.
      mSelectedCalendars = new HashSet<>();

      ((TextView)findViewById(R.id.listEmpty)).setText(R.string.no_calendars);
      if (!myEventsEnabled) {
        ((TextView)findViewById(R.id.monthEmptyTextView)).setText(R.string.no_calendars);
      }
    }
  }

  /**
   * Page i shows the month mStart plus i. The views map tracks only the pages currently created,
   * so lookups by position can return null.
   */
  private class MonthPagerAdapter extends PagerAdapter {
    private Map<Integer, CalendarMonthView> views = new HashMap<>();

    @Override
    public String getPageTitle(int position) {
      // Titles are the month's full name and four-digit year in the device locale.
      return mStart.plusMonths(position).toString("MMMM yyyy", Locale.getDefault());
    }

    @Override
    public int getCount() {
      return MONTH_COUNT;
    }

    @Override
    public boolean isViewFromObject(View v, Object o) {
      // Each page object is its own view.
      return v == o;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
      LocalDate current = mStart.plusMonths(position);

      CalendarMonthView v = new CalendarMonthView(Calendar.this, current);
      v.setDataSource(Calendar.this);
      v.setDelegate(Calendar.this);
      v.setSelectedDate(mCurrentDay);
      v.registerLocaleChanged(Calendar.this);

      views.put(position, v);

      collection.addView(v);

      loadEvents(position);

      return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // Unregisters the locale listener that instantiateItem registered, and forgets the view so
      // later lookups see null.
      CalendarMonthView view = (CalendarMonthView)object;
      view.unregisterLocaleChanged(Calendar.this);

      views.remove(position);

      container.removeView(view);
    }

    public LocalDate getCurrentMonth() {
      // Gives the first day of the month on the pager's current page.
      return mStart.plusMonths(mMonthViewPager.getCurrentItem());
    }
  }

  @Override
  protected String getAnalyticsViewTitle() {
    return "Calendar";
  }

  // Adapter and View Holder

  public enum CalendarEventRowType {
    /**
     * Row kinds: day headers, with today's header as its own kind, a loading placeholder, and
     * events.
     */
    HEADER,
    HEADER_TODAY,
    LOADING,
    EVENT,
  }

  public static abstract class CalendarEventRow {
    /**
     * Wraps data with a row type. The loading row carries an empty string because it shows no
     * data.
     */
    public static RecyclerViewRow<CalendarEventRowType> todayHeaderRow(Object data) {
      return RecyclerViewRow.wrap(CalendarEventRowType.HEADER_TODAY, data);
    }

    public static RecyclerViewRow<CalendarEventRowType> headerRow(Object data) {
      return RecyclerViewRow.wrap(CalendarEventRowType.HEADER, data);
    }

    public static RecyclerViewRow<CalendarEventRowType> loadingRow() {
      return RecyclerViewRow.wrap(CalendarEventRowType.LOADING, "");
    }

    public static RecyclerViewRow<CalendarEventRowType> eventRow(CalendarEvent event) {
      return RecyclerViewRow.wrap(CalendarEventRowType.EVENT, event);
    }
  }

  /**
   * One holder class serves every row type; only the fields for its type are looked up, and the
   * rest stay null.
   */
  public static class CalendarEventViewHolder extends PLHeaderItemRecyclerViewHolder<RecyclerViewRow<CalendarEventRowType>> {
    PLRecyclerViewAdapter<RecyclerViewRow<CalendarEventRowType>, CalendarEventViewHolder> adapter;

    TextView headerLeadingTextView;
    TextView headerTrailingTextView;

    ViewSwitcher timeSwitcher;

    TextView time;
    TextView timeMeridian;
    TextView timeEnds;
    View circle;
    TextView summary;
    TextView location;

    LinearLayout loadingBar;

    /**
     * The type decides which child views are bound, so binding code must only touch fields
     * matching the row's type.
     */
    public CalendarEventViewHolder(View view, CalendarEventRowType type, PLRecyclerViewAdapter<RecyclerViewRow<CalendarEventRowType>, CalendarEventViewHolder> plListAdapter) {
      super(view);

      adapter = plListAdapter;

      switch (type) {
        case HEADER:
        case HEADER_TODAY:
          headerLeadingTextView = (TextView)view.findViewById(android.R.id.text1);
          headerTrailingTextView = (TextView)view.findViewById(android.R.id.text2);
          break;
        case EVENT:
          circle = view.findViewById(R.id.color_code);

          timeSwitcher = (ViewSwitcher)view.findViewById(R.id.event_time_switcher);
          time = (TextView)view.findViewById(R.id.event_time);
          timeMeridian = (TextView)view.findViewById(R.id.event_time_meridian);
          timeEnds = (TextView)view.findViewById(R.id.event_time_ends);
          summary = (TextView)view.findViewById(R.id.event_summary);
          location = (TextView)view.findViewById(R.id.event_location);
          break;
        case LOADING:
          // A loading row's root view is itself the loading bar.
          loadingBar = (LinearLayout)view;
          break;
      }
    }

    @Override
    public PLRecyclerViewAdapter<RecyclerViewRow<CalendarEventRowType>, CalendarEventViewHolder> getAdapter() {
      return adapter;
    }

    @Override
    protected boolean rowIsHeader(RecyclerViewRow<CalendarEventRowType> row) {
      // Both header kinds count as headers for the base holder.
      return row.type == CalendarEventRowType.HEADER || row.type == CalendarEventRowType.HEADER_TODAY;
    }
  }

  /**
   * Lists the events of one day taken from mDateMap and binds each as an event row.
   */
  private class DailyEventListAdapter extends PLRecyclerViewAdapter<RecyclerViewRow<CalendarEventRowType>, CalendarEventViewHolder> {
    LocalDate day;

    public DailyEventListAdapter(LocalDate d) {
      if (mDateMap.containsKey(d)) {
        List<CalendarEvent> events = mDateMap.get(d);

        // Sorts the list stored in mDateMap in place, so the shared day list is reordered as well.
        Collections.sort(events);

        addAll(RecyclerViewRow.wrapList(CalendarEventRowType.EVENT, events));
      }

      // The day is kept so that setupEventTimes shows times relative to it.
      day = d;
    }

    public CalendarEvent getEvent(int index) {
      // Every row here is an EVENT row, so the cast holds.
      return (CalendarEvent)getRow(index).data;
    }

    @Override
    public CalendarEventViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
      View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.event_row, viewGroup, false);

      return new CalendarEventViewHolder(v, CalendarEventRowType.EVENT, this);
    }

    @Override
    public void onBindViewHolder(CalendarEventViewHolder holder, int position) {
      CalendarEvent event = getEvent(position);

      // An invalid calendar colour leaves the marker transparent.
      if (PLUtil.validateInteger(event.getCalendarColor())) {
        holder.circle.setBackgroundColor(event.getCalendarColor());
      } else {
        holder.circle.setBackgroundColor(Color.TRANSPARENT);
      }

      setupEventTimes(holder, event, day);

      holder.summary.setText(event.getSummary());

      String location = event.getLocation();

      // An invalid location hides the location line.
      if (PLUtil.validateString(location)) {
        holder.location.setVisibility(View.VISIBLE);
        holder.location.setText(location);
      } else {
        holder.location.setVisibility(View.GONE);
      }
    }
  }

  // Utilities

  public static void setupEventTimes(CalendarEventViewHolder holder, CalendarEvent event, LocalDate viewDay) {
    // All-day events show child 1 of the time switcher. Timed events show their start time on
    // their start day, their end time with the "ends" label on their end day, and child 1 on any
    // day in between. The end is moved back one minute so an event ending exactly at midnight
    // counts for the earlier day; for example, 22:00 Monday to 00:00 Tuesday viewed on Tuesday
    // falls to child 1.
    if (event.isAllDay()) {
      holder.timeSwitcher.setDisplayedChild(1);
    } else {
      holder.timeSwitcher.setDisplayedChild(0);

      // A null view day means "today" in the organisation's time zone.
      DateTime startDay = viewDay != null ? viewDay.toDateTimeAtStartOfDay(DateUtil.getLoginOrgTimezone()) : DateTime.now(DateUtil.getLoginOrgTimezone());

      DateTime start = event.getStart();
      DateTime end = event.getEnd();

      boolean startsAtDay = DateUtil.isSameDate(startDay, start, DateUtil.getLoginOrgTimezone());
      boolean endsAtDay = DateUtil.isSameDate(startDay, end.minusMinutes(1), DateUtil.getLoginOrgTimezone());

      if (startsAtDay) {
        holder.timeEnds.setVisibility(View.GONE);
      } else if (endsAtDay) {
        holder.timeEnds.setVisibility(View.VISIBLE);
        start = end;
      } else {
        holder.timeSwitcher.setDisplayedChild(1);
        return;
      }

      String pattern;

      // In 24-hour format the meridian label is hidden and the time uses "HH:mm". Otherwise the
      // time uses "h:mm" with AM or PM shown separately.
      if (DateUtil.shouldUse24HourFormat()) {
        holder.timeMeridian.setVisibility(View.GONE);
        pattern = "HH:mm";
      } else {
        holder.timeMeridian.setVisibility(View.VISIBLE);
        holder.timeMeridian.setText(DateUtil.formatDateTime(start, "a", DateUtil.getLoginOrgTimezone()));
        pattern = "h:mm";
      }

      holder.time.setText(DateUtil.formatDateTime(start, pattern, DateUtil.getLoginOrgTimezone()));
    }
  }

  /**
   * Builds a start-to-end range string. If the event starts and ends on the same day in the
   * organisation's zone, only locale short times are shown; otherwise weekday, day, month and
   * 12-hour time are shown. All-day events use the all-day text.
   */
  public static String getEventDateString(Context context, CalendarEvent event) {
    String text;

    DateTime start = event.getStart().withZone(DateTimeZone.UTC);
    DateTime end = event.getEnd().withZone(DateTimeZone.UTC);

    if (!event.isAllDay()) {
      // The end is moved back one minute so an event ending at midnight still counts as a single
      // day.
      boolean startsAtDay = DateUtil.isSameDate(start, end.minusMinutes(1), PLUtil.getLoginOrgTimezone());

      DateTimeFormatter formatter;

      if (startsAtDay) {
        formatter = DateTimeFormat.shortTime().withZone(PLUtil.getLoginOrgTimezone());
      } else {
        formatter = DateTimeFormat.forPattern("EEE, d MMM h:mm a").withZone(PLUtil.getLoginOrgTimezone());
      }

      text = String.format("%1$s - %2$s", DateUtil.formatDateTime(start, formatter), DateUtil.formatDateTime(end, formatter));
    } else {
      text = context.getString(R.string.all_day);
    }

    return text;
  }
}
