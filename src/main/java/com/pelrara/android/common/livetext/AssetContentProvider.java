package com.pelrara.android.common.livetext;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A simple class to centrally provide files that are packaged as assets.
 * <p>
 * The path of the requested URI names a file in the application's asset
 * directory; paths beginning with "res/" are treated as resources. If a
 * file is not found, a {@link FileNotFoundException} will be thrown.
 */
public class AssetContentProvider extends ContentProvider {

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		try {
			AssetManager assets = getContext().getAssets();
			String path = uri.getPath().substring(1);
			if (!staysInsideBase(path)) {
				throw new FileNotFoundException();
			}
			if (path.startsWith("res/")) {
				return assets.openNonAssetFd(path);
			}
			else {
				return assets.openFd(path);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			throw new FileNotFoundException();
		}
	}

	private static boolean staysInsideBase(String path) {
		for (String segment : path.split("/")) {
			if ("..".equals(segment) || ".".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean onCreate() {
		return true;
	}
	
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

}
