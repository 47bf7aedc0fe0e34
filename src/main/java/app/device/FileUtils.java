/*
 * Static file helpers built around one application Context that init must store first; until then
 * the cache lookups return null. Whether a file is encrypted is decided only by a ".enc" name
 * suffix: openForRead and openForWrite wrap the buffered file streams in decrypting or encrypting
 * streams from AppCrypto, and copyFile and moveFile pass data through them, so copying between an
 * ".enc" name and a plain name converts the content. The cache directory is a "cache" folder
 * inside the app's external cache dir, created on demand. Further helpers delete trees, guess MIME
 * types and resolve names and paths from content URIs.
 */
package app.device;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.loader.content.CursorLoader;

import app.crypto.AppCrypto;
import app.log.AppLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Collects small functions for file handling.
 */

public final class FileUtils {

    /**
     * Set by init and read by the cache and database lookups; stays null until init runs.
     */
    public static Context appContext;

    public static void init(Context context) {
        // Stored before getCacheDir, which needs the context to find the external cache dir.
        appContext = context;
        final File cacheDir = getCacheDir();
        if (cacheDir != null) {
            // Runs only when the cache dir exists, so the moved photos have a target; the moving
            // happens on a background thread so init returns at once.
            final File sametimeDir = new File(Environment.getExternalStorageDirectory(), "Sametime");
            if (sametimeDir.exists()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Scans each subfolder named "cache" for files named p_*.jpg; any
                            // exception, including one from a null folder listing, ends the scan,
                            // but the whole folder is deleted afterwards either way.
                            for (File dir : sametimeDir.listFiles()) {
                                if (dir.isDirectory() && dir.getName().equals("cache")) {
                                    for (File file : dir.listFiles()) {
                                        String name = file.getName();
                                        if (name.startsWith("p_") && name.endsWith(".jpg")) {
                                            // move the photo into the cache dir as an encrypted file
                                            AppLogger.fine("moving %s to %s", file, cacheDir);
                                            // The ".enc" suffix makes openForWrite encrypt the
                                            // copy, so "p_1.jpg" becomes an encrypted
                                            // "p_1.jpg.enc".
                                            moveFile(file, new File(cacheDir, name + ".enc"));
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            AppLogger.fine("Failed to move send/received photos due to " + e);
                        }
                        AppLogger.fine("deleting %s", sametimeDir);
                        deleteRecursively(sametimeDir);
                    }
                }, "Cache file mover").start();
            }

            // Runs on the calling thread right after the mover thread starts, and only when the
            // cache dir is available.
            BitmapUtils.deleteSnapshots();
        }
    }

    /**
     * returns the cache dir path, or null if external storage is not available.
     */
    public static String getCacheDirPath() {
        File dir = getCacheDir();
        return (dir != null) ? dir.getAbsolutePath() : null;
    }

    /**
     * returns the cache dir, or null if it doesn't exist.
     * If external storage is not available, we return null.
     */
    public static File getCacheDir() {
        File cacheDir = findExternalCacheDir();
        if (cacheDir != null) {
            // The app's external cache dir D yields D/cache, created if absent; if it can't be
            // created the method returns null.
            cacheDir = new File(cacheDir, "cache");
            if (ensureDir(cacheDir)) {
                return cacheDir;
            }
        }
        return null;
    }

    public static File findExternalCacheDir() {
        // external may not be available due to unmounted or no external card
        // nor emulated
        if (appContext == null || !Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return null;
        }
        File dir = appContext.getExternalCacheDir();
        // getExternalCacheDir can return null, and ensureDir then returns false, so the result is
        // null as well.
        return ensureDir(dir) ? dir : null;
    }

    public static File getCacheFile(String name) {
        File dir = getCacheDir();
        // Only builds the File object; the file itself is not created.
        return (dir != null) ? new File(dir, name) : null;
    }

    /**
     * returns the directory for the sqlite database.
     */
    public static String getDatabaseDir(String databaseName) {
        // Falls back to the bare name when there is no context or no parent folder; otherwise the
        // result is the folder that holds the database, not the database file.
        String dbPath = databaseName;
        if (appContext != null) {
            File dbFile = appContext.getDatabasePath(databaseName);
            if ((dbFile != null) && (dbFile.getParentFile() != null)) {
                dbPath = dbFile.getParentFile().getPath();
            }
        }
        return dbPath;
    }

    /**
     * True when dir already is a directory or mkdirs creates it with its parents; a path already
     * taken by a plain file fails mkdirs and gives false.
     */
    public static boolean ensureDir(File dir) {
        if (dir != null) {
            if (!dir.isDirectory()) {
                if (!dir.mkdirs()) {
                    AppLogger.fine("Failed to make dir %s", dir);
                    return false;
                }
                AppLogger.fine("Made dir %s", dir);
            }
            return true;
        } else {
            AppLogger.fine("Failed to make the dir. File instance is null");
            return false;
        }
    }

    /**
     * copies a file, decrypting and encrypting as the file names require.
     */
    public static boolean copyFile(File from, File to) {
        InputStream in = null;
        OutputStream out = null;
        boolean good;
        try {
            in = openForRead(from);
            // Opening for write after read means a missing source fails before the target is
            // created or truncated.
            out = openForWrite(to);
            byte[] buffer = new byte[1024];
            int len;
            // read returns -1 at end of stream and never 0 for this non-empty buffer, so the loop
            // stops exactly at the end.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            good = true;
        } catch (FileNotFoundException e) {
            AppLogger.fine("file not found");
            good = false;
        } catch (IOException e) {
            AppLogger.fine("copyFile " + e);
            good = false;
        } finally {
            closeQuietly(in);
            // Closing the output flushes the buffered and any encrypting layers into the file, so
            // the copy is complete only after this step.
            closeQuietly(out);
        }
        return good;
    }

    /**
     * Copies through the encrypt/decrypt-aware streams and deletes the source only after a
     * successful write, so a failure leaves the source in place; a missing source returns false at
     * once.
     */
    public static boolean moveFile(File from, File to) {
        if (!from.exists()) {
            return false;
        }
        boolean good;
        InputStream reader = null;
        OutputStream writer = null;
        try {
            // The target is deleted and recreated empty first; failures here are only logged and
            // the write below still decides the outcome.
            if (to.exists() && !to.delete()) {
                AppLogger.fine("Failed to delete %s", to);
            }
            if (!to.createNewFile()) {
                AppLogger.fine("Failed to create %s", to);
            }
            reader = openForRead(from);
            byte[] bytes = new byte[reader.available()];
            if (reader.read(bytes) == -1) {
                AppLogger.fine("Empty file %s", from);
            }
            // openForWrite throws FileNotFoundException when cipher setup fails, which ends the
            // move with false and no log entry.
            writer = openForWrite(to);
            writer.write(bytes);
            good = true;
        } catch (FileNotFoundException e) {
            // not logged
            good = false;
        } catch (IOException e) {
            AppLogger.warningResource(e, "moveFile from: %s to %s", from, to);
            good = false;
        } finally {
            closeQuietly(reader);
            closeQuietly(writer);
        }
        if (good) {
            // Failing to delete the source is only logged; the result stays true, leaving the data
            // in both places.
            if (!from.delete()) {
                AppLogger.fine("Failed to delete %s", from);
            }
        }
        return good;
    }

    /**
     * Deletes children depth first because File.delete removes only empty directories; failures on
     * children are ignored and the result reflects only the top file. A null file gives false, a
     * missing one true.
     */
    public static boolean deleteRecursively(File file) {
        if (file == null) {
            return false;
        } else if (!file.exists()) {
            return true;
        }
        File[] files;
        // listFiles returns null on an I/O error or for a non-directory, in which case only the
        // file itself is deleted.
        if (file.isDirectory() && (files = file.listFiles()) != null) {
            for (File child : files) {
                deleteRecursively(child);
            }
        }
        return deleteFile(file);
    }

    /**
     * Returns true for a file that is already gone, false for null or a failed delete.
     */
    public static boolean deleteFile(File file) {
        if (file == null) {
            return false;
        } else if (!file.exists()) {
            return true;
        }
        boolean good = file.delete();
        if (good) {
            AppLogger.fine("Deleted %s", file);
        } else {
            AppLogger.fine("Failed to delete %s", file);
        }
        return good;
    }

    public static InputStream openForRead(File file) throws FileNotFoundException {
        FilterInputStream in = new BufferedInputStream(new FileInputStream(file));
        // Only the name decides: a name ending in ".enc" is read through AppCrypto's decrypting
        // stream, which is also given the file path.
        if (isEncrypted(file.getName())) {
            try {
                in = AppCrypto.getInstance().decryptingStream(in, file.getPath());
            } catch (Exception e) {
                AppLogger.fine("Exception in cipher setup: %s", e);
            }
        }
        return in;
    }

    /**
     * Like openForRead, ".enc" names are encrypted on write; if cipher setup throws, the file is
     * closed and a FileNotFoundException is thrown.
     */
    public static OutputStream openForWrite(File file) throws FileNotFoundException {
        FilterOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        if (isEncrypted(file.getName())) {
            try {
                out = AppCrypto.getInstance().encryptingStream(out, file.getPath());
            } catch (Exception e) {
                AppLogger.fine("Exception in cipher setup: %s", e);
                closeQuietly(out);
                // Using FileNotFoundException lets copyFile and moveFile treat a cipher failure
                // like a missing file.
                throw new FileNotFoundException("Cipher setup failed for " + file);
            }
        }
        return out;
    }

    /**
     * Accepts null and swallows close errors, so a finally block can close several streams in a
     * row without one failure skipping the rest.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    public static boolean isEncrypted(String name) {
        // Case-sensitive: "a.ENC" is not treated as encrypted.
        return (name != null) && name.endsWith(".enc");
    }

    public static String stripEncSuffix(String name) {
        // 4 is the length of ".enc": "p_1.jpg.enc" becomes "p_1.jpg", and other names are returned
        // unchanged.
        return isEncrypted(name) ? name.substring(0, name.length() - 4)
                : name;
    }

    public static String getMimeType(String fileName) {
        int i = fileName.lastIndexOf(".");
        if ((i == -1) || (fileName.length() <= i)) {
            return null;
        }
        // The extension is everything after the last dot, lowercased: "Report.HTML" gives "html",
        // "a.jpg.enc" gives "enc", and a trailing dot gives an empty extension.
        String extension = fileName.substring(i + 1).toLowerCase(Locale.US);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type != null) {
            return type;
        }
        AppLogger.fine("Can't find MimeType for extension %s. Trying hardcoded values.",
                extension);
        // hard-coded fallback values:
        boolean isHtml = extension.equalsIgnoreCase("htm") ||
                extension.equalsIgnoreCase("html");
        // When the platform map has no entry, htm and html still map to text/html; everything else
        // is treated as generic binary.
        return isHtml ? "text/html" : "application/octet-stream";
    }

    /**
     * mkdir creates only the last folder, so this fails, and just logs, when the parent is
     * missing; nothing is thrown to the caller.
     */
    public static void ensureDbFolder(String dbPath) {
        try {
            File dbFile = new File(dbPath);
            if (!dbFile.exists()) {
                AppLogger.fine("Had to create db folder");
                boolean created = dbFile.mkdir();
                if (!created) {
                    AppLogger.fine("Unable to create db folder");
                }
            }
        } catch (Exception e) {
            AppLogger.warning("Exception checking db folder exists.");
            e.printStackTrace();
        }
    }

    /**
     * Get a file name from a uri.
     *
     * @return the display name, the last path segment if there is none, or null on error
     */
    @TargetApi(16)
    public static String getFileName(Uri uri, Context context) {
        Cursor cursor = null;
        try {
            String[] projection = {OpenableColumns.DISPLAY_NAME};
            // Asks the content resolver only for the display name column, so column 0 holds that
            // name.
            cursor = context.getContentResolver().query(uri, projection, null, null, null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
            // Reached when the query gives no cursor or no rows.
            return uri.getLastPathSegment();
        } catch (Exception e) {
            AppLogger.logException(e);
            return null;
        } finally {
            // A Cursor is closed through Closeable; a null cursor is skipped.
            closeQuietly(cursor);
        }
    }

    /**
     * Get the file path from a uri.
     *
     * @return file path, or null if it can't be found
     */
    @TargetApi(16)
    public static String getFilePathFromUri(Uri uri, Context context) {
        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.Files.FileColumns.DATA};
            CursorLoader loader = new CursorLoader(context, uri, projection, null, null, null);
            // Runs the query on the calling thread and blocks until it finishes.
            cursor = loader.loadInBackground();
            if (cursor != null) {
                // The result of moveToFirst is not checked; with no rows getString throws, and the
                // catch turns that into null.
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                return cursor.getString(columnIndex);
            }
            AppLogger.fine("FileUtils getFilePathFromUri null cursor");
            return null;
        } catch (Exception e) {
            AppLogger.logException(e);
            return null;
        } finally {
            closeQuietly(cursor);
        }
    }
}
