package app.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.ConditionVariable;
import android.text.format.Time;
import android.util.Log;

import com.pelrara.android.common.LotusApplication;
import com.pelrara.android.common.R;

import app.common.AppUtils;
import app.common.DateFormats;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * An Android application logging mechanism that writes messages to logcat, a local HTML log and a plain text trace.
 * <ul>
 * <li>Logcat: writes all messages if {@link #initialize(Context)} has not been called; otherwise writes messages above
 * FINE level, or all messages if logcat logging is enabled.</li>
 * <li>Local log: writes all messages that are not FINE or FINER.</li>
 * <li>Trace: always writes FINE and FINER messages; if logging is enabled, also writes all other messages.</li>
 * </ul>
 */
public abstract class AppLogger {
  public static final Level severeLevel = Level.SEVERE;

  public static final Level warningLevel = Level.WARNING;

  public static final Level infoLevel = Level.INFO;

  public static final Level fineLevel = Level.FINE;

  public static final Level finerLevel = Level.FINER;

  public static final Pattern logFilePattern = Pattern.compile("logs[01]\\.html");
  public static final String logFileRegex = logFilePattern.pattern();

  public static final Pattern tracePattern = Pattern.compile("trace(\\d+)\\.txt");
  public static final String traceRegex = tracePattern.pattern();

  private static final String LOGCAT_ENABLED_KEY = "com.pelrara.android.common.LogCatEnabled";
  private static final String DEBUG_LOGGING_ENABLED_KEY = "com.pelrara.android.common.DebugLoggingEnabled";
  private static final String LOGGING_ENABLED_KEY = "com.pelrara.android.common.LoggingEnabled";
  private static final String LOGGING_SIZE_KEY = "com.pelrara.android.common.LoggingSize";

  public static boolean defaultDebugLoggingEnabled = false;
  public static boolean defaultLoggingEnabled = true;
  public static int defaultLoggingSize = 2000; // Kb

  public static Context context;
  public static SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
  public static SharedPreferences prefs;
  public static LogWriterThread logThread;

  public static boolean callerInfoEnabled;
  public static boolean debugLoggingEnabled;
  public static boolean loggingEnabled;

  public static long maxFileSize;
  public static boolean logcatEnabled;

  public static String appName = "ExampleCo";
  public static PriorityBlockingQueue logQueue;
  public static PriorityBlockingQueue traceQueue;
  public static int pendingCount;

  public static final byte[] logFooterBytes = "</body></html>".getBytes();
  public static StreamWriter logFooterWriter;
  public static StreamWriter logHeaderWriter;

  public static final byte[] traceHeaderBytes = "".getBytes();
  public static StreamWriter traceHeaderWriter;
  public static final byte[] traceFooterBytes = "".getBytes();
  public static StreamWriter traceFooterWriter;

  public static String logTag = "AppLogger";
  public static final AtomicBoolean initialized = new AtomicBoolean(false);

  /**
   * Starts the logging mechanism using the current application name. Does nothing if the context is {@code null} or
   * already in use.
   * 
   * @param context
   *          application context
   * @return {@code false} if the logger failed to initialize
   */
  public static boolean initialize(Context context) {
    // Passing the context already in use returns false without restarting the logger.
    if (context == null || context == AppLogger.context) {
      return false;
    }

    // Locking on the shared flag makes concurrent initialize calls run one after another.
    synchronized (initialized) {
      // Shutdown existing logger instance
      shutdown();

      AppLogger.context = context;
      logQueue = new PriorityBlockingQueue(20);
      traceQueue = new PriorityBlockingQueue(50);
      logThread = new LogWriterThread();

      prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
          if (LOGGING_ENABLED_KEY.equals(key)) {
            refreshLogging();
          } else if (LOGGING_SIZE_KEY.equals(key)) {
            refreshLoggingSize();
          } else if (DEBUG_LOGGING_ENABLED_KEY.equals(key)) {
            refreshDebugLogging();
          }
        }
      };

      prefs = LotusApplication.getSharedPreferences(AppLogger.context);
      // On failure the initialized flag stays false, so log() keeps writing only to logcat and
      // returns false.
      if (prefs == null) {
        return false;
      }

      // Read only here; the listener does not watch this key, so changing it needs a new
      // initialize. The current value is the fallback.
      logcatEnabled = prefs.getBoolean(LOGCAT_ENABLED_KEY, logcatEnabled);
      // Stores the defaults so each key exists for later reads and for the settings that edit
      // them.
      if (!prefs.contains(LOGGING_ENABLED_KEY)) {
        prefs.edit().putBoolean(LOGGING_ENABLED_KEY, defaultLoggingEnabled).commit();
      }
      if (!prefs.contains(DEBUG_LOGGING_ENABLED_KEY)) {
        prefs.edit().putBoolean(DEBUG_LOGGING_ENABLED_KEY, defaultDebugLoggingEnabled).commit();
      }
      if (!prefs.contains(LOGGING_SIZE_KEY)) {
        prefs.edit().putInt(LOGGING_SIZE_KEY, defaultLoggingSize).commit();
      }
      // Registered before the refresh calls, so changes made from now on are picked up.
      prefs.registerOnSharedPreferenceChangeListener(prefsListener);

      refreshLogging();
      refreshDebugLogging();
      refreshLoggingSize();

      // Files and headers are prepared before the thread starts and before entries can be queued.
      logThread.openFiles();
      logThread.start();
      // Set last: until now log() sends everything to logcat only and queues nothing.
      initialized.set(true);

      return true;
    }
  }

  /**
   * Starts the logging mechanism. Log files are written to an application-specific directory.
   * 
   * @param context
   *          application context
   * @param appName
   *          name of the application for messages
   * @return {@code false} if the logger failed to initialize
   * @see #initialize(Context)
   * @see #initialize(Context, String, boolean)
   */
  public static boolean initialize(Context context, String appName) {
    AppLogger.appName = appName;
    return initialize(context);
  }

  /**
   * Starts the logging mechanism. Log files are written to an application-specific directory.
   * 
   * @param context
   *          application context
   * @param appName
   *          name of the application for messages
   * @param callerEnabled
   *          {@code true} to turn on caller info retrieval, which can be expensive; {@code false} to turn off caller
   *          info retrieval
   * @return {@code false} if the logger failed to initialize
   * @see #initialize(Context)
   * @see #initialize(Context, String)
   */
  public static boolean initialize(Context context, String appName, boolean callerEnabled) {
    AppLogger.appName = appName;
    callerInfoEnabled = callerEnabled;
    return initialize(context);
  }

  /**
   * Logs a FINER message, but only formats it if debug logging is enabled. Thus no need for a conditional around this
   * method if the parameters are expensive to construct.
   * 
   * @param message
   *          the message to log, potentially with format specifiers
   * @param args
   *          zero or more objects that will replace format specifiers in the message
   */
  public static void finer(String message, final Object... args) {
    // A null message is dropped entirely rather than logged.
    if ((null != message) && isDebugLoggingEnabled()) {
      log(finerLevel, null, null, 0, null, message, args);
    }
  }

  /**
   * Logs a throwable at FINER level if debug logging is enabled.
   * 
   * @param throwable
   *          the {@link Throwable} to print if debug logging is enabled
   */
  public static void finer(Throwable throwable) {
    if (isDebugLoggingEnabled()) {
      log(finerLevel, null, null, 0, throwable, null, (Object[]) null);
    }
  }

  public static void finer(Throwable throwable, String message, Object... args) {
    if (isDebugLoggingEnabled()) {
      log(finerLevel, null, null, 0, throwable, message, args);
    }
  }

  /**
   * Logs a FINE message, but only formats it if logging is enabled. Thus no need for a conditional around this method
   * if the parameters are expensive to construct.
   * 
   * @param message
   *          the message to log, potentially with format specifiers
   * @param args
   *          zero or more objects that will replace format specifiers in the message
   */
  public static void fine(String message, final Object... args) {
    // A null message is dropped. The formatting cost is paid only when logging is enabled.
    if ((null != message) && isLoggingEnabled()) {
      log(fineLevel, null, null, 0, null, message, args);
    }
  }

  /**
   * Logs a throwable at FINE level if logging is enabled.
   * 
   * @param throwable
   *          the {@link Throwable} to print if logging is enabled
   */
  public static void fine(Throwable throwable) {
    if (isLoggingEnabled()) {
      log(fineLevel, null, null, 0, throwable, null, (Object[]) null);
    }
  }

  /**
   * Logs a throwable with a message at FINE level if logging is enabled.
   * 
   * @param throwable
   *          the {@link Throwable} to print if logging is enabled
   * @param message
   *          a message to log with the throwable
   * @param args
   *          args for formatting the message
   */
  public static void fine(Throwable throwable, String message, Object...args) {
    if (isLoggingEnabled()) {
      log(fineLevel, null, null, 0, throwable, message, args);
    }
  }

  /**
   * Logs a message at INFO level.
   * 
   * @param message
   *          the message to log
   */
  public static void info(String message) {
    // A null args array means the message is never passed to String.format.
    log(infoLevel, null, null, 0, null, message, null);
  }

  /**
   * Logs a message at INFO level, taking a resource ID to look up the message.
   * 
   * @param resId
   *          the resource ID of a message to log
   * @param args
   *          args for formatting the message
   */
  public static void infoResource(int resId, final Object... args) {
    // context is null until initialize and again after shutdown, so this needs an initialized
    // logger.
    log(infoLevel, null, null, 0, null, context.getString(resId, args), null);
  }

  /**
   * Logs a message at SEVERE level, taking a resource ID to look up the message.
   * 
   * @param resId
   *          the resource ID of a message to log
   * @param args
   *          args for formatting the message
   */
  public static void severeResource(int resId, final Object... args) {
    // Same precondition as infoResource: context must be set.
    log(severeLevel, null, null, 0, null, context.getString(resId, args), null);
  }

  /**
   * Logs a message at SEVERE level.
   * 
   * @param message
   *          the message to log
   */
  public static void severe(String message) {
    log(severeLevel, null, null, 0, null, message, null);

  }

  /**
   * Logs a throwable at WARNING level, taking a resource ID to look up the message. Uses the throwable's message if
   * there is no context.
   * 
   * @param throwable
   *          the throwable to log
   * @param resId
   *          the resource ID of a message to log
   * @param args
   *          args for formatting the message
   */
  public static void warningResource(Throwable throwable, int resId, final Object... args) {
    String message;
    // Without a context the resource cannot be looked up, so the throwable's message stands in. In
    // that case the throwable must not be null.
    if (context == null) {
      message = throwable.getLocalizedMessage();
    } else {
      message = context.getString(resId, args);
    }
    log(warningLevel, null, null, 0, throwable, message, null);
  }

  /**
   * Logs a message at WARNING level.
   * 
   * @param message
   *          the message to log
   */
  public static void warning(String message) {
    log(warningLevel, null, null, 0, null, message, null);
  }

  /**
   * Logs method entry at FINE level if logging is enabled.
   */
  public static void traceEntry() {
    if (isLoggingEnabled()) {
      log(fineLevel, null, null, 0, null, "ENTRY", (Object[])null);
    }
  }

  /**
   * Logs method exit at FINE level if logging is enabled.
   */
  public static void traceExit() {
    if (isLoggingEnabled()) {
      log(fineLevel, null, null, 0, null, "EXIT", (Object[]) null);
    }
  }

  /**
   * Logs entry with a message.
   * 
   * @param message
   * @param args
   */
  public static void traceEntry(String message, final Object... args) {
    if (isLoggingEnabled()) {
      log(fineLevel, null, null, 0, null, "ENTRY: " + message, args);
    }
  }

  /**
   * Logs exit with a message.
   * 
   * @param message
   * @param args
   */
  public static void traceExit(String message, final Object... args) {
    if (isLoggingEnabled()) {
      log(fineLevel, null, null, 0, null, "EXIT: " + message, args);
    }
  }

  /**
   * Log exit with a return value.
   * 
   * @param value
   */
  public static void traceExit(Object value) {
    if (isLoggingEnabled()) {
      // The value becomes the single format argument, so a null value prints as "null".
      log(fineLevel, null, null, 0, null, "EXIT: %s", value);
    }
  }

  /** The FINE level, for {@link #isLoggable(Level)}. */
  public static final Level FINE = fineLevel;

  /** Logs a FINER (debug) message; see {@link #finer(String, Object...)}. */
  public static void debug(String message, final Object... args) {
    finer(message, args);
  }

  /** Logs a FINER (debug) message; see {@link #finer(String, Object...)}. */
  public static void d(String message, final Object... args) {
    finer(message, args);
  }

  /** Logs a FINE message; see {@link #fine(String, Object...)}. */
  public static void logFine(String message, final Object... args) {
    fine(message, args);
  }

  /** Logs a message at INFO level. */
  public static void logInfo(String message) {
    info(message);
  }

  /** Logs entry into the calling method at INFO level. */
  public static void info() {
    StackTraceElement frame = new Throwable().getStackTrace()[1];
    log(infoLevel, frame.getClassName(), frame.getMethodName(), frame.getLineNumber(), null, "ENTRY", (Object[]) null);
  }

  /** Logs a throwable with a message at INFO level. */
  public static void info(Throwable throwable, String message, Object... args) {
    log(infoLevel, null, null, 0, throwable, message, args);
  }

  /** Logs method entry; see {@link #traceEntry()}. */
  public static void entering() {
    traceEntry();
  }

  /** Logs method entry with a message; see {@link #traceEntry(String, Object...)}. */
  public static void entering(String message, final Object... args) {
    traceEntry(message, args);
  }

  /** Logs method exit; see {@link #traceExit()}. */
  public static void exiting() {
    traceExit();
  }

  /** Logs a message at SEVERE level. */
  public static void severe(String message, Object... args) {
    log(severeLevel, null, null, 0, null, message, args);
  }

  /** Logs a throwable with a message at SEVERE level. */
  public static void severe(Throwable throwable, String message, Object... args) {
    log(severeLevel, null, null, 0, throwable, message, args);
  }

  /** Logs a throwable with a message at SEVERE level. */
  public static void error(Throwable throwable, String message, Object... args) {
    severe(throwable, message, args);
  }

  /** Logs a throwable with a message at SEVERE level. */
  public static void logError(Throwable throwable, String message, Object... args) {
    severe(throwable, message, args);
  }

  /** Logs a throwable at SEVERE level. */
  public static void exception(Throwable throwable) {
    log(severeLevel, null, null, 0, throwable, null, (Object[]) null);
  }

  /** Logs a throwable with a message at SEVERE level. */
  public static void exception(Throwable throwable, String message, Object... args) {
    severe(throwable, message, args);
  }

  /** Logs a throwable at FINE level; see {@link #fine(Throwable)}. */
  public static void logException(Throwable throwable) {
    fine(throwable);
  }

  /** Logs a throwable with a message at FINE level; see {@link #fine(Throwable, String, Object...)}. */
  public static void logException(Throwable throwable, String message, Object... args) {
    fine(throwable, message, args);
  }

  /** Logs a throwable at FINE level; see {@link #fine(Throwable)}. */
  public static void logThrowable(Throwable throwable) {
    fine(throwable);
  }

  /** Logs a throwable at FINE level; see {@link #fine(Throwable)}. */
  public static void logStackTrace(Throwable throwable) {
    fine(throwable);
  }

  /** Logs a throwable at FINE level; see {@link #fine(Throwable)}. */
  public static void trace(Throwable throwable) {
    fine(throwable);
  }

  /** Logs a formatted message at WARNING level. */
  public static void log(String message, Object... args) {
    log(warningLevel, null, null, 0, null, message, args);
  }

  /** Logs a throwable with a formatted message at WARNING level. */
  public static void warningResource(Throwable throwable, String message, Object... args) {
    log(warningLevel, null, null, 0, throwable, message, args);
  }

  /**
   * Looks at the pattern of file names to determine whether the given name is an application log file name.
   * 
   * @param name
   *          the name of the file to look at
   * @return {@code true} if the given file name is a name one of the log files the logger writes
   */
  public static boolean isLogFileName(String name) {
    return Pattern.matches(logFileRegex, name);
  }

  /**
   * Returns whether FINE level messages should be logged.
   * 
   * @return {@code true} if logging is enabled or the logger is not initialized
   */
  public static boolean isLoggingEnabled() {
    return loggingEnabled || !initialized.get();
  }

  /**
   * Returns whether FINER level messages should be logged.
   * 
   * @return {@code true} if debug logging is enabled or the logger is not initialized
   */
  public static boolean isDebugLoggingEnabled() {
    return debugLoggingEnabled || !initialized.get();
  }

  /**
   * Returns whether the logger has been initialized.
   * 
   * @return {@code true} if the logger is initialized
   */
  public static boolean isInitialized() {
    return initialized.get();
  }

  /**
   * Looks at the pattern of file names to determine whether the given name is an application trace file name.
   * 
   * @param name
   *          the name of the file to look at
   * @return {@code true} if the given file name is a trace file name written by the logger
   */
  public static boolean isTraceFileName(String name) {
    return Pattern.matches(traceRegex, name);
  }

  /**
   * Requests that all logged messages in the queue be flushed to disk.
   */
  public static void flushLogs() {
    if (logThread != null) {
      logThread.flushPending();
    }
  }

  /**
   * Writes the contents of all log and trace files to the given exporter.
   * 
   * @param exporter
   *          the exporter whose interface will be used to write log files
   * @return {@code true} if the operation was successful
   * @throws IOException
   *           if a file could not be read or written
   */
  public static boolean exportLogs(ExportTarget exporter) throws IOException {
    flushLogs();

    File dir = AppUtils.getDefaultFilesDir(context);
    File[] files = AppUtils.listMdmFiles(dir);
    boolean status = true;
    for (File file : files) {
      String name = file.getName();
      boolean traceFile = AppLogger.isTraceFileName(name);
      if (traceFile || AppLogger.isLogFileName(name)) {
        // exportFile is called before the && so every file is exported even after an earlier one
        // fails.
        status = exportFile(file, exporter, traceFile) && status;
      }
    }

    return status;
  }

  /**
   * Deletes all log files.
   * 
   * @return {@code true} if all files were deleted successfully
   */
  public static boolean deleteLogs() {

    // Pause any file use
    if (logThread != null) {
      // While paused, flushPending does nothing, so the files are not reopened while they are
      // being deleted. Entries logged meanwhile stay queued.
      logThread.pauseWriting();
    }

    File dir = AppUtils.getDefaultFilesDir(context);
    File[] files = AppUtils.listMdmFiles(dir);
    boolean status = true;
    for (File file : files) {
      String name = file.getName();
      if (isTraceFileName(name) || isLogFileName(name)) {
        // Deletion is called before the && so every file is tried even after an earlier failure.
        status = file.delete() && status;
      }
    }

    // Recreate the files and continue writing
    if (logThread != null) {
      // The files no longer exist, so openFiles writes fresh headers into new logs0 and trace0
      // files before writing resumes.
      logThread.openFiles();
      logThread.resumeWriting();
    }

    return status;
  }

  /**
   * Stops the logger, flushing any pending logs.
   * 
   * @return {@code true}
   */
  public static boolean shutdown() {
    if (initialized.get()) {
      logThread.shutdown();
      prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
      prefs = null;
      prefsListener = null;
      context = null;
      initialized.set(false);
    }
    return true;
  }

  /**
   * Checks whether messages of the given level are loggable. If the logger is not initialized this will return
   * {@code true} since the message is still written to logcat.
   * 
   * @param level
   *          the desired logging level
   * @return {@code true} if the message is loggable, {@code false} otherwise
   */
  public static boolean isLoggable(Level level) {
    // && binds tighter than ||, so this reads: debug enabled, or (logging enabled and FINE), or
    // not initialized, or above FINE. FINER passes only with debug logging or before
    // initialization.
    return debugLoggingEnabled || loggingEnabled && level == fineLevel || !initialized.get() || level.intValue() > fineLevel.intValue();
  }

  /**
   * Queues a log entry for later writing.
   * 
   * @param level
   *          severity of message
   * @param sourceClass
   *          class from which to get source info
   * @param sourceMethod
   *          method from which to get source info
   * @param lineNumber
   *          line number for source info
   * @param throwable
   *          {@link Throwable} to log
   * @param message
   *          an explanatory message for logging
   * @param args
   *          arguments to replace formatting tokens in the message
   * @return {@code false} if the logger is not initialized, {@code true} otherwise
   */
  public static synchronized boolean log(Level level, String sourceClass, String sourceMethod, int lineNumber, Throwable throwable,
      String message, Object... args) {

    // FINE and FINER messages are trace messages
    boolean trace = fineLevel == level || finerLevel == level;

    // Create a log entry for this message
    String location = "Unknown Source";

    // Use the given source, or look up the caller for trace messages if callerInfoEnabled
    if (sourceClass != null && sourceMethod != null) {
      location = formatLocation(sourceClass, sourceMethod, lineNumber);
    }
    else if (callerInfoEnabled && trace) {
      // Frames in this class (this method and wrappers such as fine, finer, debug or traceEntry)
      // are skipped, so the first frame outside it is the code that called the logger.
      StackTraceElement frame = null;
      for (StackTraceElement element : new Throwable().getStackTrace()) {
        frame = element;
        if (!AppLogger.class.getName().equals(element.getClassName())) {
          break;
        }
      }
      location = formatLocation(frame.getClassName(), frame.getMethodName(), frame.getLineNumber());
    }

    LogEntry entry = new LogEntry(level, location, throwable, message, args);

    // Write to logcat if not initialized, not a trace message, or logcat is explicitly enabled
    if (!initialized.get() || !trace || logcatEnabled) {
      logToLogcat(level, location, throwable, entry.getMessage());
      // Before initialization nothing is queued; the logcat line is the only output.
      if (!initialized.get()) {
        return false;
      }
    }

    if (trace) {

      // Always log FINE and FINER to trace
      traceQueue.add(entry);
    } else {

      // Always log other levels to the log
      logQueue.add(entry);

      // Also log them to trace if logging is enabled
      if (loggingEnabled) {
        // The same LogEntry object goes into both queues, so the entry appears in the HTML log and
        // in the trace.
        traceQueue.add(entry);
      }
    }

    // Wake the queue reader once enough entries are pending.
    pendingCount++;
    // The writer thread is woken only every 20 queued entries. Fewer entries stay in the queues
    // until more arrive or flushLogs is called. pendingCount is kept consistent because this
    // method is synchronized.
    if (20 <= pendingCount) {
      pendingCount = 0;
      wakeLogThread();
    }

    return true;
  }

  public static String formatLocation(String className, String methodName, int lineNumber) {
    // The extra 8 chars leave room for '.', ':' and a short line number.
    StringBuilder location = new StringBuilder(className.length() + methodName.length() + 8);
    location.append(className);
    // An empty method name omits the dot, and a line number of zero or less is left out.
    if (0 < methodName.length()) {
      location.append('.').append(methodName);
    }
    if (0 < lineNumber) {
      location.append(':').append(lineNumber);
    }
    return location.toString();
  }

  /**
   * Does all the proper writing to logcat for a log entry.
   * 
   * @param level
   * @param locationInfo
   * @param throwable
   * @param message
   */
  public static void logToLogcat(Level level, String locationInfo, Throwable throwable, String message) {
    if (throwable != null) {
      if (fineLevel == level || finerLevel == level) {
        Log.v(locationInfo, message, throwable);
      } else if (infoLevel == level) {
        Log.i(locationInfo, message, throwable);
      } else if (warningLevel == level) {
        Log.w(locationInfo, message, throwable);
      } else {
        Log.e(locationInfo, message, throwable);
      }
    } else if (fineLevel == level || finerLevel == level) {
      Log.v(locationInfo, message);
    } else if (infoLevel == level) {
      Log.i(locationInfo, message);
    } else if (warningLevel == level) {
      Log.w(locationInfo, message);
    } else {
      Log.e(locationInfo, message);
    }
  }

  /**
   * Msg the log-writer thread to wake up and start writing to the log.
   */
  public static void wakeLogThread() {
    if (null != logThread) {
      logThread.wake();
    }
  }

  /**
   * Reads whether debug logging is enabled from the preferences.
   */
  public static void refreshDebugLogging() {
    if (null != prefs) {
      debugLoggingEnabled = prefs.getBoolean(DEBUG_LOGGING_ENABLED_KEY, defaultDebugLoggingEnabled);
    }
  }

  public static void refreshLogging() {
    if (null != prefs) {
      loggingEnabled = prefs.getBoolean(LOGGING_ENABLED_KEY, defaultLoggingEnabled);
    }
  }

  /**
   * Gets and sets the max log and trace file size.
   */
  public static void refreshLoggingSize() {
    if (null != prefs) {
      int size = prefs.getInt(LOGGING_SIZE_KEY, 100);
      // Enforce minimum 100Kb
      maxFileSize = (100 > size) ? 100 * 1000 : size * 1000;
      if (null != logThread) {
        logThread.updateMaxTraceSize();
      }
    }
  }

  /**
   * Exports the given file to the given exporter.
   * 
   * @param file
   *          the file to export
   * @param exporter
   *          the exporter
   * @param isTrace
   *          {@code true} if the file is a trace file, {@code false} if it is a log file
   * @return {@code true} if the file was exported successfully
   */
  public static boolean exportFile(File file, ExportTarget exporter, boolean isTrace) throws IOException {
    // Missing files, directories and a null exporter count as a failed export, not an error.
    if ((null == file) || (null == exporter) || !file.exists() || !file.isFile()) {
      return false;
    }

    boolean success = false;
    FileInputStream is = null;
    OutputStream os = null;
    try {

      is = new FileInputStream(file);
      os = exporter.openStream(file.getName());
      // A null stream from the exporter returns false without throwing.
      if (null != os) {
        byte[] buffer = new byte[2000];
        // Copies until read returns -1. A zero count writes nothing and the loop continues.
        for (int count = is.read(buffer); -1 < count; count = is.read(buffer)) {
          os.write(buffer, 0, count);
        }

        // Write the trailers
        if (isTrace) {
          if (null == traceFooterWriter) {
            os.write(traceFooterBytes);
          } else {
            traceFooterWriter.writeTo(os);
          }
        } else {
          if (null == logFooterWriter) {
            os.write(logFooterBytes);
          } else {
            logFooterWriter.writeTo(os);
          }
        }
        success = true;
      }
    } catch (FileNotFoundException e) {
      Log.e(logTag, "Failed to open file " + file.getName() + " for exporting.", e);
      // Errors are logged here and rethrown to the caller. The finally block still closes both
      // streams.
      throw e;
    } catch (IOException e) {
      Log.e(logTag, "Problem exporting contents of " + file.getName() + ".", e);
      throw e;
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException ioe) {
          Log.w(logTag, "Problem closing " + file.getName() + " after reading.", ioe);
        }
      }
      if (os != null) {
        exporter.closeStream(os);
      }
    }
    return success;
  }

  public static class LogEntry implements Comparable {
    public static volatile long sequenceCounter;

    public Level level;
    public Throwable throwable;

    public String source; // Source message info that Android can recognize
    public String message;
    public String throwableMessage;
    /**
     * Entries are created only inside the synchronized log(), so increments do not interleave. The
     * priority queues order entries by this value, so they drain in creation order.
     */
    public long sequence = ++sequenceCounter;
    public long timeMillis = System.currentTimeMillis();
    public long threadId = Thread.currentThread().getId();

    public LogEntry(Level level, String source, Throwable throwable, String message, Object... args) {
      super();
      this.level = level;
      this.source = source;

      if (null != throwable) {
        this.throwable = throwable;
        // FINE and FINER trace messages keep the throwable's raw message; other levels use the
        // localized one shown to users.
        this.throwableMessage = (fineLevel == level || finerLevel == level) ? throwable.getMessage()
            : throwable.getLocalizedMessage();
      }

      // Only set message if not null
      if (null != message) {
        // Format the message
        this.message = (null != args) && (0 < args.length) ? String.format(message, args) : message;
      }
    }

    /**
     * Provides message for inserting into logcat.
     * 
     * @return the message, the throwable's message if there is no message, or an empty string
     */
    public String getMessage() {
      if (null != message) {
        return message;
      }

      return (null != throwable) ? throwableMessage : "";
    }

    public int compareSequence(LogEntry entry) {
      return (int) (this.sequence - entry.sequence);
    }

    @Override
    public int compareTo(Object o) {
      return compareSequence((LogEntry) o);
    }

    /**
     * Returns the entry in plain trace format.
     */
    @Override
    public String toString() {
      StringBuilder buffer = new StringBuilder(200);
      formatPlain(buffer);
      return buffer.toString();
    }

    /**
     * Formats this queue entry for writing into the trace file.
     * 
     * @param buffer
     *          the buffer to write to
     */
    public void formatPlain(StringBuilder buffer) {
      Time date = new Time();
      date.set(timeMillis);
      // Milliseconds are padded to three digits, for example 45 ms becomes "045".
      buffer.append(date.format("%Y/%m/%d %T.")).append(String.format("%03d", timeMillis % 1000)).append("\t");
      buffer.append(threadId).append("\t");
      buffer.append(level.getName()).append("\t");
      buffer.append((null == source) ? "Unknown Source" : source).append("\t");

      // Set the message text
      String msg = (null != message) ? message : ((null != throwableMessage) ? throwableMessage : null);

      // Add the message if there is one or if there is no throwable
      if ((null != msg) || (null == throwable)) {
        buffer.append(msg).append("\n");
      }

      // Only add the throwable trace if there is one
      if (null != throwable) {

        // If there was a plain message and a throwable message, add the throwable message
        if ((null != message) && (null != throwableMessage)) {
          buffer.append(throwableMessage).append("\n");
        }

        StringWriter traceWriter = new StringWriter();
        PrintWriter traceStream = new PrintWriter(traceWriter);
        throwable.printStackTrace(traceStream);
        // The full stack trace follows the message lines in the plain trace.
        buffer.append(traceWriter).append("\n");
      }
    }

    /**
     * Formats this queue entry as HTML for writing into the log file.
     * 
     * @param buffer
     *          the buffer to write to
     * @param shortDateFormat
     * @param timeFormat
     */
    public void formatHtml(StringBuilder buffer, DateFormat shortDateFormat, DateFormat timeFormat) {
      Date date = new Date(timeMillis);
      buffer.append("<font size=\"-2\">");
      buffer.append(shortDateFormat.format(date)).append("&nbsp;");
      buffer.append(timeFormat.format(date)).append("</font>&nbsp;");
      if (infoLevel == level) {
        // The level labels come from string resources, so formatting needs context to be set.
        buffer.append("<font color=\"green\">").append(context.getString(R.string.loglevel_info)).append("</font>&nbsp;");
      } else if (warningLevel == level) {
        buffer.append("<font color=\"orange\">").append(context.getString(R.string.loglevel_warning)).append("</font>&nbsp;");
      } else if (severeLevel == level) {
        buffer.append("<font color=\"red\">").append(context.getString(R.string.loglevel_severe)).append("</font>&nbsp;");
      } else {
        buffer.append(level.getLocalizedName()).append("&nbsp;");
      }
      String msg = this.getMessage();
      // Newlines become HTML line breaks so multi-line messages keep their layout in the log.
      buffer.append(msg.replaceAll("\n", "<br/>")).append("<br/>");
    }
  }

  /**
   * A callback for writing content, such as headers and footers, to a stream.
   */
  public static interface StreamWriter {

    /**
     * Writes the desired contents to the {@link OutputStream}.
     * 
     * @param os
     *          the output stream to write
     * @throws IOException
     *           if writing fails
     */
    public void writeTo(OutputStream os) throws IOException;
  }

  public static class LogWriterThread extends Thread {
    public boolean stopRequested;
    public boolean writingPaused;
    public boolean terminated;
    public ConditionVariable wakeSignal;
    public DateFormat dateFormat;
    public DateFormat timeFormat;
    public StringBuilder buffer;
    public OutputStream logStream;
    public OutputStream traceStream;
    public File logDir;
    public File logFile;
    public File traceFile;
    public long maxTraceSize;
    public long logFileSize;
    public long traceFileSize;

    public LogWriterThread() {
      super(appName + " Log Thread");
      // Runs just below normal priority.
      this.setPriority(Thread.NORM_PRIORITY - 1);
      logDir = AppUtils.getDefaultFilesDir(context);
      wakeSignal = new ConditionVariable();
      dateFormat = DateFormats.getShortDateFormat(context);
      // The time format follows the device's 24-hour setting, either "HH:mm:ss" or "h:mm:ss a".
      timeFormat = new SimpleDateFormat(android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm:ss" : "h:mm:ss a");
      buffer = new StringBuilder(1000);
    }

    @Override
    public void run() {
      while (stopRequested == false) {
        logDir = AppUtils.getDefaultFilesDir(context);
        // Blocks until wake or shutdown opens the condition. close() before the flush re-arms it,
        // so the next pass waits for another signal.
        wakeSignal.block();

        // This will be true if this was shut down following a flush.
        if (terminated) {
          return;
        }

        wakeSignal.close();
        flushPending();
      }
    }

    /**
     * Releases the thread to write logs.
     */
    public synchronized void wake() {
      // Signals are dropped while paused or stopping. Queued entries stay in the queues until a
      // later wake or flush after resumeWriting.
      if (!stopRequested && !writingPaused) {
        wakeSignal.open();
      }
    }

    /**
     * Flushes out all pending messages in the queues. The first set of messages are written to the html log and the
     * second set to the trace file.
     */
    public synchronized void flushPending() {
      if (!stopRequested && !writingPaused) {
        // The HTML log is written before the trace for each flush.
        writeLogQueue();
        writeTraceQueue();
      }
    }

    /**
     * Prepares the log and trace files for writing without rotating them.
     */
    public synchronized void openFiles() {
      openLogFile(false);
      openTraceFile(false);
    }

    /**
     * Acquires maximum trace file size for calculating halves.
     */
    public synchronized void updateMaxTraceSize() {
      // Two trace files are kept (trace0 and trace1), so each gets half. With the default 2000 Kb,
      // each file rotates at 1000000 bytes and both together stay near maxFileSize.
      maxTraceSize = maxFileSize / 2;
    }

    /**
     * Puts the log file stream in the best place to continue writing, freshening the log file size to reduce the need
     * to assess size of the file on the fly during writes.
     * 
     * @param isRotate
     *          {@code true} to create a new file, {@code false} to continue writing to the previous log file
     */
    public final void openLogFile(boolean isRotate) {

      // Default to the current log file
      if (null == logFile) {
        logFile = new File(logDir, "logs0.html");
      }

      // The header needs to be written if the file does not yet exist.
      boolean addHeader = !logFile.exists();

      // If rotating, create a new file
      if (isRotate) {
        File otherFile = new File(logDir, "logs1.html");
        if (otherFile.exists()) {
          otherFile.delete();
        }
        // Rotation keeps at most two files: the old logs1 is deleted, logs0 becomes logs1, and a
        // new logs0 is started with a fresh header. logFilePattern matches exactly these two
        // names.
        logFile.renameTo(otherFile);
        logFile = new File(logDir, "logs0.html");
        addHeader = true;
      }

      // Add the header if this is a brand new or freshly rotated file
      if (addHeader) {
        try {
          ensureLogStream();
          if (null == logHeaderWriter) {
            String headerValue = "<html dir=\"<!-- ENTER_GUIDIR_HERE -->\"><head>"
                + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">"
                + "<title>%s</title></head>"
                + "<body>";
            // %s is replaced with appName in the page title.
            logStream.write(String.format(headerValue, appName).getBytes());
          } else {
            logHeaderWriter.writeTo(logStream);
          }
        } catch (IOException e) {
          Log.e(logTag, "Problem writing header to log file output stream.", e);
        } finally {
          // The stream is closed right after the header, so the length read below includes it.
          closeLogStream();
        }
      }
      // The size is taken from disk once here and tracked by adding byte counts during writes.
      logFileSize = logFile.length();
    }

    /**
     * Puts the trace file stream in the best place to continue writing, freshening the trace file size to reduce the
     * need to assess size of the file on the fly during writes.
     * 
     * @param isRotate
     *          {@code true} to create a new file, {@code false} to continue writing to the previous trace file
     */
    public final void openTraceFile(boolean isRotate) {

      // Default to the current trace file
      if (null == traceFile) {
        traceFile = new File(logDir, "trace0.txt");
      }

      // The header needs to be written if the file does not yet exist.
      boolean addHeader = !traceFile.exists();

      // If rotating, create a new file
      if (isRotate) {
        File otherFile = new File(logDir, "trace1.txt");
        if (otherFile.exists()) {
          otherFile.delete();
        }
        // Same two-file scheme as the log: trace0 becomes trace1 and a new trace0 is begun.
        traceFile.renameTo(otherFile);
        traceFile = new File(logDir, "trace0.txt");
        addHeader = true;
      }

      // Add the header if this is a brand new or freshly rotated file
      if (addHeader) {
        try {
          ensureTraceStream();
          if (null == traceHeaderWriter) {
            traceStream.write(traceHeaderBytes);
          } else {
            traceHeaderWriter.writeTo(traceStream);
          }
        } catch (IOException e) {
          Log.e(logTag, "Problem writing header to trace file output stream.", e);
        } finally {
          closeTraceStream();
        }
      }
      // As with the log file, the size is read from disk once and then kept up to date by the
      // writers.
      traceFileSize = traceFile.length();
    }

    /**
     * Opens the log stream in append mode if it is not already open. Should be called before writing to the stream.
     * 
     * @throws IOException
     */
    public final void ensureLogStream() throws IOException {
      if (null == logStream) {
        // Append mode keeps earlier content when the stream is reopened for a new batch.
        logStream = new FileOutputStream(logFile, true);
      }
    }

    /**
     * Opens the trace stream in append mode if it is not already open. Should be called before writing to the stream.
     * 
     * @throws IOException
     */
    public final void ensureTraceStream() throws IOException {
      if (null == traceStream) {
        traceStream = new FileOutputStream(traceFile, true);
      }
    }

    /**
     * Closes the output stream reference if it is not null. No status is given since at this point there's nothing much
     * to do if this is not possible (e.g., stream was broken).
     */
    public final void closeLogStream() {
      if (null != logStream) {
        try {
          logStream.close();
        } catch (IOException e) {
          Log.e(logTag, "Problem closing log output stream.", e);
        }
        logStream = null;
      }
    }

    /**
     * Closes the output stream reference if it is not null. No status is given since at this point there's nothing much
     * to do if this is not possible (e.g., stream was broken).
     */
    public final void closeTraceStream() {
      if (null != traceStream) {
        try {
          traceStream.close();
        } catch (IOException e) {
          Log.e(logTag, "Problem closing trace output stream.", e);
        }
        traceStream = null;
      }
    }

    /**
     * Allows the writer thread to write to its streams again.
     */
    public synchronized void resumeWriting() {
      writingPaused = false;
    }

    /**
     * Causes the writer thread to stop writing to its streams, continuing to queue messages until it is resumed.
     */
    public synchronized void pauseWriting() {
      writingPaused = true;
    }

    /**
     * Shuts down the log thread after flushing any pending messages to disk.
     */
    public synchronized void shutdown() {
      if (!stopRequested) {
        stopRequested = true;
        if (!writingPaused) {
          writeLogQueue();
          writeTraceQueue();
        }
        terminated = true;
        wakeSignal.open();
      }
    }

    /**
     * Writes out pending log entries as HTML, adding the footer if the thread is stopping.
     */
    public final void writeLogQueue() {
      if (logQueue.isEmpty()) {
        return;
      }

      // Open or verify log file for adding entries
      try {
        ensureLogStream();
      } catch (IOException e) {
        // If the file cannot be opened, all pending entries are discarded rather than kept for a
        // retry.
        Log.e(logTag, "Problem opening log file output stream. Lost pending logs.", e);
        logQueue.clear();
        return;
      }

      // Add the messages
      byte[] nextBytes;
      while (!logQueue.isEmpty()) {

        // Reset the buffer to reduce garbage collection
        if (buffer.length() > 2000) {
          // Replacing a buffer that grew past 2000 chars stops one large entry from holding a big
          // capacity for good.
          buffer = new StringBuilder(1000);
        } else {
          buffer.setLength(0);
        }

        LogEntry entry = (LogEntry) logQueue.remove();
        entry.formatHtml(buffer, dateFormat, timeFormat);

        nextBytes = buffer.toString().getBytes();
        // The HTML log rotates at a fixed 100000 bytes, whatever the size preference says.
        if (100000L < logFileSize + nextBytes.length) {
          closeLogStream();
          openLogFile(true);
          try {
            ensureLogStream();
          } catch (IOException e) {
            Log.e(logTag, "Problem opening log file output stream. Lost pending logs.", e);
            logQueue.clear();
            return;
          }
        }

        try {
          logStream.write(nextBytes);
          logFileSize += nextBytes.length;
        } catch (IOException e) {
          // A failed write loses only this entry, and its bytes are not added to the file size.
          Log.e(logTag, "Could not add to log: " + buffer.toString(), e);
        }
      }

      // Add the footer if the logger is shutting down
      if (stopRequested) {
        try {
          if (null == logFooterWriter) {
            logStream.write(logFooterBytes);
          } else {
            logFooterWriter.writeTo(logStream);
          }
        } catch (Exception iae) {
          Log.e(logTag, "Problem writing log footer.", iae);
        }
      }

      // The stream is closed after every batch and reopened in append mode by the next one.
      closeLogStream();
    }

    /**
     * Writes out pending trace entries as plain text.
     */
    public final void writeTraceQueue() {
      if (traceQueue.isEmpty()) {
        return;
      }

      // Open or verify trace file for adding entries
      try {
        ensureTraceStream();
      } catch (IOException e) {
        Log.e(logTag, "Problem opening trace file output stream. Lost pending trace.", e);
        traceQueue.clear();
        return;
      }

      // Add the messages
      byte[] nextBytes;
      while (!traceQueue.isEmpty()) {

        // Reset the buffer to reduce garbage collection
        if (buffer.length() > 2000) {
          buffer = new StringBuilder(1000);
        } else {
          buffer.setLength(0);
        }

        LogEntry entry = (LogEntry) traceQueue.remove();
        entry.formatPlain(buffer);

        nextBytes = buffer.toString().getBytes();
        // Compared before writing, so an entry that would cross the limit goes at the start of a
        // new file.
        if (maxTraceSize < traceFileSize + nextBytes.length) {
          closeTraceStream();
          openTraceFile(true);
          try {
            ensureTraceStream();
          } catch (IOException e) {
            Log.e(logTag, "Problem opening trace file output stream. Lost pending trace.", e);
            traceQueue.clear();
            return;
          }
        }

        try {
          traceStream.write(nextBytes);
          traceFileSize += nextBytes.length;
        } catch (IOException e) {
          Log.e(logTag, "Could not add to trace: " + buffer.toString(), e);
        }
      }

      // Always close the stream
      closeTraceStream();
    }
  }
}
