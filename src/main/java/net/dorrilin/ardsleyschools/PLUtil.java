/*
 * App-specific helpers layered on the shared common utility class: readable elapsed-time text, a
 * district switch that wipes cached data and login before reopening ChooseDistrict, a store share
 * intent, and readers for the source-selection sets kept in SettingsManager. Three AsyncTasks
 * carry the heavier work. SelectOrgsSourcesTask writes new selections, clears their updated times
 * and broadcasts the change. LoadOrgSourcesAsyncTask fetches an organization's sources only when
 * its updated time marks them stale, then upserts them and deletes rows missing from the response.
 * DownloadAndPlayAudioTask downloads inbox audio off the main thread and plays it in a dialog
 * whose seek bar a polling thread refreshes.
 */
package net.dorrilin.ardsleyschools;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.Where;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLCallback;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Advertisement;
import net.dorrilin.common.model.CafeteriaMenu;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.MediaSource;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.VolleyListener;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"unused"})
public class PLUtil extends net.dorrilin.common.PLUtil {

    public static final int MY_PERMISSION_ACCESS_COURSE_LOCATION = 20201;

    // Gives the distance between then and now, in the past or the future, as text such as "3
    // weeks". The interval is built start-before-end in both branches because a Joda Interval
    // whose end is before its start throws. The unit is the largest one that fits: 20 days gives
    // 20 / 7 = 2, so "2 weeks"; 400 days gives "1 year"; 364 days gives "52 weeks".
    public static String calculateAge(DateTime then) {
        DateTime now = DateTime.now();
        Interval interval;
        if (then.isAfterNow()) {
            interval = new Interval(now.toInstant(), then.toInstant());
        } else {
            interval = new Interval(then.toInstant(), now.toInstant());
        }
        Duration duration = interval.toDuration();

        String units;
        int count;
        if (duration.getStandardDays() >= 365) {
            units = "year";
            // The cast applies before the division, so this is whole-number division that
            // truncates: 729 days still reads as 2 years.
            count = (int) duration.getStandardDays() / 365;
        } else if (duration.getStandardDays() >= 7) {
            units = "week";
            count = (int) duration.getStandardDays() / 7;
        } else if (duration.getStandardDays() > 0) {
            units = "day";
            count = (int) duration.getStandardDays();
        } else if (duration.getStandardHours() > 0) {
            units = "hour";
            count = (int) duration.getStandardHours();
        } else {
            units = "minute";
            count = (int) duration.getStandardMinutes();
            // Anything under a minute, including a zero gap, reads as "1 minute", so the text
            // never says "0 minutes".
            if (count == 0)
                count = 1;
        }

        // The plural "s" is added only when the count is above one, so a count of 1 reads "1
        // hour".
        return count + " " + units + (count > 1 ? "s" : "");
    }

    // Local caches go first on the calling thread; the server token removal and settings wipe then
    // run in the background, and only after those finish is ChooseDistrict started on the main
    // thread. NEW_TASK with CLEAR_TOP, plus finishing the caller, leaves the chooser as the screen
    // the user sees.
    public static void changeDistrict(final Activity context) {
        Advertisement.removeCachedAds();

        // Clearing the updated time makes the next alert-trigger load treat the data as stale and
        // fetch it for the new district.
        clearUpdatedTime(Resource.ALERT_TRIGGERS);

        // Removes the cached home screen data from the app's private files so the old district's
        // layout is not shown again.
        context.deleteFile("home_screen.json");
        DatabaseUtil.clearDatabase();
        clearWebViewCache();
        execute(new Runnable() {
            @Override
            public void run() {
                net.dorrilin.common.Api.GcmTokenDelete(false);
                // The log-in was the old district's: it goes as a log-out drops it.
                clearSettings(
                        Setting.AuthToken,
                        Setting.MyAccountID,
                        Setting.PersonID,
                        Setting.RequestedHomeInfoAfterLoggingIn,
                        Setting.AlertTriggers,
                        Setting.SetupWizardShown,
                        Setting.SharePopupLaunchCount,
                        Setting.SharePopupShown
                );
                // Starting the activity waits until the settings above are cleared, so the chooser
                // never sees the old district's login.
                executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(context, ChooseDistrict.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                        context.finish();
                    }
                });
            }
        });
    }

    // Builds a plain-text send intent whose subject names the app and whose body is its store
    // link.
    public static Intent createShareIntent(Context context) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        int flags;
        // From API 21 the newer flag is used; earlier releases get the older constant it replaces,
        // and setFlags overwrites any flags already on the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            flags = Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        else
            flags = Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        shareIntent.setFlags(flags);

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.Check_out_app, context.getString(R.string.app_name)));
        // The package name of the running app completes the link, so each build shares its own
        // store listing.
        String storeUrl = "https://play.google.com/store/apps/details?id=" + PLApplication.getContext().getPackageName();
        shareIntent.putExtra(Intent.EXTRA_TEXT, storeUrl);

        return shareIntent;
    }


    // Returns null and starts nothing when audioID is null, so callers must check before calling
    // cancelPlayback or kill. The serial executor runs such tasks one after another rather than in
    // parallel.
    public static DownloadAndPlayAudioTask downloadAndPlayAudio(Activity activity, Integer audioID, PLCallback<Boolean, Void> callback) {
        if (audioID != null) {
            DownloadAndPlayAudioTask task = new DownloadAndPlayAudioTask(activity, audioID, callback);
            net.dorrilin.common.PLUtil.executeSerialAsyncTask(task);
            return task;
        }
        return null;

    }

    // Uses the stored followed set once it exists; before that it falls back to a one-element set
    // holding the login organization, which is {0} when no login organization is stored either.
    public static Set<Integer> getInboxOrganizationIDs() {
        if (SettingsManager.exists(Setting.InboxFollowing)) {
            return SettingsManager.getIntegerSet(Setting.InboxFollowing);
        } else {
            return newHashSet(SettingsManager.getInteger(Setting.LoginOrganization, 0));
        }
    }

    // The suffix picks between two variants of the same setting: "" for plain calendars and
    // "_CAFETERIA" for cafeteria calendars, the same suffixes SelectOrgsSourcesTask writes.
    public static Set<Integer> getSelectedCalendarIDs(boolean includesCafeterias) {
        return SettingsManager.getIntegerSetV(Setting.CalendarsSelectedNativeV, includesCafeterias ? "_CAFETERIA" : "");
    }

    // Maps a mash ID to the setting that holds its selected feeds; an unknown ID throws rather
    // than returning an empty set.
    public static Set<Integer> getSelectedFeedIDs(int mashID) {
        switch (mashID) {
            case Constants.MASH_ID_NEWS:
                return SettingsManager.getIntegerSet(Setting.NewsSelected);
            case Constants.MASH_ID_SPORTS:
                return SettingsManager.getIntegerSet(Setting.SportsSelected);
            case Constants.MASH_ID_SUPER:
                return SettingsManager.getIntegerSet(Setting.SuperSelected);
            default:
                throw new IllegalArgumentException("Invalid Mash ID");
        }
    }

    public static Set<Integer> getSelectedMediaSources() {
        return SettingsManager.getIntegerSet(Setting.MediaSourcesSelected);
    }

    // Always false in the parent app, whatever the setting says; otherwise false unless the
    // setting was stored as true.
    public static Boolean isPublicInfoEnabled() {
        return !isParentApp() && SettingsManager.getBoolean(Setting.PublicInfoEnabled, false);
    }

    // Runs on the pooled executor, so several organizations can load at once; the task is returned
    // so the caller can keep or cancel it.
    public static LoadOrgSourcesAsyncTask loadOrgSources(Integer orgID, EnumSet<SourceSelection.SourceType> types, PLCallback<Void, Void> callback) {
        LoadOrgSourcesAsyncTask task = new LoadOrgSourcesAsyncTask(orgID, types, callback);
        net.dorrilin.common.PLUtil.executePooledAsyncTask(task);
        return task;
    }

    // A type is off only when it is on the protected list and the user is not logged in. The list
    // holds enum constant names, so renaming a SourceType constant changes the result.
    public static boolean sourceTypeIsEnabled(SourceSelection.SourceType sourceType) {
        List<String> protectedSourceTypes = SettingsManager.getStringList(Setting.ProtectedSourceTypes);
        return !protectedSourceTypes.contains(sourceType.name()) || isLoggedIn();
    }


    // Returns the piece after the last match of the regex: "a/b/c" with "/" gives "c", and a
    // string with no match comes back whole. String.split drops trailing empty pieces, so "a/b/"
    // gives "b".
    public static String substringAfterLast(String stringToSplit, String regex) {
        List<String> stringParts = newArrayList(stringToSplit.split(regex));
        return stringParts.get(stringParts.size() - 1);
    }

    // Multiplies the argument by the screen density and truncates: at density 2.0, 10 gives 20,
    // and at 1.5, 3 gives 4.
    public static int toDP(int pixels) {
        Context context = PLApplication.getContext();
        return (int) (pixels * context.getResources().getDisplayMetrics().density);
    }


    // Divides the screen width in density-independent units by the cell width and truncates: 1080
    // px at density 3 is 360, so a cell width of 100 gives 3 columns. The division is in float, so
    // a cell width of 0 gives Integer.MAX_VALUE instead of throwing.
    public static int CalculateNumberOfColumns(Context context, int cellWidth) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) ((displayMetrics.widthPixels / displayMetrics.density) / cellWidth);
    }

    // Capitalized alias of the inherited getUpdatedTimes, returning the same preferences.
    public static SharedPreferences GetUpdatedTimes() {
        return getUpdatedTimes();
    }

    // Takes the first character and the character after the last space: "Ann Lee" gives "AL". A
    // trailing space adds nothing, so "Ann " gives "A". The name must not be empty, since
    // charAt(0) throws on it.
    public static String getInitials(String userName) {
        String userInitials = "" + userName.charAt(0);
        int lastName = userName.lastIndexOf(" ") + 1;
        if (lastName < userName.length()) {
            userInitials += userName.charAt(lastName);
        }
        return userInitials;
    }

    // These names serve as qualifiers on the updated-time keys for FEEDS and FEED_ENTRY_IDS, so
    // changing one makes already stored times unreachable. Unknown IDs give "", unlike
    // getSelectedFeedIDs, which throws.
    public static String MashName(int mashID){
        switch(mashID) {
            case Constants.MASH_ID_NEWS:
                return "news";
            case Constants.MASH_ID_SPORTS:
                return "sports";
            case Constants.MASH_ID_SUPER:
                return "super";
            default:
                return "";
        }
    }

    // Stores a new selection for every source type in the map. For each type it clears the
    // matching updated time so the next load refetches, writes the ID set, and broadcasts that
    // type's change; the callback runs once after all types are stored.
    public static class SelectOrgsSourcesTask extends AsyncTask<Void, Void, Void> {

        private PLCallback<Void, Void> callback;
        private Map<SourceSelection.SourceType, List<Integer>> sourceTypeListMap;

        public SelectOrgsSourcesTask(Map<SourceSelection.SourceType, List<Integer>> sourceTypeListMap, PLCallback<Void, Void> callback) {
            this.sourceTypeListMap = sourceTypeListMap;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {

            for (SourceSelection.SourceType type : sourceTypeListMap.keySet()) {
                // Turning the list into a set drops duplicate IDs before anything is stored.
                Set<Integer> containerIDs = newHashSet(sourceTypeListMap.get(type));

                switch (type) {
                    case CALENDAR:
                        clearUpdatedTime(Resource.CALENDAR_EVENTS);

                        SettingsManager.setIntegerSetV(Setting.CalendarsSelectedNativeV, "", containerIDs);
                        sendBroadcast("BROADCAST_CALENDAR_CHANGED");
                        break;
                    case CAFETERIA:
                        // Same resource as CALENDAR but with the "CAFETERIA" qualifier, so
                        // cafeteria and plain calendar freshness are tracked apart; both send the
                        // same calendar broadcast.
                        clearUpdatedTime(Resource.CALENDAR_EVENTS, "CAFETERIA");

                        SettingsManager.setIntegerSetV(Setting.CalendarsSelectedNativeV, "_CAFETERIA", containerIDs);
                        sendBroadcast("BROADCAST_CALENDAR_CHANGED");
                        break;
                    case MEDIA:
                        clearUpdatedTime(Resource.COMMUNITY_MEDIA);

                        SettingsManager.setIntegerSet(Setting.MediaSourcesSelected, containerIDs);
                        sendBroadcast("BROADCAST_MEDIA_CHANGED");
                        break;
                    case NEWS:
                        clearUpdatedTime(Resource.FEED_ENTRY_IDS, PLUtil.MashName(Constants.MASH_ID_NEWS));

                        SettingsManager.setIntegerSet(Setting.NewsSelected, containerIDs);
                        sendBroadcast("BROADCAST_NEWS_CHANGED");
                        break;
                    case SPORTS:
                        clearUpdatedTime(Resource.FEED_ENTRY_IDS, PLUtil.MashName(Constants.MASH_ID_SPORTS));

                        SettingsManager.setIntegerSet(Setting.SportsSelected, containerIDs);
                        sendBroadcast("BROADCAST_SPORTS_CHANGED");
                        break;
                    case NOTIFICATIONS:
                        clearUpdatedTime(Resource.INBOX);

                        // The previously followed set is read before being overwritten, and the
                        // new IDs are removed from it so only dropped organizations remain.
                        // Example: old {1,2,3} and new {2,4} send {1,3} as false and {2,4} as
                        // true; an empty new set only turns triggers off.
                        Set<Integer> toDeactivate = SettingsManager.getIntegerSet(Setting.InboxFollowing);
                        SettingsManager.setIntegerSet(Setting.InboxFollowing, containerIDs);
                        toDeactivate.removeAll(containerIDs);
                        if (toDeactivate.size() != 0) {
                            // The server responses are discarded, so a failed update leaves the
                            // local setting changed anyway.
                            Api.AlertTriggersPutAnonymous(toDeactivate, false, VolleyListener.stringNoop);
                        }
                        if (!containerIDs.isEmpty()) {

                            Api.AlertTriggersPutAnonymous(containerIDs, true, VolleyListener.stringNoop);
                        }

                        sendBroadcast("BROADCAST_INBOX_CHANGED");
                        break;
                    // Flyers and marketplace clear no updated time; they only store the set and
                    // broadcast. Types without a case fall through the switch and are skipped.
                    case FLYERS:
                        SettingsManager.setIntegerSet(Setting.FlyerOrgIDs, containerIDs);
                        sendBroadcast("BROADCAST_FLYER_CHANGED");
                        break;
                    case MARKETPLACE:
                        SettingsManager.setIntegerSet(Setting.MarketplaceOrgIDs, containerIDs);
                        sendBroadcast("BROADCAST_MARKETPLACE_CHANGED");
                        break;
                    case MENUS:
                        clearUpdatedTime(Resource.CAFETERIA_MENU_DAYS);
                        SettingsManager.setIntegerSet(Setting.CafeteriaMenusSelected, containerIDs);
                        sendBroadcast("BROADCAST_MENUS_CHANGED");
                        break;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The callback is called without a null check, so a null callback throws here on the
            // main thread.
            callback.onPostExecute(result);
        }
    }

    // Loads one organization's feeds, media sources, native calendars and cafeteria menus into the
    // local database. A fetch happens only when ORG_SOURCES is stale for this organization; in
    // every case the callback still runs once the background step ends.
    public static class LoadOrgSourcesAsyncTask extends AsyncTask<Void, Void, Void> {

        private Integer orgID;
        private PLCallback<Void, Void> callback;
        private EnumSet<SourceSelection.SourceType> types;

        public LoadOrgSourcesAsyncTask(Integer orgID, EnumSet<SourceSelection.SourceType> types, PLCallback<Void, Void> callback) {
            this.orgID = orgID;
            this.callback = callback;
            this.types = types;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (PLUtil.isResourceStale(Resource.ORG_SOURCES, orgID)) {
                JSONObject orgSources = Api.OrganizationSourcesGet(orgID, new VolleyFuture<JSONObject>()).getOrNull();
                // A failed or empty fetch returns before the updated time is set, so the next call
                // tries again.
                if (orgSources == null)
                    return null;

                // All writes for this organization happen inside one DatabaseUtil block, including
                // the updated times recorded at its start.
                DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>() {
                    @Override
                    public Object databaseTransaction(Data database) throws SQLException {
                        PLUtil.setUpdatedTime(Resource.ORG_SOURCES, orgID);

                        // One list is reused across the sections and cleared at the start of each,
                        // holding the IDs from the response that the following delete must keep.
                        List<Integer> sourceIDs = new ArrayList<>();

                        Dao<Feed, Integer> feedDao = database.getFeeds();
                        Dao<MediaSource, Integer> mediaDao = database.getMediaSources();
                        Dao<Cal, Integer> calDao = database.getCalendars();
                        Dao<CafeteriaMenu, Integer> menuDao = database.getCafeteriaMenus();

                        // The organization row is attached to each parsed source and limits every
                        // delete to this organization.
                        Organization organization = database.getOrganizations().queryForId(orgID);

                        JSONArray feeds = orgSources.optJSONArray("feeds");
                        // A missing array skips the section, so existing rows stay. An empty array
                        // still reaches the delete with no IDs to keep, which removes all of this
                        // organization's rows of that kind.
                        if (feeds != null) {
                            sourceIDs.clear();
                            for (int i = 0; i < feeds.length(); i++) {
                                JSONObject feedObject = feeds.optJSONObject(i);
                                if (feedObject != null) {
                                    Feed feed = Feed.fromJSON(feedObject, organization);
                                    if (feed != null) {
                                        feedDao.createOrUpdate(feed);
                                        sourceIDs.add(feed.getId());
                                    }
                                }
                            }

                            // Both mash times are set from one feeds array, and each mash runs its
                            // own delete, so a feed dropped from either news or sports is removed.
                            PLUtil.setUpdatedTime(Resource.FEEDS, orgID, PLUtil.MashName(Constants.MASH_ID_NEWS));
                            PLUtil.setUpdatedTime(Resource.FEEDS, orgID, PLUtil.MashName(Constants.MASH_ID_SPORTS));

                            deleteSources(feedDao, organization, sourceIDs, Constants.MASH_ID_NEWS, false);
                            deleteSources(feedDao, organization, sourceIDs, Constants.MASH_ID_SPORTS, false);
                        }

                        JSONArray community_media = orgSources.optJSONArray("media");
                        if (community_media != null) {
                            sourceIDs.clear();

                            for (int i = 0; i < community_media.length(); i++) {
                                JSONObject mediaObject = community_media.optJSONObject(i);
                                if (mediaObject != null) {
                                    MediaSource media = MediaSource.fromJSON(mediaObject, organization);
                                    if (media != null) {
                                        mediaDao.createOrUpdate(media);
                                        sourceIDs.add(media.getId());
                                    }
                                }
                            }

                            PLUtil.setUpdatedTime(Resource.COMMUNITY_MEDIA_SOURCES, orgID);
                            deleteSources(mediaDao, organization, sourceIDs, null, false);
                        }

                        JSONArray calendars = orgSources.optJSONArray("calendars");
                        if (calendars != null) {
                            sourceIDs.clear();
                            for (int i = 0; i < calendars.length(); i++) {
                                JSONObject calendarObject = calendars.optJSONObject(i);
                                if (calendarObject != null) {
                                    // Only calendars whose type is "native", in any letter case,
                                    // are stored. Others are ignored and, since the delete below
                                    // only touches NATIVE rows, stored rows of other types are
                                    // left alone.
                                    if (calendarObject.optString("calendarType").toLowerCase().equals("native")) {
                                        int calendarID = calendarObject.optInt("calendarID");
                                        Cal calendar;
                                        // An existing row is loaded and updated from the JSON
                                        // rather than rebuilt; a new calendar that fromJSON cannot
                                        // parse comes back null and is skipped.
                                        if (calDao.idExists(calendarID)) {
                                            calendar = calDao.queryForId(calendarID);
                                            calendar.updateFromJSON(calendarObject);
                                        } else {
                                            calendar = Cal.fromJSON(calendarObject, organization);
                                        }
                                        if (calendar != null) {
                                            sourceIDs.add(calendar.getId());
                                            calendar.insertOrUpdate(calDao);

                                        }
                                    }
                                }
                            }

                            PLUtil.setUpdatedTime(Resource.CALENDARS, orgID, "native");
                            deleteSources(calDao, organization, sourceIDs, null, true);
                        }

                        JSONArray cafeterias = orgSources.optJSONArray("menus");
                        if (cafeterias != null) {
                            Set<Integer> toSelect = new HashSet<>();

                            Set<Integer> following = getInboxOrganizationIDs();
                            // Automatic selection runs only while the menu selection has never
                            // been stored. The set is written even when empty, so this happens
                            // once, and later loads keep the user's choice.
                            boolean firstSelection = !SettingsManager.exists(Setting.CafeteriaMenusSelected);

                            sourceIDs.clear();
                            for (int i = 0; i < cafeterias.length(); i++) {
                                JSONObject object = cafeterias.optJSONObject(i);
                                if (object != null) {
                                    // A missing id defaults to 0 and is looked up like any other
                                    // ID.
                                    int id = object.optInt("id", 0);
                                    CafeteriaMenu menu;
                                    if (menuDao.idExists(id)) {
                                        menu = menuDao.queryForId(id);
                                        menu.updateFromJson(object, organization);
                                    } else {
                                        menu = CafeteriaMenu.fromJSON(object, organization);
                                    }

                                    // On a first load, a menu is preselected when its organization
                                    // is followed in the inbox. Following {5}, with menu 10 from
                                    // organization 5 and menu 11 from organization 6, selects
                                    // {10}.
                                    if (firstSelection && following.contains(menu.getOrganization().getId())) {
                                        toSelect.add(menu.getId());
                                    }
                                    menuDao.createOrUpdate(menu);
                                    sourceIDs.add(menu.getId());
                                }
                            }

                            PLUtil.setUpdatedTime(Resource.CAFETERIA_MENUS, orgID);
                            if (firstSelection) {
                                SettingsManager.setIntegerSet(Setting.CafeteriaMenusSelected, toSelect);
                            }

                            deleteSources(menuDao, organization, sourceIDs, null, false);

                        }

                        return null;
                    }
                });

            }

            return null;
        }

        /**
         * Builds DELETE WHERE organizationID = org, adding mashID = newsSports when given,
         * otherwise type = 'NATIVE' when calendars is true, and then _id NOT IN sourceIDs. With an
         * empty list the NOT IN clause is left out and every matching row is removed. The
         * statement and deleted count are logged.
         */
        private <T> void deleteSources(Dao<T, Integer> dao, Organization org, List<Integer> sourceIDs, Integer newsSports, boolean calendars) throws SQLException {
            DeleteBuilder<T, Integer> deleteBuilder = dao.deleteBuilder();
            Where<T, Integer> deleteWhere = deleteBuilder.where();

            // Remove this organization's sources that were not in the latest response
            deleteWhere.eq("organizationID", org.getId());
            if (newsSports != null) {
                deleteWhere.and().eq("mashID", newsSports);
            } else if (calendars) {
                deleteWhere.and().eq("type", "NATIVE");
            }
            if (!sourceIDs.isEmpty())
                deleteWhere.and().notIn("_id", sourceIDs);

            PreparedDelete<T> preparedDelete = deleteBuilder.prepare();
            PLLog.debug("[QUERY] " + preparedDelete.getStatement());
            int deletedRecords = dao.delete(preparedDelete);
            PLLog.debug("[QUERY] Deleted " + deletedRecords + " records.");
        }

        @Override
        protected void onPostExecute(Void result) {
            callback.onPostExecute(result);
        }
    }

    // Shows a cancellable progress dialog, blocks in the background until the inbox audio file is
    // downloaded, then plays it in a dialog with a seek bar. The callback gets true once the audio
    // dialog closes, and false on download failure, cancellation or a playback IOException.
    public static class DownloadAndPlayAudioTask extends AsyncTask<Void, Void, String> {

        private Activity context;
        private int messageID;
        private PLCallback<Boolean, Void> callback;
        private ProgressDialog progressDialog;
        private Dialog audioDialog;
        private MediaPlayer mPlayer;
        /**
         * Read by the polling thread; setting it false ends that thread's loop.
         */
        private boolean isAudioPlaying = false;
        /**
         * True while the user drags the seek bar, so polling does not move the thumb under their
         * finger.
         */
        private boolean isAudioSeekBarTracking = false;

        public DownloadAndPlayAudioTask(Activity context, int messageID, PLCallback<Boolean, Void> callback) {
            this.context = context;
            this.messageID = messageID;
            this.callback = callback;
        }

        /**
         * Cancels the download with interruption, stops the player, and closes the audio dialog.
         * Closing the dialog runs its dismiss listener, which releases the player and reports
         * true. Any exception, such as stop() in a state MediaPlayer rejects, is logged rather
         * than thrown.
         */
        public void cancelPlayback() {
            try {
                if (!super.isCancelled())
                    super.cancel(true);

                if (mPlayer != null) {
                    mPlayer.stop();
                }

                if (audioDialog != null)
                    audioDialog.dismiss();
            } catch (Exception e) {
                PLLog.error("Error cancelling playback.", e);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            try {

                // Blocks this background thread on the future until Volley answers. An interrupt
                // from cancel(true) or a failed request both end here as null.
                return Api.InboxAudioGet(messageID, new VolleyFuture<>()).get().getPath();
            } catch (InterruptedException | ExecutionException downloadException) {
                return null;
            }
        }

        /**
         * Closes the audio dialog only if it is showing; the dismiss listener then stops and
         * releases the player and reports true.
         */
        public void kill() {
            if (audioDialog != null)
                if (audioDialog.isShowing())
                    audioDialog.dismiss();
        }

        @Override
        protected void onPostExecute(final String result) {
            // The loading dialog is closed before any branch, so it never outlives the download.
            progressDialog.dismiss();
            // A task cancelled during download does not reach here: the progress dialog's cancel
            // listener reports false to the callback.
            if (super.isCancelled()) {
                if (callback != null)
                    callback.onPostExecute(false);
                return;
            }

            // A null path means the download failed; the user sees an error with an OK button and
            // the callback gets false.
            if (result == null) {
                getAlertDialogBuilder(context)
                        .setTitle(R.string.error)
                        .setMessage(R.string.Could_not_download_audio)
                        .setNeutralButton(R.string.ok, null)
                        .show()
                        .setCanceledOnTouchOutside(false);
                if (callback != null)
                    callback.onPostExecute(false);
                return;
            }

            // The player reads the file through its descriptor. The stream can be closed right
            // after setDataSource because MediaPlayer does not need the caller's descriptor to
            // stay open after that call returns.
            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Finishing playback closes the dialog, which sends cleanup and the true callback
            // through the dismiss listener.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    audioDialog.dismiss();
                }
            });
            try {
                FileInputStream inputStream = new FileInputStream(result);
                try {
                    mPlayer.setDataSource(inputStream.getFD());
                } finally {
                    inputStream.close();
                }
                mPlayer.prepare();
                mPlayer.setVolume(1f, 1f);
                mPlayer.start();
                // The flag is set before the polling thread starts, so the thread's loop runs from
                // its first check.
                isAudioPlaying = true;
                LinearLayout customLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.inbox_audio_progress, null, false);
                final SeekBar seekBar = (SeekBar) customLayout.findViewById(R.id.progress_bar);
                final TextView tvCurrent = (TextView) customLayout.findViewById(R.id.progress_text_current);
                final TextView tvTotalTime = (TextView) customLayout.findViewById(R.id.progress_text_total);
                // Player times are in milliseconds: the labels show seconds, while the seek bar
                // keeps milliseconds, so its progress passes straight to seekTo.
                tvTotalTime.setText(formatTimeString(mPlayer.getDuration() / 1000));
                seekBar.setMax(mPlayer.getDuration());
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        isAudioSeekBarTracking = true;
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The seek happens only when the drag ends, and not at all once playback
                        // has ended.
                        isAudioSeekBarTracking = false;
                        if (isAudioPlaying) {
                            mPlayer.seekTo(seekBar.getProgress());
                        }
                    }
                });
                // Every 50 ms a UI update is posted while playback runs. The flags and player are
                // checked again on the UI thread because the dismiss listener may have released
                // and nulled the player between the post and its run.
                new Thread(new Runnable() {
                    public void run() {
                        while (isAudioPlaying) {
                            try {
                                Thread.sleep(50);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            context.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (!isAudioSeekBarTracking) {
                                        if (isAudioPlaying && mPlayer != null) {
                                            int currentPosition = mPlayer.getCurrentPosition();
                                            seekBar.setProgress(currentPosition);
                                            tvCurrent.setText(formatTimeString(currentPosition / 1000));
                                        }
                                    }
                                }
                            });
                        }
                    }
                }).start();
                // The button has no listener, so a click only closes the dialog, and the dismiss
                // listener does the cleanup.
                audioDialog = getAlertDialogBuilder(context)
                        .setView(customLayout)
                        .setPositiveButton(R.string.cancel, null)
                        .create();
                audioDialog.setCanceledOnTouchOutside(false);
                // Every end of playback runs through here: the Cancel button, completion, kill and
                // cancelPlayback. It stops the polling loop, releases the player and reports true.
                audioDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        isAudioPlaying = false;
                        if (mPlayer != null) {
                            mPlayer.stop();
                            mPlayer.release();
                            mPlayer = null;
                        }
                        if (callback != null) {
                            callback.onPostExecute(true);
                        }
                    }
                });
                audioDialog.show();

            } catch (IOException ioException) {
                // A missing file or a failed prepare lands here before the dialog exists, so the
                // player is released here and the callback gets false.
                PLLog.error("IOException trying to play audio", ioException);
                mPlayer.release();
                mPlayer = null;
                if (callback != null)
                    callback.onPostExecute(false);
            }
        }

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and cancellable, so the back key ends the download
            // through cancel(true).
            progressDialog = ProgressDialog.show(context, "", context.getString(R.string.loading), true, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    DownloadAndPlayAudioTask.this.cancel(true);
                    // A cancelled task skips onPostExecute, so the callback hears of it here.
                    if (callback != null)
                        callback.onPostExecute(false);
                }
            });
        }
    }
}
