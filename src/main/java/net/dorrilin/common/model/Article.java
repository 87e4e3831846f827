/*
 * Builds a feed entry from the server's JSON and stores it through ORMLite in the FeedEntry table.
 * Both dates are parsed once through BasicInfo.millis and kept as epoch longs, then wrapped in a
 * new DateTime on each read.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;
import org.json.JSONObject;

/** An entry of a feed; the dates are epoch millis. */
@DatabaseTable(tableName = "FeedEntry")
public class Article {

	@DatabaseField(id = true, columnName = "_id")
	private int id;
	@DatabaseField(columnName = "feedID", foreign = true, foreignAutoRefresh = true)
	private Feed feed;
	@DatabaseField
	private String title;
	@DatabaseField
	private String author;
	@DatabaseField
	private String link;
	@DatabaseField
	private String imageURL;
	@DatabaseField
	private String thumbnailURL;
	@DatabaseField
	private long postedDate;
	@DatabaseField
	private long modifiedDate;

	/** The feed is the given one, else the one the JSON names. */
	public static Article fromJSON(JSONObject json, Feed feed) {
		Article article = new Article();
		article.id = json.optInt("id");
		// With no feed passed, a bare Feed holding only the id under "feedID" fills the foreign
		// column. Its other fields stay unset until ORMLite's foreignAutoRefresh loads the row on
		// a later query.
		if(feed == null) {
			feed = new Feed();
			feed.id = json.optInt("feedID");
		}
		article.feed = feed;
		article.title = json.optString("title");
		article.author = json.optString("author");
		article.link = json.optString("link");
		article.imageURL = json.optString("imageURL");
		article.thumbnailURL = json.optString("thumbnailURL");
		article.postedDate = BasicInfo.millis(json.optString("postedDate"), 0);
		// The modified date falls back to the posted date, so an entry without a parsable modified
		// time reports when it was posted. With neither date, both are 0, the epoch.
		article.modifiedDate = BasicInfo.millis(json.optString("modifiedDate"), article.postedDate);
		return article;
	}

	public int getId() {
		return id;
	}

	public Feed getFeed() {
		return feed;
	}

	public String getTitle() {
		return title;
	}

	public String getAuthor() {
		return author;
	}

	public String getLink() {
		return link;
	}

	public String getImageURL() {
		return imageURL;
	}

	public String getThumbnailURL() {
		return thumbnailURL;
	}

	public DateTime getPosted() {
		return new DateTime(postedDate);
	}

	public DateTime getModified() {
		return new DateTime(modifiedDate);
	}
}
