package net.dorrilin.common.model;

import android.graphics.Color;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.dorrilin.common.Api;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

/** A calendar of an organization: NATIVE (its events are in the app) or WEB (a page at url); category CAFETERIA for menus. */
@DatabaseTable(tableName = "Calendar")
public class Cal extends BasicInfo {

	public interface CalendarsLoadedCallback {
		void calendarsLoaded(List<Cal> calendars);
	}

	private static final Map<String, CalendarsLoadedCallback> callbacks = new HashMap<>();

	@DatabaseField
	private String type = "";
	@DatabaseField
	private String category = "";
	@DatabaseField
	Integer color;
	@DatabaseField
	private String url;
	@DatabaseField
	private String name;

	public static Cal fromJSON(JSONObject json) {
		return fromJSON(json, null);
	}

	/** Null without an id. */
	public static Cal fromJSON(JSONObject json, Organization org) {
		Cal cal = new Cal();
		cal.updateFromJSON(json);
		if(org != null) cal.organization = org;
		return cal.id != 0 ? cal : null;
	}

	/** Takes the fields the JSON has, and keeps the others. */
	public void updateFromJSON(JSONObject json) {
		read(json, "calendarID", "organizationID", null);
		type = json.optString("calendarType", type).toUpperCase(Locale.US);
		category = json.optString("category", category);
		url = json.optString("url", url);
		name = json.optString("name", name);
		if(json.has("color")) color = json.optString("color").isEmpty() ? null : Color.parseColor(json.optString("color"));
	}

	/** Stores the calendar of the JSON, updating the stored one; null for no JSON or no id. */
	public static Cal insertOrUpdate(JSONObject json, Dao<Cal, Integer> dao) throws SQLException {
		if(json == null) return null;
		Cal cal = dao.queryForId(json.optInt("calendarID"));
		if(cal != null) cal.updateFromJSON(json);
		else cal = fromJSON(json);
		if(cal != null) dao.createOrUpdate(cal);
		return cal;
	}

	public String getName() {
		return name;
	}

	public void insert(Dao<Cal, Integer> dao) throws SQLException {
		dao.create(this);
	}

	public void update(Dao<Cal, Integer> dao) throws SQLException {
		dao.update(this);
	}

	public void insertOrUpdate(Dao<Cal, Integer> dao) throws SQLException {
		dao.createOrUpdate(this);
	}

	/** Loads the native calendars where the stored ones are stale, then answers on the main thread with all stored calendars, unless the tag was cancelled. */
	public static void loadCalendarsWithCompletion(final String tag, CalendarsLoadedCallback callback) {
		callbacks.put(tag, callback);
		PLUtil.execute(new Runnable() {
			@Override
			public void run() {
				final List<Cal> calendars = load();
				PLUtil.executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						CalendarsLoadedCallback callback = callbacks.remove(tag);
						if(callback != null) callback.calendarsLoaded(calendars != null ? calendars : new ArrayList<Cal>());
					}
				});
			}
		});
	}

	public static void cancelCalendarsLoadedCallback(String tag) {
		callbacks.remove(tag);
	}

	/** No load under way answers any more. */
	public static void stopCalendarLoading() {
		callbacks.clear();
	}

	private static synchronized List<Cal> load() {
		final JSONArray array = PLUtil.isResourceStale(PLUtil.Resource.CALENDARS, "native")
			? Api.CalendarsGetAllNative(new VolleyFuture<JSONArray>()).getOrNull()
			: null;
		return DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<List<Cal>>() {
			@Override
			public List<Cal> databaseTransaction(Data data) throws SQLException {
				Dao<Cal, Integer> dao = data.getCalendars();
				if(array != null) {
					List<Integer> ids = new ArrayList<>();
					for(int i = 0; i < array.length(); i++) {
						Cal cal = insertOrUpdate(array.optJSONObject(i), dao);
						if(cal != null) ids.add(cal.id);
					}
					DeleteBuilder<Cal, Integer> delete = dao.deleteBuilder();
					delete.where().eq("type", "NATIVE").and().notIn("_id", ids);
					delete.delete();
					PLUtil.setUpdatedTime(PLUtil.Resource.CALENDARS, "native");
				}
				return dao.queryForAll();
			}
		});
	}
}
