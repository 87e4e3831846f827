/*
 * Opens the app's SQLite file data.db at schema version 1 through ORMLite and creates one table
 * per class in TABLES. It then hands out one DAO per model; Cal and Organization reach these
 * through the Data given to DatabaseUtil blocks.
 */
package net.dorrilin.common.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/** The local database: a cache of what the server sent, one table per model. */
public class Data extends OrmLiteSqliteOpenHelper {

	/**
	 * Only the classes listed here get a table made in onCreate and dropped in onUpgrade, so a new
	 * stored model must be added here.
	 */
	private static final Class<?>[] TABLES = {
		Account.class, Article.class, CafeteriaMenu.class, Cal.class, CalendarEvent.class, DistrictResource.class,
		Feed.class, InboxMessage.class, Link.class, MediaSource.class, Organization.class, StreamItem.class
	};

	public Data(Context context) {
		// Raising the last argument, the schema version, makes SQLite call onUpgrade on the next
		// open, which wipes and rebuilds every table.
		super(context, "data.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource source) {
		try {
			// The override cannot throw SQLException, so a failed create is rethrown unchecked and
			// opening the database fails.
			for(Class<?> table : TABLES) TableUtils.createTable(source, table);
		} catch(SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The tables hold only a cache, so they are dropped and made anew. */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource source, int oldVersion, int newVersion) {
		try {
			// The true flag makes dropTable ignore errors, so a table that does not exist yet
			// under the old version does not stop the upgrade.
			for(Class<?> table : TABLES) TableUtils.dropTable(source, table, true);
		} catch(SQLException e) {
			throw new IllegalStateException(e);
		}
		// Recreating after the drop leaves the schema matching the current models. Every cached
		// row is lost and must be fetched from the server again.
		onCreate(database, source);
	}

	public Dao<Article, Integer> getArticles() throws SQLException {
		return getDao(Article.class);
	}

	public Dao<CafeteriaMenu, Integer> getCafeteriaMenus() throws SQLException {
		return getDao(CafeteriaMenu.class);
	}

	public Dao<Cal, Integer> getCalendars() throws SQLException {
		return getDao(Cal.class);
	}

	public Dao<CalendarEvent, String> getEvents() throws SQLException {
		return getDao(CalendarEvent.class);
	}

	public Dao<Feed, Integer> getFeeds() throws SQLException {
		return getDao(Feed.class);
	}

	public Dao<InboxMessage, Integer> getInboxMessages() throws SQLException {
		return getDao(InboxMessage.class);
	}

	public Dao<Link, Integer> getLinks() throws SQLException {
		return getDao(Link.class);
	}

	public Dao<MediaSource, Integer> getMediaSources() throws SQLException {
		return getDao(MediaSource.class);
	}

	public Dao<Organization, Integer> getOrganizations() throws SQLException {
		return getDao(Organization.class);
	}

	public Dao<DistrictResource, Integer> getResources() throws SQLException {
		return getDao(DistrictResource.class);
	}
}
