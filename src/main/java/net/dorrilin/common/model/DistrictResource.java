package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.R;

import org.json.JSONObject;

/** A file, page or folder of an organization's resources; parentLinkID is its folder (0 at the top). */
@DatabaseTable(tableName = "DistrictResource")
public class DistrictResource extends BasicInfo {

	@DatabaseField
	private int parentLinkID;
	@DatabaseField(columnName = "order")
	private int order;
	@DatabaseField
	private String name;
	@DatabaseField
	private String url;
	@DatabaseField
	private String imageUrl;
	@DatabaseField
	private boolean folder;

	/** Null for no JSON or no id. */
	public static DistrictResource fromJSON(JSONObject json, Organization org) {
		if(json == null) return null;
		DistrictResource resource = new DistrictResource();
		resource.parentLinkID = json.optInt("parentID");
		resource.order = json.optInt("order");
		resource.name = json.optString("name");
		resource.url = json.optString("url");
		resource.imageUrl = json.optString("imageUrl");
		resource.folder = json.optBoolean("folder");
		return resource.read(json, "id", "orgID", org) ? resource : null;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	/** The one image the server gives serves as thumbnail too. */
	public String getImageUrl(boolean thumbnail) {
		return imageUrl;
	}

	public int getDefaultIcon() {
		return folder ? R.drawable.resourceicon_folder : R.drawable.ic_link;
	}

	public boolean isFolder() {
		return folder;
	}
}
