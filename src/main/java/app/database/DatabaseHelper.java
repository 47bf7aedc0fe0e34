/*
 * Reference-counts use of one SQLite database and forwards the inner OpenHelper's create, open,
 * upgrade and corruption callbacks to the subclass. Each getReadableDatabase or
 * getWritableDatabase call adds a reference, and so does each tracked cursor. release and close
 * remove one, and the open helper is closed when the count reaches zero. encryptedColumns is the
 * column set read by EncryptedDatabase on insert and by TrackedCursor on read.
 */
package app.database;

import android.content.Context;

import app.log.AppLogger;

import java.util.HashSet;
import java.util.Set;

import org.sqlite.database.DefaultDatabaseErrorHandler;
import org.sqlite.database.sqlite.SQLiteDatabase;

public abstract class DatabaseHelper {
	public OpenHelper openHelper;
	public TrackingCursorFactory cursorFactory;
	/**
	 * Static, so one listener is called before access on every helper instance.
	 */
	public static OpenListener openListener;
	public Set encryptedColumns = new HashSet(0);
	public CursorTracker cursorTracker = new CursorTracker();	
	public int refCount;

	public DatabaseHelper(Context context, String name, int version,
			boolean uppercaseColumns) {
		this(context, name, version, uppercaseColumns, true);
	}

	public DatabaseHelper(Context context, String name, int version,
			boolean uppercaseColumns, boolean enableForeignKeys) {
		// The tracker is linked to this helper before the factory is built, and the factory is
		// handed to OpenHelper so cursors created on this database are tracked.
		cursorTracker.setHelper(this);
		cursorFactory = new TrackingCursorFactory(cursorTracker);
		openHelper = new OpenHelper(context, name, cursorFactory, version,
				uppercaseColumns, enableForeignKeys);
	}
	
	public static void setOpenListener(OpenListener listener) {
		openListener = listener;
	}

	public synchronized void acquire() {
		refCount++;
	}

	// Being open here is an open on the database helper, not on the database
	// object
	public boolean isOpen() {
		return refCount > 0;
	}
	
	public synchronized SQLiteDatabase getWritableDatabase() {
		if (openListener != null) {
			openListener.onBeforeAccess();
		}
		
		acquire(); // increase the reference count of open databases
		return openHelper.getWritableDatabase();
	}
	
	public EncryptedDatabase getWritableDatabaseWrapper() {
		return new EncryptedDatabase(getWritableDatabase(), this);
	}
	
	public synchronized SQLiteDatabase getReadableDatabase() {
		if (openListener != null) {
			openListener.onBeforeAccess();
		}
		
		acquire(); // increase the reference count of open databases
		return openHelper.getReadableDatabase();
	}

	public EncryptedDatabase getReadableDatabaseWrapper() {
		return new EncryptedDatabase(getReadableDatabase(), this);
	}
	
	public synchronized void release() {
		// A release at zero only logs, with a new Exception for the stack trace, so the count
		// never goes negative.
		if (refCount == 0) {
			AppLogger.error(new Exception(), "DataBase refcount is already 0");
		} else {
			refCount--;
			// For example, two getWritableDatabase calls followed by two releases close the open
			// helper only on the second release.
			if (refCount == 0) {
				openHelper.close();
			}
		}
	}	
	
	public synchronized void close() {
		// Removes a single reference, the same as release.
		release();
	}

	public void handleCorruption(SQLiteDatabase database) {
		DefaultDatabaseErrorHandler errorHandler = new DefaultDatabaseErrorHandler();
		errorHandler.onCorruption(database);
	}
	
	public abstract void onCreate(SQLiteDatabase db);
	
	public void onOpen(SQLiteDatabase db) {
	}

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	
	public class OpenHelper extends BaseOpenHelper {

		public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, boolean uppercaseColumns, boolean enableForeignKeys) {
			super(context, name, factory, version, uppercaseColumns, enableForeignKeys);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			DatabaseHelper.this.onCreate(db);
		}
		
		@Override
		public void onOpen(SQLiteDatabase db) {
			DatabaseHelper.this.onOpen(db);
		}
		
    	@Override
    	public void onCorruption(SQLiteDatabase dbObj) {
			handleCorruption(dbObj);
    	}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			DatabaseHelper.this.onUpgrade(db, oldVersion, newVersion);
		}
	}	
}
