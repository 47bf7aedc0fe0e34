package app.device;

import android.content.Context;
import android.content.SharedPreferences;

import app.common.AppUtils;
import app.log.AppLogger;
import app.crypto.EncryptionKeys;
import app.database.DebugFlags;
import app.database.OpenListener;
import app.util.secure.EncryptedSharedPreferences;

import com.ibm.android.sametime.SametimeApplication;
import com.pelrara.android.common.storage.SQLiteEncryption;

import java.io.File;
import java.io.FilenameFilter;

import org.sqlite.database.sqlite.SQLiteClosable;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteException;
import org.sqlite.database.sqlite.SQLiteOpenHelper;

/**
 * The Class DatabaseEncryptor.
 * Manages the migration and encryption of all databases
 * for encrypting the database contents.
 */
public class DatabaseEncryptor implements OpenListener {
    private static final String BLACKLISTED = "BLACKLISTED";
    private static final String ARE_ENCRYPTED = "ARE_ENCRYPTED";
    private static final String FAKE_KEY = "fakeKey";
    private static final String FAKE_DB = "fakeDb";

    private static final int STATE_NONE = 0;
    private static final int STATE_ALREADY_ENCRYPTED = 1;
    private static final int STATE_MIGRATED = 2;
    private static final int STATE_BLACKLISTED = 3;

    public Context context;
    public SharedPreferences prefs;
    public int state;

    /**
     * This is static, so only the first onBeforeAccess in the process sets up the key and
     * migrates. Later instances keep STATE_NONE and log nothing.
     */
    public static boolean migrationStarted;

    public boolean databaseKeyed = false;

    /**
     * Instantiates a new DatabaseEncryptor.
     * 
     * @param context the context
     */
    public DatabaseEncryptor(Context context) {
        this.context = context;
        this.prefs = EncryptedSharedPreferences.getInstance(context);
        this.state = STATE_NONE;

        // Check if this device is blacklisted
        checkBlacklist();
        // Only if we are not black listed, can we make the
        // fakeDb and we practice deleting it.
        if (!isBlacklisted()) {
            // The model check runs first. The trial here can also mark the device blacklisted when
            // encryption fails.
            cleanupFakeDb();
        }
    }

    /**
     * On the first call, sets up the database key and migrates
     * existing databases if they are not encrypted yet.
     * 
     * {@inheritDoc}
     */
    @Override
    public synchronized void onBeforeAccess() {
        if (!migrationStarted) {
            // The flag is set before any work, so if migration throws, it is not retried within
            // this process.
            migrationStarted = true;

            if (isBlacklisted()) {
                state = STATE_BLACKLISTED;
            } else {
                // The key must be in place before encryptFiles opens existing databases.
                encryptWithKey();

                if (prefs.contains(ARE_ENCRYPTED)) {
                    // No migration needed
                    state = STATE_ALREADY_ENCRYPTED;
                } else {
                    state = STATE_MIGRATED;
                    String pathToFiles = getDatabaseDir().toString();
                    String[] dbFiles = listDatabaseFiles();
                    if (dbFiles.length == 0) {
                        AppLogger.fine("No databases located that need migration");
                    } else {
                        encryptFiles(pathToFiles, dbFiles, false);
                    }

                    // The marker is written only after every file opened without an
                    // SQLiteException. If an exception propagates, the marker stays unset and
                    // migration runs again in a later process.
                    prefs.edit().putString(ARE_ENCRYPTED, ARE_ENCRYPTED).commit();
                }
            }
        }

        // Log the result of encrypting.
        if (state != STATE_NONE) {
            // logEncryptionResult() resets state to STATE_NONE, so each result is logged once.
            logEncryptionResult();
        }
    }

    /**
     * Record that this device is blacklisted.
     */
    public void markBlacklisted() {
        prefs.edit().putString(BLACKLISTED, BLACKLISTED).commit();
        DebugFlags.enabled = true;
    }

    /**
     * Marks this device as blacklisted when it is one of the checked device models.
     */
    public void checkBlacklist() {
        if (AppUtils.isSamsungSghI747() || AppUtils.isGtP3113()) {
            markBlacklisted();
        }
    }

    /**
     * Makes sure we have a password for all future DB opens.
     */
    public void encryptWithKey() {
        SQLiteEncryption.verifyKey(context, EncryptionKeys.getSecret(), databaseKeyed);
    }

    /**
     * Retrieves a list of database files on the file system.
     *
     * @return an array of existing database file names, without journal files.
     */
    public String[] listDatabaseFiles() {
        String[] dbFileNames = null;
        if (context != null) {
            dbFileNames = getDatabaseDir().list(new FilenameFilter() {
                /**
                 * Returns true if the name passed in is not the name of
                 * a journal file, false otherwise.
                 *
                 * @param dir the directory to use for this filename filter.
                 * @param name the file name to test.
                 * @return true if name is not a journal file name.
                 *
                 * {@inheritDoc}
                 */
                public boolean accept(File dir, String name) {
                    final String journal = "-journal";
                    // Only "-journal" files are skipped, e.g. "x.db-journal". Other companion
                    // files are still returned.
                    return !name.endsWith(journal);
                }
            });
        }

        if (dbFileNames == null) {
            // File.list gives null when the directory is missing or unreadable, and the directory
            // is not read when context is null. Callers always get an array, possibly empty.
            dbFileNames = new String[0];
        }

        return dbFileNames;
    }

    /**
     * Gets the database dir.
     * 
     * @return the database dir
     */
    public File getDatabaseDir() {
        // FAKE_DB only provides a path whose parent is the database directory. The file itself
        // need not exist.
        final File file = context.getDatabasePath(FAKE_DB);
        return file != null ? file.getParentFile() : null;
    }

    /**
     * Checks if is blacklisted.
     * 
     * @return true, if is blacklisted
     */
    public boolean isBlacklisted() {
        return prefs.contains(BLACKLISTED);
    }

    /**
     * Tries to create an encrypted fake db, marks the device as blacklisted
     * if that fails, and deletes the fake db afterwards.
     */
    public final void cleanupFakeDb() {
        SQLiteEncryption.verifyPassword(context, FAKE_KEY, databaseKeyed);
        try {
            // With the open-helper flag set, the file is created at getDbPath() + FAKE_DB and
            // "fakePath" is not used.
            encryptFiles("fakePath", new String[] {FAKE_DB}, true);
        } catch (SQLiteException e) {
            // Only an SQLiteException marks the device blacklisted. Other exceptions leave the
            // constructor after the finally block runs.
            markBlacklisted();
        } finally {
            // The trial file is deleted whether or not creation worked. Because the path is joined
            // without a separator, getDbPath() must end with one.
            File dbCheck = new File(SametimeApplication.getDbPath() + FAKE_DB);
            if (dbCheck.exists()) {
                SQLiteDatabase.deleteDatabase(dbCheck);
            }
        }
    }

    /**
     * Log encryption result.
     */
    public final void logEncryptionResult() {
        if (!AppLogger.isInitialized()) {
            AppLogger.fine("DB encrypted");
        } else {
            switch (state) {
                case STATE_MIGRATED:
                    AppLogger.fine("DB encryption completed");
                    break;
                case STATE_BLACKLISTED:
                    AppLogger.warning("DB unable to encrypt.");
                    break;
                default:
                    break;
            }
        }
        state = STATE_NONE;
    }

    /**
     * Migrates the database files from unencrypted to encrypted.
     *
     * @param pathToFiles the path to databases.
     * @param files the database files to be encrypted.
     * @param useSQLiteOpenHelper true to open the files through a SQLiteOpenHelper.
     */
    public void encryptFiles(String pathToFiles, String[] files, boolean useSQLiteOpenHelper) {
        SQLiteClosable mDatabase = null;

        try {
            for (String eachFile : files) {
                AppLogger.fine("Opening %s db for initial database encryption", eachFile);

                if (useSQLiteOpenHelper) {
                    // Version 1 with empty callbacks means opening only creates the file and never
                    // builds a schema.
                    mDatabase = new SQLiteOpenHelper(context, SametimeApplication.getDbPath() + eachFile, null, 1) {
                        public void onCreate(SQLiteDatabase db) {
                        }

                        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                        }

                    }.getWritableDatabase();
                } else {
                    mDatabase = SQLiteDatabase.openDatabase(pathToFiles + File.separator + eachFile,
                        null, SQLiteDatabase.OPEN_READONLY);
                }
                mDatabase.close();
            }
        } catch (SQLiteException e) {
            AppLogger.fine(e, "Received a SQLiteException while enabling database encryption");
            // The exception is rethrown after logging, so cleanupFakeDb can catch it and blacklist
            // the device.
            throw e;
        } finally {
            if (mDatabase != null) {
                mDatabase.close();
            }
        }
    }
}
