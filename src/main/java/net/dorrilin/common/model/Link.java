package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

/** A sports link of an organization (type SPORTSCORE or SPORTWEBSITE). */
@DatabaseTable(tableName = "Link")
public class Link extends BasicInfo {

	@DatabaseField
	private String type;
	@DatabaseField
	private String name;
	@DatabaseField
	private String url;

	/** Null for no JSON or no id. */
	public static Link fromJson(JSONObject json, Organization org) {
		if(json == null) return null;
		Link link = new Link();
		link.type = json.optString("type");
		link.name = json.optString("name");
		link.url = json.optString("url");
		return link.read(json, "id", "orgID", org) ? link : null;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}
}
