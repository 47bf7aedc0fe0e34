/*
 * Stores favorite contacts in a single SQLite table. Static helpers each open a fresh helper, run
 * one insert, query, update or delete, log the outcome and close the helper in a finally block.
 * The table layout comes from parallel name and type arrays, which onCreate turns into a CREATE
 * TABLE statement. The one-argument constructor uses the layout that puts an autoincrement f_id
 * first. Rows are matched by f_userid, and favorites are filtered by f_isFavorite and f_community.
 */
package app.listeners;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ibm.android.sametime.SametimeApplication;

import java.util.ArrayList;
import java.util.List;

import app.log.AppLogger;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteOpenHelper;

public final class ContactDbHelper extends SQLiteOpenHelper {
	public static final String[] TABLE_NAMES = new String[] { "t_contact" };
	public static final String[][] TEXT_COLUMN_TYPES = new String[][] { {
			"text", "text", "text", "text", "text", "text" } };
	public static final String[] CONTACT_COLUMNS = new String[] {
			"f_userid", "f_username", "f_status", "f_status_message",
			"f_isFavorite", "f_community" };
	public static final String[][] COLUMNS_BY_TABLE = new String[][] { CONTACT_COLUMNS };

	public static final String[] NAME_COLUMN = {"f_username"};
	public static final String[] COMMUNITY_COLUMN = {"f_community"};

	/**
	 * Index i of the outer array pairs with TABLE_NAMES[i], and each inner name pairs by position
	 * with ID_COLUMN_TYPES. So f_id gets the primary key type and sits at cursor index 0, ahead of
	 * the six CONTACT_COLUMNS.
	 */
	public static final String[][] COLUMNS_WITH_ID = new String[][] { {
			"f_id", "f_userid", "f_username", "f_status", "f_status_message",
			"f_isFavorite", "f_community" } };

	public static final String[][] ID_COLUMN_TYPES = new String[][] { {
			"INTEGER PRIMARY KEY AUTOINCREMENT", "text", "text", "text", "text",
			"text", "text" } };

	public String[] tableNames = TABLE_NAMES;
	/**
	 * The outer index matches tableNames. onCreate walks columnNames[i] and reads
	 * columnTypes[i][j], so a type array shorter than its name array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String[][] columnNames;
	public String[][] columnTypes;

	public ContactDbHelper(Context context, String[][] columnNames,
			String[][] columnTypes) {
		// The file lives under the application's database path. With version 2, a file created at
		// an older version goes through onUpgrade when it is first opened.
		super(context, SametimeApplication.getDbPath() + "sametime.db", null,
				2); // database version 2
		this.columnNames = columnNames;
		this.columnTypes = columnTypes;
		AppLogger.fine(
				"ContactSQLiteOpenHelper constructor tableNames = %s",
				tableNames[0]);
	}

	public ContactDbHelper(Context context) {
		this(context, COLUMNS_WITH_ID, ID_COLUMN_TYPES);
	}

	public final Cursor query(String tableName, String[] columnNames,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {
		// The returned cursor reads from this helper's database, so the caller closes the cursor
		// before closing the helper, as getFavorites does.
		SQLiteDatabase db = getReadableDatabase();
		return db.query(tableName, columnNames, selection, selectionArgs,
				groupBy, having, orderBy);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Adds the two newer columns to an existing table, and old rows take the column defaults.
		// onCreate then runs with IF NOT EXISTS, so the altered table is left as it is.
		db.execSQL("ALTER TABLE t_contact ADD f_isFavorite text DEFAULT true");
		db.execSQL("ALTER TABLE t_contact ADD f_community text DEFAULT favorite");
		onCreate(db);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		AppLogger.fine("ContactSQLiteOpenHelper.onCreate()");

		if (tableNames == null) {
			AppLogger.fine("ContactSQLiteOpenHelper.onCreate(), Table is null");
			return;
		}

		final StringBuilder sb = new StringBuilder(100);

		for (int i = 0; i < tableNames.length; i++) {
			sb.append("CREATE TABLE IF NOT EXISTS ").append(tableNames[i]);
			sb.append(" (");

			// With the default layout this builds "CREATE TABLE IF NOT EXISTS t_contact (f_id
			// INTEGER PRIMARY KEY AUTOINCREMENT,f_userid text,...,f_community text," before the
			// last comma is cut.
			for (int j = 0; j < columnNames[i].length; j++) {
				sb.append(columnNames[i][j]).append(' ')
						.append(columnTypes[i][j]).append(',');
			}

			sb.setLength(sb.length() - 1); // "hide" trailing comma
			sb.append(')');
			AppLogger.fine("ContactSQLiteOpenHelper.onCreate(), sql = %s", sb);
			db.execSQL(sb.toString());
			// Empties the builder so the next table's statement starts fresh.
			sb.setLength(0);
		}
	}

	public final long insert(String tableName, String[] fields, String[] values) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues initialValues = new ContentValues();

		// fields and values are parallel arrays. A values array shorter than fields throws, and
		// extra values are ignored.
		for (int i = 0; i < fields.length; i++) {
			initialValues.put(fields[i], values[i]);
		}
		// Returns the new row id, or -1 when the insert fails.
		return db.insert(tableName, null, initialValues);
	}

	public final int update(String tableName, String[] fields, String[] values, String condition, String[] conditionArgs) {
		int rows = 0;
		SQLiteDatabase db = getWritableDatabase();
		ContentValues initialValues = new ContentValues();
		
		for (int i = 0; i < fields.length; i++) {
			initialValues.put(fields[i], values[i]);
		}
		// Returns the number of rows changed, which is zero when no row matches the condition.
		rows = db.update(tableName, initialValues, condition, conditionArgs);
		return rows;
	}
	
	public final int delete(String tableName, String where, String[] whereArgs) {
		int rows = 0;
		SQLiteDatabase db = getWritableDatabase();
		rows = db.delete(tableName, where, whereArgs);
		return rows;
	}
	
	public static void insertContact(Context context,Person person, String community) {
		String userId = person.getId();
		ContactDbHelper helper = new ContactDbHelper(context);
		try {
			// Stores the presence as its decimal string and always flags the new row as a
			// favorite.
			long rtn = helper.insert("t_contact", CONTACT_COLUMNS, new String[] {userId, person.getName(), Integer.toString(person.getPresence()), person.getStatusMessage(), "true", community});
			if (rtn > 0L){
				AppLogger.fine("Database insert succeeded, userid=%s", userId);
			}
			else{
				AppLogger.fine("Datatase insert failed with %d, userid=%s", rtn, userId);
			}
		}
		finally {
			helper.close();
		}
	}
	
	public static List getFavorites(Context context, String community) {
		List list = new ArrayList();
		ContactDbHelper helper = new ContactDbHelper(context);
		
		Cursor cursor = null;
		// Selects rows flagged "true" whose community is either the given one or the literal
		// "favorite", the default that onUpgrade gives to rows older than that column.
		try {
			cursor = helper.query("t_contact", null, "f_isFavorite=? AND (f_community=? OR f_community=?)", new String[] {"true", community, "favorite"},  null,  null,  null);

			while (cursor.moveToNext()) {
				// A null projection returns every column in table order. The list is empty when no
				// row matches.
				list.add(cursor.getString(1)); //index starts from 0, id is at the 2nd 
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
			helper.close();
		}
		
		return list;
	}

	/**
	 * Updates the name of a person stored as a favorite in the t_contact table.
	 */
	public static void updateContactName(Context context, Person person) {
		ContactDbHelper helper = new ContactDbHelper(context);
		try {
			// Matches by user id only, so the name changes in that user's rows for every
			// community.
			int rtnContact = helper.update("t_contact", NAME_COLUMN, new String[]{person.getName()}, "f_userid=?", new String[]{person.getId()});
			if (rtnContact > 0) {
				AppLogger.fine( "Database update succeeded for favorite %s", person);
			}
			else {
				AppLogger.fine("Datatase update failed with %d for favoritye %s", rtnContact, person);
			}
		}
		finally {
			helper.close();
		}		 
	}

	/**
	 * Removes one favorite of a community from the t_contact table.
	 */
	public static void deleteFavorite(Context context, String userId, String community) {
		ContactDbHelper helper = new ContactDbHelper(context);
		try {
			// Both user id and community must match, so the same user in another community keeps
			// its row.
			long rtnContact = helper.delete("t_contact", "f_userid=? AND f_community=?", new String[]{userId, community});
			if (rtnContact > 0) {
				AppLogger.fine( "Database delete succeeded for favorite %s", userId);
			}
			else {
				AppLogger.fine("Datatase delete failed with %d for favorite %s", rtnContact, userId);
			}
		}
		finally {
			helper.close();
		}
	}
	
	/**
	 * Sets the community of a favorite in the t_contact table.
	 */
	public static void updateCommunity(Context context, String userId, String community) {
		ContactDbHelper helper = new ContactDbHelper(context);
		try {
			// Moves every row of that user to the new community, whatever community each row had
			// before.
			int rtn = helper.update("t_contact", COMMUNITY_COLUMN, new String[] {community}, "f_userid=?",new String[] {userId});
			if (rtn > 0){
				AppLogger.fine("Database update succeeded for favorite %s", userId);
			}
			else{
				AppLogger.fine("Datatase update failed with %d for favoritye %s", rtn, userId);
			}
		} 
		finally {
			helper.close();
		}
	}
}
