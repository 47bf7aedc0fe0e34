/*
 * Stand-in for the SQLite Android bindings (org.sqlite.database, from sqlite.org; no registry serves
 * them): the members the app calls, handing on to the platform's android.database.sqlite.
 */
package org.sqlite.database;

import org.sqlite.database.sqlite.SQLiteDatabase;

/** Told when a database is found corrupt. */
public interface DatabaseErrorHandler {
    void onCorruption(SQLiteDatabase dbObj);
}
