package net.dorrilin.common.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLUtil;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.json.JSONObject;

/** An event of a calendar; start and end are epoch millis (an all-day event runs from the start of its first day to the start of the day after its last, in the district's zone). The notes are the user's own and never come from the server. */
@DatabaseTable(tableName = "CalendarEvent")
public class CalendarEvent implements Comparable<CalendarEvent>, Cloneable {

	@DatabaseField(id = true, columnName = "_id")
	private String id;
	@DatabaseField(columnName = "calendarID", foreign = true, foreignAutoRefresh = true)
	private Cal calendar;
	@DatabaseField
	private String summary;
	@DatabaseField
	private String location;
	@DatabaseField
	private String notes;
	@DatabaseField
	private boolean allDay;
	@DatabaseField
	private long start;
	@DatabaseField
	private long end;

	/** The day under which this copy is shown (see populateEventMap). */
	private LocalDate displayDate;

	/** The calendar is the given one, else the one the JSON names. */
	public static CalendarEvent fromJSON(JSONObject json, Cal calendar) {
		CalendarEvent event = new CalendarEvent();
		event.id = json.optString("id");
		if(calendar == null && json.has("calendarID")) {
			calendar = new Cal();
			calendar.id = json.optInt("calendarID");
		}
		event.calendar = calendar;
		event.summary = json.optString("summary");
		event.location = json.optString("location");
		event.allDay = json.optBoolean("allDay");
		event.start = event.time(json.optString("start"));
		event.end = event.time(json.optString("end"));
		return event;
	}

	/** The millis of a server time, or of the start of a day for an all-day event; the start where there is none. */
	private long time(String text) {
		if(text.length() < 10) return start;
		if(allDay) return LocalDate.parse(text.substring(0, 10)).toDateTimeAtStartOfDay(DateUtil.getLoginOrgTimezone()).getMillis();
		return BasicInfo.millis(text, start);
	}

	/** The ids of the events the user keeps as his own. */
	public static Set<String> getMyEvents() {
		return myEventsPreferences().getStringSet("ids", new HashSet<String>());
	}

	private static SharedPreferences myEventsPreferences() {
		return PLApplication.getContext().getSharedPreferences("my_events", Context.MODE_PRIVATE);
	}

	/** Adds the event to the user's own, or takes it out when it is there, and tells the screens that show them. */
	public static void toggleMyEvent(String id) {
		Set<String> ids = new HashSet<>(getMyEvents());
		if(!ids.remove(id)) ids.add(id);
		myEventsPreferences().edit().putStringSet("ids", ids).apply();
		PLUtil.sendBroadcast("BROADCAST_MY_EVENTS_CHANGED");
	}

	/** Adds a copy of the event under each day it covers in the district's zone. */
	public void populateEventMap(Map<LocalDate, List<CalendarEvent>> map) {
		LocalDate day = getLocalStartDate();
		LocalDate last = end > start ? new DateTime(end - 1, DateUtil.getLoginOrgTimezone()).toLocalDate() : day;
		for(; !day.isAfter(last); day = day.plusDays(1)) {
			CalendarEvent copy;
			try {
				copy = (CalendarEvent) clone();
			} catch(CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
			copy.displayDate = day;
			List<CalendarEvent> events = map.get(day);
			if(events == null) map.put(day, events = new ArrayList<>());
			events.add(copy);
		}
	}

	@Override
	public int compareTo(CalendarEvent other) {
		return Long.compare(start, other.start);
	}

	public String getId() {
		return id;
	}

	public Integer getCalendarColor() {
		return calendar == null ? null : calendar.color;
	}

	public String getSummary() {
		return summary;
	}

	public String getLocation() {
		return location;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public boolean isAllDay() {
		return allDay;
	}

	public DateTime getStart() {
		return new DateTime(start);
	}

	public DateTime getEnd() {
		return new DateTime(end);
	}

	public LocalDate getLocalStartDate() {
		return new DateTime(start, DateUtil.getLoginOrgTimezone()).toLocalDate();
	}

	public LocalDate getDisplayDate() {
		return displayDate;
	}
}
