/*
 * Bootstraps the app process and owns its process-wide state. onCreate loads the native database
 * library and turns on StrictMode in dev builds. It routes the base library's preferences through
 * EncryptedSharedPreferences, starts logging, creates the MDM controller outside test mode, and
 * then makes sure the AppCrypto module reaches ACTIVE. initializeServices runs either at once or
 * from a one-shot state listener. It creates preferences, the database folder, the crash handler,
 * receivers, dark-launch config and the bidi helper. The static fields it fills (db path, tablet
 * flag, MDM controller) are read through static getters by other classes such as the launcher
 * activity. CrashHandler either restarts the launcher when the phone/tablet layout changed, or
 * writes a crash report and hands the exception to the previously installed handler.
 */
package com.ibm.android.sametime;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.ibm.android.sametime.im.CallStateChangedReceiver;
import com.ibm.android.sametime.ui.SametimeMain;
import com.ibm.android.sametime.util.ConnectivityChangedReceiver;
import com.ibm.android.sametime.util.SametimePermissionManagementActivity;
import com.ibm.android.sametime.util.ScreenMonitor;
import com.pelrara.android.common.LotusApplication;

import app.audiochat.ui.BaseFragment;
import app.audiochat.ui.PagerFragment;
import app.chat.PhoneCallListener;
import app.common.PermissionPrompts;
import app.config.DarkLaunchConfig;
import app.crypto.AppCrypto;
import app.database.DatabaseHelper;
import app.device.AppUtils;
import app.device.DatabaseEncryptor;
import app.device.FileUtils;
import app.session.ChatService;
import app.session.SametimePreferences;
import app.session.SametimeSession;
import app.listeners.Person;
import app.listeners.SearchCache;
import app.log.AppLogger;
import app.mdm.MdmController;
import app.login.AccountHelper;
import app.util.secure.EncryptedSharedPreferences;
import text.bidi.BidiTextHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Locale;

/**
 * The Connections Chat Application
 */
public class SametimeApplication extends LotusApplication {

	/**
	 * Set by setCurrentActivity and cleared only by clearCurrentActivity for the same instance; it
	 * is also printed in crash reports.
	 */
	public Activity currentActivity;

	/**
	 * True on dev builds; it turns on the StrictMode policies, the LogCat logging preference and
	 * the "STRICT mode" log line in onCreate.
	 */
	public static final boolean strictMode = AppUtils.isDevBuild();
	public static DarkLaunchConfig darkLaunchConfig;
	/**
	 * Equal to AppLogger.defaultLoggingSize; it is written into the base library's logging-size
	 * preference in onCreate.
	 */
	public static final int logSize = AppLogger.defaultLoggingSize * 1;
	/**
	 * Null until initializeServices runs; after that it always ends with a path separator.
	 */
	public static String dbPath;
	public static boolean inForeground;
	/**
	 * Captured once in initializeServices; CrashHandler compares it with the current layout to
	 * detect a phone/tablet switch.
	 */
	public static boolean tablet;

	public static BidiTextHelper bidiTextHelper;

	/**
	 * Stays null in test mode because onCreate only creates it outside test mode; callers such as
	 * setCurrentActivity check for null.
	 */
	public static MdmController backgroundManager;

	/**
	 * Static entry point used by the AppCrypto state listener in onCreate to run
	 * initializeServices on this instance.
	 */
	public static void startServices(SametimeApplication app) {
		app.initializeServices();
	}
	
	
	public static BidiTextHelper getBidiTextHelper() {
		return bidiTextHelper;
	}
	/**
	 * Reads SametimePreferences, so it must run after the preferences exist; initializeServices
	 * calls it as its last step.
	 */
	public final void createBidiTextHelper() {
		SametimePreferences sPrefs = SametimePreferences.getInstance();
		bidiTextHelper = new BidiTextHelper(sPrefs.isBidiSupport(),sPrefs.getTextDirection());
	}
	
	public static DarkLaunchConfig getDarkLaunchConfig() {
		return darkLaunchConfig;
	}

	public static String getDbPath() {
		return dbPath;
	}

	public static MdmController getBackgroundManager() {
		return backgroundManager;
	}

	public static boolean isInForeground() {
		return inForeground;
	}

	public static boolean isTablet() {
		return tablet;
	}

	/**
	 * Returns true if the app is running in test mode.
	 */
	public static boolean isTestMode() {
		// Test mode is detected by whether the test class can be loaded
		boolean isTestMode = true;
		// The class lookup is repeated on every call, and each successful lookup logs a severe
		// "TEST mode" line; any failure to load the class means normal mode.
		try {
			Class.forName("com.ibm.android.sametime.SametimeTestCase");
			AppLogger.severe("Running in TEST mode");
		} catch (Exception ex) {
			isTestMode = false;
		}
		return isTestMode;
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	@Override
	public void onCreate() {

		System.loadLibrary("sqliteX");

		final AppCrypto appCrypto = AppCrypto.getInstance();
		if (strictMode) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites()
					.detectNetwork().penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
					.detectLeakedClosableObjects().penaltyLog().build());

		}

		// Every preference read by the base LotusApplication goes through the encrypted store
		// bound to this application.
		LotusApplication.preferencesProvider = new LotusApplication.PreferencesProvider() {
			@Override
			public SharedPreferences getPreferences() {
				return EncryptedSharedPreferences.getInstance(SametimeApplication.this);
			}
		};

		// Copies the app's "enableLogging" flag into the base library's logging key and ties
		// LogCat output to strictMode; apply() writes asynchronously.
		SharedPreferences prefs = EncryptedSharedPreferences.getInstance(this);
		//map new Chat preference to Connections preference
		prefs.edit()
		.putBoolean("com.pelrara.android.common.LoggingEnabled", prefs.getBoolean("enableLogging", false))
		.putBoolean("com.pelrara.android.common.LogCatEnabled", strictMode)
		.putInt("com.pelrara.android.common.LoggingSize", logSize)
		.apply();
		
		AppLogger.initialize(this, getString(R.string.app_name), strictMode);

		AppLogger.info("\n\nConnections Chat Application started");

		if (strictMode) {
			AppLogger.severe("Running in STRICT mode");
		}

        screenMonitorInitialized = true;

		// The MDM controller is created and granted access before super.onCreate; in test mode
		// backgroundManager stays null.
		if (!SametimeApplication.isTestMode()) {
			backgroundManager = new MdmController(this);
			backgroundManager.grantAccess(true);
		}
		// super.onCreate runs only after the preferences provider, logging and MDM controller are
		// in place.
		super.onCreate();
		PermissionPrompts.initialize(SametimePermissionManagementActivity.class, EncryptedSharedPreferences.getInstance(this));

		// If our encryption module is not upgraded to the current storage scheme, start the process
		if (!appCrypto.isReady(this)) {
			// Check whether storage secret already exists
			if (!appCrypto.hasSecret()) {
				// If no secret exists, create a default one
				Log.d("initializeAppCrypto", "AppCrypto secret does not exist, creating new");
				appCrypto.clearSecret(AppCrypto.State.ACTIVE);
				AppCrypto.awaitIdle(500);
				AppCrypto.getInstance().updateSecret(SametimeApplication.this,
				    Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), false);
				AppCrypto.awaitIdle(500);
			}
			appCrypto.upgradeStorage(this);
		}
		// If AppCrypto is already active, services start synchronously; otherwise the listener
		// starts them on the first transition to ACTIVE and then unregisters itself, so it fires
		// only once.
		if (appCrypto.isActive()) {
			initializeServices();
		} else {
			appCrypto.addStateListener(new AppCrypto.StateListener() {
				@Override
				public void onStateChanged(AppCrypto.State newState, AppCrypto.State oldState) {
					if (newState == AppCrypto.State.ACTIVE) {
						startServices(SametimeApplication.this);
						AppCrypto.getInstance().removeStateListener(this);
					}
				}
			});
		}
	}

	@Override
	public void onLowMemory() {

		super.onLowMemory();

		// Drops the search cache and, if a session exists, its conversation contact photos.
		SearchCache.getInstance().clear();

		SametimeSession session = SametimeSession.getCurrent();
		if (session != null)
			session.getConversations().releasePhotos();

		AppLogger.fine("*** Connections Chat Application got a Low Memory event, released contact photos");
	}

	@Override
	public void onTerminate() {

		// Undoes the receivers and listeners registered in initializeServices, then shuts down
		// logging before the base class finishes.
		STNotificationManager.getInstance().clearAllNotifications();
		PhoneCallListener.listenToPhoneState(this, false);
		CallStateChangedReceiver.setRegistered(this, false);
		ConnectivityChangedReceiver.unregister(this);
		ScreenMonitor.getInstance().unregister();

		AppLogger.info("SametimeApplication terminated\n\n");
		AppLogger.shutdown();

		super.onTerminate();
	}

	public static void setInForeground(boolean inForeground) {
		SametimeApplication.inForeground = inForeground;
	}

	public void setCurrentActivity(Activity activity) {

		currentActivity = activity;
		AppLogger.fine("current activity: %s", activity);
		// Each newly current activity gets the MDM screenshot policy applied to its window, but
		// only when a controller exists (never in test mode).
		if ((activity != null) && (backgroundManager != null)) {
			backgroundManager.applyScreenshotPolicy(activity.getWindow());
		}
	}

	public void clearCurrentActivity(Activity activity) {

		// Identity check, so a late clear from an older activity cannot wipe a newer activity that
		// already replaced it.
		if (currentActivity == activity) {
			AppLogger.fine("current activity cleared");
			currentActivity = null;
		}
	}

	/**
	 * Sets up preferences, storage, crash handling, notifications, receivers and anything else
	 * required for the app to run. Called once the encryption module is active.
	 */
	public final void initializeServices() {
		// Preferences are created only when absent, so a repeated call keeps the existing
		// instance.
		if (SametimePreferences.getInstance() == null) {
			SametimePreferences.create(this);
		}

		// Skipped in test mode because backgroundManager is null there.
		if (!SametimeApplication.isTestMode()) {
			backgroundManager.refreshSettings();
		}

		FileUtils.init(this);
		// The folder is ensured before the separator is appended, so later code can append a file
		// name directly to dbPath.
		dbPath = FileUtils.getDatabaseDir("fakeDB");
		FileUtils.ensureDbFolder(dbPath);
		dbPath += File.separator;

		Person.loadStatusIcons(this);
		// CrashHandler captures the handler that was default before this line in its field
		// initializer, so it can chain to it.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

		// The layout flag is computed once and pushed to BaseFragment; CrashHandler later compares
		// it with a fresh reading.
		tablet = app.common.AppUtils.isTabletLayout(this);
		BaseFragment.setTablet(tablet);

		STNotificationManager.init(this);
		PhoneCallListener.listenToPhoneState(this, true);
		CallStateChangedReceiver.setRegistered(this, true);
		ConnectivityChangedReceiver.register(this);
		ScreenMonitor.register(this);
		AccountHelper.init(this);

		// Loaded before the next step, which uses its "isAlpha" flag as the default for logging.
		darkLaunchConfig = new DarkLaunchConfig();
		darkLaunchConfig.load(this, R.raw.dark_launch_config);

		SametimePreferences pref = SametimePreferences.getInstance();
		// update the Lotus preference as needed
		pref.setBooleanValue("com.pelrara.android.common.LoggingEnabled", pref.getBooleanPreference("enableLogging", getDarkLaunchConfig().isEnabled("isAlpha")));
		
		DatabaseHelper.setOpenListener(new DatabaseEncryptor(this));
		createBidiTextHelper();
	}
 
	/**
	 * Installed as the default uncaught-exception handler by initializeServices.
	 */
	public class CrashHandler implements Thread.UncaughtExceptionHandler {

		public final Context appContext;
		/**
		 * Read when the handler is constructed, which is before it is installed, so it holds the
		 * previously active handler.
		 */
		public Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

		public CrashHandler(Context appContext) {
			this.appContext = appContext;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {

			// Both branches first stop the login service and clear every notification.
			SametimeLoginService.stopLoginService(appContext);
			STNotificationManager.getInstance().clearAllNotifications();

			// A mismatch between the layout now and the layout seen at startup is treated as a
			// configuration change rather than a real crash.
			if (app.common.AppUtils.isTabletLayout(appContext) != isTablet()) {

				AppLogger.severe("Device configuration changed. Restarting...");
				AppLogger.fine(ex, "Device configuration changed");
				AppLogger.flushLogs();

				// restart our main activity launcher if we are on the wrong (phone/tablet) UI
				Intent restart = new Intent(appContext, SametimeLauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				AlarmManager mgr = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
				// An RTC alarm reopens the launcher 100 ms from now with request code 2.
				// FLAG_CANCEL_CURRENT replaces any pending restart. The process then exits without
				// calling the default handler and without writing a crash file.
				mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100,
						PendingIntent.getActivity(appContext, 2, restart, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
				System.exit(0);

			} else {
				AppLogger.severe("Uncaught " + ex + " (see troubleshooting log for details)");
				AppLogger.fine(ex);
				AppLogger.flushLogs();

				// save a crash report
				writeCrashFile(appContext, thread, ex);
				SametimePreferences.getInstance().setSametimePreviousStatus(1);
				
				// pass the handling on
				defaultHandler.uncaughtException(thread, ex);
			}
		}
	}

	@SuppressLint("WorldReadableFiles")
	public void writeCrashFile(Context appContext, Thread thread, Throwable ex) {
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE without append truncates the file, so only the latest crash report is
			// kept. Any write error is only printed, so the caller still reaches the default
			// handler; close errors are ignored.
			fos = openFileOutput("trace6.txt", Context.MODE_PRIVATE);
			fos.write(buildCrashReport(appContext, thread, ex).getBytes());
		} catch (Exception e) {
			// failed to write file
			System.err.println(e.toString() + " writing crash file");
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public List getRunningTasks(Context appContext) {
		final ActivityManager mgr = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for at most one task, the most recent, which buildCrashReport uses as the top
		// activity.
		return mgr.getRunningTasks(1);
	}

	public String buildCrashReport(Context appContext, Thread thread, Throwable ex) {

	    // Null when the context is null or no task is returned; getRunningTasks may be called up
	    // to three times here.
	    final ComponentName top = (appContext != null && (getRunningTasks(appContext) != null && !getRunningTasks(appContext).isEmpty()) ? ((ActivityManager.RunningTaskInfo) getRunningTasks(appContext).get(0)).topActivity : null);
		String activity = (top != null ? top.getClassName() : null);

		// The header names the exception, its cause if present, and the first frame of the cause
		// (otherwise of the exception). Example: "Uncaught RuntimeException caused by IOException
		// in Foo.bar(Foo.java:10)".
		StringWriter writer = new StringWriter(1000).append("Uncaught ");
		if (ex != null) {
			writer.append(ex.getClass().getSimpleName());
			StackTraceElement frame = null;
			Throwable cause = ex.getCause();
			if (cause != null) {
				writer.append(" caused by ").append(cause.getClass().getSimpleName());
				frame = cause.getStackTrace()[0];
			} else {
				frame = ex.getStackTrace()[0];
			}
			if (frame != null) {
				writer.append(" in ").append(String.valueOf(frame));
			}
		} else {
			writer.append("Unknown Exception");
		}
		writer.append("\n\nTime of crash: ").append(AppUtils.getFormattedNow());
		writer.append("\n\n").append(AppUtils.getDeviceInfo(appContext));
		writer.append("\n\nThread: ").append(String.valueOf(thread));
		writer.append("\nLocale: ").append(String.valueOf(Locale.getDefault().toString()));
		writer.append("\nTop activity: ").append(activity);
		if (currentActivity != null) {
			writer.append("\n\t").append(String.valueOf(currentActivity));
		}

		SametimeMain main = SametimeMain.getInstance();
		// Fragment details are added only when the top task's activity class is SametimeMain. For
		// a PagerFragment, its visible page is listed as well.
		if ((main != null) && main.getClass().getName().equals(activity)) {
			Fragment fragment = main.getCurrentFragment();
			writer.append("\nCurrent fragment: ").append(String.valueOf(fragment));
			if (fragment instanceof PagerFragment) {
				fragment = (Fragment) ((PagerFragment) fragment).getCurrentPage();
				writer.append("\nCurrent child fragment: ").append(String.valueOf(fragment));
			}
		}

		SametimeSession session = SametimeSession.getCurrent();
		// Server proxy and protocol versions are added only when both a session and its chat
		// service exist.
		if (session != null) {
			ChatService chatService = session.getChatService();
			if (chatService != null) {
				writer.append("\nServer proxy version: ").append(String.valueOf(chatService.getServerVersion()));
				writer.append("\nServer protocol version: ").append(String.valueOf(chatService.getProtocolVersion()));
			}
		}

		writer.append("\n\n");

		// The full stack trace, including causes, follows a blank line after the summary.
		if (ex != null) {
			PrintWriter pw = new PrintWriter(writer, false);
			ex.printStackTrace(pw);
		}

		return writer.toString();
	}

}
