package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** An account the app knows (the user's, his children's); the home screen reads its picture by SQL. */
@DatabaseTable(tableName = "Account")
public class Account {

	@DatabaseField(id = true, columnName = "_id")
	private int id;
	@DatabaseField
	private String profilePicUrl;
}
