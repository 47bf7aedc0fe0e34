package dlp.restrict;

import android.os.Environment;

import app.logging.AppLogger;

import org.apache.commons.io.FilenameUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FilePermissions {

	public static final String TAG = "f";



	/**
	 * Runs ls -ld and returns the first space-separated field of the last output line, e.g.
	 * "-rw-rw-rw-". Returns null when ls prints nothing.
	 */
	public static String getPermissionString(String file) throws IOException {

		String ret = null;

		Process process = Runtime.getRuntime().exec(new String[] { "ls", "-ld", file });
		InputStream inputStream = process.getInputStream();
		InputStreamReader reader = new InputStreamReader(inputStream);
		BufferedReader ins = new BufferedReader(reader);
		try {
			String line = null;
			while ((line = ins.readLine()) != null) {
				String[] values = line.split(" ");
				ret = values[0];// this is the permission
			}
		} finally {
			ins.close();
			process.getOutputStream().close();
			process.getErrorStream().close();
			process.destroy();
		}

		return ret;
	}



	/**
	 * Paths under external storage count as world-writable without running ls. Otherwise the mode
	 * string must be exactly 10 characters, as in "-rw-rw-rw-", where index 8 is the write
	 * position for others.
	 */
	public static boolean isWorldWritable(String file) {
		String perms;

		if (file == null) {
			AppLogger.logError(
					TAG,
					"Path is null while checking if a file is world writeable. Please fix!!!");
			return false;
		}

		final String externalStorage = FilenameUtils.normalize(Environment
				.getExternalStorageDirectory().getAbsolutePath());
		final String normalizedPath = FilenameUtils
				.normalize(file);

		// check if the path is on the external storage
		if(normalizedPath.startsWith(externalStorage))
			return true;
		
		// A missing or malformed mode string, or an IOException, yields false.
		try {
			perms = getPermissionString(file);
			if (perms == null) {
				return false;
			}

			if (perms.length() != 10) {
				return false;
			}

			// check if the world-writable bit is set.
			char ch = perms.charAt(8);
			if (ch == 'w') {
				return true;
			}
		} catch (IOException e) {
			AppLogger.logError(TAG, e,
					"IOException while getting file permissions ");
		}

		return false;
	}

}
