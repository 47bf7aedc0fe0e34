/*
 * Wraps each SQLiteCursor the database creates in a TrackedCursor and registers it with the
 * helper's tracker before returning it, so every open cursor holds one helper reference.
 */
package app.database;

import android.database.Cursor;

import org.sqlite.database.sqlite.SQLiteCursor;
import org.sqlite.database.sqlite.SQLiteCursorDriver;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteQuery;

public class TrackingCursorFactory implements SQLiteDatabase.CursorFactory {
	public CursorTracker tracker;
	
	public TrackingCursorFactory(CursorTracker tracker) {
		this.tracker = tracker;
	}

	@Override
	public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
		TrackedCursor tracked = new TrackedCursor(new SQLiteCursor(db, driver, editTable, query), tracker);
		tracker.registerCursor(tracked);
		return tracked;
	}
}
