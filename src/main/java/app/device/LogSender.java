/*
 * Exports the app's logs, zips them from the external cache directory and offers the zip through a
 * share chooser, with crash text or device info as the message body. sendLogsInBackground locks
 * rotation, shows a cancelable horizontal progress dialog and runs sendLogs on a worker thread.
 * sendLogs calls exportLogFiles, zipLogFiles and readCrashLog in that order, checking the
 * cancelled flag between steps. Cancelling the dialog sets that flag through onCancel, and
 * updateProgress changes the bar only while the dialog is still showing. The worker's finally
 * block dismisses the dialog and unlocks orientation, but only if the activity is still alive.
 */
package app.device;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.log.AppLogger;
import app.log.FileLogExporter;
import app.session.ChatService;
import app.session.SametimePreferences;
import app.session.SametimeSession;

import com.ibm.android.sametime.SametimeApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Sends a zip file of all the log files
 *
 */
public class LogSender implements DialogInterface.OnCancelListener {
    /**
     * Written by onCancel on the UI thread and read by the worker thread; volatile makes the write
     * visible there. A step that is already running, such as zipping, still finishes before the
     * next check returns.
     */
    public volatile boolean cancelled;
    /**
     * Null until sendLogsInBackground creates it, so updateProgress does nothing when sendLogs is
     * called on its own.
     */
    public ProgressDialog progressDialog;
    /**
     * Set only when sendLogs is called with supportInt true.
     */
    public String supportEmail;

    public void exportLogFiles() {
        try {
            // The same directory that zipLogFiles later lists, so whatever is exported here ends
            // up in the zip.
            File dir = FileUtils.findExternalCacheDir();

            FileLogExporter exporter = new FileLogExporter(dir);

            String dirname = exporter.getDir().getAbsolutePath();
            System.out.println("Exporting logs to directory " + dirname);
            // A failed export is only printed; the rename and the later zipping still run.
            boolean success = AppLogger.exportLogs(exporter);
            if (!success) {
                System.out.println("Problem exporting logs to directory "
                        + dirname + ". Quitting");
            }

            // The code below renames the latest trace log to the crash log name
            File trace6File = new File(dir, "trace6.txt");
            File crashFile = new File(dir, "trace.crash.txt");

            // zipLogFiles skips any file named trace6.txt, so renaming it here is what gets the
            // latest trace into the zip under the crash name. If there is no trace6.txt, nothing
            // is renamed.
            if (trace6File.exists() && !trace6File.renameTo(crashFile)) {
                System.out.println("Failed to rename " + trace6File + " to " + crashFile);
            }

        } catch (Exception e) {
            // Exceptions are swallowed so that sendLogs can still zip whatever files exist.
            AppLogger.logException(e, "Error exporting log (ignore if emulator)");
        }
    }

    public void sendLogs(Activity activity, boolean supportInt) {
        Context ctx = activity.getApplicationContext();
        String deviceInfo = AppUtils.getDeviceInfo(ctx);

        SametimeSession session = SametimeSession.getCurrent();
        if (session != null) {

            ChatService chatDelegate = session.getChatService();
            if (chatDelegate != null) {
                AppLogger.fine("Proxy version: %d", chatDelegate.getServerVersion());
            }
        }

        // Device info and a dump of the preferences are logged before the export runs, and only
        // when fine logging is on.
        if (AppLogger.isLoggable(AppLogger.fineLevel)) {
            AppLogger.fine("Exporting log");
            AppLogger.fine(deviceInfo);
            SametimePreferences prefs = SametimePreferences.getInstance();
            AppLogger.fine(prefs.dumpPreferences("\n\nShared Preferences:"));
        }

        exportLogFiles();
        if (cancelled) {
            return;
        }
        // Progress steps: 5 after the export, one share per directory entry inside zipLogFiles, 5
        // after the crash read, then -1 fills the bar.
        updateProgress(5);

        File zipFile = zipLogFiles(ctx);
        if (cancelled)
            return;

        // Read from the app's private files through openFileInput, not from the cache directory
        // that was zipped.
        String crashInfo = readCrashLog(activity);
        if (cancelled)
            return;
        updateProgress(5);

        // When there is crash text, it replaces the device info in the body.
        String emailText = TextUtils.isEmpty(crashInfo) ? deviceInfo : crashInfo;

        Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Sample Messenger Log for Android")
                .putExtra(Intent.EXTRA_TEXT,
                        "\nAttached is a troubleshooting log from Sample Messenger for Android.\n\n<Describe the problem here.>\n\n\n---\n" + emailText);

        // zipLogFiles returns null when the cache directory is missing or can't be listed; then
        // nothing is attached.
        if (zipFile != null) {
            Uri uri = app.common.AppUtils.getFileUri(activity, "com.ibm.android.sametime.integration.cp.fileprovider", zipFile);
            i.putExtra(Intent.EXTRA_STREAM, uri);
        }

        if (supportInt) {
            boolean bIsAlpha = SametimeApplication.getDarkLaunchConfig().isEnabled("isAlpha");
            supportEmail = bIsAlpha ? "alpha-feedback@support.example" : "feedback@support.example";
            i.putExtra(Intent.EXTRA_EMAIL, new String[] { supportEmail });
        }

        // This last check keeps the chooser from opening after a cancel. The value -1 is not
        // positive, so updateProgress sets the bar to 100.
        if (!cancelled) {
            updateProgress(-1);

            activity.startActivity(Intent.createChooser(i, null));
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        AppLogger.fine("send logs cancelled");
        cancelled = true;
    }

    public void sendLogsInBackground(final Activity activity, final boolean supportInt) {
        AppUtils.lockToRotation(activity);

        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        // Making the dialog cancelable with this class as listener is what lets back or an outside
        // touch set cancelled.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(this);
        progressDialog.show();

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    sendLogs(activity, supportInt);

                } catch (Exception e) {
                    AppLogger.fine(e + " sending log files");

                } finally {
                    // The dialog and orientation are touched only while the activity is alive; the
                    // worker itself is never interrupted.
                    if (AppUtils.isActivityAlive(activity)) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {
                                AppLogger.fine(e + " while dismissing progress dialog");
                            }
                        }
                        AppUtils.unlockOrientation(activity);
                    }
                }
            }
        },"Sending Logs");
        thread.start();
    }

    public final void updateProgress(int value) {

        // only update while the dialog is showing; a cancelled dialog is no
        // longer showing, so a still running sender thread changes nothing

        if (progressDialog != null && progressDialog.isShowing()) {

            int progress = progressDialog.getProgress();

            // increment by a positive delta that stays below 100, otherwise
            // fill the progress bar

            if (value > 0 && (progress + value) < 100) {
                progressDialog.incrementProgressBy(value);
            } else {
                progressDialog.setProgress(100);
            }
        }
    }

    public final String readCrashLog(Activity activity) {
        FileInputStream inputStream = null;
        InputStreamReader reader = null;
        BufferedReader bufferedReader = null;
        try {
            String crashFileName = "trace6.txt";
            // A missing file makes openFileInput throw FileNotFoundException, which the catch
            // block turns into an empty result.
            inputStream = activity.openFileInput(crashFileName);
            if (inputStream != null) {
                StringBuilder string = new StringBuilder(1000);
                String encoding = "UTF-8";
                reader = new InputStreamReader(inputStream, encoding);
                bufferedReader = new BufferedReader(reader);

                String line;
                // readLine strips line endings, and each line is appended again with '\n'.
                while ((line = bufferedReader.readLine()) != null) {
                    string.append(line);
                    string.append('\n');
                }
                return string.toString();
            }

        } catch (Exception e) {
            AppLogger.fine("No crash log");
        } finally {
            FileUtils.closeQuietly(bufferedReader);
            FileUtils.closeQuietly(inputStream);
        }

        return "";
    }

    public final File zipLogFiles(Context applicationContext) {
        File dir = FileUtils.findExternalCacheDir();
        if (dir == null)
            return null;

        File[] logFileList = dir.listFiles();
        if (logFileList == null)
            return null;

        int fileCount = logFileList.length + 1;

        // Example: 8 entries gives fileCount 9 and an increment of 90/9+1 = 11. That is one update
        // before the loop and one per entry, and updateProgress caps the total at 100.
        int percentIncrement = (90 / fileCount) + 1;

        // The ZIP folder is created after the directory was listed, so on later runs it shows up
        // in the list and is skipped as a directory.
        File zipDir = new File(dir, "ZIP");
        if (!zipDir.exists()) {
            if (!zipDir.mkdirs()) {
                AppLogger.fine("Failed to create %s", zipDir);
            }
        }

        File outputFile = new File(zipDir, "connectionschat.android.log.zip");

        if (outputFile.exists()) {
            if (!outputFile.delete()) {
                AppLogger.fine("Failed to delete %s", outputFile);
            }
        }

        updateProgress(percentIncrement);

        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(outputFile));
            byte[] buf = new byte[4096];

            for (int i = 0; i < logFileList.length; i++) {
                updateProgress(percentIncrement);
                String fileName = logFileList[i].getName();

                // Skipped entries still took a progress step above.
                if (logFileList[i].isDirectory() || "trace6.txt".equals(fileName)) {
                    // Only zipping the file traces (no subfolders, and exclude the crash log)
                    continue;
                }

                FileInputStream in = null;

                try {
                    ZipEntry e = new ZipEntry(fileName);
                    out.putNextEntry(e);
                    in = new FileInputStream(logFileList[i]);

                    // Transfer bytes from the file to the ZIP file
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                } catch (Exception ex) {
                    // A failure on one file is logged and the loop goes on, so that entry may be
                    // partial.
                    AppLogger.logStackTrace(ex);
                } finally {
                    // close the input file
                    FileUtils.closeQuietly(in);
                }
            }

        } catch (Exception e) {
            AppLogger.logStackTrace(e);
        } finally {
            FileUtils.closeQuietly(out);
        }
        // The file is returned even when writing failed in the outer catch.
        return outputFile;
    }
}
