/*
 * Stand-in for the SQLite Android bindings (org.sqlite.database, from sqlite.org; no registry serves
 * them): the members the app calls, handing on to the platform's android.database.sqlite.
 */
package org.sqlite.database;

import org.sqlite.database.sqlite.SQLiteDatabase;

/** Deletes a corrupt database file, as the platform's handler does. */
public final class DefaultDatabaseErrorHandler implements DatabaseErrorHandler {
    @Override
    public void onCorruption(SQLiteDatabase dbObj) {
        new android.database.DefaultDatabaseErrorHandler().onCorruption(dbObj.database);
    }
}
