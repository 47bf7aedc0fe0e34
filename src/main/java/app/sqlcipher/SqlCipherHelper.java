/*
 * Opens databases through SQLCipher with a hook that sets key options and, once for each database
 * name, runs the library's format migration. Which databases are done is tracked in a static map
 * that is mirrored in SharedPreferences. The constructor loads that map, and the check and mark
 * methods then read and update it. upgradeDatabase takes a separate path: it exports a database
 * file into an encrypted copy, then runs onCreate or onUpgrade to bring it to the helper's
 * version.
 */
package app.sqlcipher;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import app.logging.AppLogger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public abstract class SqlCipherHelper extends SQLiteOpenHelper {

    public static final String TAG = "a";
    public static final String PREFS_4X = "SQLCipher4X";
    /**
     * Maps a database name to its upgraded flag; loaded once from the PREFS_4X preferences and
     * updated together with them.
     */
    public static HashMap<String, Boolean> sSqlCipherUpgradeMap;
    public final Context mContext;
    public final SQLiteDatabase.CursorFactory mFactory;
    public final String mName;
    public final int mNewVersion;

    public abstract SQLiteDatabase getReadableDatabase();

    public abstract SQLiteDatabase getWritableDatabase();

    public SqlCipherHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                           int version) {
        // The hook is passed to the superclass, so every open of this database runs preKey and
        // postKey.
        super(context, name, factory, version, new SqlCipherHook(context, name));
        mName = name;
        mContext = context;
        mFactory = factory;
        mNewVersion = version;
        initSqlCipherUpgradeStateMap(context);
    }

    /**
     * Loads only on the first call in a process; later helpers reuse the loaded map. Each value is
     * cast to Boolean, so the preferences file must hold only boolean entries.
     */
    public static synchronized void initSqlCipherUpgradeStateMap(Context context) {
        if (sSqlCipherUpgradeMap == null) {
            sSqlCipherUpgradeMap = new HashMap<>();
            Map<String, ?> m = context.getSharedPreferences(PREFS_4X, Context.MODE_PRIVATE)
                    .getAll();
            for (String key : m.keySet()) {
                sSqlCipherUpgradeMap.put(key, (Boolean) m.get(key));
            }
        }
    }

    private void logTiming(String message, long startTime) {
        long diff = System.currentTimeMillis() - startTime;
        AppLogger.logInfo(TAG, "Timing: " + message + " took " + diff + "ms");
    }

    public static synchronized void setUpgradedToSqlCipher(Context context, String dbName) {
        SharedPreferences.Editor editor =
                context.getSharedPreferences(PREFS_4X, Context.MODE_PRIVATE).edit();
        // commit writes the flag synchronously, before the in-memory map is updated.
        editor.putBoolean(dbName, true).commit();
        sSqlCipherUpgradeMap.put(dbName, true);
    }

    /**
     * A stored true is returned at once. Otherwise, a database with no file yet is marked
     * upgraded, since there is nothing to migrate. An existing unmarked file returns false, so
     * postKey migrates it.
     */
    public static synchronized boolean checkIfSQLCipherUpgraded(Context context, String dbName) {
        Boolean upgraded = sSqlCipherUpgradeMap.get(dbName);
        if (upgraded == null || upgraded.equals(false)) {
            File dbFile = context.getDatabasePath(dbName);
            if (!dbFile.exists()) {
                AppLogger.logInfo(TAG, "DB doesn't exist so marking as already upgraded: ", dbName);
                setUpgradedToSqlCipher(context, dbName);
                upgraded = true;
            } else {
                upgraded = false;
            }
        }
        return upgraded;
    }

    /**
     * Exports the plain database into an encrypted copy that replaces the original file.
     *
     * @return the version of the plain database, or -1 on failure
     */
    public int checkIfUpgradeOfDbRequired(String path, String password, File file) {
        int toReturn = -1;
        File encryptedTempFile = null;
        SQLiteDatabase plainDb = null;
        try {
            // The temp file is created in the target's own directory, so the later rename stays
            // within one directory.
            encryptedTempFile = File.createTempFile("encrypted", ".db", file.getParentFile());

            plainDb = SQLiteDatabase.openOrCreateDatabase(path, "", null);
            // The stored version is read before the export, because it becomes the return value.
            int plainVersion = plainDb.getVersion();
            // single quotes are doubled so the key stays one SQL string literal
            plainDb.rawExecSQL(String.format("ATTACH DATABASE '%s' as encrypted KEY '%s'", encryptedTempFile.getAbsolutePath(), String.valueOf(password).replace("'", "''")));
            // sqlcipher_export copies the schema and data of the main database into the attached
            // encrypted one.
            plainDb.rawExecSQL("SELECT sqlcipher_export('encrypted')");
            plainDb.rawExecSQL("DETACH DATABASE encrypted");
            plainDb.close();
            // toReturn is set only after the export and close have finished, so the finally block
            // deletes the temp file on every earlier failure.
            toReturn = plainVersion;

            // The original file is deleted and the encrypted copy is renamed onto its path.
            file.delete();
            encryptedTempFile.renameTo(file);
        } catch (Exception e) {
            AppLogger.logDebug(TAG, e, "Error in migration DB to sqlcipher");
        } finally {
            if (plainDb != null && plainDb.isOpen()) {
                plainDb.close();
            }
            if (toReturn < 0 && encryptedTempFile != null) {
                encryptedTempFile.delete();
            }
        }
        return toReturn;
    }

    @Override
    public String getDatabaseName() {
        return mName;
    }


    /**
     * Converts the file, opens it with password, and brings its version to mNewVersion. Version 0
     * builds the schema through onCreate; any other differing value goes through onUpgrade. For
     * example, a file at version 3 with mNewVersion 5 runs onUpgrade(db, 3, 5) and then sets
     * version 5. When the versions already match, no callback runs.
     */
    public synchronized void upgradeDatabase(final String password) {
        SQLiteDatabase db = null;
        try {
            final String dbPath = mContext.getDatabasePath(mName).getPath();
            File file = new File(dbPath);
            final long timeToMigrate = System.currentTimeMillis();
            int version = checkIfUpgradeOfDbRequired(dbPath, password, file);

            if (version >= 0) {
                db = SQLiteDatabase.openOrCreateDatabase(dbPath, password, mFactory);
            }

            if (version != mNewVersion) {
                // The transaction commits the schema change and the new version together; if a
                // callback throws, endTransaction rolls back without setVersion taking effect, and
                // the outer catch logs the error.
                db.beginTransaction();
                try {
                    if (version == 0) {
                        onCreate(db);
                    } else {
                        onUpgrade(db, version, mNewVersion);
                    }
                    db.setVersion(mNewVersion);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            logTiming("Upgrading to SQL Cipher ", timeToMigrate);
        } catch (Exception e) {
            AppLogger.logError(TAG, "Exception while upgrading Db using sql cipher" + e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Links each open of the named database to the static upgrade state kept by SqlCipherHelper.
     */
    public static class SqlCipherHook implements SQLiteDatabaseHook {

        public final Context context;
        public final String name;

        public SqlCipherHook(Context context, String name) {
            this.context = context;
            this.name = name;
        }

        @Override
        public void preKey(SQLiteDatabase database) {
            database.rawExecSQL("PRAGMA cipher_default_kdf_iter = '4000';");
            database.rawExecSQL("PRAGMA cipher_memory_security = OFF;");
        }

        @Override
        public void postKey(SQLiteDatabase database) {
            // Runs cipher_migrate only for databases not yet marked. A returned row counts as
            // success and marks the name. An exception or an empty result leaves the name
            // unmarked, so the next open tries again.
            boolean upgraded = SqlCipherHelper.checkIfSQLCipherUpgraded(context, name);
            if (!upgraded) {
                AppLogger.logInfo(TAG, "postKey performing SQLCipher upgrade for db=", name);
                Cursor c = null;
                try {
                    c = database.rawQuery("PRAGMA cipher_migrate;", null);
                    if (c.moveToFirst()) {
                        String result = c.getString(0);
                        upgraded = true;
                        AppLogger.logDebug(TAG, "DB upgrade result = " + result + " for db = " + name);
                    }
                } catch (Exception ex) {
                    AppLogger.logError(TAG, "Exception running upgrade on " + name);
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }

                if (upgraded) {
                    SqlCipherHelper.setUpgradedToSqlCipher(context, name);
                }
            }
        }
    }
}
