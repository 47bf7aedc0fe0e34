package com.pelrara.android.common.storage;

import android.content.Context;

import java.security.MessageDigest;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Encryption of the SQLite database
 */
public class SQLiteEncryption 
{
	static
	{
		// open and close an in-memory database so the SQLite native
		// library is loaded before sqlencrypt
		SQLiteDatabase.create(null).close();
		// The static block runs once, on first use of this class. A load failure surfaces at that
		// first use.
		System.loadLibrary("sqlencrypt");
	}
	    
    /**
     * Static synchronized, so calls into the native check are serialized on the class lock.
     */
    public static synchronized native boolean a(String packageName, byte[] key, boolean encrypt);
    
    public static boolean verifyKey(Context context, byte[] key, boolean encrypt)
    {
    	return a(context.getPackageName(), key, encrypt);
    }
    
    public static byte[] hashPassword(String password)
    {
    	// A null password is not hashed. It becomes a null key.
    	if (password == null) return null;
    	try
    	{
	    	// The key is always 32 bytes, for example "abc" gives 3 UTF-8 bytes in and a 32-byte
	    	// digest out.
	    	return MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
    	}
    	catch (Exception e)
    	{
    		// SHA-256 and UTF-8 are required on every Java platform, so this only wraps checked
    		// exceptions.
    		throw new RuntimeException(e);
    	}
    }
    
    /**
     * A wrapper around verifyKey that takes a password instead of a byte[],
     * does necessary hashing, and catches any Exceptions thrown by the
     * verifyKey method
     * @param context App Context
     * @param password Plain text password to check
     * @param encrypt Flag passed through to the native check
     * @return True if password verification succeeded, false if verification failed or an exception occurred
     */
    public static boolean verifyPassword(Context context, String password, boolean encrypt)
    {
    	try {
			return verifyKey(context, hashPassword(password), encrypt);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
    }

}
