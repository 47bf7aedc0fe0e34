/*
 * Tracks the cursors open on one DatabaseHelper. Registering a new cursor acquires a helper
 * reference. Unregistering releases one, or, when the set empties and an idle listener is set,
 * calls that listener instead.
 */
package app.database;

import app.log.AppLogger;

import java.util.HashSet;
import java.util.Set;

public class CursorTracker {		
	public Set cursors = new HashSet();
	public DatabaseHelper helper;
	public IdleListener idleListener;

	public synchronized void registerCursor(TrackedCursor cursor) {
		if (cursor == null || cursors.contains(cursor)) {
			return;
		} else {
			cursors.add(cursor);
			helper.acquire();
		}
	}
	
	public synchronized void unregisterCursor(TrackedCursor cursor) {
		if (cursors.remove(cursor)) {
			if (idleListener != null && cursors.isEmpty()) {
				idleListener.onIdle();
			} else {
				helper.release();
			}
		} else {
			AppLogger.fine("*******Attempt to release unmanaged cursor**********");
		}
	}
	
	public void setHelper(DatabaseHelper helper) {
		this.helper = helper;
	}
}
