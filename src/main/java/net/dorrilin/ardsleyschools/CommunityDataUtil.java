/*
 * Downloads calendars, feeds and inbox messages from the API and mirrors them into local ORMLite
 * tables. Each public method has a one-argument overload that passes null and swallows
 * SQLException. With null, the work is handed to DatabaseUtil; otherwise it runs directly on the
 * caller's Data, so it can join an outer transaction. Calendar and feed syncs first check whether
 * the resource is stale, then block on a Volley future for the server list. They upsert every
 * parsed row while collecting its id, delete stored rows of the same type whose id was not
 * returned, and only then record the update time.
 */
package net.dorrilin.ardsleyschools;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.InboxMessage;
import net.dorrilin.common.util.ApiJsonArrayRequest;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Community-specific helpers that fetch data from the API and store it in the database.
 */

public class CommunityDataUtil {

    /**
     * Lets DatabaseUtil supply the database; any SQLException is dropped, so the caller gets no
     * signal that the sync failed.
     */
    public static void fetchAllCalendars(){
        try{
            fetchAllCalendars(null);
        }catch(SQLException e){
            // ignored
        }
    }

    /**
     * Fetches all of the calendars available and fills the database.
     */
    public static void fetchAllCalendars(final Data t) throws SQLException{

        // The native and web sections run independently inside one block, and each checks its own
        // staleness key, so one may sync while the other is skipped.
        DatabaseUtil.DatabaseBlock<Object> block = new DatabaseUtil.DatabaseBlock<Object>() {
            @Override
            public Object databaseTransaction(Data db) throws SQLException {
                Dao<Cal, Integer> calDao = db.getCalendars();

                // Get all native calendars available.
                if(PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.CALENDARS, "native")){
                    List<Integer> keptIDs = new ArrayList<>(); // list of all the calendars in this api
                    ApiJsonArrayRequest request = Api.CalendarsGetAllNative(new VolleyFuture<JSONArray>());

                    // If the future fails or is interrupted, the delete and setUpdatedTime are
                    // both skipped, so stored native calendars stay as they are and the resource
                    // stays stale for the next call.
                    try{
                        // Parse the response
                        JSONArray response = request.get();
                        for(int i = 0; i < response.length(); i++){
                            JSONObject jsonObject = response.optJSONObject(i);
                            // Native calendars are matched by the server's calendarID: an existing
                            // row is refreshed in place, otherwise a new Cal is inserted only when
                            // fromJSON returns one.
                            Cal cal = calDao.queryForId(jsonObject.optInt("calendarID"));
                            if(cal != null){
                                cal.updateFromJSON(jsonObject);
                                cal.update(calDao);
                                keptIDs.add(cal.getId());
                            }else{
                                cal = Cal.fromJSON(jsonObject);
                                if(cal != null){
                                    cal.insert(calDao);
                                    keptIDs.add(cal.getId());
                                }
                            }
                        }

                        // determine which ones of the previously downloaded ones were not included in this API call
                        DeleteBuilder<Cal, Integer> deleteBuilder = calDao.deleteBuilder();
                        // Example: if the server returned ids 3 and 8, every stored NATIVE
                        // calendar with any other _id is deleted, while WEB rows are left alone
                        // because of the type filter.
                        deleteBuilder.where()
                                .eq("type", Constants.CALENDAR_NATIVE)
                                .and()
                                .notIn("_id", keptIDs);
                        PLLog.debug("Delete "+calDao.delete(deleteBuilder.prepare())+" native calendars.");
                        // Recorded only after the upserts and delete have run, so a sync that
                        // throws is attempted again next time.
                        PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.CALENDARS, "native");
                    }catch(InterruptedException | ExecutionException ignored){
                        // fall through and do nothing
                    }
                }

                // Get all web calendars available
                if(PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.CALENDARS, "web")){
                    List<Integer> keptIDs = new ArrayList<>(); // list of all the calendars in this api
                    ApiJsonArrayRequest request = Api.CalendarsGetAllWeb(new VolleyFuture<JSONArray>());

                    try{
                        // parse the response
                        JSONArray response = request.get();
                        for(int i = 0; i < response.length(); i++){
                            JSONObject jsonObject = response.optJSONObject(i);
                            // Web calendars skip the lookup by id and leave the choice between
                            // insert and update to insertOrUpdate.
                            Cal cal = Cal.fromJSON(jsonObject);
                            if(cal != null){
                                cal.insertOrUpdate(calDao);
                                keptIDs.add(cal.getId());
                            }
                        }

                        // determine which ones of the previously downloaded were not included in this API call
                        DeleteBuilder<Cal, Integer> deleteBuilder = calDao.deleteBuilder();
                        deleteBuilder.where()
                                .eq("type", Constants.CALENDAR_WEB)
                                .and()
                                .notIn("_id", keptIDs);
                        PLLog.debug("Deleted "+calDao.delete(deleteBuilder.prepare())+" web calendars.");
                        PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.CALENDARS, "web");
                    }catch(InterruptedException | ExecutionException ignored){
                        // fall through and do nothing
                    }

                }

                return null;
            }
        };

        // With a caller-supplied Data the block runs on it directly, and no transaction is started
        // here.
        if(t == null){
            DatabaseUtil.executeTransactionBlock(block);
        }else{
            block.databaseTransaction(t);
        }
    }

    /**
     * Same pattern as the calendar overload: null lets DatabaseUtil supply the database, and
     * SQLException is discarded.
     */
    public static void fetchAllFeeds(final String type){
        try{
            fetchAllFeeds(type, null);
        }catch(SQLException e){
            // this will fall through and do nothing
        }
    }

     /**
     * Fetches all of the feeds and inserts them into the database.
     * @param type the feed type to fetch
     * @throws java.sql.SQLException
     */
    public static void fetchAllFeeds(final String type, final Data dbh) throws SQLException{
        // Returns before any network call when this feed type is not stale.
        if(!net.dorrilin.common.PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.FEEDS, type)){
            return;
        }

        try{
            // The request finishes before the database block is built, so the block does only
            // local work; a failed or interrupted request skips the whole sync and leaves the
            // update time untouched.
            final JSONArray response = Api.FeedsGet(type, new VolleyFuture<JSONArray>()).get();
            DatabaseUtil.DatabaseBlock<Object> block = new DatabaseUtil.DatabaseBlock<Object>() {
                @Override
                public Object databaseTransaction(Data dbh) throws SQLException {
                    Dao<Feed, Integer> feedDao = dbh.getFeeds();

                    // A set, so a feed id repeated in the response is kept once.
                    Set<Integer> keptIDs = new HashSet<>();

                    for(int i = 0; i < response.length(); i++){
                        Feed feed = Feed.fromJSON(response.optJSONObject(i));
                        if(feed != null){
                            feedDao.createOrUpdate(feed);
                            keptIDs.add(feed.getId());
                        }
                    }

                    DeleteBuilder<Feed, Integer> builder = feedDao.deleteBuilder();
                    // type is upper-cased to match the stored type column, so a call with "sports"
                    // prunes rows whose type is "SPORTS" and whose _id was not returned.
                    builder.where().eq("type", type.toUpperCase()).and().notIn("_id", keptIDs);
                    int n = builder.delete();
                    PLLog.debug(String.format(Locale.US, "Deleted %d %s feeds not returned by the server.", n, type));
                    // Set inside the block, so it is only recorded when the upserts and delete did
                    // not throw.
                    PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.FEEDS, type);

                    return null;
                }
            };

            if(dbh == null) {
                DatabaseUtil.executeTransactionBlock(block);
            }else{
                block.databaseTransaction(dbh);
            }
        }catch(InterruptedException | ExecutionException ignored){
            // fall through and do nothing
        }
    }

    /**
     * Drops any SQLException, like the other single-argument overloads.
     */
    public static void insertInboxMessage(final JSONObject msg){
        try{
            insertInboxMessage(msg, null);
        }catch(SQLException e){
            // ignored
        }
    }

    public static void insertInboxMessage(final JSONObject msg, Data t) throws SQLException{
        DatabaseUtil.DatabaseBlock<Object> block = new DatabaseUtil.DatabaseBlock<Object>() {
            @Override
            public Object databaseTransaction(Data db) throws SQLException {
                Dao<InboxMessage, Integer> dao = db.getInboxMessages();
                // messageID is used as the primary key; optInt yields 0 when the field is absent,
                // so such a message is looked up under id 0.
                InboxMessage oldMessage = dao.queryForId(msg.optInt("messageID"));

                if(oldMessage != null){
                    // Updates the existing row in place, which keeps whatever fields
                    // updateFromJson does not overwrite.
                    InboxMessage.updateFromJson(oldMessage, msg);
                    dao.update(oldMessage);
                }else{
                    dao.create(InboxMessage.fromJSON(msg));
                }

                return null;
            }
        };

        if(t == null){
            // Unlike the sync methods, the null case goes through DatabaseUtil.executeBlock rather
            // than executeTransactionBlock.
            DatabaseUtil.executeBlock(block);
        }else{
            block.databaseTransaction(t);
        }
    }
}
