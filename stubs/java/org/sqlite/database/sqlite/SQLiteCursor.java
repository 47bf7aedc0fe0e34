/*
 * Stand-in for the SQLite Android bindings (org.sqlite.database, from sqlite.org; no registry serves
 * them): the members the app calls, handing on to the platform's android.database.sqlite.
 */
package org.sqlite.database.sqlite;

/** The cursor over a query's rows. */
public class SQLiteCursor extends android.database.sqlite.SQLiteCursor {
    public SQLiteCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
        super(driver.driver, editTable, query.query);
    }
}
