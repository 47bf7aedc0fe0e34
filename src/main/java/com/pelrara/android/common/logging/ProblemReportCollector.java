/*
 * Builds zip archives of diagnostics in a private app directory: small per-throwable report zips,
 * each written on its own thread, and a larger bundle of exported logs, masked preferences,
 * activity-manager and memory tables, earlier uer_ zips, logs offered by other apps, a heap dump,
 * loose directory files and logcat. Each report writer adds its target file to a Vector before
 * creating it, and removes it with notifyAll once the zip is done. addUerFiles blocks on the
 * pendingReports Vector until a listed file has left it. Files are named prefix plus a 14-digit
 * GMT timestamp, and both the uer_ filter and trimming rely on that format.
 */
package com.pelrara.android.common.logging;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.ActivityManager.ProcessErrorStateInfo;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.pelrara.android.common.LotusApplication;
import com.pelrara.android.common.R;

import app.common.AppUtils;
import app.log.AppLogger;
import app.log.ExportTarget;
import app.log.LogFilter;
import app.logs.LogExportIntent;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A class for creating and trimming Error Reports.
 */
public class ProblemReportCollector {	
	public static final String TAG = "ProblemReportCollector";
	public static final String UER_FILE_PREFIX = "uer_";
	public static final String TPR_FILE_PREFIX = "tpr_";
	public static final String JFR_FILE_PREFIX = "jfr_";
	public static final String FILE_ROOT = "tprs";
	/**
	 * Equal to one of the preference keys that addPreferences masks; that method compares against
	 * the literal string rather than this field.
	 */
	public static final String PASSWORD = "account.password";
	/**
	 * Upper bound on uer_ zips. trimReportFiles cuts the count to one below this, so the report
	 * about to be written brings it back up to five.
	 */
	public static final int MAX_UER_COUNT = 5;
	/* require 500K to create a TPR */
	public static final long RESERVE_TPR_SPACE = (1000 * 500);
	
	/**
	 * Filled by the first getLogFileDirectory call and returned by every later one. Because it is
	 * static, the first Context passed decides the directory for the whole process.
	 */
	public static File cachedLogDir;
	
	/**
	 * Selects plain files in the log directory that are not trace or log files (whole-name matches
	 * of AppLogger's patterns) and that carry none of the three report prefixes. These are the
	 * loose files that bundles and reports pick up.
	 */
	public static class NonReportFileFilter implements FileFilter {

		@Override
		public boolean accept(File pathname) {
			String name = pathname.getName();
			return !pathname.isDirectory() 
				&& !Pattern.matches(AppLogger.tracePattern.pattern(), name)
				&& !Pattern.matches(AppLogger.logFilePattern.pattern(), name)
				&& !name.startsWith(UER_FILE_PREFIX)
				&& !name.startsWith(TPR_FILE_PREFIX)
				&& !name.startsWith(JFR_FILE_PREFIX);
		}
	}

	/**
	 * Checked failure carrying either a message or the underlying exception. Generator threads log
	 * it, and the path-based createTPRZip turns it into false.
	 */
	public static class TPRException extends Exception {
		public TPRException(String message) {
			super(message);
		}
		
		public TPRException(Exception exception) {
			super(exception);
		}
	}

	/**
	 * Accepts exactly the names buildZipName produces for the uer_ prefix: uer_, fourteen digits,
	 * then .zip. A name with a different digit count or extension is ignored by trimming, deletion
	 * and addUerFiles alike.
	 */
	public static class UerFileFilter implements FilenameFilter {
		
		@Override
		public boolean accept(File file, String name) {
			return Pattern.matches("uer_\\d{14}\\.zip", name);
		}
	}
	
	/**
	 * Files of uer_ reports still being written. writeErrorReport adds and removes entries under
	 * this object's lock, and addUerFiles waits on it.
	 */
	public static Vector pendingReports = new Vector();
	/**
	 * Files of jfr_ reports still being written. The same add, remove and notify steps run on it,
	 * but addUerFiles does not wait on it.
	 */
	public static Vector activeReports = new Vector();
	
	public static void cleanUp(Context androidContext) throws TPRException {
		trimReportFiles(androidContext);
	}
	
	public static Vector getPendingReports() {
		return pendingReports;
	}
	
	public static Vector getActiveReports() {
		return activeReports;
	}
	
	/**
	 * Keeps at most four uer_ zips before a new one is written, and deletes every uer_ zip instead
	 * when storage is low. Example: with seven files it deletes 7 - 5 + 1 = 3, leaving four; with
	 * four files it returns at once.
	 */
	public static void trimReportFiles(Context androidContext) throws TPRException {
		File logDir = getLogFileDirectory(androidContext);
		UerFileFilter filter = new UerFileFilter();
		File[] uerFiles = logDir.listFiles(filter);
		if (!hasEnoughSpace()) {
			deleteAllLogFiles(androidContext);
			return;
		}
		if (MAX_UER_COUNT > uerFiles.length) {
			return;
		}
		int numberToBeDeleted = uerFiles.length - MAX_UER_COUNT + 1;
		// Names differ only in the zero-padded GMT timestamp, so sorting by path puts the oldest
		// reports first, and the loop deletes from the oldest.
		Arrays.sort(uerFiles);
		for (int i = 0; i < numberToBeDeleted; i++) {
			uerFiles[i].delete();
		}
	}
	
	/**
	 * True only when available storage strictly exceeds RESERVE_TPR_SPACE (500,000). Exactly
	 * 500,000 counts as too little and is logged.
	 */
	public static boolean hasEnoughSpace() {
		long availableStorage = AppUtils.getAvailableStorage(0);
		if(availableStorage > RESERVE_TPR_SPACE) {
			return true;
		}
		else {
			AppLogger.fine("Not enough space to create a TPR, required=%d, available-=%d",RESERVE_TPR_SPACE, availableStorage);
			return false;
		}
	}

	/**
	 * Deletes only the uer_ zips matched by UerFileFilter; other files in the directory stay, and
	 * the result of each delete is not checked.
	 */
	public static void deleteAllLogFiles(Context androidContext) throws TPRException {
		File logDir = getLogFileDirectory(androidContext);
		UerFileFilter filter = new UerFileFilter();
		File[] uerFiles = logDir.listFiles(filter);
		for (int i = 0; i < uerFiles.length; i++) {
			File file = uerFiles[i];
			file.delete();
		}
		
	}

	public static void generateUer(Context androidContext, Throwable throwable, LogFilter callback) {
		// A null throwable returns without starting a thread. Otherwise the report is written
		// asynchronously, and the caller does not learn whether it succeeded.
		if (throwable == null || !Throwable.class.isAssignableFrom(throwable.getClass())) return;
		UerGeneratorThread uerGeneratorThread = new UerGeneratorThread(androidContext, throwable, callback);
		uerGeneratorThread.start();
	}
	
	/**
	 * Like generateUer, but the thread skips trimming and registers its file in activeReports.
	 */
	public static void generateJfr(Context androidContext, String reportMsg, Throwable throwable, LogFilter callback) {
		if (throwable == null || !Throwable.class.isAssignableFrom(throwable.getClass())) return;
		JfrGeneratorThread jfrGeneratorThread = new JfrGeneratorThread(androidContext, reportMsg, throwable, callback);
		jfrGeneratorThread.start();
	}

	/**
	 * One thread per uer_ report. It trims old reports first, so the count limit and storage check
	 * apply before the new zip is created, then writes it; a TPRException is logged and the thread
	 * ends.
	 */
	public static class UerGeneratorThread extends Thread {

		public Throwable throwable;
		public LogFilter callback;
		public Context androidContext;
		
		public UerGeneratorThread(Context androidContext, Throwable throwable, LogFilter callback) {
			this.throwable = throwable;
			this.callback = callback;
			this.androidContext = androidContext;
		}
		
		@Override
		public void run() {
			try {
				cleanUp(androidContext);
				createErrorReport(androidContext, UER_FILE_PREFIX, "UnhandledException", throwable, getPendingReports(), callback);
			} catch (TPRException e) {
				AppLogger.logThrowable(e);
			}
			AppLogger.fine("Finished generating Unhandled Exception Report.");
		}
	}
	
	public static class JfrGeneratorThread extends Thread {

		public Throwable throwable;
		public LogFilter callback;
		public String message;
		public Context androidContext;
		
		public JfrGeneratorThread(Context androidContext, String reportMsg, Throwable throwable, LogFilter callback) {
			this.message = reportMsg;
			this.throwable = throwable;
			this.callback = callback;
			this.androidContext = androidContext;
		}
		
		@Override
		public void run() {
			try {
				// The message becomes the name of the report's text entry in writeErrorReport.
				createErrorReport(androidContext, JFR_FILE_PREFIX, message, throwable, getActiveReports(), callback);
			} catch (TPRException e) {
				AppLogger.logThrowable(e);
			}
			AppLogger.fine("Finished generating JUnit Failure Report.");
		}
	}
	
	public static void createErrorReport(Context androidContext, 
			String filePrefix, String message, Throwable throwable, 
			Vector pendingReports, LogFilter callback) 
	throws TPRException {
		writeErrorReport(androidContext, filePrefix, message, throwable, pendingReports, callback);
	}

	public static void dumpHprofIfNeeded(Context androidContext, Throwable throwable) {
		// Searches the cause chain for a class name containing outofmemory in any case. Only then
		// does it write dump.hprof into the log directory, where addHprofDump later copies and
		// deletes it; a failed dump is logged, not thrown.
		if (hasExceptionType(throwable, "outofmemory")) {
			try {
				Debug.dumpHprofData(new File(getLogFileDirString(androidContext), "dump.hprof").getAbsoluteFile().toString());
			} catch (IOException e) {
				AppLogger.logThrowable(e);
			}
		}
		
	}
	
	/**
	 * Create a zip file containing all relevant problem report data.
	 * @param androidContext  The Android Context for this application.
	 * @param userDescription  A user supplied description for the error report.
	 */
	public static boolean createTPRZip(Context androidContext, String userDescription, String tprPath) {
		// Any existing file at tprPath is removed first. If it cannot be removed, or the bundle
		// throws TPRException, the result is false; sections whose errors are only logged still
		// give true.
		File f = new File(tprPath);
		if(f.exists()) {
			if(!f.delete()) {
				return false;
			} 
		}
		try {
			createTPRZip(androidContext, userDescription, f, null);
			return true;
		} catch (TPRException e) {
			return false;
		}
		
	}
	
	public static File createTPRZip(Context androidContext, String userDescription , LogFilter callback) throws TPRException {
		// Writes the bundle under a new tpr_ name in the log directory and returns that file. A
		// failed directory lookup or space check throws before the file is created.
		File zipFile = new File(getLogFileDirectory(androidContext), buildZipName(TPR_FILE_PREFIX));
		createTPRZip(androidContext, userDescription, zipFile, callback);
		return zipFile;
	}
	
	/**
	 * Entries go in a fixed order: the description as tpr.html, exported logs, preferences, app
	 * info, uer_ zips (which may block on pending writers), other apps' logs (up to about 30 s +
	 * 60 s), the heap dump, loose files, then logcat. Only the description and logcat turn errors
	 * into TPRException; each other section's error is logged and skipped.
	 */
	public static void createTPRZip(Context androidContext, String userDescription, File zipFile, LogFilter callback) throws TPRException {
		if(!hasEnoughSpace()) {
			throw new TPRException(androidContext.getString(R.string.TPR_failed));
		}
		FileOutputStream fileOutputStream;
		try {
			fileOutputStream = new FileOutputStream(zipFile);
		} catch (FileNotFoundException e) {
			throw new TPRException(e);
		}
		ZipOutputStream zipStream = new ZipOutputStream(fileOutputStream);
		try {
			
			// A blank or whitespace-only description produces no tpr.html entry. The bytes use the
			// platform default charset and are not HTML-escaped.
			if (userDescription != null && userDescription.trim().length() > 0) {
				try {
					zipStream.putNextEntry(new ZipEntry("tpr.html"));
					zipStream.write(userDescription.getBytes());
					zipStream.closeEntry();
				} catch (IOException e) {
					throw new TPRException(e);
				}
			}
			
			try {
				addExportedLogs(zipStream);
			} catch (Exception e) {
				Log.d("TPR", e.getLocalizedMessage(), e);
			}
			
			try {
				addPreferences(androidContext, zipStream);
			} catch (Exception e) {
				Log.d("TPR", e.getLocalizedMessage(), e);
			}
			
			try {
				addAppInfo(androidContext, zipStream);
			} catch (Exception e) {
				Log.d("TPR", e.getLocalizedMessage(), e);
			}
						
			try {
				addUerFiles(androidContext, zipStream, callback);
			} catch (Exception e) {
				Log.d("TPR", e.getLocalizedMessage(), e);
			}
						
			try {
				addOtherAppLogs(androidContext, zipStream, callback);
			} catch (Exception e) {
				Log.d("TPR", e.getLocalizedMessage(), e);
			}
			
			try {
				addHprofDump(androidContext, zipStream, callback);
			} catch (Exception e) {
				Log.d("TPR", e.getLocalizedMessage(), e);
			}
			
			// When the callback reports enabled, this loop stops after the first loose file, and
			// writeFileEntry has already cut that file after its first 10000-byte chunk.
			try {
				File logDir = getLogFileDirectory(androidContext);
				File[] allFiles = logDir.listFiles(new NonReportFileFilter());
				for (int i = 0; i < allFiles.length; i++) {
					File file = allFiles[i];

					addFileToZip(zipStream, file, callback);
					if(callback != null && callback.isEnabled()) break;

				}
			} catch (IOException ex) {
				Log.d("TPR", ex.getLocalizedMessage(), ex);
			}
			
			try {
				// Logcat goes last, and unlike the earlier sections a failure here aborts the
				// bundle with TPRException. The finally block still closes both streams, so a
				// partial zip stays on disk.
				addLogcat(zipStream);
			} catch (Exception e) {
				throw new TPRException(e);
			}

		}finally {
			// Closing the zip stream writes the archive's central directory and also closes the
			// FileOutputStream it wraps, so the second close has nothing left to do.
			try {
				zipStream.close();
				fileOutputStream.close();
			}
			catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * Gives prefix, then 14 timestamp digits, then .zip. Two calls within the same second produce
	 * the same name.
	 */
	public static String buildZipName(String filePrefix) {
		return appendTimestamp(filePrefix) + ".zip";
	}
	
	public static File getLogFileDirectory(Context androidContext) throws TPRException  {
		// The cache is assigned before the writability check, so the check runs only on the call
		// that fills it. Later calls return the cached directory even if that first call threw.
		if(cachedLogDir != null) return cachedLogDir;
		cachedLogDir = new File(getLogFileDirString(androidContext));
		if(!cachedLogDir.canWrite()) {
			throw new TPRException("Cannot write to log file dir");
		}
		return cachedLogDir;
	}

	public static String appendTimestamp(String filePrefix) {
		// Formatted in GMT, so names sort in time order whatever the device time zone. A new
		// formatter per call means concurrent report threads share no SimpleDateFormat instance.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
		dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		StringBuffer fileName = new StringBuffer().append(filePrefix).append(dateFormatter.format(new Date()));
		return fileName.toString();
	}

	/**
	 * Writes one report zip: a text entry with the throwable's message and stack trace, then
	 * logcat, exported logs, preferences, app info, any heap dump and the loose directory files.
	 * Unlike the bundle, any IOException in these steps aborts with TPRException. A null throwable
	 * returns before the space check and before anything is registered.
	 */
	public static void writeErrorReport(Context androidContext, String filePrefix, String message, Throwable throwable, Vector pendingReports, LogFilter callback) throws TPRException {
		if(throwable == null) return;
		if(!hasEnoughSpace()) {
			throw new TPRException(androidContext.getString(R.string.TPR_failed));
		}
		String fileName = buildZipName(filePrefix);
		File uerZipFile = new File(getLogFileDirectory(androidContext), fileName);
		ZipOutputStream zstream = null;
		// The report is registered before its output file is created, so addUerFiles never copies
		// a zip that is still being written. The finally below removes it again if the open fails.
		AppLogger.fine("Adding report %s to the list of pending reports.", uerZipFile.getName());
		synchronized (pendingReports) {
			pendingReports.add(uerZipFile);
		}
		try {
			try {
				zstream = new ZipOutputStream(new FileOutputStream(uerZipFile));
			} catch (FileNotFoundException e1) {
				throw new TPRException(e1);
			}
			try {
				String zipText ;
				// The entry is named after the message: a message of UnhandledException yields
				// UnhandledException.txt, and a null one yields Failure.txt.
				if(message != null) {
					zipText = message;
				}
				else {
					zipText = "Failure";
				}
				zipText += ".txt";
				zstream.putNextEntry(new ZipEntry(zipText));
				StringBuffer text = new StringBuffer(75);
				// When getMessage is null, only the stack trace text is written.
				String exceptionMsg = throwable.getMessage();
				if (exceptionMsg != null) {
					text.append(exceptionMsg);
					text.append("\n");
				}
				StringWriter errorStream = new StringWriter();
				PrintWriter printStream = new PrintWriter(errorStream);
				throwable.printStackTrace(printStream);

				text.append(errorStream);

				zstream.write(text.toString().getBytes());

				zstream.closeEntry();

				addLogcat(zstream);
				addExportedLogs(zstream);
				addPreferences(androidContext, zstream);
				addAppInfo(androidContext, zstream);	
				addHprofDump(androidContext, zstream, callback);
				addJfrFiles(androidContext, zstream, callback);

				// Closed here to finish the archive before the finally block unregisters the file;
				// the close there then does nothing further.
				zstream.close();

			} catch (IOException e) {
				throw new TPRException(e);
			}
		} finally {
			// Runs whether writing succeeded or threw, so the file leaves the Vector and waiters
			// are woken either way. After a failure, the partly written zip stays on disk.
			if (zstream != null) {
				try {
					zstream.close();
				} catch (IOException e) {
					// ignore
				}
			}
			Log.i(TAG, "Removing report " + uerZipFile.getName() + " from the list of pending reports and notifying threads of completion.");
			synchronized (pendingReports) {
				pendingReports.remove(uerZipFile);
				// notifyAll wakes every waiter. addUerFiles rechecks its own file in a loop, so
				// being woken for another file's removal only sends it back to wait.
				pendingReports.notifyAll();
			}
		}
	}

	/**
	 * Copies each uer_ zip into the bundle and then deletes it. Before each copy it waits, under
	 * the pendingReports lock, until no writer still has that file registered; interrupts are
	 * swallowed and the wait resumes.
	 */
	public static void addUerFiles(Context androidContext, ZipOutputStream zipStream,
			LogFilter callback) throws IOException, TPRException {
		File logDir = getLogFileDirectory(androidContext);
		UerFileFilter filter = new UerFileFilter();
		File[] uerFiles = logDir.listFiles(filter);
		for (int i = 0; i < uerFiles.length; i++) {
			File file = uerFiles[i];
			synchronized(pendingReports) {
				while(pendingReports.contains(file)) {
					Log.i(TAG, "Not yet ready to write UER " + file.getName() +  " to TPR zip. Waiting...");
					try {
						pendingReports.wait();
					} catch (InterruptedException e) {
						// ignore
					}
				}
			}
			Log.i(TAG, "Ready to write UER " + file.getName() +  " to TPR zip.");
			// The lock is released before copying, so new writers can register meanwhile. The file
			// list was taken once at the start, so uer_ zips created after it are left for a later
			// bundle.
			addFileToZip(zipStream, file, callback);
			file.delete();
		}

	}
	
	/**
	 * Copies the files NonReportFileFilter accepts, which excludes uer_, tpr_ and jfr_ names as
	 * well as trace and log files. Unlike uer_ zips and the heap dump, these files are left in
	 * place.
	 */
	public static void addJfrFiles(Context androidContext, ZipOutputStream zipStream,
			LogFilter callback) throws IOException, TPRException {
		File logDir = getLogFileDirectory(androidContext);
		NonReportFileFilter filter = new NonReportFileFilter();
		File[] jfrFiles = logDir.listFiles(filter);
		for (int i = 0; i < jfrFiles.length; i++) {
			File file = jfrFiles[i];
			addFileToZip(zipStream, file, callback);
		}

	}

	/**
	 * Copies dump.hprof into the zip if it exists and then deletes it, so the next archive does
	 * not include it again. A missing file adds nothing.
	 */
	public static void addHprofDump(Context androidContext, ZipOutputStream zipStream, LogFilter callback) throws IOException {
		File file = new File(getLogFileDirString(androidContext),"dump.hprof");
		if(file.exists()) {
			addFileToZip(zipStream, file,callback);
			file.delete();
		}
		
	}
	
	public static boolean hasExceptionType(Throwable throwable, String string) {
		// Matches against Class.toString(), which is "class " plus the fully qualified name,
		// lower-cased. Example: java.lang.OutOfMemoryError gives "class
		// java.lang.outofmemoryerror", which contains outofmemory; package names are searched too.
		if(throwable.getClass().toString().toLowerCase().contains(string.toLowerCase())) {
			return true;
		}
		// Recurses into the cause; the search ends with false when getCause returns null.
		Throwable cause = throwable.getCause();
		if(cause != null) {
			return hasExceptionType(cause, string);
		}
		return false;
	}

	/**
	 * Runs logcat in dump mode (-d), so the process prints the current buffer and exits instead of
	 * following it, and -v time puts a timestamp on each line. Stdout is copied in full before
	 * stderr is read and sent to the Android log. The entry is closed in finally even if exec
	 * fails.
	 */
	public static void addLogcat(ZipOutputStream zipStream) throws IOException {
		zipStream.putNextEntry(new ZipEntry("logCat.txt"));
		try {
			String[] cmd = new String[] {"logcat","-v", "time", "-d"};
			Process process = Runtime.getRuntime().exec(cmd);
			String line;

			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// Lines are re-terminated with the platform separator because readLine strips their
			// original line endings.
			String eolString = System.getProperty("line.separator");
			while((line = reader.readLine()) != null) {
				zipStream.write(line.getBytes());
				zipStream.write(eolString.getBytes());
			}
			try {
				reader.close();
			} catch (IOException e) { 
			}
			reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			while((line = reader.readLine()) != null) {
				Log.e("ProblemReportCollector", line);
			}
			try {
				reader.close();
			} catch (IOException e) { 
			}
		} finally {
			zipStream.closeEntry();
		}
	}
	
	/**
	 * Writes android_appInfo.html: device and heap memory, Debug memory per component, then tables
	 * of recent tasks, processes in error state, running app processes with per-process memory,
	 * running tasks with thumbnails, and running services. Values are written unescaped, through
	 * getBytes in the default charset.
	 */
	public static void addAppInfo(Context androidContext, ZipOutputStream zipStream) throws IOException {
		zipStream.putNextEntry(new ZipEntry("android_appInfo.html"));

		ActivityManager activityManager = (ActivityManager) androidContext.getSystemService(Context.ACTIVITY_SERVICE);

		zipStream.write("<html><body>".getBytes());
		
		zipStream.write("<h1>Memory:</h1><table></tr>\n".getBytes());

		zipStream.write((	"<tr>" +
							"<td>MemoryClass=" + activityManager.getMemoryClass() + "</td>" +
							"</tr>").getBytes());
		MemoryInfo memoryInfo = new MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		zipStream.write(("\n<tr><td>available=</td>" +
							"<td>" + memoryInfo.availMem + "</td>" + 
							"</tr>" +
							"<tr><td>lowMemory=</td>" +
							"<td>" + memoryInfo.lowMemory + "</td>" +
							"</tr>" +
							"<tr><td>threshold=</td>" +
							"<td>" + memoryInfo.threshold + "</td></tr></table>").getBytes());
		
		// Runtime figures are bytes for this process's Java heap: free space within the currently
		// allocated total, and the maximum the heap may grow to.
		zipStream.write(("<h1>JVM Memory</h1>\n" +
						 "<table>" +
						 "<tr>" +
						 "<td>Free=" + Runtime.getRuntime().freeMemory() + "</td>\n" +
						 "<td>Total=" + Runtime.getRuntime().totalMemory() + "</td>\n" +
						 "<td>Max=" + Runtime.getRuntime().maxMemory() + "</td>\n" +
						 "</tr>" +
						 "</table>\n").getBytes());
		
		Debug.MemoryInfo debugInfo = new Debug.MemoryInfo();
		Debug.getMemoryInfo(debugInfo);
		zipStream.write("<h1>Debug Memory info</h1>\n".getBytes());
		zipStream.write("<table><tr><th>component</th><th>privateDirty</th><th>pss</th><th>sharedDirty</th></tr>".getBytes());

		zipStream.write(("<tr><td>dalvik</td>" +
							"<td>"+debugInfo.dalvikPrivateDirty+"</td>"+
							"<td>" + debugInfo.dalvikPss + "</td>" + 
							"<td>"+debugInfo.dalvikSharedDirty+ "</td></tr>\n").getBytes());
		
		zipStream.write(	("<tr><td>native</td>" +
							"<td>"+debugInfo.nativePrivateDirty+"</td>"+
							"<td>" + debugInfo.nativePss + "</td>" + 
							"<td>"+debugInfo.nativeSharedDirty+ "</td></tr>\n").getBytes());
		
		zipStream.write(	("<tr><td>other</td>" +
							"<td>"+debugInfo.otherPrivateDirty+"</td>"+
							"<td>" + debugInfo.otherPss + "</td>" + 
							"<td>"+debugInfo.otherSharedDirty+ "</td></tr>\n").getBytes());

		
		
		zipStream.write(	("<tr><td>total</td>" +
							"<td>"+debugInfo.getTotalPrivateDirty()+"</td>"+
							"<td>" + debugInfo.getTotalPss() + "</td>" + 
							"<td>"+debugInfo.getTotalSharedDirty()+ "</td></tr>\n").getBytes());
		
		zipStream.write("</table>\n".getBytes());
		
		// At most 20 recent tasks, requested with no flags.
		List<RecentTaskInfo> recentTasks = activityManager.getRecentTasks(20, 0);
		zipStream.write("<h1>Recent Tasks:</h1>\n".getBytes());
		zipStream.write("<table>".getBytes());
		zipStream.write("<tr><th>baseIntent</th><th>id</th><th>origActivity</th></tr>".getBytes());
		for (RecentTaskInfo recentTaskInfo : recentTasks) {
			zipStream.write("<tr><td>".getBytes());
			zipStream.write(recentTaskInfo.baseIntent.toString().getBytes());
			zipStream.write(("</td><td>"+recentTaskInfo.id+"<td>").getBytes());
			if (recentTaskInfo.origActivity != null) {
				zipStream.write(("<td>"+recentTaskInfo.origActivity.toString()+"</td>").getBytes());
			}
			zipStream.write("</tr>\n".getBytes());
			
		}
		zipStream.write("</table>\n".getBytes());
		
		List<ProcessErrorStateInfo> processesInErrorState = activityManager.getProcessesInErrorState();
		zipStream.write("<h1>Processes in Error State:</h1>".getBytes());
		// A null list, meaning no process is in an error state, is written as NONE instead of a
		// table.
		if(processesInErrorState == null) {
			zipStream.write("NONE\n".getBytes());
		}
		else {
			zipStream.write("<table><tr><th>processName</th><th>condition</th><th>pid</th><th>uid</th><th>shortMg</th><th>longMsg</th><th>crashData</th></tr>".getBytes());
			for (ProcessErrorStateInfo processErrorStateInfo : processesInErrorState) {
				zipStream.write("\n\t".getBytes());
				zipStream.write("<tr><td>".getBytes());
				zipStream.write(processErrorStateInfo.processName.getBytes());
				zipStream.write("</td>".getBytes());
				zipStream.write("<td>".getBytes());
				// Condition codes other than the three named constants are written as (none).
				switch (processErrorStateInfo.condition) {
				case ProcessErrorStateInfo.CRASHED:
					zipStream.write("CRASHED".getBytes());
					break;
				case ProcessErrorStateInfo.NO_ERROR:
					zipStream.write("NO ERROR".getBytes());
					break;
				case ProcessErrorStateInfo.NOT_RESPONDING:
					zipStream.write("NOT RESPONDING".getBytes());
					break;
				default:
					zipStream.write("(none)".getBytes());
					break;
				}
				zipStream.write("</td>".getBytes());
				zipStream.write(("<td>" + processErrorStateInfo.pid + "</td>").getBytes());
				zipStream.write(("<td>" + processErrorStateInfo.uid + "</td>").getBytes());
				if (processErrorStateInfo.shortMsg != null) {
					zipStream.write("\n\t".getBytes());
					zipStream.write("<td>".getBytes());
					zipStream.write(processErrorStateInfo.shortMsg.getBytes());
					zipStream.write("</td>".getBytes());
				}
				else {
					zipStream.write("<td>".getBytes());
					zipStream.write("</td>".getBytes());
				}
				if (processErrorStateInfo.longMsg != null) {
					zipStream.write("\n\t".getBytes());
					zipStream.write("<td>".getBytes());
					zipStream.write(processErrorStateInfo.longMsg.getBytes());
					zipStream.write("</td>".getBytes());
				}
				else {
					zipStream.write("<td>".getBytes());
					zipStream.write("</td>".getBytes());
				}
				if (processErrorStateInfo.crashData != null) {
					zipStream.write("\n\t".getBytes());
					zipStream.write("<td><pre>".getBytes());
					zipStream.write(processErrorStateInfo.crashData);
					zipStream.write("</pre></td></tr>".getBytes());
				}
				else {
					zipStream.write("<td>".getBytes());
					zipStream.write("</td></tr>".getBytes());
				}
			}
			zipStream.write("</table>".getBytes());
		}
		
		zipStream.write("<h1>Running Application Processes:</h1>\n".getBytes());
		List<RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
		zipStream.write("<table><tr><th>processName</th><th>importance</th><th>importanceReason</th><th>pid</th><th>uid</th><th>importanceReasonComponent</th><th>importanceReasonPid</th><th>totalPrivateDirty</th><th>totalSharedDirty</th><th>totalPSS</th></tr>".getBytes());
		for (RunningAppProcessInfo rai : runningProcesses) {
			zipStream.write("<tr><td>".getBytes());
			zipStream.write(rai.processName.getBytes());
			zipStream.write(("</td><td>"+rai.importance+"</td><td>").getBytes());
			switch (rai.importanceReasonCode) {
			case RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
				zipStream.write("FOREGROUND".getBytes());
				break;
			case RunningAppProcessInfo.IMPORTANCE_VISIBLE:
				zipStream.write("VISIBLE".getBytes());
				break;
			case RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
				zipStream.write("BACKGROUND".getBytes());
				break;
			case RunningAppProcessInfo.IMPORTANCE_SERVICE:
				zipStream.write("SERVICE".getBytes());
				break;
			case RunningAppProcessInfo.IMPORTANCE_EMPTY:
				zipStream.write("EMPTY".getBytes());
				break;
			default:
				zipStream.write("(none)".getBytes());
				break;
			}
			zipStream.write("</td>".getBytes());
			zipStream.write(("<td>"+rai.pid+"</td>").getBytes());
			zipStream.write(("<td>"+rai.uid+"</td>").getBytes());
			if (rai.importanceReasonComponent != null) {
				zipStream.write("<td>".getBytes());
				zipStream.write((rai.importanceReasonComponent.flattenToShortString()+"</td>").getBytes());
			}
			else {
				zipStream.write("<td>".getBytes());
				zipStream.write("</td>".getBytes());
			}
			zipStream.write("<td>".getBytes());
			zipStream.write((Integer.toString(rai.importanceReasonPid) + "</td>").getBytes());
			// Asks for one pid at a time, so the result holds a single entry, read as pmi[0]. Its
			// totals fill the last three columns in header order: private dirty, shared dirty,
			// then PSS.
			Debug.MemoryInfo[] pmi = activityManager.getProcessMemoryInfo(new int[]{rai.pid});
			zipStream.write(("<td>"+pmi[0].getTotalPrivateDirty()+"</td><td>"+pmi[0].getTotalSharedDirty()+"</td><td>"+pmi[0].getTotalPss()+"</td></tr>").getBytes());
			zipStream.write("\n".getBytes());
		}
		zipStream.write("</table>".getBytes());
		
		zipStream.write("<h1>Running Tasks:</h1>\n".getBytes());
		// Up to 100 running tasks. Each thumbnail present is PNG-encoded and inlined as a base64
		// data URI, so the HTML needs no separate image file.
		List<RunningTaskInfo> runningTasks = activityManager.getRunningTasks(100);
		zipStream.write("<table><tr><th>description</th><th>id</th><th>baseActivity</th><th>num activities</th><th>num running</th><th>topActivity</th><th>thumbnail</th></tr>".getBytes());
		for (RunningTaskInfo rti : runningTasks) {
			zipStream.write("<tr><td>".getBytes());
			if (rti.description != null) {
				zipStream.write(rti.description.toString().getBytes());
			}
			zipStream.write("</td>".getBytes());
			if (rti.baseActivity != null) {
				zipStream.write(("</td><td>"+rti.baseActivity.flattenToString()+"</td><td>").getBytes());
			}
			else {
				zipStream.write("<td>".getBytes());
				zipStream.write("</td>".getBytes());
			}
			zipStream.write(("<td>"+rti.numActivities+"</td>").getBytes());
			zipStream.write(("<td>"+rti.numRunning+"</td>").getBytes());
			if (rti.topActivity != null) {
				zipStream.write("<td>".getBytes());
				zipStream.write((rti.topActivity.flattenToString()+"</td>").getBytes());
			}
			else {
				zipStream.write("<td>".getBytes());
				zipStream.write("</td>".getBytes());
			}
			if (rti.thumbnail != null) {
				ByteArrayOutputStream rawThumbnailByteStream = new ByteArrayOutputStream();
				rti.thumbnail.compress(Bitmap.CompressFormat.PNG, 0, rawThumbnailByteStream);
				zipStream.write("<td><img src=\"data:image/png;base64,".getBytes());
				zipStream.write(Base64.encode(rawThumbnailByteStream.toByteArray(), Base64.DEFAULT));
				zipStream.write("\"/></td>\n".getBytes());
			}
		   
		}
		zipStream.write("</table>".getBytes());
		
		zipStream.write("<h1>Running Services:</h1>\n".getBytes());
		zipStream.write("<table><tr><th>processName</th><th>service</th><th>pid</th><th>uid</th><th>activeSince</th><th>foreground</th><th>started</th><th>crashCount</th><th>lastActivity</th></tr>".getBytes());
		// Up to 100 running services; activeSince and lastActivityTime are written as raw numbers,
		// unformatted.
		List<RunningServiceInfo> runningServices = activityManager.getRunningServices(100);
		for (RunningServiceInfo rsi : runningServices) {
			zipStream.write("<tr>".getBytes());
			zipStream.write(("<td>"+rsi.process+"</td><td>"+rsi.service.flattenToString()+"</td>").getBytes());
			zipStream.write(("<td>"+rsi.pid+"</td>").getBytes());
			zipStream.write(("<td>"+rsi.uid+"</td>").getBytes());
			zipStream.write("<td>".getBytes());
			zipStream.write(Long.toString(rsi.activeSince).getBytes());
			zipStream.write("</td>".getBytes());
			if (rsi.foreground) {
				zipStream.write("<td>FOREGROUND</td>".getBytes());
			}
			else {
				zipStream.write("<td>NOT_FOREGROUND</td>".getBytes());
			}
			if (rsi.started) {
				zipStream.write("<td>STARTED</td>".getBytes());
			}
			else {
				zipStream.write("<td>NOT_STARTED</td>".getBytes());
			}
			zipStream.write(("<td>"+rsi.crashCount+"</td>").getBytes());
			zipStream.write("<td>".getBytes());
			zipStream.write(Long.toString(rsi.lastActivityTime).getBytes());
			zipStream.write("</td>".getBytes());
			zipStream.write("</tr>\n".getBytes());
		}
		zipStream.write("</table></body></html>".getBytes());
		zipStream.closeEntry();
	}

	/**
	 * Lets AppLogger write its logs as zip entries through ZipWriterAdapter. A false result and an
	 * IOException are both logged here, so a failed export does not stop the surrounding report.
	 */
	public static void addExportedLogs(ZipOutputStream zipStream) throws IOException {

		ExportTarget target = new ZipWriterAdapter(zipStream);
		try {
			boolean success = AppLogger.exportLogs(target);
			if(!success) {
				Log.e("ProblemReportCollector", "Problem exporting logs to zip. Quitting.");
			}
		}
		catch (IOException e) {
			Log.e("ProblemReportCollector", "Problem exporting logs to zip.", e);
		}
	}
	
	/**
	 * Maps ExportTarget streams onto entries of one shared ZipOutputStream: openStream starts an
	 * entry and closeStream ends it, so an exporter must finish one entry before opening the next.
	 */
	public static class ZipWriterAdapter implements ExportTarget
	{

		public ZipOutputStream zipStream;

		public ZipWriterAdapter(ZipOutputStream zipStream) {
			this.zipStream = zipStream;
		}

		@Override
		public OutputStream openStream(String entryName) {
			ZipEntry entry = new ZipEntry(entryName);
			try {
				zipStream.putNextEntry(entry);
			} catch (IOException e) {
				Log.e("ProblemReportCollector", "Problem creating zip entry for " + entryName);
				return null;
			}
			// Returns the zip stream itself, not a wrapper, so writes go into the entry just
			// opened, and closing it would end the whole archive. Null tells the exporter the
			// entry could not be started.
			return zipStream;
		}

		@Override
		public void closeStream(OutputStream openStream) {
			// Only ends the current entry and never closes the stream; any stream that is not a
			// ZipOutputStream is ignored.
			if(!ZipOutputStream.class.isAssignableFrom(openStream.getClass())) return;
			
			ZipOutputStream zos = (ZipOutputStream) openStream;
			try {
				zos.closeEntry();
			} catch (IOException e) {
				Log.e("ProblemReportCollector", "Problem closing entry on zip output stream.", e);
			}
		}
		
	}
	
	

	/**
	 * Writes one key=value line per shared preference, in the map's iteration order. The listed
	 * keys and any key ending in "Password" (case-sensitive) get ******; other values use their
	 * toString, and null is written as "null".
	 */
	public static void addPreferences(Context androidContext, ZipOutputStream zipStream) throws IOException {
		zipStream.putNextEntry(new ZipEntry("preferences_tpr.txt"));
		SharedPreferences preferences = LotusApplication.getSharedPreferences(androidContext);
		Map<String, ?> all = preferences.getAll();
		StringBuffer buffer = new StringBuffer();
		for (Map.Entry<String, ?> entry : all.entrySet()) {
			buffer.setLength(0);
			String key = entry.getKey();
			buffer.append(key);
			buffer.append("=");
			if (key != null && ("account.password".equals(key) || "com.pelrara.android.common.HttpClient.password".equals(key)
					|| key.endsWith("Password") || key.equals("com.pelrara.android.common.ts1") || key.equals("com.pelrara.android.common.mdm.last_saved_preferences"))) {
				buffer.append("******");
			}
			else {
				buffer.append(entry.getValue());
			}
			zipStream.write(buffer.toString().getBytes());
			zipStream.write("\n".getBytes());
		}
		zipStream.closeEntry();
	}
	
	/**
	 * Asks other apps for their logs by ordered broadcast and copies the returned files into the
	 * zip. The receiver runs on its own looper thread: this method waits up to 30 s for that
	 * thread's Handler, sends the broadcast, then joins for up to 60 s.
	 */
	public static void addOtherAppLogs(Context androidContext, ZipOutputStream zipStream,
			LogFilter callback) throws IOException, TPRException {
		OtherAppLogReceiver receiver = new OtherAppLogReceiver(zipStream, callback);
		Thread callbackThread = new Thread(receiver);
		callbackThread.start();
		Handler handler = receiver.awaitHandler();
		if(handler == null) {
			AppLogger.fine("Timeout waiting for callback thread to start");
			return;
		}
		// Only receivers holding the named permission get the broadcast. The result reaches this
		// receiver on the handler's thread after all of them have run, starting from result code
		// -1 with no data or extras.
		androidContext.sendOrderedBroadcast(LogExportIntent.exportLogsIntent, "com.pelrara.mobileInstall.service", 
				receiver, handler, -1, null, null);

		// this blocks the current thread waiting for the broadcast receiver to finish
		try {
			callbackThread.join(60000);
		} catch (InterruptedException e) {
			AppLogger.logThrowable(e);
			// An interrupt cancels the receiver, as does a timeout below. A cancelled receiver
			// still quits the looper but copies nothing.
			receiver.cancel();
		}
		// A thread still alive after join means the 60 s passed. Cancelling stops a later
		// onReceive from writing into a zip that the caller may already have closed.
		if (callbackThread.isAlive()) {
			receiver.cancel();
		}
		
	}

	/**
	 * Serves both as the result receiver and as the looper thread's body: run creates the Handler
	 * that onReceive is dispatched on, and onReceive quits that looper when done, which ends the
	 * thread.
	 */
	public static class OtherAppLogReceiver extends BroadcastReceiver implements Runnable {

		public ZipOutputStream zipStream;
		public boolean cancelled = false;
		public LogFilter callback;
		public Handler handler;
		
		public OtherAppLogReceiver(ZipOutputStream zipStream, LogFilter callback) {
			this.zipStream = zipStream;
			this.callback = callback;
		}
		/**
		 * Synchronized with onReceive, so cancel either takes effect before copying starts or
		 * waits until copying has finished.
		 */
		public synchronized void cancel() {
			cancelled = true;
		}

		/**
		 * Polls every 500 ms, for up to 30 s, until run has created the Handler. On timeout or
		 * interrupt it returns whatever the field holds, possibly null.
		 */
		public Handler awaitHandler() {
			long startTime = System.currentTimeMillis();
			long timeout = 30000;
			while(handler == null && System.currentTimeMillis() - startTime < timeout) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					return handler;
				}
			}
			return handler;
		}
		
		@Override
		public synchronized void onReceive(Context context, Intent intent) {
			// Each result extra maps a supplier name to a file path, and each file is copied into
			// a folder named after its supplier. With no extras, nothing is copied.
			if(!cancelled) {
				Bundle results = getResultExtras(false);			
				if(results != null && results.size() > 0) {
					Set<String> keySet = results.keySet();
					for (String productNameTitle : keySet) {
						String zipFilePath = results.getString(productNameTitle);
						try {
							File zipFile = new File(zipFilePath);
							// Paths that resolve into this app's own data directory are logged and
							// skipped, so another app's reply cannot pull this app's private files
							// into the archive. A failed path check or copy is logged, and the
							// next extra is processed.
							if (isInsideAppDataDir(context, zipFile)) {
								AppLogger.fine("Skipping log file %s supplied by %s", zipFilePath, productNameTitle);
								continue;
							}
							addFileToZipWithPrefix(zipStream, zipFile, productNameTitle, callback);
						} catch (IOException e) {
							AppLogger.logThrowable(e);
						}
					}
				}
			}
			handler.getLooper().quit();
		}

		/**
		 * Compares canonical paths, which resolve ".." and symbolic links. Example: with data dir
		 * /d/app, both /d/app/files/x.zip and /d/app/../app/x.zip are inside, while /d/appx/x.zip
		 * is not, because the separator is appended before the prefix test.
		 */
		private static boolean isInsideAppDataDir(Context context, File file) throws IOException {
			String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
		}

		@Override
		public void run() {
			Thread.currentThread().setName("Other App Log Retreiver");
			// Gives this thread a Looper, so the Handler created next dispatches broadcast results
			// here; loop blocks until onReceive calls quit.
			Looper.prepare();
			handler = new Handler();
			Looper.loop();
		}

	}

	/**
	 * The entry takes the file's bare name. ZipOutputStream rejects a second entry with the same
	 * name in one archive by throwing ZipException.
	 */
	public static void addFileToZip(ZipOutputStream zipStream, File file, LogFilter callback) throws IOException {
		writeFileEntry(zipStream, file, null, callback);
	}

	/**
	 * Places the entry under a folder named by prefix, so files from different suppliers with the
	 * same name do not collide.
	 */
	public static void addFileToZipWithPrefix(ZipOutputStream zipStream,
			File file, String prefix, LogFilter callback) throws IOException {
		writeFileEntry(zipStream, file, prefix, callback);
	}

	/**
	 * Copies a file as one entry in chunks of up to 10000 bytes. Example: prefix A and file a.zip
	 * give entry A/a.zip. When the callback reports enabled, copying stops after the first chunk
	 * and leaves a shortened entry. The input is closed in finally, but the entry is closed only
	 * after a successful copy.
	 */
	public static void writeFileEntry(ZipOutputStream zipStream, File file, String prefix, LogFilter callback) throws IOException {
		byte[] buf = new byte[10000];
		String fileName;
		if(prefix == null) {
			fileName = file.getName();
		} else {
			fileName = prefix + "/" + file.getName();
		}
		ZipEntry ze = new ZipEntry(fileName);
		zipStream.putNextEntry(ze);
		FileInputStream fin = new FileInputStream(file);
		try {
			int chunkSize;
			while((chunkSize = fin.read(buf, 0, buf.length)) != -1) {				
				zipStream.write(buf, 0, chunkSize);
				if(callback != null && callback.isEnabled()) break;
			}
		} finally {
			fin.close();
		}
		zipStream.closeEntry();
	}
	
	/**
	 * Escapes text for HTML. Runs of spaces alternate a plain space and &nbsp; so lines can still
	 * break: "a", three spaces, "b" gives "a &nbsp; b". Newlines become <br/>.
	 */
	public static String stringToHTMLString(String string) {
	    StringBuffer sb = new StringBuffer(string.length());
	    // true if last char was blank
	    boolean lastWasBlankChar = false;
	    int len = string.length();
	    char c;

	    for (int i = 0; i < len; i++)
	        {
	        c = string.charAt(i);
	        if (c == ' ') {
	            // blank gets extra work,
	            // this solves the problem you get if you replace all
	            // blanks with &nbsp;, if you do that you loss 
	            // word breaking
	            if (lastWasBlankChar) {
	                lastWasBlankChar = false;
	                sb.append("&nbsp;");
	                }
	            else {
	                lastWasBlankChar = true;
	                sb.append(' ');
	                }
	            }
	        else {
	            lastWasBlankChar = false;
	            // HTML Special Chars
	            if (c == '"')
	                sb.append("&quot;");
	            else if (c == '&')
	                sb.append("&amp;");
	            else if (c == '<')
	                sb.append("&lt;");
	            else if (c == '>')
	                sb.append("&gt;");
	            else if (c == '\n')
	                // Handle Newline
					sb.append("<br/>");
	            else {
	            	// A char is already in 0 to 65535. A character outside the basic plane arrives
	            	// as two surrogate chars, each at least 55296, and so becomes two separate
	            	// numeric references.
	            	int ci = 0xffff & c;
	                // Characters from 160 up become numeric references, e.g. 'é' (233) becomes
	                // "&#233;". Lower ones not escaped above are copied as is.
	                if (ci < 160 )
	                    // below 160, written as is
 	                    sb.append(c);
	                else {
	                    // otherwise written as a numeric character reference
	                    sb.append("&#");
	                    sb.append(Integer.toString(ci));
	                    sb.append(';');
	                    }
	                }
	            }
	        }
	    return sb.toString();
	    }
	
	/**
	 * getDir creates the directory if needed, in private mode 0, under the app's data directory
	 * with app_ prefixed to its name. dumpHprofIfNeeded and addHprofDump call this directly,
	 * without the cache and write check of getLogFileDirectory.
	 */
	public static String getLogFileDirString(Context androidContext) {
		return androidContext.getDir(FILE_ROOT, 0).getAbsolutePath();
	}
}
