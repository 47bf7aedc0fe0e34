package app.logging;

import android.util.Log;

import java.io.File;

/**
 * Convenience class for logging and that can be toggled on and off based on
 * {@link #sLogLevel}
 */
public final class AppLogger {
	/**
	 * These values match the android.util.Log priorities (VERBOSE 2 to ASSERT 7), so a level can
	 * go straight to Log.println. DISABLE_LOG_LEVEL is above all of them, so no message passes the
	 * level check.
	 */
	public static final int ASSERT_LOG_LEVEL = 7;
	public static final int DEBUG_LOG_LEVEL = 3;
	public static final int ERROR_LOG_LEVEL = 6;
	public static final int INFO_LOG_LEVEL = 4;
	public static final int VERBOSE_LOG_LEVEL = 2;
	public static final int WARN_LOG_LEVEL = 5;
	public static final int DISABLE_LOG_LEVEL = 1000;

	// Log event codes
	public static final int LOG_EVENT_UNCAUGHT_EXCEPTION = 1;
	public static final int LOG_EVENT_REMOVE_CORP_CONTROL_EVENT = 2;
	public static final int LOG_EVENT_REG_FAILED_ERROR = 3;
	public static final int LOG_EVENT_ADMIN_DISABLED = 4;
	public static final int LOG_EVENT_APP_SHUTDOWN = 5;
	public static final int LOG_EVENT_APP_STARTUP = 6;
	public static final int LOG_APP_RESET_EVENT = 7;
	public static final int LOG_EVENT_BAD_INTENT_HANDLING = 8;
	public static LogWriter sLogFileWriter = null;
	public static LogWriter sCSVDebugFileWriter = null;
	public static volatile boolean sWriteToConsole = true;
	public static LogWriter sXLogFileWriter = null;
	public static LogWriter sUpgradeLogFileWriter = null;
	public static LogWriter sStatsLogFileWriter = null;
	public static boolean isLogToCSVEnabled;
	/**
	 * Tag name for logging
	 */
	public static String loggerName = "d";

	// 4 is INFO log level default
	public static volatile int sLogLevel = INFO_LOG_LEVEL;

	public static final String SEPARATOR = " | ";
	public static final String NEW_LINE = "\r\n";

	/**
	 * One pool is shared by every logging thread; its obtain and recycle are synchronized. Up to
	 * 100 free builders are kept.
	 */
	public static final StringBuilderPool sStringBuilderPool = new StringBuilderPool(100);

	public static volatile boolean sWriteToFile = false;
	public static volatile boolean sWriteLogToCSVFile = false;
	public static String csvLoggingPath;
	public static String CSV_DEBUG_COLUMNS;

	/**
	 * Sets the tag for logging
	 * 
	 * @param loggerName
	 *            {@link #loggerName}
	 */
	public static void setLoggerName(String loggerName) {
		AppLogger.loggerName = loggerName;
	}

	/**
	 * Sets the level at which this class will log to file and/or console
	 * 
	 * @param logLevel
	 *            {@link #sLogLevel}
	 */
	public static void setLogLevel(int logLevel) {
		sLogLevel = logLevel;
	}

	/**
	 * Turns on file logging
	 * 
	 * @param basePath
	 *            the absolute path to the base log file
	 * @param xLogPath
	 *            the path to the X log file
	 * @param upgradeLogPath
	 *            the path to the upgrade log file
	 * @param statsPath
	 *            the path to the stats log file
	 */
	public static synchronized void startFileLogging(String basePath,String xLogPath,String upgradeLogPath, String statsPath) {
	
		// CSV logging starts on its own, even when file logging is already running. It starts only
		// once, because the flag stops a second writer thread. A null or empty path leaves CSV
		// logging off.
		if ( !sWriteLogToCSVFile && isLogToCSVEnabled)
		{
			if ( csvLoggingPath != null && !csvLoggingPath.isEmpty())
				startCsvLogging();
		}
		

		// Later calls are ignored, including their paths, until stopFileLogging clears the flag.
		// No second set of writer threads is started.
		if (sWriteToFile) {
			logDebug(loggerName, "Already started file logging, doing nothing");
		} else {
			// A null path leaves that writer field as it was, which is null on the first start.
			if (basePath != null) {
				sLogFileWriter = new LogWriter(basePath);
				Thread t1 = new Thread(sLogFileWriter);
				t1.setName("MaaS360LogFileWriter");
				t1.start();
			}
			
			if (upgradeLogPath != null) {
				sUpgradeLogFileWriter = new LogWriter(upgradeLogPath);
				Thread t1 = new Thread(sUpgradeLogFileWriter);
				t1.setName("MaaS360LogFileWriter-Upgrade");
				t1.start();
			}
			if (xLogPath != null) {
				sXLogFileWriter = new LogWriter(xLogPath);
				Thread t1 = new Thread(sXLogFileWriter);
				t1.setName("MaaS360LogFileWriter-X");
				t1.start();
			}
			if (statsPath != null) {
				sStatsLogFileWriter = new LogWriter(statsPath);
				Thread t1 = new Thread(sStatsLogFileWriter);
				t1.setName("MaaS360LogFileWriter-Stats");
				t1.start();
			}
			sWriteToFile = true;
		}
	}

	public static void startCsvLogging() {
		
			sCSVDebugFileWriter = new LogWriter(csvLoggingPath);
			Thread t1 = new Thread(sCSVDebugFileWriter);
			t1.setName("MaaS360CSVDebugFileWriter");
			t1.start();
			
			sWriteLogToCSVFile = true;
			
			// The flag must be set before the header is written, because writeToCsvLog drops every
			// entry while it is false. The header becomes the first line queued for the CSV file.
			writeToCsvLog(CSV_DEBUG_COLUMNS);
		
	}

	/**
	 * Turns off file logging if it is currently on
	 */
	public static synchronized void stopFileLogging() {
		// The CSV writer is stopped whether or not file logging is on.
		if (sWriteLogToCSVFile){
			sCSVDebugFileWriter.deactivate();
			
			sWriteLogToCSVFile = false;
		}
			
		if (!sWriteToFile) {
			logError(loggerName, "Already stopped file logging, doing nothing");
		} else {
			if (sLogFileWriter != null) {
				sLogFileWriter.deactivate();
			}
			if (sXLogFileWriter != null) {
				sXLogFileWriter.deactivate();
			}
			if (sUpgradeLogFileWriter != null) {
				sUpgradeLogFileWriter.deactivate();
			}
			if (sStatsLogFileWriter != null) {
				sStatsLogFileWriter.deactivate();
			}
			sWriteToFile = false;
		}
	}

	/**
	 * Only queues a close marker on each writer that was created; writers that are still null are
	 * skipped.
	 */
	public static void closeAllWriters() {
		if (sLogFileWriter != null) {
			sLogFileWriter.enqueueCloseMarker();
		}
		if (sXLogFileWriter != null) {
			sXLogFileWriter.enqueueCloseMarker();
		}
		if (sUpgradeLogFileWriter != null) {
			sUpgradeLogFileWriter.enqueueCloseMarker();
		}
		if (sStatsLogFileWriter != null) {
			sStatsLogFileWriter.enqueueCloseMarker();
		}
		if (sCSVDebugFileWriter != null) {
			sCSVDebugFileWriter.enqueueCloseMarker();
		}
	}

	/**
	 * Enables the logger and turns on file logging if it is not already on
	 * 
	 * @param logLevel
	 *            the level at which to log
	 * @param basePath
	 *            the path to the base log file
	 * @param xLogPath
	 *            the path to the X log file
	 * @param upgradeLogPath
	 *            the path to the upgrade log file
	 * @param statsLogPath
	 *            the path to the stats log file
	 */
	public static void enableLogging(int logLevel, String basePath, String xLogPath, 
			String upgradeLogPath, String statsLogPath) {
		// The level and console output are applied on every call. File logging is started only if
		// it is not already running.
		setLogLevel(logLevel);
		setWriteToConsole(true);
		if (!sWriteToFile) {
			startFileLogging(basePath,xLogPath,upgradeLogPath, statsLogPath);
		}
	}

	/**
	 * Disables logging and deletes the log files
	 * 
	 * @param logDir
	 *            the directory containing the log files
	 */
	public static void shutdownLogging(String logDir) {
		// The level is disabled first. The "Already stopped" error from stopFileLogging is then
		// dropped, and deleteOldLogs never sees DEBUG, so closeAllWriters always runs from here.
		setLogLevel(DISABLE_LOG_LEVEL);
		stopFileLogging();
		deleteOldLogs();
		deleteFilesRecursively(logDir);
		setWriteToConsole(false);
	}

	/**
	 * Recursively delete files
	 * @param path folder path 
	 */
	public static void deleteFilesRecursively(String path)
	{
		// listFiles returns null when the path is not a readable directory, and then nothing is
		// deleted. The folder itself is kept.
		File folder = new File(path);
		File[] entries = folder.listFiles();
		if (entries != null) {
			for (File entry : entries) {
				if(entry.isDirectory())
					deleteFilesRecursively(entry.getPath());
				entry.delete();
			}
		}
	}
	/**
	 * Deletes the log files unless the log level is {@link #DEBUG_LOG_LEVEL}.
	 */
	public static void deleteOldLogs() {
		// Only an exact DEBUG level skips this. At VERBOSE (2) the writers are still sent close
		// markers.
		if (sLogLevel == DEBUG_LOG_LEVEL) {
			logInfo(loggerName, "log level is set to debug, so skip deleting log files");
		} else {
			closeAllWriters();
		}
	}

	/**
	 * Turns on/off console logging
	 * 
	 * @param writeToConsole
	 *            True if logs should go to console, false otherwise
	 */
	public static void setWriteToConsole(boolean writeToConsole) {
		sWriteToConsole = writeToConsole;
	}

	/**
	 * Get the current set log level.
	 */
	public static int getLogLevel() {
		return sLogLevel;
	}

	/**
	 * Logs the supplied message to the console and/or file
	 * 
	 * @param level
	 *            The priority level of the message (eg {@link Log#ASSERT},
	 *            {@link Log#ERROR}, etc
	 * @param msgs
	 *            The message parts to log. They are concatenated into a single
	 *            entry, so only one write to file is done instead of multiple.
	 */
	public static void logInternal(int level, String tag, Throwable exception,
			String... msgs) {
		// A higher number means a more severe level. With sLogLevel 4 (INFO), DEBUG (3) is dropped
		// and WARN (5) is kept.
		if (level >= sLogLevel) {
			StringBuilder stringBuilder = sStringBuilderPool.obtain();
			stringBuilder.append(Thread.currentThread().getName());
			stringBuilder.append(SEPARATOR).append(tag).append(SEPARATOR);

			// The exception-only overloads pass a null array, so msgs can be null here.
			if (msgs != null) {
				for (String msg : msgs) {
					stringBuilder.append(msg);
				}
			}
			if (exception != null) {
				stringBuilder.append(NEW_LINE).append(exception).append(NEW_LINE);
				appendStackTrace(exception, stringBuilder);
			}
			String logMsg = stringBuilder.toString();
			// The builder goes back to the pool only after toString, so reusing it cannot change
			// logMsg.
			sStringBuilderPool.recycle(stringBuilder);

			if (sWriteToConsole) {
				Log.println(level, loggerName, logMsg);
			}

			if (sWriteToFile && sLogFileWriter != null) {
				StringBuilder logMsgBuilder = sStringBuilderPool.obtain();
				// A file entry gets the level letter in front, e.g. "W | main | tag | message".
				logMsgBuilder.append(levelToChar(level)).append(SEPARATOR).append(logMsg);
				sLogFileWriter.enqueue(LogMessage.create(logMsgBuilder.toString()));
				sStringBuilderPool.recycle(logMsgBuilder);
			}
		}
	}

	/**
	 * Logs the message with DEBUG priority
	 */
	public static void logDebug(String tag, String... msgs) {
		logInternal(DEBUG_LOG_LEVEL, tag, null, msgs);
	}

	/**
	 * {@link #logDebug(String, String...)}
	 */
	public static void logDebug(String tag, Throwable exception) {
		// A bare null here becomes a null msgs array, not one null element.
		logInternal(DEBUG_LOG_LEVEL, tag, exception, null);
	}

	/**
	 * {@link #logDebug(String, String...)}
	 */
	public static void logDebug(String tag, Throwable exception, String... msgs) {
		logInternal(DEBUG_LOG_LEVEL, tag, exception, msgs);
	}

	/**
	 * Logs the message with INFO priority
	 */
	public static void logInfo(String tag, String... msgs) {
		logInternal(INFO_LOG_LEVEL, tag, null, msgs);
	}

	/**
	 * {@link #logInfo(String, String...)}
	 */
	public static void logInfo(String tag, Throwable exception, String... msgs) {
		logInternal(INFO_LOG_LEVEL, tag, exception, msgs);
	}

	/**
	 * Logs the message with WARN priority
	 */
	public static void logWarn(String tag, String... msgs) {
		logInternal(WARN_LOG_LEVEL, tag, null, msgs);
	}

	/**
	 * {@link #logWarn(String, String...)}
	 */
	public static void logWarn(String tag, Throwable exception, String... msgs) {
		logInternal(WARN_LOG_LEVEL, tag, exception, msgs);
	}

	/**
	 * Logs the message with ERROR priority
	 */
	public static void logError(String tag, String... msgs) {
		logInternal(ERROR_LOG_LEVEL, tag, null, msgs);
	}

	/**
	 * {@link #logError(String, String...)}
	 */
	public static void logError(String tag, Throwable exception) {
		logInternal(ERROR_LOG_LEVEL, tag, exception, null);
	}

	/**
	 * {@link #logError(String, String...)}
	 */
	public static void logError(String tag, Throwable exception, String... msgs) {
		logInternal(ERROR_LOG_LEVEL, tag, exception, msgs);
	}

	/**
	 * Gets an alphabet character for the log level to be used when writing to the
	 * log file
	 * 
	 * @param level
	 *            the log level of the message (see {@link Log})
	 * @return
	 * 		the character for the supplied level
	 */
	public static char levelToChar(int level) {
		// Any unknown level is written as 'D'.
		switch (level) {
		case ASSERT_LOG_LEVEL:
			return 'A';
		case ERROR_LOG_LEVEL:
			return 'E';
		case WARN_LOG_LEVEL:
			return 'W';
		case DEBUG_LOG_LEVEL:
			return 'D';
		case INFO_LOG_LEVEL:
			return 'I';
		case VERBOSE_LOG_LEVEL:
			return 'V';
		default:
			return 'D';
		}
	}

	/**
	 * Appends the exception's stack trace or if it is due to another exception, the
	 * cause's stack trace, to the supplied string builder. It works recursively so
	 * that sub causes are also traced.
	 * 
	 * @param exception
	 *            an exception whose stack trace will be traced
	 * @param stringBuilder
	 *            the stringBuilder to which to append the stack trace
	 */
	public static void appendStackTrace(Throwable exception, StringBuilder stringBuilder) {
		stringBuilder.append(System.getProperty("line.separator")).append("Caused by: ")
				.append(exception.getMessage());
		StackTraceElement[] stackTraceElements = exception.getStackTrace();
		for (int i = 0; i < stackTraceElements.length; i++) {
			stringBuilder.append(System.getProperty("line.separator")).append("at ")
					.append(stackTraceElements[i].toString());
		}
		Throwable cause = exception.getCause();
		// Recursion walks the whole cause chain, one level per cause.
		if (cause != null) {
			appendStackTrace(cause, stringBuilder);
		}
	}

	/**
	 * Writes to the X log file, prefixed with the thread name and tag
	 * 
	 * @param tag
	 *            the tag arg to supply in the log call
	 * @param msg
	 *            the message to write
	 */
	public static void writeToFileLog(String tag, String msg) {
		if (sLogLevel == DISABLE_LOG_LEVEL) {
			return;
		}
		StringBuilder xLogEntryBuilder = sStringBuilderPool.obtain();
		xLogEntryBuilder.append(Thread.currentThread().getName()).append(SEPARATOR)
				.append(tag).append(SEPARATOR).append(msg);
		writeToXLog(xLogEntryBuilder.toString());
		sStringBuilderPool.recycle(xLogEntryBuilder);
	}
	/**
	 * Writes to the X log file 
	 * 
	 * @param xLogEntry
	 *            the entry to be written to file
	 */
	public static void writeToXLog(String xLogEntry) {
		if (sLogLevel == DISABLE_LOG_LEVEL) {
			return;
		}
		// X log entries are dropped until file logging starts. Unlike logInternal entries, they
		// get NEW_LINE added here.
		if (sWriteToFile && sXLogFileWriter != null) {
			StringBuilder logMsgBuilder = sStringBuilderPool.obtain();
			logMsgBuilder.append(xLogEntry).append(NEW_LINE);
			sXLogFileWriter.enqueue(LogMessage.create(logMsgBuilder.toString()));
			sStringBuilderPool.recycle(logMsgBuilder);
		}
	}
	
	/**
	 * Writes to the CSV debug log file 
	 * 
	 * @param csvEntry
	 *            the entry to be written to file
	 */
	public static void writeToCsvLog(String csvEntry) {
		if (sLogLevel == DISABLE_LOG_LEVEL) {
			return;
		}
		// CSV entries are dropped until startCsvLogging has set the flag.
		if (sWriteLogToCSVFile) {
			StringBuilder logMsgBuilder = sStringBuilderPool.obtain();
			logMsgBuilder.append(csvEntry).append(NEW_LINE);
			sCSVDebugFileWriter.enqueue(LogMessage.create(logMsgBuilder.toString()));
			sStringBuilderPool.recycle(logMsgBuilder);
		}
	}

}
