package net.dorrilin.common;

import android.content.Context;
import android.database.Cursor;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import net.dorrilin.common.model.CafeteriaMenu;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.InboxMessage;
import net.dorrilin.common.model.MediaSource;
import net.dorrilin.common.model.Organization;

/** The way to the local database: blocks run against it (their SQLException is logged, and they give null), and the queries the screens share. */
public class DatabaseUtil {

	public interface DatabaseBlock<T> {
		T databaseTransaction(Data data) throws SQLException;
	}

	private static Data data;
	private static Context dataContext;

	/** The database of the running application; a new application (each test has one) opens its own. */
	private static synchronized Data getData() {
		Context context = PLApplication.getContext();
		if(data == null || dataContext != context) {
			data = new Data(context);
			dataContext = context;
		}
		return data;
	}

	public static <T> T executeBlock(DatabaseBlock<T> block) {
		try {
			return block.databaseTransaction(getData());
		} catch(SQLException e) {
			PLLog.error("Database block failed", e);
			return null;
		}
	}

	/** Runs the block in one transaction: all of it is written, or none. */
	public static <T> T executeTransactionBlock(final DatabaseBlock<T> block) {
		final Data data = getData();
		try {
			return TransactionManager.callInTransaction(data.getConnectionSource(), new Callable<T>() {
				@Override
				public T call() throws SQLException {
					return block.databaseTransaction(data);
				}
			});
		} catch(SQLException e) {
			PLLog.error("Database transaction failed", e);
			return null;
		}
	}

	/** Empties every table, and forgets when what they held was fetched, so that it is fetched again. */
	public static void clearDatabase() {
		Data data = getData();
		data.onUpgrade(data.getWritableDatabase(), data.getConnectionSource(), 0, 0);
		PLUtil.clearUpdatedTimes();
	}

	/** The rows of the query, or null where it fails. */
	public static Cursor executeSelectQuery(String sql) {
		try {
			return getData().getReadableDatabase().rawQuery(sql, null);
		} catch(RuntimeException e) {
			PLLog.error(sql, e);
			return null;
		}
	}

	public static void executeRawQuery(String sql) {
		try {
			getData().getWritableDatabase().execSQL(sql);
		} catch(RuntimeException e) {
			PLLog.error(sql, e);
		}
	}

	public static void deleteWhere(String table, String where) {
		try {
			getData().getWritableDatabase().delete(table, where, null);
		} catch(RuntimeException e) {
			PLLog.error("DELETE FROM " + table + " WHERE " + where, e);
		}
	}

	/** Saves a row of any of the tables. */
	public static void update(final Object row) {
		executeBlock(new DatabaseBlock<Integer>() {
			@Override
			@SuppressWarnings({"unchecked", "rawtypes"})
			public Integer databaseTransaction(Data data) throws SQLException {
				Dao dao = data.getDao(row.getClass());
				return dao.update(row);
			}
		});
	}

	public static void deleteInboxMessages(int id) {
		deleteInboxMessages(Collections.singleton(id));
	}

	public static void deleteInboxMessages(final Set<Integer> ids) {
		executeBlock(new DatabaseBlock<Integer>() {
			@Override
			public Integer databaseTransaction(Data data) throws SQLException {
				return data.getInboxMessages().deleteIds(ids);
			}
		});
	}

	/** Newest first; never null. */
	public static List<InboxMessage> getInboxMessages() {
		List<InboxMessage> messages = executeBlock(new DatabaseBlock<List<InboxMessage>>() {
			@Override
			public List<InboxMessage> databaseTransaction(Data data) throws SQLException {
				return data.getInboxMessages().queryBuilder().orderBy("date", false).query();
			}
		});
		return messages != null ? messages : new ArrayList<InboxMessage>();
	}

	public static List<Feed> getFeedsInMash(final int mashID, final Set<Integer> orgIDs) {
		return executeBlock(new DatabaseBlock<List<Feed>>() {
			@Override
			public List<Feed> databaseTransaction(Data data) throws SQLException {
				return data.getFeeds().queryBuilder().where().eq("mashID", mashID).and().in("organizationID", orgIDs).query();
			}
		});
	}

	/** The organizations' calendars: the native ones only, or all; the cafeteria ones, or the others. */
	public static List<Cal> getCalendars(final boolean nativeOnly, final Set<Integer> orgIDs, final boolean cafeteria) {
		return executeBlock(new DatabaseBlock<List<Cal>>() {
			@Override
			public List<Cal> databaseTransaction(Data data) throws SQLException {
				Where<Cal, Integer> where = data.getCalendars().queryBuilder().where().in("organizationID", orgIDs);
				if(nativeOnly) where.and().eq("type", "NATIVE");
				where.and();
				if(cafeteria) where.eq("category", "CAFETERIA");
				else where.ne("category", "CAFETERIA");
				return where.query();
			}
		});
	}

	public static List<MediaSource> getMediaSources(final Set<Integer> orgIDs) {
		return executeBlock(new DatabaseBlock<List<MediaSource>>() {
			@Override
			public List<MediaSource> databaseTransaction(Data data) throws SQLException {
				return data.getMediaSources().queryBuilder().where().in("organizationID", orgIDs).query();
			}
		});
	}

	public static List<CafeteriaMenu> getCafeteriaMenus(final Set<Integer> orgIDs) {
		return executeBlock(new DatabaseBlock<List<CafeteriaMenu>>() {
			@Override
			public List<CafeteriaMenu> databaseTransaction(Data data) throws SQLException {
				return data.getCafeteriaMenus().queryBuilder().where().in("organizationID", orgIDs).query();
			}
		});
	}

	/** The stored events of the ids, by start. */
	public static List<CalendarEvent> getCalendarEvents(final Set<String> ids) {
		return executeBlock(new DatabaseBlock<List<CalendarEvent>>() {
			@Override
			public List<CalendarEvent> databaseTransaction(Data data) throws SQLException {
				return data.getEvents().queryBuilder().orderBy("start", true).where().in("_id", ids).query();
			}
		});
	}

	/** The stored organizations of the ids, as Organization.getSortedOrgListFromOrgs gives them. */
	public static List<Object> getSortedOrganizationsWithIDs(List<Integer> ids) {
		return Organization.getSortedOrgListFromOrgs(queryByIntegerIDs(Organization.class, ids));
	}

	/** The rows of the table whose _id is one of the ids. */
	public static <T> List<T> queryByIntegerIDs(final Class<T> table, final List<Integer> ids) {
		return executeBlock(new DatabaseBlock<List<T>>() {
			@Override
			public List<T> databaseTransaction(Data data) throws SQLException {
				Dao<T, ?> dao = data.getDao(table);
				return dao.queryBuilder().where().in("_id", ids).query();
			}
		});
	}
}
