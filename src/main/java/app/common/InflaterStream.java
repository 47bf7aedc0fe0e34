package app.common;

import android.content.SharedPreferences;

import app.log.AppLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Inflating stream that turns off compression for a while when the compressed data from the
 * server can't be read.
 */
public class InflaterStream extends InflaterInputStream {
    /**
     * Must be non-null whenever a read can fail, because the failure path edits it before
     * rethrowing.
     */
    public SharedPreferences preferences;

    public InflaterStream(SharedPreferences preferences, InputStream in) {
        super(in);
        this.preferences = preferences;
    }

    @Override
    public void close() throws IOException {
        AppLogger.traceEntry();
        super.close();
        AppLogger.traceExit();
    }

    @Override
    public int read() throws IOException {
        try {
            return super.read();
        } catch (IOException e) {
            // assume something may be wrong with compression right now,
            // so disable it for a while.
            AppLogger.fine("Corrupted or Invalid Compressed Data from the server.  Turning off compression for a while.");
            // commit() writes synchronously before the original exception is rethrown, so the
            // stored value is in place even if the caller abandons the stream.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("com.pelrara.android.common.HttpClient.use.compression", 9);
            editor.commit();
            throw e;
        }
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        try {
            return super.read(buffer, byteOffset, byteCount);
        } catch (IOException e) {
            AppLogger.fine("Corrupted or Invalid Compressed Data from the server.  Turning off compression for a while.");
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("com.pelrara.android.common.HttpClient.use.compression", 9);
            editor.commit();
            throw e;
        }
    }

}
