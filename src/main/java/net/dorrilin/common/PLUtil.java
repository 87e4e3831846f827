package net.dorrilin.common;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class PLUtil {

	public enum HttpMethod { GET, POST, PUT, DELETE }

	public enum ResourceSetting { PATH, METHOD, STALE_MINUTES }

	/** Each server resource: its path under /api/v1/ of the district's host ("{}" takes a substitution), its method and how long its cached answer stays fresh. */
	public enum Resource {
		ACCOUNT("accounts/{}"),
		ADVERTISEMENTS("advertisements"),
		ALERTS("alerts"),
		ALERTS_COUNT("alerts/count"),
		ALERTS_DELETE("alerts", HttpMethod.DELETE),
		ALERTS_MARK_READ("alerts/viewed", HttpMethod.PUT),
		ALERT_MARK_READ("alerts/{}/viewed", HttpMethod.PUT),
		ALERT_TRIGGERS("alert-triggers"),
		ALERT_TRIGGERS_DELETE("alert-triggers/anonymous", HttpMethod.DELETE),
		ALERT_TRIGGERS_PUT("alert-triggers/anonymous", HttpMethod.PUT),
		ALERT_TRIGGERS_UPDATE("alert-triggers", HttpMethod.PUT),
		BUSINESS("businesses/{}"),
		BUSINESSES("businesses"),
		BUSINESSES_SEARCH("businesses/search"),
		BUSINESSES_TAGS("businesses/tags"),
		BUSINESSES_TYPES("businesses/types"),
		CAFETERIA_MENUS("cafeteria-menus"),
		CAFETERIA_MENU_DAYS("cafeteria-menus/days"),
		CAFETERIA_MENU_ORGS("cafeteria-menus/organizations"),
		CALENDARS("calendars"),
		CALENDARS_VALIDITY("calendars/validity"),
		CALENDAR_EVENTS("calendars/events"),
		CALENDAR_ORGS("calendars/organizations"),
		CALENDAR_TRACKS_EVENTS("calendars/tracks/{}/events"),
		COMMUNITY_MEDIA("media"),
		COMMUNITY_MEDIA_ORGS("media/organizations"),
		COMMUNITY_MEDIA_SOURCES("media/sources"),
		DEVICE_TOKEN_DELETE("device-token", HttpMethod.DELETE),
		DEVICE_TOKEN_POST("device-token", HttpMethod.POST),
		DEVICE_TOKEN_PUT("device-token", HttpMethod.PUT),
		DELIVERY_PREFERENCES("accounts/{}/delivery-preferences"),
		DELIVERY_PREFERENCES_PUT("accounts/{}/delivery-preferences", HttpMethod.PUT),
		DIRECTORY("directory"),
		DIRECTORY_ACCOUNTS("directory/accounts"),
		DISTRICTS("districts"),
		FEEDS("feeds"),
		FEEDS_ORGS("feeds/organizations"),
		FEEDS_VALIDITY("feeds/validity"),
		FEED_ENTRIES("feeds/entries"),
		FEED_ENTRY_IDS("feeds/entry-ids"),
		FLYERS("flyers"),
		HOME_SCREEN("home-screen", HttpMethod.POST),
		INBOX("inbox"),
		INBOX_MESSAGE("inbox/{}"),
		INBOX_MESSAGES_DELETE("inbox/{}", HttpMethod.DELETE),
		INBOX_MESSAGES_MARK_READ("inbox/{}/read", HttpMethod.PUT),
		INBOX_MESSAGE_AUDIO("inbox/{}/audio"),
		INBOX_MESSAGE_DELETE("inbox/{}", HttpMethod.DELETE),
		INBOX_MESSAGE_MARK_READ("inbox/{}/read", HttpMethod.PUT),
		LINKS("links"),
		LINKS_ORGS("links/organizations"),
		LINKS_VALIDITY("links/validity"),
		LOGIN("login", HttpMethod.POST),
		LOGIN_FACEBOOK("login/facebook", HttpMethod.POST),
		LOGIN_GOOGLE("login/google", HttpMethod.POST),
		LOGIN_OTP_SEND("login/otp/send", HttpMethod.POST),
		LOGIN_OTP_VERIFY("login/otp/verify", HttpMethod.POST),
		LOGIN_USER("login/user"),
		MARKETPLACE_ITEMS("marketplace"),
		ORGANIZATIONS("organizations"),
		ORG_SOURCES("organizations/{}/sources"),
		SCHOOLS("schools"),
		STREAM_PAGED("stream"),
		SUPER_BIO("super/bio"),
		TOP_STORIES("feeds/top-stories"),
		TRANSLATION_LANGUAGES("translation-languages", 60 * 24);

		final String path;
		final HttpMethod method;
		final int staleMinutes;

		Resource(String path) { this(path, HttpMethod.GET, 15); }
		Resource(String path, int staleMinutes) { this(path, HttpMethod.GET, staleMinutes); }
		Resource(String path, HttpMethod method) { this(path, method, 15); }
		Resource(String path, HttpMethod method, int staleMinutes) {
			this.path = path;
			this.method = method;
			this.staleMinutes = staleMinutes;
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T getResourceInfo(Resource resource, ResourceSetting setting) {
		switch(setting) {
			case PATH: return (T) resource.path;
			case METHOD: return (T) resource.method;
			default: return (T) Integer.valueOf(resource.staleMinutes);
		}
	}

	/** The district's host, as chosen; null while no district is chosen. */
	public static String getVirtualHost() {
		return SettingsManager.getString(Setting.VirtualHost, null);
	}

	/** The address of the district's API: the ServerUrl setting (scheme and host) where one is set, else https on the district's host. */
	public static String getApiUrl() {
		return SettingsManager.getString(Setting.ServerUrl, "https://" + getVirtualHost()) + "/api/v1/";
	}

	// The time each resource (and key) was last loaded.

	public static SharedPreferences getUpdatedTimes() {
		return PLApplication.getContext().getSharedPreferences("updated_times", Context.MODE_PRIVATE);
	}

	private static String updatedTimeKey(Resource resource, Object... keyParts) {
		StringBuilder key = new StringBuilder(resource.name());
		for(Object part : keyParts) key.append('-').append(part);
		return key.toString();
	}

	public static DateTime getUpdateTime(Resource resource, Object... keyParts) {
		long time = getUpdatedTimes().getLong(updatedTimeKey(resource, keyParts), 0);
		return time == 0 ? null : new DateTime(time);
	}

	public static void setUpdatedTime(Resource resource, Object... keyParts) {
		getUpdatedTimes().edit().putLong(updatedTimeKey(resource, keyParts), System.currentTimeMillis()).apply();
	}

	/** Clears the key's time and the times of every longer key that begins with it. */
	public static void clearUpdatedTime(Resource resource, Object... keyParts) {
		String key = updatedTimeKey(resource, keyParts);
		SharedPreferences.Editor editor = getUpdatedTimes().edit();
		for(String k : getUpdatedTimes().getAll().keySet())
			if(k.equals(key) || k.startsWith(key + "-")) editor.remove(k);
		editor.apply();
	}

	public static void clearUpdatedTimes() {
		getUpdatedTimes().edit().clear().apply();
	}

	/** Stale once its resource's minutes have passed, or the seconds of the overridden threshold where one is set. */
	public static boolean isResourceStale(Resource resource, Object... keyParts) {
		DateTime time = getUpdateTime(resource, keyParts);
		if(time == null) return true;
		long threshold = SettingsManager.exists(Setting.OverriddenStaleThreshold)
			? SettingsManager.getInteger(Setting.OverriddenStaleThreshold, 0) * 1000L
			: resource.staleMinutes * 60 * 1000L;
		return System.currentTimeMillis() - time.getMillis() > threshold;
	}

	// Threads.

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void execute(Runnable runnable) {
		AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
	}

	public static void executeOnMainThread(Runnable runnable) {
		mainHandler.post(runnable);
	}

	@SafeVarargs
	public static <P, T extends AsyncTask<P, ?, ?>> T executeSerialAsyncTask(T task, P... params) {
		task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
		return task;
	}

	@SafeVarargs
	public static <P, T extends AsyncTask<P, ?, ?>> T executePooledAsyncTask(T task, P... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		return task;
	}

	// Collections and values.

	@SafeVarargs
	public static <T> Set<T> newHashSet(T... values) {
		return new HashSet<>(Arrays.asList(values));
	}

	public static <T> Set<T> newHashSet(Collection<T> values) {
		return new HashSet<>(values);
	}

	@SafeVarargs
	public static <T> List<T> newArrayList(T... values) {
		return new ArrayList<>(Arrays.asList(values));
	}

	public static <T> List<T> newArrayList(Collection<T> values) {
		return new ArrayList<>(values);
	}

	public static <K, V> Map<K, V> newHashMap(K key, V value) {
		Map<K, V> map = new HashMap<>();
		map.put(key, value);
		return map;
	}

	public static boolean validateCollection(Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}

	public static boolean validateString(String string) {
		return string != null && !string.isEmpty();
	}

	/** "m:ss" for a count of seconds. */
	public static String formatTimeString(int seconds) {
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}

	// Broadcasts within the app.

	public static void sendBroadcast(String action) {
		sendBroadcast(new Intent(action));
	}

	public static void sendBroadcast(Intent intent) {
		LocalBroadcastManager.getInstance(PLApplication.getContext()).sendBroadcast(intent);
	}

	public static void registerReceiver(BroadcastReceiver receiver, String action) {
		LocalBroadcastManager.getInstance(PLApplication.getContext()).registerReceiver(receiver, new IntentFilter(action));
	}

	public static void unregisterReceiver(BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(PLApplication.getContext()).unregisterReceiver(receiver);
	}

	// The app, the district and the log-in.

	public static void clearSettings(Setting... settings) {
		for(Setting setting : settings) SettingsManager.delete(setting);
	}

	public static void clearWebViewCache() {
		CookieManager.getInstance().removeAllCookies(null);
		WebStorage.getInstance().deleteAllData();
	}

	public static boolean isParentApp() {
		return PLApplication.getContext().getResources().getBoolean(R.bool.parent_app);
	}

	public static boolean isBranded() {
		return PLApplication.getContext().getResources().getBoolean(R.bool.branded);
	}

	public static boolean isLoginForced() {
		return SettingsManager.getBoolean(Setting.LoginForced, false);
	}

	public static boolean isLoggedIn() {
		return SettingsManager.exists(Setting.AuthToken);
	}

	public static DateTimeZone getLoginOrgTimezone() {
		return DateUtil.getLoginOrgTimezone();
	}

	public static int getReachBadgeCount() {
		return SettingsManager.getInteger(Setting.ReachBadgeCount, 0);
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch(PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static AlertDialog.Builder getAlertDialogBuilder(Context context) {
		return new AlertDialog.Builder(context);
	}

	public static boolean isNetworkOn() {
		ConnectivityManager manager = (ConnectivityManager) PLApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The URL with its spaces encoded and its ends trimmed. */
	public static String safeUrl(String url) {
		return url == null ? null : url.trim().replace(" ", "%20");
	}

	/** Hears the end of a job: its result, or its error. */
	public interface Callback<T> {
		void onSuccess(T result);
		void onError(Exception e);
	}

	/** Hears that an image has loaded: its bitmap, or null when it could not be had. */
	public interface BitmapLoadedCallback {
		void bitmapLoaded(String url, android.graphics.Bitmap bitmap);
	}

	/** Opens the downloaded PDF in an app for PDFs, or else the document at its URL in PDFViewer. */
	public static void openPDF(android.app.Activity activity, java.io.File file, String title, String url) {
		try {
			activity.startActivity(fileViewIntent(activity, file, "application/pdf"));
		} catch(RuntimeException e) { // no app for PDFs, or a file that the provider does not share
			activity.startActivity(new Intent(activity, PDFViewer.class).putExtra("url", url).putExtra("title", title));
		}
	}

	/** Opens the image file in an app for images. */
	public static void viewImage(android.app.Activity activity, java.io.File file) {
		try {
			activity.startActivity(fileViewIntent(activity, file, "image/*"));
		} catch(RuntimeException e) {
			android.widget.Toast.makeText(activity, R.string.no_app_found_for_url, android.widget.Toast.LENGTH_LONG).show();
		}
	}

	/** The intent that shows a file of the cache through the app's FileProvider (IllegalArgumentException for others). */
	private static Intent fileViewIntent(Context context, java.io.File file, String type) {
		return new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).setDataAndType(
			androidx.core.content.FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file), type);
	}

	/** Opens the site in the app's browser screen. */
	public static void visitWebsite(String url, android.app.Activity activity) {
		activity.startActivity(new Intent(activity, CustomLink.class).putExtra("url", url));
	}

	/** Hands the file at the URL to an app for its content type; ActivityNotFoundException when there is none. */
	public static void requestFileDownload(String contentType, String url, android.app.Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.parse(url), contentType));
	}

	// Analytics: the screens viewed and the events are logged.

	public static void analyticsSendView(String screen) {
		PLLog.debug("View: " + screen);
	}

	public static void analyticsTrackEvent(android.app.Activity activity, String action) {
		analyticsTrackEvent(activity, action, null);
	}

	public static void analyticsTrackEvent(android.app.Activity activity, String action, String label) {
		analyticsTrackEvent(String.valueOf(activity.getTitle()), action, label);
	}

	public static void analyticsTrackEvent(String category, String action) {
		analyticsTrackEvent(category, action, null);
	}

	public static void analyticsTrackEvent(String category, String action, String label) {
		PLLog.debug("Event: " + category + " / " + action + (label == null ? "" : " / " + label));
	}

	public static boolean asyncTaskIsRunning(AsyncTask<?, ?, ?> task) {
		return task != null && task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled();
	}

	public static <E extends Enum<E>> E enumFromOrdinal(int ordinal, Class<E> type) {
		return type.getEnumConstants()[ordinal];
	}

	public static <E extends Enum<E>> ArrayList<String> enumNames(E[] values) {
		ArrayList<String> names = new ArrayList<>();
		for(E value : values) names.add(value.name());
		return names;
	}

	public static <E extends Enum<E>> ArrayList<String> enumNames(Class<E> type) {
		return enumNames(type.getEnumConstants());
	}

	public static int getColor(int colorID) {
		return PLApplication.getContext().getResources().getColor(colorID, null);
	}

	public static android.graphics.drawable.Drawable getDrawable(int drawableID) {
		return PLApplication.getContext().getResources().getDrawable(drawableID, null);
	}

	/** The screen's size in pixels. */
	public static android.graphics.Point getScreenSize() {
		android.util.DisplayMetrics metrics = PLApplication.getContext().getResources().getDisplayMetrics();
		return new android.graphics.Point(metrics.widthPixels, metrics.heightPixels);
	}

	public static float dipsToPixels(Context context, float dips) {
		return dips * context.getResources().getDisplayMetrics().density;
	}

	public static boolean validateInteger(Integer value) {
		return value != null;
	}

	public static boolean validateJsonArray(org.json.JSONArray array) {
		return array != null && array.length() > 0;
	}

	/** The values joined with commas. */
	public static String join(Collection<?> values) {
		StringBuilder b = new StringBuilder();
		for(Object value : values) b.append(b.length() == 0 ? "" : ",").append(value);
		return b.toString();
	}

	/** The file in the cache that a download of the URL is kept in; it keeps the URL's file name. */
	public static java.io.File getCachedFile(String url) {
		String name = android.net.Uri.parse(url).getLastPathSegment();
		return new java.io.File(PLApplication.getContext().getCacheDir(), Integer.toHexString(url.hashCode()) + "-" + name);
	}

	public static boolean isDeveloperMode() {
		return SettingsManager.getBoolean(Setting.DeveloperMode, false);
	}

	public static void setDeveloperMode(boolean on) {
		SettingsManager.setBoolean(Setting.DeveloperMode, on);
	}

	/** What the district calls its organizations: "School" or "Schools". */
	public static String getOrgLabel(boolean plural) {
		return PLApplication.getContext().getString(plural ? R.string.org_label_plural : R.string.org_label);
	}

	/** The organization the user logged in to, or -1 while none is known. */
	public static Integer getLoginOrgID() {
		int id = SettingsManager.getInteger(Setting.LoginOrganization, 0);
		return id == 0 ? -1 : id;
	}

	public static net.dorrilin.common.model.Organization getLoginOrg() {
		final int id = getLoginOrgID();
		return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<net.dorrilin.common.model.Organization>() {
			@Override
			public net.dorrilin.common.model.Organization databaseTransaction(net.dorrilin.common.model.Data data) throws java.sql.SQLException {
				return data.getOrganizations().queryForId(id);
			}
		});
	}

	// The log-in.

	/** How the user names the account at log-in. */
	public enum LoginFields { USER_NAME, EMAIL, PHONE }

	/** The session's token; null logs out. */
	public static void setAuthToken(String token) {
		SettingsManager.setString(Setting.AuthToken, token);
	}

	public static String getLoginID() {
		return SettingsManager.getString(Setting.LoginID, null);
	}

	public static void setLoginID(String loginID) {
		SettingsManager.setString(Setting.LoginID, loginID);
	}

	public static int getMyAccountID() {
		return SettingsManager.getInteger(Setting.MyAccountID, 0);
	}

	public static void setPersonID(int personID) {
		SettingsManager.setInteger(Setting.PersonID, personID);
	}

	/** The LoginFields name of what the user typed, sent with the one-time code request. */
	public static void setLoginField(String loginField) {
		SettingsManager.setString(Setting.LoginField, loginField);
	}

	/** Whether the next one-time code request asks for a new code. */
	public static void setResendOTP(boolean resend) {
		SettingsManager.setBoolean(Setting.ResendOTP, resend);
	}

	/** Keeps each of the district's settings, named as in Setting (a variant's as SettingsManager keys it), as its JSON type. */
	public static void storeSettings(org.json.JSONObject settings) {
		for(java.util.Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
			String key = keys.next();
			Object value = settings.opt(key);
			int v = key.indexOf('_'); // "NameV_part": the setting of one variant, as SettingsManager keys it
			Setting setting = Setting.valueOf(v < 0 ? key : key.substring(0, v));
			String part = v < 0 ? null : key.substring(v + 1);
			if(value instanceof Boolean) SettingsManager.setBooleanV(setting, part, (Boolean) value);
			else if(value instanceof Integer) SettingsManager.setIntegerV(setting, part, (Integer) value);
			else if(value instanceof org.json.JSONArray) SettingsManager.setJsonArrayV(setting, part, (org.json.JSONArray) value);
			else SettingsManager.setStringV(setting, part, String.valueOf(value));
		}
	}

	/** Whether the logged-in account has the permission, as the home screen's settings list them. */
	public static boolean checkPermission(String permission) {
		org.json.JSONArray permissions = SettingsManager.getJsonArray(Setting.Permissions);
		for(int i = 0; permissions != null && i < permissions.length(); i++)
			if(permission.equals(permissions.optString(i))) return true;
		return false;
	}

	/** The stored events that the user wrote notes on. */
	private static List<net.dorrilin.common.model.CalendarEvent> getEventsWithNotes() {
		List<net.dorrilin.common.model.CalendarEvent> events = DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<List<net.dorrilin.common.model.CalendarEvent>>() {
			@Override
			public List<net.dorrilin.common.model.CalendarEvent> databaseTransaction(net.dorrilin.common.model.Data data) throws java.sql.SQLException {
				return data.getEvents().queryBuilder().where().isNotNull("notes").and().ne("notes", "").query();
			}
		});
		return events == null ? new ArrayList<net.dorrilin.common.model.CalendarEvent>() : events;
	}

	public static int getEventNotesCount() {
		return getEventsWithNotes().size();
	}

	/** Each noted event's summary and day, then its notes. */
	public static String getEventNotesShareString() {
		StringBuilder b = new StringBuilder();
		for(net.dorrilin.common.model.CalendarEvent e : getEventsWithNotes())
			b.append(e.getSummary()).append(" (").append(e.getLocalStartDate()).append(")\n").append(e.getNotes()).append("\n\n");
		return b.toString().trim();
	}

	public static CharSequence getFormattedVersionString() {
		Context context = PLApplication.getContext();
		return context.getString(R.string.Version_placeholder, getVersionName(context));
	}

	public static List<String> stringListFromJSONArray(org.json.JSONArray array) {
		List<String> list = new ArrayList<>();
		for(int i = 0; array != null && i < array.length(); i++) list.add(array.optString(i));
		return list;
	}

	private static final java.util.regex.Pattern LINKABLE = java.util.regex.Pattern.compile(
		"(<a\\b.*?</a>|<[^>]*>)|(https?://[^\\s<>\"]*[^\\s<>\".,;:)])|([\\w.+-]+@[\\w-]+(?:\\.[\\w-]+)+)",
		java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL);

	/** The HTML with its bare web and e-mail addresses made links; tags and the text of links stay as they are. */
	public static String linkifyHtmlForEmail(String html) {
		if(html == null) return null;
		java.util.regex.Matcher m = LINKABLE.matcher(html);
		StringBuffer b = new StringBuffer();
		while(m.find()) {
			String link = m.group(1) != null ? m.group()
				: "<a href=\"" + (m.group(2) != null ? "" : "mailto:") + m.group() + "\">" + m.group() + "</a>";
			m.appendReplacement(b, java.util.regex.Matcher.quoteReplacement(link));
		}
		m.appendTail(b);
		return b.toString();
	}

	/** A web view's client that hands e-mail and phone links to an app for them and leaves other links to the caller. */
	public static class UrlWebViewClient extends android.webkit.WebViewClient {
		protected android.app.Activity activity;
		private final String title;

		public UrlWebViewClient(android.app.Activity activity) {
			this(activity, null);
		}

		/** The title is the subject of the e-mails its links start. */
		public UrlWebViewClient(android.app.Activity activity, String title) {
			this.activity = activity;
			this.title = title;
		}

		@Override
		public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
			if(!url.startsWith("mailto:") && !url.startsWith("tel:")) return false;
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)).putExtra(Intent.EXTRA_SUBJECT, title));
			} catch(android.content.ActivityNotFoundException e) {
				android.widget.Toast.makeText(activity, R.string.no_app_found_for_url, android.widget.Toast.LENGTH_LONG).show();
			}
			return true;
		}
	}

	/** The position, among the entries and the advertisements before it, of the advertisement numbered adCount (from 0): one after every frequency entries. */
	public static int generateAdvertisementIndex(int adCount, int frequency, net.dorrilin.common.model.Advertisement.Location location) {
		return (adCount + 1) * frequency + adCount;
	}

	public static android.graphics.Bitmap decodeFile(java.io.File file, int size) {
		return decodeFile(file, size, size);
	}

	/** The image file decoded at the largest power-of-two reduction that still covers width by height; null when it cannot be read. */
	public static android.graphics.Bitmap decodeFile(java.io.File file, int width, int height) {
		android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		android.graphics.BitmapFactory.decodeFile(file.getPath(), options);
		options.inSampleSize = 1;
		while(options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height)
			options.inSampleSize *= 2;
		options.inJustDecodeBounds = false;
		return android.graphics.BitmapFactory.decodeFile(file.getPath(), options);
	}

	/** The title, and on the next line the subtitle in smaller grey type. */
	public static CharSequence apply2LineStyle(String title, String subtitle) {
		android.text.SpannableString text = new android.text.SpannableString(title + "\n" + subtitle);
		text.setSpan(new android.text.style.RelativeSizeSpan(0.8f), title.length() + 1, text.length(), 0);
		text.setSpan(new android.text.style.ForegroundColorSpan(0xFF757575), title.length() + 1, text.length(), 0);
		return text;
	}

	/** The items the predicate keeps, in order. */
	public static <T> List<T> filter(List<T> items, net.dorrilin.common.util.Predicate<T> predicate) {
		List<T> kept = new ArrayList<>();
		for(T item : items) if(predicate.apply(item)) kept.add(item);
		return kept;
	}

	public static android.app.ProgressDialog getProgressDialog(Context context, String message, boolean cancelable) {
		android.app.ProgressDialog dialog = new android.app.ProgressDialog(context);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		return dialog;
	}

	public static void setSoftKeyboardVisible(android.view.View view, boolean visible) {
		android.view.inputmethod.InputMethodManager manager = (android.view.inputmethod.InputMethodManager)
			view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(visible) manager.showSoftInput(view, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
		else manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
