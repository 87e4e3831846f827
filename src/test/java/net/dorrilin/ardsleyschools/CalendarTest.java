/*
 * Robolectric tests that drive the calendar screens the way a user would. tapHome builds the home
 * screen and taps a labelled button, tapRow and menu return the intent a tap or menu item started,
 * and start checks that intent names the expected screen before building it. The standIn rule
 * supplies a server whose seed data and received requests the tests compare against.
 * StandIn.waitFor repeats a check until it holds, so lists can load asynchronously. The helpers
 * are static and package-visible so the directory tests can reuse them.
 */
package net.dorrilin.ardsleyschools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import net.dorrilin.common.CalendarEventDetail;
import net.dorrilin.common.CustomLink;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.widget.CalendarMonthView;

import org.joda.time.LocalDate;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

	@Rule
	public final StandIn standIn = new StandIn();

	@Before
	public void followTheSchoolCalendars() {
		// Selects native calendars 1 to 6 and turns My events off before each test. eventThisMonth
		// keeps to the same bound of 6.
		SettingsManager.setIntegerSetV(Setting.CalendarsSelectedNativeV, "", List.of(1, 2, 3, 4, 5, 6));
		SettingsManager.setBoolean(Setting.MyEventsEnabled, false);
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// Checks that the intent produced by a tap really names this screen before setup runs the
		// activity to its resumed state.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Taps the home screen's button: the intent it starts. */
	static Intent tapHome(String label) {
		// Builds a fresh home screen on each call and taps the R.id.home_grid child whose text
		// contains the label.
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		ViewGroup grid = home.findViewById(R.id.home_grid);
		tap(grid, label);
		return shadowOf(home).getNextStartedActivity();
	}

	static Intent menu(Activity screen, int id) {
		// Calls the handler directly with the item from the shadow options menu, as a tap on it
		// would.
		screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(id));
		return shadowOf(screen).getNextStartedActivity();
	}

	/** Taps the list's first row that shows the text, once there is one: the intent it starts. */
	static Intent tapRow(ViewGroup list, String text) {
		tap(list, text);
		return shadowOf((Activity) list.getContext()).getNextStartedActivity();
	}

	/** Scrolls a list down until it shows the text. */
	private static void tap(ViewGroup list, String text) {
		StandIn.waitFor(() -> {
			// On each attempt, a RecyclerView not yet showing the text scrolls down by half its
			// height so rows further down get bound. Other view groups are only checked again.
			if(list instanceof RecyclerView && !shows(list, text)) list.scrollBy(0, list.getHeight() / 2);
			return shows(list, text);
		});
		// Looks only at direct children, so the row tapped is the first child whose subtree
		// contains the text. performClick on that row reaches ListRecyclerView's row listener.
		for(int i = 0; ; i++)
			if(shows(list.getChildAt(i), text)) {
				list.getChildAt(i).performClick();
				return;
			}
	}

	static boolean shows(View view, String text) {
		// Matches a substring of any collected text; for example, "Concord Road" matches a row
		// reading "Concord Road Elementary School".
		return texts(view).toString().contains(text);
	}

	static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		// Collects texts depth-first with the parent before its children. Button and EditText
		// extend TextView, so their texts count too.
		if(view instanceof TextView) texts.add(((TextView) view).getText().toString());
		for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	private Calendar calendar() {
		return start(Calendar.class, new Intent(PLApplication.getContext(), Calendar.class).putExtra("calendarCategory", "").putExtra("title", "Calendar"));
	}

	/** The seed's first event of a followed calendar in this month (the seed's dates move to this week). */
	private JSONObject eventThisMonth() {
		for(int i = 0; ; i++) {
			JSONObject e = standIn.server.seed().optJSONArray("events").optJSONObject(i);
			// Keeps to calendarID 6 or less, the calendars selected before each test, and compares
			// the month of the event's start with today's month.
			if(e.optInt("calendarID") <= 6 && day(e).getMonthOfYear() == LocalDate.now().getMonthOfYear()) return e;
		}
	}

	/** The cell of the day in the month shown, once the day is marked. */
	private static View markedCell(Calendar screen, LocalDate day) {
		ViewPager pager = screen.findViewById(R.id.pager);
		// A cell is activated when its day has events. The wait ends once any page of the pager
		// has this day's cell activated.
		StandIn.waitFor(() -> pager.findViewWithTag(day) != null && pager.findViewWithTag(day).isActivated());
		// The pager also keeps neighbouring months as children. The page whose left edge equals
		// the scroll offset is the one on screen, so the cell is taken from that page.
		for(int i = 0; ; i++)
			if(pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i).findViewWithTag(day);
	}

	private static LocalDate day(JSONObject event) {
		// The first ten characters of start are the date; for example, "2026-12-15 19:00:00" gives
		// 2026-12-15.
		return new LocalDate(event.optString("start").substring(0, 10));
	}

	@Test
	public void theMonthMarksTheDaysWithEventsAndATappedDayListsItsEvents() {
		Calendar screen = calendar();
		JSONObject event = eventThisMonth();
		View cell = markedCell(screen, day(event));
		LocalDate saturday = new LocalDate(standIn.server.seed().optString("seedDate")).plusDays(5); // no event that day
		assertFalse(screen.findViewById(R.id.pager).findViewWithTag(saturday).isActivated());

		// Tapping the marked cell fills R.id.day_events with that day's events. The tapped row's
		// intent must carry the event's id as eventID.
		cell.performClick();
		Intent detail = tapRow(screen.findViewById(R.id.day_events), event.optString("summary"));
		assertEquals(event.optString("id"), detail.getStringExtra("eventID"));
	}

	@Test
	public void theAgendaListLoadsFurtherMonthsAsItIsRead() {
		Calendar screen = calendar();
		menu(screen, R.id.ab_switch);
		RecyclerView list = screen.findViewById(R.id.all_events);
		StandIn.waitFor(() -> {
			// Each retry jumps to the current last row. The list keeps growing as further months
			// load, until the seed's Spring musical appears.
			list.scrollToPosition(list.getAdapter().getItemCount() - 1);
			return texts(list).contains("Spring musical");
		});
		// This is the first of the month two months ahead, at midnight; a March run, for example,
		// expects the first of May. The server must have received this value as startDateTime.
		String laterMonth = LocalDate.now().withDayOfMonth(1).plusMonths(2) + " 00:00:00";
		assertTrue(standIn.server.received.toString().contains("\"startDateTime\":\"" + laterMonth));
	}

	@Test
	public void anEventOpensAndKeepsTheUsersNote() {
		Calendar screen = calendar();
		JSONObject event = eventThisMonth();
		markedCell(screen, day(event)).performClick();
		Intent open = tapRow(screen.findViewById(R.id.day_events), event.optString("summary"));
		// Built with a controller so the screen can be paused, stopped and destroyed after the
		// note is typed. A second screen opened from the same intent must show the note again, and
		// exactly one stored note must exist.
		ActivityController<CalendarEventDetail> detail = Robolectric.buildActivity(CalendarEventDetail.class, open).setup();
		assertTrue(texts(detail.get().findViewById(android.R.id.content)).contains(event.optString("summary")));
		((EditText) detail.get().findViewById(R.id.notes)).setText("Bring the camera");
		detail.pause().stop().destroy();

		CalendarEventDetail again = start(CalendarEventDetail.class, open);
		assertEquals("Bring the camera", ((EditText) again.findViewById(R.id.notes)).getText().toString());
		assertEquals(1, PLUtil.getEventNotesCount());
	}

	/** Opens the event from the list and taps its My events action, which says what it does. */
	private static void toggleMyEvent(RecyclerView list, String summary, int word) {
		CalendarEventDetail detail = start(CalendarEventDetail.class, tapRow(list, summary));
		TextView action = detail.findViewById(R.id.my_events_toggle);
		// Before the tap, the action must read the given string, for example add_to_my_events for
		// an event not yet added.
		assertEquals(detail.getString(word), action.getText().toString());
		action.performClick();
		detail.finish();
	}

	@Test
	public void eventsAreAddedToMyEventsAndRemoved() {
		SettingsManager.setBoolean(Setting.MyEventsEnabled, true);
		Calendar screen = start(Calendar.class, tapHome("Calendar"));
		toggleMyEvent(screen.findViewById(R.id.all_events), "Early dismissal", R.string.add_to_my_events);
		toggleMyEvent(screen.findViewById(R.id.all_events), "Spring musical", R.string.add_to_my_events);
		menu(screen, R.id.ab_switch);
		RecyclerView mine = screen.findViewById(R.id.my_events);
		// The seed's event at index 14 supplies the Spring musical's date, written as month
		// abbreviation, day and year. That date and the 7:00 time must show in My events next to
		// both summaries.
		String musicalDay = day(standIn.server.seed().optJSONArray("events").optJSONObject(14)).toString("MMM d, yyyy");
		StandIn.waitFor(() -> texts(mine).containsAll(List.of("Early dismissal", "Spring musical", musicalDay, "7:00")));

		toggleMyEvent(mine, "Early dismissal", R.string.remove_from_my_events);
		StandIn.waitFor(() -> !texts(mine).contains("Early dismissal"));
		assertTrue(texts(mine).contains("Spring musical"));
	}

	private static String shownUrl(CalendarWeb web) {
		View view = ((ViewGroup) web.findViewById(R.id.root)).getChildAt(0);
		// Returns the address only when the first child of R.id.root is a WebView. Any other
		// child, such as the no-calendar text, gives null, which never equals an address.
		return view instanceof WebView ? shadowOf((WebView) view).getLastLoadedUrl() : null;
	}

	/** Picks the calendar in CalendarWeb's chooser, and waits for the web view to show the address. */
	private static void choose(ActivityController<CalendarWeb> web, String name, String address) {
		Intent chooser = menu(web.get(), R.id.ab_settings);
		WebViewSelector selector = start(WebViewSelector.class, chooser);
		tapRow(selector.findViewById(android.R.id.list), name);
		// The selector must finish itself on the tap. Its result code is then handed back through
		// receiveResult between pause and resume, as when the web calendar returns to the front.
		assertTrue(selector.isFinishing());
		web.pause();
		shadowOf(web.get()).receiveResult(chooser, shadowOf(selector).getResultCode(), null);
		web.resume();
		StandIn.waitFor(() -> address.equals(shownUrl(web.get())));
	}

	@Test
	public void webCalendarsAndMenusShowAndAnotherIsChosen() {
		Calendar calendar = start(Calendar.class, tapHome("Calendar"));
		// The integrated calendar's switch-calendars item starts CalendarWeb, which first shows
		// the no-calendar text.
		ActivityController<CalendarWeb> web = Robolectric.buildActivity(CalendarWeb.class, menu(calendar, R.id.ab_switch_calendars)).setup();
		assertTrue(texts(web.get().findViewById(R.id.root)).contains(web.get().getString(R.string.no_web_calendar_selected)));
		String url = standIn.server.url() + "/files/";
		choose(web, "AHS Athletics Calendar", url + "ahs-athletics-calendar.html");
		// A PDF is shown through the Google document viewer URL that CustomLink builds; an HTML
		// page loads at its own address.
		choose(web, "District Calendar (printable)", CustomLink.getGoogleDocViewerUrl(url + "district-calendar.pdf"));

		// The web calendars are now what the home screen opens; the lunch menus stay integrated until switched too.
		assertEquals(CalendarWeb.class.getName(), tapHome("Calendar").getComponent().getClassName());
		Calendar menus = start(Calendar.class, tapHome("Lunch Menus"));
		choose(Robolectric.buildActivity(CalendarWeb.class, menu(menus, R.id.ab_switch_calendars)).setup(), "AHS Cafe Menu", url + "ahs-cafe-menu.html");
	}

	@Test
	public void aTracksEventsAreListed() {
		CalendarTracks tracks = start(CalendarTracks.class, tapHome("Event Tracks"));
		RecyclerView list = tracks.findViewById(android.R.id.list);
		// The tracks list shows Winter Concerts with its count, 2 events. The track's own screen
		// must then list both events.
		Intent open = tapRow(list, "Winter Concerts");
		assertTrue(texts(list).contains("2 events"));
		CalendarTracksEvents events = start(CalendarTracksEvents.class, open);
		RecyclerView eventList = events.findViewById(android.R.id.list);
		StandIn.waitFor(() -> texts(eventList).containsAll(List.of("Grade 3 winter sing-along", "Winter concert")));
	}

	@Test
	public void theMonthGridRunsSixWeeksFromTheFirstDayOfTheWeekAndReportsTheDayTapped() {
		List<LocalDate> tapped = new ArrayList<>();
		CalendarMonthView april = new CalendarMonthView(PLApplication.getContext(), new LocalDate(2026, 4, 1));
		april.setDataSource(date -> date.getDayOfMonth() == 15);
		april.setDelegate(tapped::add);
		// 1 April 2026 is a Wednesday, so the grid starts on Sunday 29 March. Six weeks make 42
		// cells, ending on 9 May, which is why 10 May has no cell.
		assertEquals(new LocalDate(2026, 3, 29), CalendarMonthView.firstShownDay(new LocalDate(2026, 4, 1)));
		assertTrue(april.findViewWithTag(new LocalDate(2026, 5, 9)) != null && april.findViewWithTag(new LocalDate(2026, 5, 10)) == null);
		assertTrue(april.findViewWithTag(new LocalDate(2026, 4, 15)).isActivated());
		assertFalse(april.findViewWithTag(new LocalDate(2026, 4, 14)).isActivated());

		// Tapping a leading March cell reports that date to the delegate and leaves the cell
		// selected.
		april.findViewWithTag(new LocalDate(2026, 3, 31)).performClick();
		assertEquals(List.of(new LocalDate(2026, 3, 31)), tapped);
		assertTrue(april.findViewWithTag(new LocalDate(2026, 3, 31)).isSelected());
	}

	@Test
	public void anEventIsMappedUnderEachDayItCovers() throws Exception {
		TreeMap<LocalDate, List<CalendarEvent>> map = new TreeMap<>();
		// The all-day event's end counts as exclusive, so it covers 24 December through 3 January,
		// 11 days. The evening event ending at midnight adds only 15 December, which makes 12
		// keys, with the 15th first and 3 January last.
		CalendarEvent.fromJSON(new JSONObject("{id:'r', allDay:true, start:'2026-12-24', end:'2027-01-04'}"), null).populateEventMap(map);
		CalendarEvent.fromJSON(new JSONObject("{id:'m', start:'2026-12-15 19:00:00', end:'2026-12-16 00:00:00'}"), null).populateEventMap(map);
		assertEquals(12, map.size());
		assertEquals(new LocalDate(2026, 12, 15), map.firstKey());
		assertEquals(new LocalDate(2027, 1, 3), map.lastKey());
		// The event stored under the last day reports that day as its display date, not its start.
		assertEquals(map.lastKey(), map.lastEntry().getValue().get(0).getDisplayDate());
	}
}
