/*
 * Maps a cafeteria menu between the server's JSON and its table. fromJSON builds a new menu, while
 * updateFromJson refreshes a stored one in place.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

/** A cafeteria's menu, of an organization. */
@DatabaseTable(tableName = "CafeteriaMenu")
public class CafeteriaMenu extends BasicInfo {

	@DatabaseField
	private String name;

	public static CafeteriaMenu fromJSON(JSONObject json, Organization org) {
		CafeteriaMenu menu = new CafeteriaMenu();
		menu.updateFromJson(json, org);
		return menu;
	}

	public void updateFromJson(JSONObject json, Organization org) {
		// A menu without an id is still kept. A missing "name" leaves the old name, which is null
		// on a new menu.
		read(json, "id", "organizationID", org);
		name = json.optString("name", name);
	}

	public String getName() {
		return name;
	}
}
