/*
 * Shows the app's HTML log file in a WebView, or an empty-state text view when the file is absent,
 * with menu items to refresh, clear and export the logs. Each action runs on a LogWorker thread.
 * The worker builds a MessageTask and posts it to the UI thread, which shows a toast and, for a
 * ReloadingMessageTask, re-displays the log if the activity is still visible. Clear and export are
 * gated on isRunning so that only one of them runs at a time. When BIDI is enabled, a copy of the
 * log with its direction placeholder filled in is displayed instead of the original.
 */
package com.pelrara.android.common.logging;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import app.common.AppUtils;
import app.log.AppLogger;
import app.log.FileLogExporter;
import text.bidi.BidiTextHelper;

import com.pelrara.android.common.launch.CheckedActivity;
import com.pelrara.android.common.mdm.MDM;
import com.pelrara.android.common.ui.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

public class LogViewerActivity extends CheckedActivity implements DialogInterface.OnClickListener {
	public static final String TAG = LogViewerActivity.class.getSimpleName();

	/**
	 * Set in onStart and cleared in onStop, so a worker that finishes after the activity is hidden
	 * shows its toast but does not reload the WebView.
	 */
	public boolean visible;

	public File logFile;
	/**
	 * When true, the Clear item is hidden and Refresh re-runs loadLogFile instead of starting a
	 * worker.
	 */
	public boolean logMissing;

	public WebView logView;
	public TextView emptyView;

	public LogWorker exportTask;
	public LogWorker clearTask;

	@Override
	public List getChecks(Context context) {
		List checks = super.getChecks(context);
		Intent intent = getIntent();
		// Check sequences passed in the intent are appended after those from the superclass.
		if (intent.hasExtra("com.pelrara.android.common.logging.checkSequence"))
			checks.addAll(intent.getParcelableArrayListExtra("com.pelrara.android.common.logging.checkSequence"));

		return checks;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		/* Set up the view */
		setContentView(R.layout.log_viewer);
		setTitle(R.string.logViewer_title);

		/* Find the views */
		logView = (WebView) findViewById(R.id.logViewer_webView);
		emptyView = (TextView) findViewById(R.id.logViewer_emptyView);

		/* Initialize the log viewer */
		loadLogFile();
	}

	public void loadLogFile() {
		// Only the first log file is shown; its existence decides which of the two views is
		// visible.
		logFile = new File(AppUtils.getDefaultFilesDir(this), "logs0.html");
		if (logFile.exists()) {
			emptyView.setVisibility(View.GONE);
			logView.setVisibility(View.VISIBLE);
			// The client is attached before displayLog loads content so that every page load ends
			// scrolled to the bottom.
			logView.setWebViewClient(new PageDownClient());
			logView.getSettings().setDefaultTextEncodingName("utf-8");
			displayLog();
			logMissing = false;
		} else {
			logView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			logMissing = true;
		}
	}

	public void displayLog() {
		File displayFile = logFile;
		// BIDI support
		if (BidiTextHelper.isEnabled()) {
			File bidiLogFile = convertToBidi(logFile);
			if (bidiLogFile != null) {
				displayFile = bidiLogFile;
			} else {
				AppLogger.warning("It's failed to convert log files to BIDI format, falling backing to default log files.");
			}
		}

		// Blanks the view before loading the new content.
		logView.loadUrl("about:blank");
		if (MDM.instance().isMdmSecureContainerFile(this, displayFile.getAbsolutePath())) {
			String content = AppUtils.readFile(displayFile);
			logView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
		} else {
			logView.loadUrl("file://" + displayFile.getAbsolutePath());
		}
	}

	public class PageDownClient extends WebViewClient implements Runnable {

		@Override
		public void onPageFinished(WebView view, String url) {
			// Waits 500 ms after the page finishes, then pageDown(true) jumps to the bottom so the
			// newest entries are in view.
			view.postDelayed(this, 500L);
		}

		@Override
		public void run() {
			logView.pageDown(true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		/* Mark that we are visible now */
		visible = true;

		/* Reload the log */
		LogWorker task = new LogWorker(LogWorker.REFRESH_LOG_TASK);
		// Each start flushes pending log output and then reloads the view through a
		// ReloadingMessageTask.
		task.start();
	}

	@Override
	public void onStop() {
		super.onStop();

		/* Mark that we are no longer visible */
		visible = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Items are added with ids Menu.FIRST (1) to Menu.FIRST + 2, which onOptionsItemSelected
		// matches as cases 1 to 3.
		MenuItem clear = menu.findItem(Menu.FIRST + 1);
		clear.setVisible(!logMissing);

		MenuItem export = menu.findItem(Menu.FIRST + 2);
		// Export is offered only while external storage is mounted.
		export.setVisible(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		/* Create the options menu */
		MenuItem clear = menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.logViewer_menu_refresh);
		clear.setIcon(R.drawable.ic_menu_refresh);

		/* Create the options menu */
		MenuItem refresh = menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE, R.string.logViewer_menu_clear);
		refresh.setIcon(R.drawable.ic_menu_close_clear_cancel);

		/* Create the options menu */
		MenuItem export = menu.add(Menu.NONE, Menu.FIRST + 2, Menu.NONE, R.string.logViewer_menu_export);
		export.setIcon(R.drawable.ic_menu_upload);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Case 1 is Refresh, case 2 is Clear and case 3 is Export.
		case 1:
			if (logMissing)
				loadLogFile();
			else {
				LogWorker task = new LogWorker(LogWorker.REFRESH_LOG_TASK);
				task.start();
			}
			return true;

		case 2:
			// The confirmation dialog uses this activity as its listener; clearing starts only
			// from onClick's positive branch.
			if ((clearTask == null || !clearTask.isRunning()) && (exportTask == null || !exportTask.isRunning()))
				new AlertDialog.Builder(this).setMessage(R.string.logViewer_clearLogs_prompt)
						.setPositiveButton(R.string.IDS_YES, this).setNegativeButton(R.string.IDS_NO, this).show();
			else
				Toast.makeText(this, R.string.logViewer_previousOperationIncomplete, Toast.LENGTH_LONG).show();
			return true;

		case 3:
			if ((clearTask == null || !clearTask.isRunning()) && (exportTask == null || !exportTask.isRunning())) {
				exportTask = new LogWorker(LogWorker.EXPORT_LOGS_TASK);
				exportTask.start();
				return true;
			}
			Toast.makeText(this, R.string.logViewer_previousOperationIncomplete, Toast.LENGTH_LONG).show();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any other button cancels the dialog without touching the logs.
		if (DialogInterface.BUTTON_POSITIVE == which) {
			clearTask = new LogWorker(LogWorker.CLEAR_LOGS_TASK);
			clearTask.start();
			dialog.dismiss();
		} else
			dialog.cancel();
	}

	public class LogWorker extends Thread {
		private static final int CLEAR_LOGS_TASK = 0;
		private static final int EXPORT_LOGS_TASK = 1;
		private static final int REFRESH_LOG_TASK = 2;

		public int operation;
		public boolean running;

		public LogWorker(int operation) {
			super("LogWorker");
			this.operation = operation;
			// Set in the constructor, so isRunning is already true before start() is called; it
			// turns false only after the UI task has been posted.
			this.running = true;
		}

		@Override
		public void run() {
			MessageTask task = null;
			switch (operation) {
			case CLEAR_LOGS_TASK:
				task = clearLogs();
				break;
			case EXPORT_LOGS_TASK:
				task = exportLogs();
				break;
			case REFRESH_LOG_TASK:
				task = refreshLog();
				break;
			}

			/* Now we update the UI */
			runOnUiThread(task);

			/* Mark that we are no longer running */
			running = false;
		}

		public boolean isRunning() {
			return running;
		}

		public MessageTask clearLogs() {
			// A reload is requested only when deletion succeeded.
			boolean cleared = AppLogger.deleteLogs();
			return new ReloadingMessageTask(
					getString(cleared ? R.string.logViewer_clearLogs_success : R.string.logViewer_clearLogs_failed),
					cleared);
		}

		public MessageTask exportLogs() {
			MessageTask task = null;
			// Fails when there is no external path; otherwise task stays null through the try
			// block only on a successful export, which then gets the success message with the
			// directory path.
			String dir = AppUtils.getExternalPath(LogViewerActivity.this);
			if (dir == null) {
				Log.e(TAG, "external storage not available");
				task = new MessageTask(getString(R.string.logViewer_exportLogs_failed));
			} else {
				FileLogExporter exporter = new FileLogExporter(new File(dir));
				try {
					if (!AppLogger.exportLogs(exporter)) {
						Log.e(TAG, "Problem exporting logs to directory " + exporter.getDir().getAbsolutePath()
								+ ". Quitting.");
						task = new MessageTask(getString(R.string.logViewer_exportLogs_failed));
					}
				} catch (IOException e) {
					Log.e(TAG, "Problem exporting logs to directory " + exporter.getDir().getAbsolutePath(), e);
					task = new MessageTask(getString(R.string.logViewer_exportLogs_failed));
				}
				if (task == null)
					task = new MessageTask(
							getString(R.string.logViewer_exportLogs_success_s, exporter.getDir().getAbsolutePath()));
			}

			return task;
		}

		public MessageTask refreshLog() {
			AppLogger.flushLogs();
			// A null message means no toast is shown, only the reload.
			return new ReloadingMessageTask(null, true);
		}
	}

	public class MessageTask implements Runnable {
		public String message;

		public MessageTask(String message) {
this.message = message;
}

		@Override
		public void run() {
			if (message == null)
				return;
			Toast.makeText(LogViewerActivity.this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Providing bidi for log files.
	 * 
	 * @param origLogFile
	 * @return the Bidi log file, else null if it's failed to convert.
	 */
	public File convertToBidi(File origLogFile) {
		String bidiLogFileLbl = "logs0.html_bidi";
		// Replaces the direction placeholder with "rtl" when the default locale's layout direction
		// is 1, else "ltr", and overwrites the copy in the files directory.
		String logFileText = AppUtils.readFile(origLogFile);
		String layoutDirectionLbl = BidiTextHelper
				.getLayoutDirection(Locale.getDefault()) == 1 ? "rtl" : "ltr";
		logFileText = logFileText.replace("<!-- ENTER_GUIDIR_HERE -->", layoutDirectionLbl);

		OutputStream outStream = null;
		File bidiLogFile = null;
		try {
			bidiLogFile = new File(AppUtils.getDefaultFilesDir(this).getAbsolutePath(), bidiLogFileLbl);
			outStream = new FileOutputStream(bidiLogFile, false);
			outStream.write(logFileText.getBytes());
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Could not open " + bidiLogFile.getName() + " for reading.", e);
			// Returning null makes displayLog fall back to the original file.
			return null;
		} catch (IOException e) {
			Log.e(TAG, "Could not read from " + bidiLogFile.getName() + ".", e);
			return null;
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException ex) {
					Log.e(TAG, "Could not close " + bidiLogFile.getName() + ".", ex);
				}
			}
		}
		return bidiLogFile;
	}

	/**
	 * Runnable to reload the log if previous operation succeeded (log content has changed).
	 * 
	 */
	public class ReloadingMessageTask extends MessageTask {
		public boolean reload;

		public ReloadingMessageTask(String message, boolean reload) {
			super(message);
			this.reload = reload;
		}

		@Override
		public void run() {
			super.run();
			// Reloads only when the operation changed the log and the activity is on screen.
			if (reload && visible)
				displayLog();
		}
	}
}
