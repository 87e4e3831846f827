package net.dorrilin.common;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISODateTimeFormat;

public class DateUtil {

	/** The district's time zone, as the district stored it; the device's zone while none is stored. */
	public static DateTimeZone getLoginOrgTimezone() {
		String zone = SettingsManager.getString(Setting.TimeZone, null);
		return zone == null ? DateTimeZone.getDefault() : DateTimeZone.forID(zone);
	}

	public static String formatDateTime(DateTime dateTime, String pattern) {
		return DateTimeFormat.forPattern(pattern).print(dateTime);
	}

	public static String formatDateTime(DateTime dateTime, String pattern, DateTimeZone zone) {
		return DateTimeFormat.forPattern(pattern).withZone(zone).print(dateTime);
	}

	public static boolean isSameDate(DateTime a, DateTime b, DateTimeZone zone) {
		return a.withZone(zone).toLocalDate().equals(b.withZone(zone).toLocalDate());
	}

	/** Reads the server's "yyyy-MM-dd HH:mm:ss" times in the district's zone, and ISO times as they say; null for an empty text. */
	public static DateTime parseDateTime(String text) {
		if(text == null || text.isEmpty()) return null;
		if(text.length() > 10 && text.charAt(10) == ' ')
			return DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZone(getLoginOrgTimezone()).parseDateTime(text);
		return ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(text);
	}

	/** As the device's clock is set. */
	public static boolean shouldUse24HourFormat() {
		return android.text.format.DateFormat.is24HourFormat(PLApplication.getContext());
	}

	public static String formatDateTime(DateTime dateTime, org.joda.time.format.DateTimeFormatter formatter) {
		return formatter.print(dateTime);
	}
}
