/*
 * Keeps stream items in the local database through ORMLite. A background task inserts or replaces
 * a batch inside one transaction, and a static method deletes every row of one alert type. Both
 * reach the DAO only through DatabaseUtil's blocks.
 */
package net.dorrilin.common.model;

import android.os.AsyncTask;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import net.dorrilin.common.DatabaseUtil;

/** An entry of the stream kept on the device; an alert's entry names its alert type. */
@DatabaseTable(tableName = "StreamItem")
public class StreamItem {

	/**
	 * Primary key, stored as the _id column; createOrUpdate matches rows on it.
	 */
	@DatabaseField(id = true, columnName = "_id")
	private String id;
	@DatabaseField
	private String alertType;

	/** Stores the items in the background. */
	public static class CreateOrUpdateTask extends AsyncTask<StreamItem, Void, Void> {
		@Override
		protected Void doInBackground(final StreamItem... items) {
			return DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Void>() {
				@Override
				public Void databaseTransaction(Data data) throws SQLException {
					Dao<StreamItem, String> dao = data.getDao(StreamItem.class);
					// An existing id has its row replaced, so a repeated item only updates it.
					for(StreamItem item : items) dao.createOrUpdate(item);
					return null;
				}
			});
		}
	}

	public static void deleteItemsForAlertType(final String alertType) {
		DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Integer>() {
			@Override
			public Integer databaseTransaction(Data data) throws SQLException {
				Dao<StreamItem, String> dao = data.getDao(StreamItem.class);
				DeleteBuilder<StreamItem, String> delete = dao.deleteBuilder();
				// SelectArg binds the value as a statement argument instead of writing it into the
				// SQL text.
				delete.where().eq("alertType", new SelectArg(alertType));
				return delete.delete();
			}
		});
	}
}
