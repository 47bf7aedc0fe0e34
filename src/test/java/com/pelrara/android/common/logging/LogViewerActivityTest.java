package com.pelrara.android.common.logging;

import static host.Launcher.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import com.ibm.android.sametime.ui.SametimeLogViewerActivity;
import com.pelrara.android.common.ui.app.AboutAppActivity;
import host.Launcher;
import host.LocalServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** From the launcher: after a login, About, View Log shows the app's own lines, pages down to the end, and clears. */
@RunWith(RobolectricTestRunner.class)
public class LogViewerActivityTest {
  @Rule
  public final LocalServer local = new LocalServer();

  @Test
  public void theLogViewerShowsTheLoginPagesAndClears() throws Exception {
    Launcher launcher = new Launcher();
    Activity main = launcher.loginToMain(local.server.getPort(), "alice", "alice-pw");
    Launcher.menu(main, "LABEL_ABOUT");
    Activity about = launcher.follow(shadowOf(main).getNextStartedActivity(), a -> a instanceof AboutAppActivity);
    Launcher.tap(about, about.getString(Launcher.id(about, "string", "about_action_viewLog")));
    SametimeLogViewerActivity viewer = (SametimeLogViewerActivity) launcher.follow(
        shadowOf(about).getNextStartedActivity(), a -> a instanceof SametimeLogViewerActivity);

    // the viewer loads the app's log, which holds the lines of this login
    await("the log loaded", () -> shadowOf(viewer.logView).getLastLoadedUrl() != null
        && shadowOf(viewer.logView).getLastLoadedUrl().endsWith("/logs0.html"));
    assertTrue(read(viewer.logFile).contains("Connections Chat login complete."));

    // once the page has loaded, the viewer pages down to the newest lines
    assertTrue(shadowOf(viewer.logView).getWebViewClient() instanceof LogViewerActivity.PageDownClient);
    shadowOf(viewer.logView).performSuccessfulPageLoadClientCallbacks();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

    // Clear, confirmed: the log starts anew and the screen says so
    viewer.onOptionsItemSelected(new RoboMenuItem(2));
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    await("the logs cleared", () -> viewer.getString(Launcher.id(viewer, "string", "logViewer_clearLogs_success"))
        .equals(ShadowToast.getTextOfLatestToast()));
    assertFalse(read(viewer.logFile).contains("Connections Chat login complete."));
  }

  private static String read(File file) throws Exception {
    return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
  }
}
