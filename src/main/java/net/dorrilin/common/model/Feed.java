package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Locale;

import net.dorrilin.common.R;

import org.json.JSONObject;

/** A news, sports or superintendent's (mashID 1, 2, 3) source of an organization. */
@DatabaseTable(tableName = "Feed")
public class Feed extends BasicInfo {

	@DatabaseField
	private int mashID;
	@DatabaseField
	private String type = "";
	@DatabaseField
	private String name;

	public static Feed fromJSON(JSONObject json) {
		return fromJSON(json, null);
	}

	/** Null for no JSON or no id. */
	public static Feed fromJSON(JSONObject json, Organization org) {
		if(json == null) return null;
		Feed feed = new Feed();
		feed.mashID = json.optInt("mashID");
		feed.name = json.optString("name");
		feed.type = json.optString("type").toUpperCase(Locale.US);
		return feed.read(json, "id", "organizationID", org) ? feed : null;
	}

	public String getName() {
		return name;
	}

	/** RSS, FACEBOOK, TWITTER, YOUTUBE, SCHOOLWIRES…, in upper case. */
	public String getType() {
		return type;
	}

	/** The small icon of a feed or media source type. */
	public static int getTypeImageResource(String type) {
		switch(String.valueOf(type).toUpperCase(Locale.US)) {
			case "YOUTUBE": return R.drawable.ic_youtube_small;
			case "TWITTER": return R.drawable.ic_twitter_small;
			case "FACEBOOK": return R.drawable.ic_facebook_small;
			case "RSS": return R.drawable.ic_rss_small;
			default: return R.drawable.ic_website_small;
		}
	}
}
