package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

/** A photo or video source of an organization. */
@DatabaseTable(tableName = "MediaSource")
public class MediaSource extends BasicInfo {

	@DatabaseField
	private String name;

	/** Null without an id. */
	public static MediaSource fromJSON(JSONObject json, Organization org) {
		MediaSource source = new MediaSource();
		source.name = json.optString("name");
		return source.read(json, "id", "organizationID", org) ? source : null;
	}

	public String getName() {
		return name;
	}
}
