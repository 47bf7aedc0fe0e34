package app.database;

/**
 * Set through DatabaseHelper.setOpenListener. It is called on every readable or writable database
 * request.
 */
public interface OpenListener {
	/** Called before the database is accessed */
	void onBeforeAccess();
}
