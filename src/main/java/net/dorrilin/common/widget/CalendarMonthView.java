package net.dorrilin.common.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

import org.joda.time.LocalDate;

/**
 * A month as a grid of six weeks from the locale's first day of the week, the days of the months around it included:
 * a day with events is activated, the chosen day selected, and a tap on a day goes to the delegate. Each day's cell is
 * tagged with its LocalDate.
 */
public class CalendarMonthView extends LinearLayout implements View.OnClickListener {

	public interface CalendarMonthViewDelegate {
		void dateSelected(LocalDate date);
	}

	public interface CalendarMonthViewDataSource {
		boolean dateHasEvents(LocalDate date);
	}

	private LocalDate month;
	private LocalDate selected;
	private CalendarMonthViewDataSource dataSource;
	private CalendarMonthViewDelegate delegate;

	private final BroadcastReceiver localeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setMonth(month);
		}
	};

	public CalendarMonthView(Context context, LocalDate firstOfMonth) {
		super(context);
		setOrientation(VERTICAL);
		for(int row = 0; row < 7; row++) {
			LinearLayout week = new LinearLayout(context);
			for(int col = 0; col < 7; col++) {
				TextView cell = new TextView(context);
				cell.setGravity(Gravity.CENTER);
				cell.setPadding(0, 12, 0, 12);
				if(row > 0) {
					cell.setBackgroundResource(R.drawable.calendar_day);
					cell.setOnClickListener(this);
				}
				week.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			}
			addView(week);
		}
		setMonth(firstOfMonth);
	}

	/** The first day shown for the month: the first day of the week on or before its 1st. */
	public static LocalDate firstShownDay(LocalDate month) {
		int firstDayOfWeek = (java.util.Calendar.getInstance().getFirstDayOfWeek() + 5) % 7 + 1; // Joda: Monday 1 .. Sunday 7
		LocalDate first = month.withDayOfMonth(1);
		return first.minusDays((first.getDayOfWeek() - firstDayOfWeek + 7) % 7);
	}

	public void setDataSource(CalendarMonthViewDataSource dataSource) {
		this.dataSource = dataSource;
		setMonth(month);
	}

	public void setDelegate(CalendarMonthViewDelegate delegate) {
		this.delegate = delegate;
	}

	/** Shows the month, asking the data source again which days have events. */
	public void setMonth(LocalDate firstOfMonth) {
		month = firstOfMonth.withDayOfMonth(1);
		LocalDate day = firstShownDay(month);
		for(int i = 0; i < 7; i++)
			cell(i).setText(day.plusDays(i).dayOfWeek().getAsShortText(Locale.getDefault()));
		for(int i = 7; i < 49; i++, day = day.plusDays(1)) {
			TextView cell = cell(i);
			cell.setTag(day);
			cell.setText(String.valueOf(day.getDayOfMonth()));
			cell.setAlpha(day.getMonthOfYear() == month.getMonthOfYear() ? 1f : 0.4f);
			cell.setActivated(dataSource != null && dataSource.dateHasEvents(day));
			cell.setSelected(day.equals(selected));
		}
	}

	public void setSelectedDate(LocalDate date) {
		selected = date;
		for(int i = 7; i < 49; i++) cell(i).setSelected(cell(i).getTag().equals(date));
	}

	private TextView cell(int index) {
		return (TextView) ((LinearLayout) getChildAt(index / 7)).getChildAt(index % 7);
	}

	@Override
	public void onClick(View cell) {
		setSelectedDate((LocalDate) cell.getTag());
		if(delegate != null) delegate.dateSelected((LocalDate) cell.getTag());
	}

	/** Redraws the names of the days when the app's language changes. */
	public void registerLocaleChanged(Context context) {
		PLUtil.registerReceiver(localeReceiver, "PL_LOCALE_CHANGE");
	}

	public void unregisterLocaleChanged(Context context) {
		PLUtil.unregisterReceiver(localeReceiver);
	}
}
