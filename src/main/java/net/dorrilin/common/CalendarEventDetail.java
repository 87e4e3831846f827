package net.dorrilin.common;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.sql.SQLException;

import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.Data;

import org.joda.time.DateTimeZone;

/** One stored event, by the "eventID" extra: what, when and where, and the user's notes on it, kept on the device; it is added to My events or removed from it here. */
public class CalendarEventDetail extends PLActivity {

	private CalendarEvent event;
	private EditText notes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String id = getIntent().getStringExtra("eventID");
		event = DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<CalendarEvent>() {
			@Override
			public CalendarEvent databaseTransaction(Data data) throws SQLException {
				return data.getEvents().queryForId(id);
			}
		});
		if(event == null) {
			finish();
			return;
		}
		setContentView(R.layout.calendar_event_detail);
		DateTimeZone zone = DateUtil.getLoginOrgTimezone();
		String when = DateUtil.formatDateTime(event.getStart(), "EEEE, MMMM d, yyyy", zone);
		if(!event.isAllDay())
			when += "\n" + DateUtil.formatDateTime(event.getStart(), "h:mm a", zone) + " - " + DateUtil.formatDateTime(event.getEnd(), "h:mm a", zone);
		((TextView) findViewById(R.id.event_summary)).setText(event.getSummary());
		((TextView) findViewById(R.id.event_time)).setText(when);
		((TextView) findViewById(R.id.event_location)).setText(event.getLocation());
		notes = findViewById(R.id.notes);
		notes.setText(event.getNotes());
		final Button myEvents = findViewById(R.id.my_events_toggle);
		showMyEventsAction(myEvents);
		myEvents.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CalendarEvent.toggleMyEvent(id);
				showMyEventsAction(myEvents);
			}
		});
	}

	/** The action's word: add the event to My events, or remove it when it is there. */
	private void showMyEventsAction(Button button) {
		button.setText(CalendarEvent.getMyEvents().contains(event.getId()) ? R.string.remove_from_my_events : R.string.add_to_my_events);
	}

	/** The notes are saved as the screen is left. */
	@Override
	protected void onPause() {
		super.onPause();
		if(event != null) {
			event.setNotes(notes.getText().toString());
			DatabaseUtil.update(event);
		}
	}
}
