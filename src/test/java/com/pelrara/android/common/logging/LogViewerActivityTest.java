package com.pelrara.android.common.logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import app.log.AppLogger;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** J20: the log viewer shows the app's own log lines and clears them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LogViewerActivityTest {

  @Test
  public void showsTheAppsLinesAndClearsThem() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putBoolean("com.pelrara.android.common.LoggingEnabled", true).commit();
    AppLogger.initialize(app, "Chat");
    AppLogger.info("signed in as alice");
    AppLogger.flushLogs();

    ActivityController<LogViewerActivity> controller = Robolectric.buildActivity(LogViewerActivity.class);
    controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light); // the app's subclass has it in the manifest
    LogViewerActivity viewer = controller.setup().get();
    String shown = Shadows.shadowOf(viewer.logView).getLastLoadedUrl();
    assertTrue(shown, shown.endsWith("/logs0.html"));
    assertTrue(read(viewer.logFile).contains("signed in as alice"));

    viewer.onOptionsItemSelected(new RoboMenuItem(2));
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    viewer.clearTask.join(5000);
    ShadowLooper.idleMainLooper();
    assertFalse(viewer.logFile.exists() && read(viewer.logFile).contains("signed in as alice"));
  }

  @After
  public void stopLogging() {
    AppLogger.shutdown();
  }

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }
}
