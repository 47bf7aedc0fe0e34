package app.database;

/**
 * Called by CursorTracker in place of a release when its last tracked cursor closes.
 */
public interface IdleListener {
	/** Called when no database cursors are open */
	void onIdle();
}
