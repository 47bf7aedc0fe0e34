/*
 * Stand-in for the SQLite Android bindings (org.sqlite.database, from sqlite.org; no registry serves
 * them): the members the app calls, handing on to the platform's android.database.sqlite.
 */
package org.sqlite.database.sqlite;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.File;

/** A database, handing each call on to a platform database. */
public final class SQLiteDatabase extends SQLiteClosable {
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;
    public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;

    /** Makes the cursors of a database's queries. */
    public interface CursorFactory {
        Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query);
    }

    /**
     * The real bindings have no such public field: it is the platform database that every call
     * here goes to, and DefaultDatabaseErrorHandler reads it.
     */
    public final android.database.sqlite.SQLiteDatabase database;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /** The platform factory that hands each query's cursor to the app's factory. */
    static android.database.sqlite.SQLiteDatabase.CursorFactory adapt(final CursorFactory factory) {
        if (factory == null) {
            return null;
        }
        return new android.database.sqlite.SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(android.database.sqlite.SQLiteDatabase db, android.database.sqlite.SQLiteCursorDriver driver,
                    String editTable, android.database.sqlite.SQLiteQuery query) {
                // Each cursor gets a fresh wrapper around the platform database, so the database
                // the factory sees is never the object the app opened, unlike the bindings, which
                // pass that database itself.
                return factory.newCursor(new SQLiteDatabase(db), new SQLiteCursorDriver(driver), editTable, new SQLiteQuery(query));
            }
        };
    }

    /** An in-memory database. */
    public static SQLiteDatabase create(CursorFactory factory) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.create(adapt(factory)));
    }

    public static SQLiteDatabase openDatabase(String path, CursorFactory factory, int flags) {
        try {
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, adapt(factory), flags));
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.from(e);
        }
    }

    public static boolean deleteDatabase(File file) {
        return android.database.sqlite.SQLiteDatabase.deleteDatabase(file);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return database.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return database.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy) {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy, String limit) {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    public int getVersion() {
        return database.getVersion();
    }

    public String getPath() {
        return database.getPath();
    }

    public boolean isOpen() {
        return database.isOpen();
    }

    public void setForeignKeyConstraintsEnabled(boolean enable) {
        database.setForeignKeyConstraintsEnabled(enable);
    }

    @Override
    public void close() {
        database.close();
    }
}
