/*
 * Loads sponsor advertisements for a screen location and hands them to a callback registered under
 * a tag. The first successful response for a location fills the static cache and frequency maps.
 * Later loads are answered from the cache on the main thread until removeCachedAds clears it.
 * deliver removes the tag's callback before calling it, so each registration is answered once and
 * a cancelled tag gets nothing.
 */
package net.dorrilin.common.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.util.network.JsonObjectRequestBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

/** A sponsor's advertisement, shown among the entries of a screen. The server's answer for a place, {frequency, advertisements[]}, is kept in memory. */
public class Advertisement {

	/** The screens that show advertisements. */
	public enum Location { NEWS }

	/** What is reported to the server. */
	public enum Event { IMPRESSION }

	/**
	 * Filled only on success, so after an error the next load asks the server again.
	 */
	private static final Map<Location, List<Advertisement>> cache = new EnumMap<>(Location.class);
	private static final Map<Location, Integer> frequencies = new EnumMap<>(Location.class);
	/**
	 * A second load under the same tag replaces the earlier callback, and only the newest one is
	 * answered.
	 */
	private static final Map<String, PLUtil.Callback<List<Advertisement>>> callbacks = new HashMap<>();

	private final int id;
	private final String title;
	private final String imageUrl;
	private final String thumbnailImageUrl;
	private final String sponsorName;
	private final String url;

	/**
	 * Missing fields become "" for strings and 0 for the id.
	 */
	private Advertisement(JSONObject json) {
		id = json.optInt("id");
		title = json.optString("title");
		imageUrl = json.optString("imageUrl");
		thumbnailImageUrl = json.optString("thumbnailImageUrl");
		sponsorName = json.optString("sponsorName");
		url = json.optString("url");
	}

	/**
	 * Pending callbacks stay registered; only the stored answers are dropped.
	 */
	public static void removeCachedAds() {
		cache.clear();
		frequencies.clear();
	}

	/** Answers on the main thread with a new list of the place's advertisements, unless the tag was cancelled. */
	public static void loadAdvertisementsFromServer(PLUtil.Callback<List<Advertisement>> callback, final Location location, final String tag) {
		// Registered before any work starts, so cancelLoadAdvertisementsCallback can stop delivery
		// even on the cached path.
		callbacks.put(tag, callback);
		if(cache.containsKey(location)) {
			// Posted rather than called directly, so the callback never runs before this method
			// returns, whether or not the answer was cached.
			PLUtil.executeOnMainThread(new Runnable() {
				@Override
				public void run() {
					deliver(tag, cache.get(location), null);
				}
			});
			return;
		}
		// Two loads for an uncached location each send a request, and the later response
		// overwrites the cache.
		JsonObjectRequestBuilder.with(PLUtil.Resource.ADVERTISEMENTS, new VolleyListener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				List<Advertisement> ads = new ArrayList<>();
				JSONArray array = response.optJSONArray("advertisements");
				// A missing "advertisements" array caches an empty list, which still counts as
				// loaded.
				for(int i = 0; array != null && i < array.length(); i++) ads.add(new Advertisement(array.optJSONObject(i)));
				cache.put(location, ads);
				// A missing frequency is stored as 0, which means no advertisements are shown.
				frequencies.put(location, response.optInt("frequency"));
				deliver(tag, ads, null);
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				super.onErrorResponse(error);
				deliver(tag, null, error);
			}
		}).addParam("location", location.name()).buildAndAdd();
	}

	/**
	 * Exactly one of ads and error is used; the list is copied so that a caller changing it leaves
	 * the cache unchanged.
	 */
	private static void deliver(String tag, List<Advertisement> ads, Exception error) {
		PLUtil.Callback<List<Advertisement>> callback = callbacks.remove(tag);
		if(callback == null) return;
		if(ads != null) callback.onSuccess(new ArrayList<>(ads));
		else callback.onError(error);
	}

	public static void cancelLoadAdvertisementsCallback(String tag) {
		callbacks.remove(tag);
	}

	/** One advertisement after every so many entries; 0 for none. */
	public static int getFrequency(Location location) {
		// Returns 0 until a response for the location has been cached, and again after
		// removeCachedAds.
		Integer frequency = frequencies.get(location);
		return frequency == null ? 0 : frequency;
	}

	public static Intent viewDetailIntent(Context context, Advertisement ad) {
		// Opens the advertisement's url with whatever app handles ACTION_VIEW for it.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(ad.url));
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getThumbnailImageUrl() {
		return thumbnailImageUrl;
	}

	public String getSponsorName() {
		return sponsorName;
	}
}
