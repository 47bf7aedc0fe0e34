/*
 * Appends timestamped log records to a base file and rotates it into numbered sibling files once
 * it grows past MAX_LOG_SIZE. writeRecord calls openFile before every record; openFile creates
 * missing directories and the file, rolls an oversized file, and lazily opens an append stream.
 * After a failed open, mFailedOpen blocks further attempts until closeFile clears it. A write
 * failure closes the stream, so the next record reopens it.
 */
package app.logging;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import org.apache.commons.lang3.time.FastDateFormat;

// Writes log records to a rolling set of files to stay within a bounded size.
public class RollingLogFile {
	public static final String loggerName = "RollingLogFile";
	public static final FastDateFormat sDateFormatter = FastDateFormat.getInstance(
			"MM-dd-yyyy HH:mm:ss.SSS", Locale.US);
	public static final byte[] SEPARATOR = " | ".getBytes();
	public static final byte[] NEW_LINE = "\r\n".getBytes();
	public static final long MAX_LOG_SIZE = 2 * 1024 * 1024; // 2 megabytes
	public static final int MAX_ROLLING_LOG_FILE_COUNT = 8;
	public static final int NON_WORLD_READABLE = 1;
	public static final int WORLD_READABLE = 2;
	public static final int DEFAULT = 0;
	public FileOutputStream mCurrentFileStream; // current output stream for write
	public static int sLogFileCount = 4;
	public String mBaseFileName;
	public boolean mFailedOpen;
	public static int sFilePermissionStatus = 0 /* DEFAULT */;
	public RollingLogFile(String basefile) {
		mBaseFileName = basefile;
	}

	/**
	 * Index 0 is the base name itself; for example ("app.log", 2) gives "app.log.2".
	 */
	public static String indexedFileName(String baseFileName, int fileIndex) {
		return baseFileName + ((fileIndex > 0) ? ("." + fileIndex) : "");
	}

	// Deletes the base log file and all rolled files
	public void deleteLogFiles() {
		closeFile();
		// Removes indices 0 to 7 whatever sLogFileCount is, so files left from a larger rolling
		// count are deleted too.
		for (int i = 0; i < MAX_ROLLING_LOG_FILE_COUNT; ++i) {
			File file = new File(indexedFileName(mBaseFileName, i));
			file.delete();
		}
		Log.i(loggerName, "Deleted log files : " + mBaseFileName);
	}
	@SuppressLint("SetWorldReadable")
	public void openFile(){
		if (mFailedOpen) {
			return;
		}
		File f = new File(mBaseFileName);
		boolean exists = f.exists();
		if (!exists) {
			File d = f.getParentFile();
			d.mkdirs();
			try {
				// DEFAULT and NON_WORLD_READABLE both limit read access to the owner; any other
				// status makes the directory and file readable by everyone.
				if ((sFilePermissionStatus == RollingLogFile.DEFAULT) ||
						(sFilePermissionStatus == RollingLogFile.NON_WORLD_READABLE))
				{
					d.setReadable(true, true);
					d.setExecutable(true, true);
					f.createNewFile();
					f.setReadable(true, true);
				}
				else
				{
					d.setReadable(true,false);
					d.setExecutable(true,false);
					f.createNewFile();
					f.setReadable(true, false);
				}
				
			} catch (IOException ignore) {
			}
		}
		// exists was read before creation, so a file created just now is never rolled. After
		// rolling, the recursive call finds no base file and creates a fresh one.
		if (exists && f.length() > MAX_LOG_SIZE) {
			Log.d(loggerName, "Log file exceeds maximum size");
			closeFile();
			rollFiles();
			openFile();
		} else if (mCurrentFileStream == null) {
			try {
				mCurrentFileStream = new FileOutputStream(mBaseFileName, true);
			} catch (FileNotFoundException se) {
				Log.e(loggerName, "Could not open log file " + se.getMessage());
				mFailedOpen = true;
				mCurrentFileStream = null;
			}
		}
	}

	// Rolls the log files: the oldest is deleted and every other file moves up one index.

	public final void rollFiles() {
		File oldestLog = new File(indexedFileName(mBaseFileName, sLogFileCount - 1));
		oldestLog.delete();

		// Goes from the highest index down so each rename target was just freed; with
		// sLogFileCount 4, base.3 is deleted, then base.2 becomes base.3, base.1 becomes base.2,
		// and base becomes base.1.
		for (int i = sLogFileCount - 2; i >= 0; --i) {
			File transition = new File(indexedFileName(mBaseFileName, i));
			if (!transition.renameTo(new File(indexedFileName(mBaseFileName, (i + 1)))) && i == 0) {
				// Base file could not be renamed or deleted, so truncate it
				if (!transition.delete()) {
					try {
						final PrintWriter attemptTruncateWriter = new PrintWriter(transition);
						attemptTruncateWriter.write("");
						attemptTruncateWriter.close();
					} catch (final Exception ignored) {
					}
				}
			}
		}
	}

	public void closeFile() {
		Log.d(loggerName, "close()");
		if (mCurrentFileStream != null) {
			try {
				mCurrentFileStream.close();
			} catch (IOException e) {
				Log.e(loggerName, "Error closing file", e);
			}
		}
		// Clearing the flag lets the next openFile try again.
		mFailedOpen = false;
		mCurrentFileStream = null;
	}

	public void writeRecord(LogMessage message) {
		openFile();

		if (mCurrentFileStream != null) {
			try {
				// A timestamp failure is caught on its own so the separator and message are still
				// written.
				final String dateStr = sDateFormatter.format(message.getLogTime());
				mCurrentFileStream.write(dateStr.getBytes());
			} catch (Exception e) {
			}
			try {
				mCurrentFileStream.write(SEPARATOR);
				// The stored bytes are decoded as UTF-8 and passed through CipherUtils.encrypt
				// before being written.
				mCurrentFileStream.write(CipherUtils.encrypt(new String(message.getMessage(), "UTF-8")).getBytes());
				mCurrentFileStream.write(NEW_LINE);
				mCurrentFileStream.flush();
			} catch (IOException e) {
				Log.e(loggerName, "Failed writing log message", e);
				closeFile();
			}
		}
	}
}
