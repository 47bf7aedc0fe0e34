/*
 * Stand-in for the SQLite Android bindings (org.sqlite.database, from sqlite.org; no registry serves
 * them): the members the app calls, handing on to the platform's android.database.sqlite.
 */
package org.sqlite.database.sqlite;

import java.io.Closeable;

/** An object that can be closed: here, a database. */
public abstract class SQLiteClosable implements Closeable {
    @Override
    public abstract void close();
}
