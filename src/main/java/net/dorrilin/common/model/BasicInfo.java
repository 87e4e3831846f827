package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

import net.dorrilin.common.DateUtil;

import org.joda.time.DateTime;
import org.json.JSONObject;

/** A row the server sends for one organization (a feed, a calendar, a media source, a menu, a link): its id and its organization. */
public abstract class BasicInfo implements Serializable {

	@DatabaseField(id = true, columnName = "_id")
	int id;

	@DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true)
	Organization organization;

	public int getId() {
		return id;
	}

	public abstract String getName();

	public Organization getOrganization() {
		return organization;
	}

	/** Takes the id under idKey, and the organization given, else the one the JSON names under orgKey; false without an id. */
	boolean read(JSONObject json, String idKey, String orgKey, Organization org) {
		id = json.optInt(idKey, id);
		if(org != null) {
			organization = org;
		} else if(json.has(orgKey)) {
			organization = new Organization();
			organization.id = json.optInt(orgKey);
		}
		return id != 0;
	}

	/** The epoch millis of a server time, or current where there is none. */
	static long millis(String text, long current) {
		DateTime time = DateUtil.parseDateTime(text);
		return time == null ? current : time.getMillis();
	}
}
