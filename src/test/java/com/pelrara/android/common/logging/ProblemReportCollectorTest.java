/*
 * Runs the problem-report collector on its own thread. Meanwhile the test thread idles the main
 * looper, so the ordered export broadcast and the receiver registered here can run. The receiver
 * answers with the path of another app's log zip. The collector returns false because this host
 * has no logcat, but the zip is still written. The test then checks that it holds the description,
 * the app's own log, and the other app's zip.
 */
package com.pelrara.android.common.logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import app.log.AppLogger;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * A problem report gathers the app's log files and, through the ordered export broadcast, another app's logs into one
 * zip; with no logcat on this host the report fails, as the code handles that, after writing what it gathered.
 */
@RunWith(RobolectricTestRunner.class)
public class ProblemReportCollectorTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void theReportGathersTheAppsAndAnotherAppsLogs() throws Exception {
    // Waits for the application's start before anything is logged.
    host.Sessions.awaitStarted();
    Application app = RuntimeEnvironment.getApplication();
    // A known line, so the app's log entry can be checked for it.
    AppLogger.info("a line before the problem report");
    ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000); // the device has room for a report

    // another app holding the export permission answers with the path of its own log zip
    File otherZip = folder.newFile("other-logs.zip");
    Files.write(otherZip.toPath(), "the other app's log".getBytes(StandardCharsets.UTF_8));
    // Granted so the export broadcast reaches the receiver below, which plays the other app.
    shadowOf(app).grantPermissions("com.pelrara.mobileInstall.service");
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // getResultExtras(true) creates the result bundle if needed. The key becomes the folder
        // the other app's zip is filed under.
        getResultExtras(true).putString("Other App", otherZip.getPath());
      }
    }, new IntentFilter("com.pelrara.mobileInstall.EXPORT_LOGS"), Context.RECEIVER_EXPORTED);

    File tpr = new File(folder.getRoot(), "tpr.zip");
    // Starts true, so a false can only come from the collector's return value.
    AtomicBoolean created = new AtomicBoolean(true);
    Thread collector = new Thread(() -> created.set(ProblemReportCollector.createTPRZip(app, "what went wrong", tpr.getPath())));
    collector.start();
    // Until the collector finishes, the main looper is idled every 50 ms so the broadcast can be
    // delivered.
    while (collector.isAlive()) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    assertFalse("no logcat binary here", created.get());

    // Maps each zip entry's name to its text.
    Map<String, String> entries = new HashMap<>();
    try (ZipInputStream z = new ZipInputStream(new FileInputStream(tpr))) {
      for (ZipEntry e = z.getNextEntry(); e != null; e = z.getNextEntry()) {
        entries.put(e.getName(), new String(z.readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    assertTrue(entries.keySet().toString(), "what went wrong".equals(entries.get("tpr.html")));
    assertTrue(entries.keySet().toString(), entries.get("logs0.html").contains("a line before the problem report"));
    // The other app's file keeps its name under a folder named by the receiver's key.
    assertTrue(entries.keySet().toString(), "the other app's log".equals(entries.get("Other App/other-logs.zip")));
  }
}
