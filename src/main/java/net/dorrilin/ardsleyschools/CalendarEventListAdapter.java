/*
 * Turns a date-keyed map of calendar events into one flat list of rows for a RecyclerView: date or
 * time headers, event rows, a highlighted header for today and an optional loading row at the end.
 * update() rebuilds the rows from eventMap, records where today falls in todaysIndex, notifies the
 * adapter and scrolls the attached list. onCreateViewHolder reads the view type as an ordinal of
 * CalendarEventRowType and inflates a layout for it. onBindViewHolder fills headers with weekday,
 * time and date text, and fills events with colour, times, summary and location. Before each row
 * is bound, the scroll observer is told its position and the total count.
 */
package net.dorrilin.ardsleyschools;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.widget.ListRecyclerView;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class CalendarEventListAdapter extends PLRecyclerViewAdapter<RecyclerViewRow<Calendar.CalendarEventRowType>, Calendar.CalendarEventViewHolder>
{
    /**
     * When true and eventMap has entries, update() appends a loading row after all other rows.
     */
    public boolean           loading;
    /**
     * Read from settings once, at construction; when true, update() splits each day into one
     * header per start time instead of one header per day.
     */
    public boolean           groupByTime = SettingsManager.getBoolean(Setting.GroupEventsByTime, false);
    /**
     * One-shot flag: update() keeps the current first visible row instead of jumping to today,
     * then resets it to false.
     */
    public boolean           restoreScrollPosition;
    /**
     * Row index of today's header, whether a real date key or an inserted one; stays -1 after
     * update() when eventMap is empty.
     */
    public int               todaysIndex = -1;
    /**
     * Must be set before update(); rows follow its iteration order, and today's header is placed
     * before the first key later than today, so keys are expected in ascending order.
     */
    public Map<LocalDate, List<CalendarEvent>> eventMap;
    public CalendarScrollObserver scrollObserver;
    public ListRecyclerView listView;

    private Context context;

    public CalendarEventListAdapter(Context context)
    {
        this.context = context;
    }

    @Override
    public void onBindViewHolder(Calendar.CalendarEventViewHolder holder, int position)
    {
        if (scrollObserver != null)
            scrollObserver.calendarEventListWillDisplayItem(this, position, getItemCount());

        RecyclerViewRow<Calendar.CalendarEventRowType> row = getRow(position);
        switch (row.type)
        {
            case HEADER_TODAY:
            case HEADER:
            {
                String headerFormat = "EEE";                            // Mon
                String fmtString = "MMM d yyyy";                        // Sep 29 2015
                // On API 18 and later the pattern is reordered to suit the default locale's date
                // layout.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    fmtString = DateFormat.getBestDateTimePattern(Locale.getDefault(), fmtString);

                DateTime date;
                // Day headers carry a LocalDate; time-grouped headers carry a DateTime. A midnight
                // DateTime shows only the weekday, while 17:30 shows "Mon 5:30 PM", or "Mon 17:30"
                // in 24-hour mode.
                if (row.data instanceof LocalDate)
                {
                    date = ((LocalDate)row.data).toDateTimeAtStartOfDay(PLUtil.getLoginOrgTimezone());
                }
                else
                {
                    date = (DateTime)row.data;
                    if (!date.isEqual(date.withTimeAtStartOfDay()))
                        headerFormat = (DateUtil.shouldUse24HourFormat() ? "EEE HH:mm" : "EEE h:mm a");         // Mon 5:30 PM
                }

                holder.headerLeadingTextView.setText(DateUtil.formatDateTime(date, headerFormat, PLUtil.getLoginOrgTimezone()));
                holder.headerTrailingTextView.setText(DateUtil.formatDateTime(date, fmtString, PLUtil.getLoginOrgTimezone()));
                // The background is set on each bind, so it always follows this row's type.
                holder.itemView.setBackgroundColor(PLUtil.getColor(row.type == Calendar.CalendarEventRowType.HEADER_TODAY ? android.R.color.holo_blue_light : R.color.LightDarkerGrey));
                break;
            }
            case EVENT:
            {
                CalendarEvent event = (CalendarEvent)row.data;
                // The circle takes the calendar colour when it passes the check. Otherwise it is
                // cleared, so a recycled holder does not keep the previous event's colour.
                if (PLUtil.validateInteger(event.getCalendarColor()))
                    holder.circle.setBackgroundColor(event.getCalendarColor());
                else
                    holder.circle.setBackgroundColor(Color.TRANSPARENT);

                Calendar.setupEventTimes(holder, event, event.getDisplayDate());
                holder.summary.setText(event.getSummary());

                String location = event.getLocation();
                // The view is shown again whenever a location is valid, because an earlier bind
                // may have set it to GONE.
                if (PLUtil.validateString(location))
                {
                    holder.location.setVisibility(View.VISIBLE);
                    holder.location.setText(location);
                }
                else
                {
                    holder.location.setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    @Override
    public Calendar.CalendarEventViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // An index outside the enum's range throws here.
        Calendar.CalendarEventRowType rowType = Calendar.CalendarEventRowType.values()[viewType];
        View itemView;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (rowType)
        {
            case EVENT:
            {
                itemView = inflater.inflate(R.layout.event_row, parent, false);
                break;
            }

            case HEADER:
            case HEADER_TODAY:
            {
                itemView = inflater.inflate(R.layout.list_header_left_right, parent, false);
                // The today colour is also applied at creation; onBindViewHolder sets it again on
                // each bind.
                if (rowType == Calendar.CalendarEventRowType.HEADER_TODAY)
                    itemView.setBackgroundColor(PLUtil.getColor(android.R.color.holo_blue_light));
                break;
            }

            case LOADING:
            {
                itemView = inflater.inflate(R.layout.list_row_loading, parent, false);
                break;
            }

            // Any other enum constant gets no holder.
            default:
                return null;
        }
        return new Calendar.CalendarEventViewHolder(itemView, rowType, this);
    }

    public void update()
    {
        // The first visible position must be read before the rows are cleared.
        int restoreIndex = (restoreScrollPosition && listView != null ? listView.findFirstVisibleItemPosition() : -1);
        rows.clear();

        Set<Map.Entry<LocalDate, List<CalendarEvent>>> entries = eventMap.entrySet();
        List<CalendarEvent> events;

        todaysIndex = -1;
        LocalDate today = LocalDate.now(DateUtil.getLoginOrgTimezone());
        for (Map.Entry<LocalDate, List<CalendarEvent>> entry : entries)
        {
            LocalDate curDate = entry.getKey();

            // When a key equals today, todaysIndex points at the header about to be added for that
            // day, and no extra header is inserted.
            if (curDate.isEqual(today))
            {
                todaysIndex = getItemCount();
            }
            else if (todaysIndex == -1 && curDate.compareTo(today) == 1)
            {
                // If no key equals today, a today header goes just before the first later date.
                // For example, with keys Mar 3 and Mar 5 and today Mar 4, the order is Mar 3 rows,
                // the today header, then Mar 5 rows.
                todaysIndex = getItemCount();
                rows.add(Calendar.CalendarEventRow.todayHeaderRow(today));

            }

            if (groupByTime)
            {
                // TreeMap keeps the time keys in chronological order.
                Map<DateTime, List<CalendarEvent>> timeMap = new TreeMap<>();
                List<CalendarEvent> curEvents;

                for (CalendarEvent event : entry.getValue())
                {
                    LocalDate start = event.getLocalStartDate();

                    DateTime key;
                    // A timed event that starts on this day is keyed by its start hour and minute,
                    // so 9:00:10 and 9:00:50 share a header. All-day events and events begun on an
                    // earlier day get a midnight key, so they sort first.
                    if (!event.isAllDay() && start.isEqual(curDate))
                    {
                        DateTime startDate = event.getStart().withZone(DateUtil.getLoginOrgTimezone());
                        key = new DateTime(curDate.getYear(), curDate.getMonthOfYear(), curDate.getDayOfMonth(), startDate.getHourOfDay(), startDate.getMinuteOfHour(), DateUtil.getLoginOrgTimezone());
                    }
                    else
                    {
                        key = curDate.toDateTimeAtStartOfDay(PLUtil.getLoginOrgTimezone());
                    }

                    curEvents = timeMap.get(key);
                    if (curEvents == null)
                    {
                        curEvents = new ArrayList<>();
                        timeMap.put(key, curEvents);
                    }
                    curEvents.add(event);
                }

                for (Map.Entry<DateTime, List<CalendarEvent>> timeEntry : timeMap.entrySet())
                {
                    rows.add(Calendar.CalendarEventRow.headerRow(timeEntry.getKey()));
                    events = timeEntry.getValue();

                    // Only time-grouped events are sorted, by CalendarEvent's natural order;
                    // day-grouped events keep their list order.
                    Collections.sort(events);
                    for (CalendarEvent event : events)
                        rows.add(Calendar.CalendarEventRow.eventRow(event));
                }
            }
            else
            {
                rows.add(Calendar.CalendarEventRow.headerRow(curDate));
                for (CalendarEvent event : entry.getValue())
                    rows.add(Calendar.CalendarEventRow.eventRow(event));
            }
        }

        // If every date is before today, the today header is appended after them.
        if (todaysIndex == -1 && entries.size() > 0)
        {
            todaysIndex = getItemCount();
            rows.add(Calendar.CalendarEventRow.todayHeaderRow(today));
        }

        // The loading row is added only when there are dates, so an empty map yields no rows at
        // all.
        if (entries.size() > 0 && loading)
            rows.add(Calendar.CalendarEventRow.loadingRow());

        // Without a restore request, the list scrolls to today's header.
        if (!restoreScrollPosition)
            restoreIndex = todaysIndex;
        restoreScrollPosition = false;

        notifyDataSetChanged();

        if (listView != null)
            listView.scrollToPosition(restoreIndex);
    }

    /**
     * Called from onBindViewHolder with the row's position and the current row count.
     */
    public interface CalendarScrollObserver
    {
        void calendarEventListWillDisplayItem(CalendarEventListAdapter eventListAdapter, int displayPosition, int numItems);
    }
}
