package com.zalrenex.maas360.android.dlpsdk.encrypt.database;

import android.content.Context;

import com.zalrenex.maas360.android.dlpsdk.encrypt.SDKKeyManager;

import app.sqlcipher.SqlCipherHelper;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Open helper for encrypted databases. By default the constructors inject
 * SDKKeyManager.getInstance().getEncryptionKey() as the password
 * 
 */
public abstract class MaaS360SQLiteOpenHelper extends SqlCipherHelper {

    public final String mPassword;
    /**
     * Static, so once any helper has loaded the SQLCipher libraries, later helpers in the same
     * process skip loadLibs.
     */
    public static boolean hasLoadedSqlCipherLibraries = false;

    /**
     * Constructor that loads SQLCipher and uses the SDK encryption key as the
     * password
     */
    public MaaS360SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
            int version) throws IllegalStateException {
        // The key is read once, here. This throws IllegalStateException if the SDK is not
        // activated or the key is empty. A key set later does not reach this helper.
        this(context, name, factory, version, SDKKeyManager.getInstance()
                .getEncryptionKey());
    }

    /**
     * Constructor that loads SQLCipher and uses the given password
     */
    public MaaS360SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
            int version, String password) {
        super(context, name, factory, version);
        if (!hasLoadedSqlCipherLibraries) {
            // Libraries are loaded before the version check, so a helper rejected for its version
            // has still loaded them.
            SQLiteDatabase.loadLibs(context);
            hasLoadedSqlCipherLibraries = true;
        }
        if (version < 1) {
            throw new IllegalArgumentException("Version must be >= 1, was "
                    + version);
        }
        // Every readable or writable open below uses this stored password.
        mPassword = password;
    }

    /**
     * Overriding getReadableDatabase by passing in the encryption key as the
     * password.
     */
    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        // Delegates to the password overload, so callers never pass the key themselves.
        return getReadableDatabase(mPassword);
    }

    /**
     * Overriding getWritableDatabase by passing in the encryption key as the
     * password.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        return getWritableDatabase(mPassword);
    }

    @Override
    public abstract void onCreate(SQLiteDatabase db);

    @Override
    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion,
            int newVersion);

}
