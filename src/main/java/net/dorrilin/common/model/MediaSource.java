package net.dorrilin.common.model;

import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

/** A photo or video source of an organization. */
@DatabaseTable(tableName = "MediaSource")
public class MediaSource extends BasicInfo {

	/** Null without an id. */
	public static MediaSource fromJSON(JSONObject json, Organization org) {
		MediaSource source = new MediaSource();
		return source.read(json, "id", "organizationID", org) ? source : null;
	}
}
