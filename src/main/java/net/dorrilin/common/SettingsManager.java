/*
 * Reads and writes typed settings as strings in the app's private "settings" preferences. Each
 * typed pair converts through the two helpers get and put: numbers and booleans as their text,
 * dates as epoch milliseconds, and collections as JSON array text. The V variants add a key part
 * so that one Setting can hold many values. Reads of absent or unparseable JSON give null or an
 * empty collection, never a stored default.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The settings, kept in one SharedPreferences file. Collections are stored as JSON text and come back as new, changeable collections. */
public class SettingsManager {

	/**
	 * The number of ids that addRecentIntegerV keeps.
	 */
	private static final int RECENT_COUNT = 5;

	/**
	 * Looked up again on every call through the application context rather than held in a field.
	 */
	private static SharedPreferences prefs() {
		return PLApplication.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	/**
	 * Joins the part with an underscore using its string form, so CalendarV with part 3 becomes
	 * "CalendarV_3"; a null part leaves the plain key.
	 */
	private static String key(Setting s, Object part) {
		return part == null ? s.getKey() : s.getKey() + "_" + part;
	}

	/**
	 * Checks and removes only the plain key; values stored under a part are untouched.
	 */
	public static boolean exists(Setting s) {
		return prefs().contains(s.getKey());
	}

	public static void delete(Setting s) {
		prefs().edit().remove(s.getKey()).apply();
	}

	public static void clear() {
		// Removes every key in the file, including those stored under a part.
		prefs().edit().clear().apply();
	}

	private static String get(String key, String def) {
		return prefs().getString(key, def);
	}

	/**
	 * Storing null removes the key, so later reads return their default. apply updates the
	 * in-memory preferences at once and writes to disk in the background.
	 */
	private static void put(String key, String value) {
		if(value == null) prefs().edit().remove(key).apply();
		else prefs().edit().putString(key, value).apply();
	}

	public static String getString(Setting s, String def) { return get(key(s, null), def); }
	public static void setString(Setting s, String value) { put(key(s, null), value); }
	public static String getStringV(Setting s, Object part, String def) { return get(key(s, part), def); }
	public static void setStringV(Setting s, Object part, String value) { put(key(s, part), value); }

	public static boolean getBoolean(Setting s, boolean def) { return getBooleanV(s, null, def); }
	public static void setBoolean(Setting s, boolean value) { setBooleanV(s, null, value); }
	/**
	 * Any stored text other than "true" (in any case) reads as false.
	 */
	public static boolean getBooleanV(Setting s, Object part, boolean def) {
		String v = get(key(s, part), null);
		return v == null ? def : Boolean.parseBoolean(v);
	}
	public static void setBooleanV(Setting s, Object part, boolean value) { put(key(s, part), String.valueOf(value)); }

	public static int getInteger(Setting s, int def) { return getIntegerV(s, null, def); }
	public static void setInteger(Setting s, int value) { setIntegerV(s, null, value); }
	/**
	 * Integer.parseInt throws if the stored text is not a number.
	 */
	public static int getIntegerV(Setting s, Object part, int def) {
		String v = get(key(s, part), null);
		return v == null ? def : Integer.parseInt(v);
	}
	public static void setIntegerV(Setting s, Object part, int value) { put(key(s, part), String.valueOf(value)); }

	/**
	 * Stored as epoch milliseconds, so the time zone of the saved DateTime is not kept; the value
	 * comes back in the default zone.
	 */
	public static DateTime getDateTimeV(Setting s, Object part, DateTime def) {
		String v = get(key(s, part), null);
		return v == null ? def : new DateTime(Long.parseLong(v));
	}
	public static void setDateTimeV(Setting s, Object part, DateTime value) {
		put(key(s, part), value == null ? null : String.valueOf(value.getMillis()));
	}

	public static JSONArray getJsonArray(Setting s) { return getJsonArrayV(s, null); }
	public static void setJsonArray(Setting s, JSONArray value) { setJsonArrayV(s, null, value); }
	/**
	 * Malformed JSON reads as null, the same as a missing key.
	 */
	public static JSONArray getJsonArrayV(Setting s, Object part) {
		try {
			String v = get(key(s, part), null);
			return v == null ? null : new JSONArray(v);
		} catch(JSONException e) {
			return null;
		}
	}
	public static void setJsonArrayV(Setting s, Object part, JSONArray value) {
		put(key(s, part), value == null ? null : value.toString());
	}

	public static JSONObject getJsonObject(Setting s) { return getJsonObjectV(s, null); }
	public static void setJsonObject(Setting s, JSONObject value) { setJsonObjectV(s, null, value); }
	public static JSONObject getJsonObjectV(Setting s, Object part) {
		try {
			String v = get(key(s, part), null);
			return v == null ? null : new JSONObject(v);
		} catch(JSONException e) {
			return null;
		}
	}
	public static void setJsonObjectV(Setting s, Object part, JSONObject value) {
		put(key(s, part), value == null ? null : value.toString());
	}

	public static List<Integer> getIntegerList(Setting s) { return getIntegerListV(s, null); }
	public static void setIntegerList(Setting s, Collection<Integer> value) { setIntegerListV(s, null, value); }
	/**
	 * Always returns a new list, empty when nothing is stored; optInt turns non-numeric elements
	 * into 0.
	 */
	public static List<Integer> getIntegerListV(Setting s, Object part) {
		List<Integer> list = new ArrayList<>();
		JSONArray a = getJsonArrayV(s, part);
		for(int i = 0; a != null && i < a.length(); i++) list.add(a.optInt(i));
		return list;
	}
	public static void setIntegerListV(Setting s, Object part, Collection<Integer> value) {
		setJsonArrayV(s, part, value == null ? null : new JSONArray(value));
	}

	public static Set<Integer> getIntegerSet(Setting s) { return getIntegerSetV(s, null); }
	/**
	 * Sets are stored exactly as lists, so a list stored under a key reads back as a set and the
	 * other way round.
	 */
	public static void setIntegerSet(Setting s, Collection<Integer> value) { setIntegerListV(s, null, value); }
	/**
	 * LinkedHashSet keeps the stored order and drops duplicates, so [3,1,3] reads as {3,1}.
	 */
	public static Set<Integer> getIntegerSetV(Setting s, Object part) { return new LinkedHashSet<>(getIntegerListV(s, part)); }
	public static void setIntegerSetV(Setting s, Object part, Collection<Integer> value) { setIntegerListV(s, part, value); }

	/**
	 * Reads only the plain key; there is no part-qualified variant.
	 */
	public static List<String> getStringList(Setting s) {
		List<String> list = new ArrayList<>();
		JSONArray a = getJsonArray(s);
		for(int i = 0; a != null && i < a.length(); i++) list.add(a.optString(i));
		return list;
	}

	/** Puts the id first in the setting's list of recent ids, keeping the few latest. */
	public static void addRecentInteger(Setting s, int id) { addRecentIntegerV(s, null, id); }
	/**
	 * Trace with [4,7,9,2,5]: adding 9 removes it and puts it first, giving [9,4,7,2,5]. Adding 8
	 * then gives [8,9,4,7,2,5], which is cut to the first five, [8,9,4,7,2].
	 */
	public static void addRecentIntegerV(Setting s, Object part, int id) {
		List<Integer> list = getIntegerListV(s, part);
		// Integer.valueOf makes this remove by value; passing the int would remove by index.
		list.remove(Integer.valueOf(id));
		list.add(0, id);
		setIntegerListV(s, part, list.subList(0, Math.min(RECENT_COUNT, list.size())));
	}
}
