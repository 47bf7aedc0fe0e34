package app.database;

import android.content.Context;

import org.sqlite.database.DatabaseErrorHandler;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteOpenHelper;

/**
 * An open helper that can turn on foreign key constraints for each connection and hands a corrupt
 * database to {@link #onCorruption(SQLiteDatabase)}.
 */
public abstract class BaseOpenHelper extends SQLiteOpenHelper {
	/** Asked for by the callers; SQLite matches column names regardless of case either way. */
	public final boolean uppercaseColumns;
	public final boolean enableForeignKeys;

	public BaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
			boolean uppercaseColumns, boolean enableForeignKeys) {
		this(context, name, factory, version, uppercaseColumns, enableForeignKeys, new CorruptionHandler());
	}

	private BaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
			boolean uppercaseColumns, boolean enableForeignKeys, CorruptionHandler handler) {
		super(context, name, factory, version, handler);
		handler.helper = this;
		this.uppercaseColumns = uppercaseColumns;
		this.enableForeignKeys = enableForeignKeys;
	}

	@Override
	public void onConfigure(SQLiteDatabase db) {
		if (enableForeignKeys) {
			db.setForeignKeyConstraintsEnabled(true);
		}
	}

	/** Called when the database file is found corrupt. */
	public abstract void onCorruption(SQLiteDatabase dbObj);

	/** Hands corruption to the helper it was made for. */
	public static final class CorruptionHandler implements DatabaseErrorHandler {
		public BaseOpenHelper helper;

		@Override
		public void onCorruption(SQLiteDatabase dbObj) {
			helper.onCorruption(dbObj);
		}
	}
}
