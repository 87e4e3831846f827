package net.dorrilin.common.model;

import org.json.JSONArray;
import org.json.JSONObject;

/** A directory of the district: its groups of organizations; an ORG directory opens an organization's page, another its accounts. */
public class Directory {

	private final JSONObject json;

	public Directory(JSONObject json) {
		this.json = json;
	}

	public int getId() {
		return json.optInt("id");
	}

	public boolean isOrgDirectory() {
		return "ORG".equals(json.optString("type"));
	}

	/** [{name, organizationIDs: [int]}]; never null. */
	public JSONArray getOrgGroups() {
		JSONArray groups = json.optJSONArray("orgGroups");
		return groups != null ? groups : new JSONArray();
	}
}
