/*
 * Wraps an open SQLiteDatabase for a DatabaseHelper. insert passes its values through
 * encryptValues, while delete and query go to the database unchanged, so decryption of read values
 * happens in TrackedCursor.getString.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;
import java.util.Set;

import org.sqlite.database.sqlite.SQLiteDatabase;

import app.crypto.AppCrypto;

/** Wraps a database and encrypts the helper's encrypted columns before inserting. */
public class EncryptedDatabase {
	public DatabaseHelper helper;
	public SQLiteDatabase database;
	
	public EncryptedDatabase(SQLiteDatabase database, DatabaseHelper helper) {
		this.database = database;
		this.helper = helper;
	}
	
	public int delete(String table, String whereClause, String[] whereArgs) {
		return database.delete(table, whereClause, whereArgs);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return database.insert(table, nullColumnHack, encryptValues(values));
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit) {
		return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}
	
	public ContentValues encryptValues(ContentValues plainValues) {
		// With no encrypted columns, the caller's values object is returned without copying.
		if (helper.encryptedColumns.isEmpty()) {
			return plainValues;
		}
		
		ContentValues encryptedValues = new ContentValues();
		Set<Map.Entry<String, Object>> valuesSet = plainValues.valueSet();
		
		// Each entry is rebuilt: null stays null, an encrypted column gets AppCrypto.encrypt of
		// its string form, and a byte[] outside the encrypted columns is kept as a blob.
		for (Map.Entry<String, Object> entry : valuesSet) {
			String key = entry.getKey();
			Object value = entry.getValue();
	
			String storedValue;
			if (value == null) {
				storedValue = null;
			} else if (helper.encryptedColumns.contains(key)) {
				// For example, Integer 5 in an encrypted column is encrypted as the text "5".
				storedValue = AppCrypto.getInstance().encrypt(value.toString());
			} else if (value instanceof byte[]) {
				encryptedValues.put(key, (byte[]) value);
				continue;
			} else {
				// Every other non-null value is stored as its string form, for example Integer 5 becomes
				// "5".
				storedValue = value.toString();
			}
			encryptedValues.put(key, storedValue);
		}
		return encryptedValues;
	}		
}
