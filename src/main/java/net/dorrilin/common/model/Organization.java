/*
 * Models a district organization as a cached row built from the server's JSON list.
 * loadOrganizationsWithCompletion runs load on a background thread. load refetches the list only
 * when the SCHOOLS resource is stale, replaces the stored set in one transaction, and returns
 * every row sorted. The result reaches the callback on the main thread through the static
 * callbacks map keyed by tag, so cancelling a tag drops the answer. Sorting goes by rank (the
 * position of the type in TYPES, with other kinds after them) and then by name;
 * getSortedOrgListFromOrgs puts a HEADERS string before each rank. fetchImage keeps downloaded
 * images in the app's cache directory.
 */
package net.dorrilin.common.model;

import android.location.Location;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.network.JsonArrayRequestBuilder;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/** A school or office of the district (or a business, shown the same way). Ordered by kind, then by name. */
@DatabaseTable(tableName = "Organization")
public class Organization implements Serializable, Comparable<Organization> {

	public interface OrganizationsLoadedCallback {
		void organizationsLoaded(List<Organization> organizations);
	}

	/**
	 * fetchingOrgImage runs on the caller's thread before a download. orgImageLoaded runs on the
	 * caller's thread for a cached file, else on the main thread after the download. A failed
	 * download gets no further call.
	 */
	public interface OrgImageLoadedCallback {
		void fetchingOrgImage(Organization org, boolean isThumbnail);
		void orgImageLoaded(Organization org, File file, boolean isThumbnail);
	}

	/** The kinds in their order, and the header of each (the last for any other kind). */
	private static final List<String> TYPES = Arrays.asList("DISTRICT", "ELEMENTARY", "MIDDLE", "HIGH");
	/**
	 * HEADERS has one more entry than TYPES: index 4, "Other", is the rank given to every kind not
	 * listed, so the two must grow together.
	 */
	private static final String[] HEADERS = {"District", "Elementary Schools", "Middle Schools", "High Schools", "Other"};

	/**
	 * Keyed by the caller's tag. Registering a tag that is still pending replaces its callback, so
	 * the first load under that tag to finish answers the newer callback and the other answers no
	 * one.
	 */
	private static final Map<String, OrganizationsLoadedCallback> callbacks = new HashMap<>();

	@DatabaseField(id = true, columnName = "_id")
	int id;
	@DatabaseField
	private String name;
	@DatabaseField
	private String shortName;
	@DatabaseField
	private String type = "";
	@DatabaseField
	private String addressLine1;
	@DatabaseField
	private String phone;
	@DatabaseField
	private String thumbnail;
	@DatabaseField
	private String image;
	@DatabaseField
	private String statusName;
	@DatabaseField
	private String statusDescription;
	@DatabaseField
	private String statusStartTime;
	@DatabaseField
	private double latitude;
	@DatabaseField
	private double longitude;

	/**
	 * No-argument constructor for ORMLite and for models that build a bare Organization holding
	 * only an id.
	 */
	Organization() {
	}

	/**
	 * optString turns an absent key into an empty string, so type stays non-null, which rank and
	 * the sort rely on.
	 */
	public Organization(JSONObject json) {
		id = json.optInt("id");
		name = json.optString("name");
		shortName = json.optString("shortName");
		type = json.optString("type");
		addressLine1 = json.optString("addressLine1");
		phone = json.optString("phone");
		thumbnail = json.optString("thumbnail");
		image = json.optString("image");
		statusName = json.optString("statusName");
		statusDescription = json.optString("statusDescription");
		statusStartTime = json.optString("statusStartTime");
		JSONObject location = json.optJSONObject("location");
		if(location != null) {
			// Coordinates stay 0 when "location" or either key is absent, and getLocation then
			// reports 0,0.
			latitude = location.optDouble("lat", 0);
			longitude = location.optDouble("lng", 0);
		}
	}

	/** Loads the organizations where the stored ones are stale, then answers on the main thread with all stored ones, unless the tag was cancelled. */
	public static void loadOrganizationsWithCompletion(final String tag, OrganizationsLoadedCallback callback) {
		// The callback is registered before the work starts so the main-thread step can find it;
		// removing the tag drops the result.
		callbacks.put(tag, callback);
		PLUtil.execute(new Runnable() {
			@Override
			public void run() {
				// load is synchronized on the class, so requests run one at a time. If the first
				// one stamped the update time, the second finds the list fresh and only reads the
				// table.
				final List<Organization> orgs = load();
				PLUtil.executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						OrganizationsLoadedCallback callback = callbacks.remove(tag);
						// A null result from load is passed on as an empty list.
						if(callback != null) callback.organizationsLoaded(orgs != null ? orgs : new ArrayList<Organization>());
					}
				});
			}
		});
	}

	public static void cancelOrgLoadedCallback(String tag) {
		callbacks.remove(tag);
	}

	/** The list's time is kept under SCHOOLS, the key Directory's refresh clears. */
	private static synchronized List<Organization> load() {
		// When the list is fresh, or the request yields null through getOrNull, array is null.
		// Only the stored rows are returned and no time is stamped, so a failed fetch is tried
		// again on the next load.
		final JSONArray array = PLUtil.isResourceStale(PLUtil.Resource.SCHOOLS)
			? JsonArrayRequestBuilder.with(PLUtil.Resource.ORGANIZATIONS, new VolleyFuture<JSONArray>()).buildAndAdd().getOrNull()
			: null;
		return DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<List<Organization>>() {
			@Override
			public List<Organization> databaseTransaction(Data data) throws SQLException {
				Dao<Organization, Integer> dao = data.getOrganizations();
				if(array != null) {
					List<Integer> ids = new ArrayList<>();
					for(int i = 0; i < array.length(); i++) {
						Organization org = new Organization(array.optJSONObject(i));
						// createOrUpdate works by _id: an existing row is overwritten and a new
						// one inserted.
						dao.createOrUpdate(org);
						ids.add(org.id);
					}
					DeleteBuilder<Organization, Integer> delete = dao.deleteBuilder();
					// Rows whose ids are not in this response are deleted, so the table mirrors
					// the server's list.
					delete.where().notIn("_id", ids);
					delete.delete();
					// The time is stamped only after every write, so a write that throws leaves
					// SCHOOLS stale for a retry.
					PLUtil.setUpdatedTime(PLUtil.Resource.SCHOOLS);
				}
				List<Organization> orgs = dao.queryForAll();
				Collections.sort(orgs);
				return orgs;
			}
		});
	}

	/** The organizations of the query, sorted, each kind after its header (a String). */
	public static List<Object> getSortedOrgList(final PreparedQuery<Organization> query) {
		// A null query gives an empty list without touching the database.
		return getSortedOrgListFromOrgs(query == null ? null : DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<List<Organization>>() {
			@Override
			public List<Organization> databaseTransaction(Data data) throws SQLException {
				return data.getOrganizations().query(query);
			}
		}));
	}

	/** The organizations sorted, each kind after its header (a String). */
	public static List<Object> getSortedOrgListFromOrgs(List<Organization> orgs) {
		List<Object> list = new ArrayList<>();
		if(orgs == null) return list;
		// A copy is sorted, so the caller's list keeps its order.
		List<Organization> sorted = new ArrayList<>(orgs);
		Collections.sort(sorted);
		int group = -1;
		for(Organization org : sorted) {
			// Because the list is sorted by rank first, each header appears once. For example,
			// HIGH, DISTRICT and CLINIC sort to ranks 0, 3, 4, giving "District", the district,
			// "High Schools", the school, then "Other", the clinic; a kind with no organizations
			// gets no header.
			if(org.rank() != group) list.add(HEADERS[group = org.rank()]);
			list.add(org);
		}
		return list;
	}

	private int rank() {
		// indexOf is case-sensitive and type is stored as sent, so "high" ranks as other.
		int rank = TYPES.indexOf(type);
		return rank < 0 ? TYPES.size() : rank;
	}

	@Override
	public int compareTo(Organization other) {
		// Ranks run 0 to 4, so the subtraction cannot overflow. String.valueOf makes a null name
		// compare as the text "null".
		int byType = rank() - other.rank();
		return byType != 0 ? byType : String.valueOf(name).compareToIgnoreCase(String.valueOf(other.name));
	}

	@Override
	public boolean equals(Object other) {
		// Equality and hash use the id alone, so two copies of one organization match in sets and
		// lists even when other fields differ.
		return other instanceof Organization && ((Organization) other).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	/** "Delayed" for DELAYED; with details, its description and start too. */
	public static CharSequence getStatusText(String status, String description, String startTime, boolean details) {
		// The first letter stays as given and the rest is lower-cased with underscores as spaces,
		// so "EARLY_DISMISSAL" becomes "Early dismissal". A status validateString rejects leaves
		// the text empty.
		String text = PLUtil.validateString(status) ? status.charAt(0) + status.substring(1).toLowerCase(Locale.US).replace('_', ' ') : "";
		if(details && PLUtil.validateString(description)) text += ": " + description;
		// Without details the start time is never parsed. An unparsable time adds no parenthesis.
		DateTime start = details ? DateUtil.parseDateTime(startTime) : null;
		// With details the text reads like "Delayed: Two hours (Mon 7:30 AM)", in the district's
		// zone.
		if(start != null) text += " (" + DateUtil.formatDateTime(start, "EEE h:mm a", DateUtil.getLoginOrgTimezone()) + ")";
		return text;
	}

	public static CharSequence getStatusText(String status) {
		return getStatusText(status, null, null, false);
	}

	/** The image (or thumbnail), from the cache or else downloaded into it; the callback hears of a download before it starts. */
	public void fetchImage(final boolean isThumbnail, final OrgImageLoadedCallback callback) {
		final String url = isThumbnail ? thumbnail : image;
		// The name comes from the URL's hash, so image and thumbnail get separate files and a
		// changed URL is downloaded anew. A null URL hashes the text "null".
		final File file = new File(PLApplication.getContext().getCacheDir(), "org-" + Integer.toHexString(String.valueOf(url).hashCode()));
		// A cached file is answered at once on the caller's thread, without fetchingOrgImage.
		if(file.exists()) {
			callback.orgImageLoaded(this, file, isThumbnail);
			return;
		}
		callback.fetchingOrgImage(this, isThumbnail);
		PLUtil.execute(new Runnable() {
			@Override
			public void run() {
				// The download goes to a ".part" file that is renamed at the end, so the exists
				// check never finds a half-written image.
				File part = new File(file.getPath() + ".part");
				try(InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(part)) {
					byte[] buffer = new byte[8192];
					// Copies in 8 KB chunks until read reports the end of the stream.
					for(int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
				} catch(IOException e) {
					PLLog.error("Could not fetch " + url, e);
					// The error is logged and no callback follows. The .part file stays and is
					// overwritten by the next attempt.
					return;
				}
				part.renameTo(file);
				PLUtil.executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						callback.orgImageLoaded(Organization.this, file, isThumbnail);
					}
				});
			}
		});
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getShortName() {
		return shortName;
	}

	/** ELEMENTARY, MIDDLE, HIGH, DISTRICT or other; never null. */
	public String getType() {
		return type;
	}

	public String getAddressLine1() {
		return addressLine1;
	}

	public String getPhone() {
		return phone;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getStatusName() {
		return statusName;
	}

	public String getStatusDescription() {
		return statusDescription;
	}

	public String getStatusStartTime() {
		return statusStartTime;
	}

	/** Never null: 0,0 where the organization has no place. */
	public Location getLocation() {
		// Empty provider name. The coordinates are 0,0 when the JSON gave no location.
		Location location = new Location("");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}
}
