/*
 * Presents a SQLiteCursor as an Android Cursor, reports its closing to the CursorTracker and
 * decrypts strings read from the helper's encrypted columns. TrackingCursorFactory builds and
 * registers each instance, so the tracker holds one helper reference per open cursor until close.
 * Most other methods forward to the wrapped cursor unchanged; only getString decrypts.
 */
package app.database;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import com.pelrara.android.common.storage.crypto.MissingSecretException;

import app.crypto.AppCrypto;

import java.lang.reflect.Method;

import org.sqlite.database.sqlite.SQLiteCursor;

public class TrackedCursor implements Cursor {
	public SQLiteCursor cursor;
	/**
	 * Its helper supplies the encryptedColumns checked in getString.
	 */
	public CursorTracker tracker;
	
	public TrackedCursor(SQLiteCursor cursor, CursorTracker tracker) {
		this.cursor = cursor;
		this.tracker = tracker;
	}
	
	@Override
	public void close() {
		// The wrapped cursor is closed before unregistering. A second close finds the cursor
		// already removed, so the tracker only logs.
		cursor.close();
		tracker.unregisterCursor(this);
	}

	@Override
	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
		// Copies the stored text as is; encrypted columns are not decrypted here.
		cursor.copyStringToBuffer(columnIndex, buffer);
	}

	@Override
	public void deactivate() {
		// Deactivating does not unregister, so the tracker counts the cursor as open until close.
		cursor.deactivate();
	}

	@Override
	public byte[] getBlob(int columnIndex) {
		// Blobs are returned as stored, without decryption.
		return cursor.getBlob(columnIndex);
	}

	@Override
	public int getColumnCount() {
		return cursor.getColumnCount();
	}

	@Override
	public int getColumnIndex(String columnName) {
		return cursor.getColumnIndex(columnName);
	}

	@Override
	public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
		return cursor.getColumnIndexOrThrow(columnName);
	}

	@Override
	public String getColumnName(int columnIndex) {
		return cursor.getColumnName(columnIndex);
	}

	@Override
	public String[] getColumnNames() {
		return cursor.getColumnNames();
	}

	@Override
	public int getCount() {
		return cursor.getCount();
	}

	@Override
	public double getDouble(int columnIndex) {
		return cursor.getDouble(columnIndex);
	}

	@Override
	public Bundle getExtras() {
		return cursor.getExtras();
	}

	@Override
	public float getFloat(int columnIndex) {
		return cursor.getFloat(columnIndex);
	}

	@Override
	public int getInt(int columnIndex) {
		return cursor.getInt(columnIndex);
	}

	@Override
	public long getLong(int columnIndex) {
		return cursor.getLong(columnIndex);
	}

	@Override
	public Uri getNotificationUri() {
		return null;
	}

	@Override
	public int getPosition() {
		return cursor.getPosition();
	}

	@Override
	public short getShort(int columnIndex) {
		return cursor.getShort(columnIndex);
	}

	@Override
	public String getString(int columnIndex) {
		// The column name, not the index, decides decryption, so each call looks the name up. A
		// MissingSecretException becomes null, which callers cannot tell apart from a SQL NULL.
		String result = cursor.getString(columnIndex);
		String columnName = cursor.getColumnName(columnIndex);
		if (tracker.helper.encryptedColumns.contains(columnName)) {
			try {
				return AppCrypto.getInstance().decrypt(result, false);
			} catch (MissingSecretException e) {
				return null;
			}
		} else {
			return result;
		}
	}

	@Override
	public int getType(int columnIndex) { 
	    return 0;
	}

	@Override
	public boolean getWantsAllOnMoveCalls() {
		return cursor.getWantsAllOnMoveCalls();
	}

	@Override
	public boolean isAfterLast() {
		return cursor.isAfterLast();
	}

	@Override
	public boolean isBeforeFirst() {
		return cursor.isBeforeFirst();
	}

	@Override
	public boolean isClosed() {
		return cursor.isClosed();
	}

	@Override
	public boolean isFirst() {
		return cursor.isFirst();
	}

	@Override
	public boolean isLast() {
		return cursor.isLast();
	}

	@Override
	public boolean isNull(int columnIndex) {
		return cursor.isNull(columnIndex);
	}

	@Override
	public boolean move(int offset) {
		return cursor.move(offset);
	}

	@Override
	public boolean moveToFirst() {
		return cursor.moveToFirst();
	}

	@Override
	public boolean moveToLast() {
		return cursor.moveToLast();
	}

	@Override
	public boolean moveToNext() {
		return cursor.moveToNext();
	}

	@Override
	public boolean moveToPosition(int position) {
		return cursor.moveToPosition(position);
	}

	@Override
	public boolean moveToPrevious() {
		return cursor.moveToPrevious();
	}

	@Override
	public void registerContentObserver(ContentObserver observer) {
		cursor.registerContentObserver(observer);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		cursor.registerDataSetObserver(observer);		
	}

	@Override
	public boolean requery() {
		return cursor.requery();
	}

	@Override
	public Bundle respond(Bundle extras) {
		return cursor.respond(extras);
	}

	/** Forwards to the wrapped cursor's setExtras through reflection, if it has one */
	@Override
	public void setExtras(Bundle extras) {
		try {
			// getMethod finds only public methods. A missing method or a failing call is
			// swallowed, which leaves setExtras without effect.
			Method m = cursor.getClass().getMethod("setExtras", Bundle.class);
			m.invoke(cursor, extras);
		} catch (Exception e) {
			// not supported by the wrapped cursor
		}
	}
	
	@Override
	public void setNotificationUri(ContentResolver cr, Uri uri) {
		cursor.setNotificationUri(cr, uri);
	}

	@Override
	public void unregisterContentObserver(ContentObserver observer) {
		cursor.unregisterContentObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		cursor.unregisterDataSetObserver(observer);		
	}
}
