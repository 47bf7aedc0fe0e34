package app.device;

import static host.Launcher.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import com.pelrara.android.common.ui.app.AboutAppActivity;
import host.Launcher;
import host.LocalServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** From the launcher: after a login, About, Report a problem zips the app's log files and offers the zip to a mail or share app. */
@RunWith(RobolectricTestRunner.class)
public class LogSenderFromLauncherTest {
  @Rule
  public final LocalServer local = new LocalServer();

  @Test
  public void reportAProblemSharesAZipOfTheLogs() throws Exception {
    Launcher launcher = new Launcher();
    Activity main = launcher.loginToMain(local.server.getPort(), "alice", "alice-pw");
    Launcher.menu(main, "LABEL_ABOUT");
    Activity about = launcher.follow(shadowOf(main).getNextStartedActivity(), a -> a instanceof AboutAppActivity);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's storage, where the logs are zipped
    Launcher.tap(about, about.getString(Launcher.id(about, "string", "about_action_report_problem")));

    // the share chooser, among what else the app starts meanwhile (the microphone prompt of the call set-up)
    Intent[] started = new Intent[1];
    await("the share chooser", () -> (started[0] = shadowOf(about).getNextStartedActivity()) != null
        && Intent.ACTION_CHOOSER.equals(started[0].getAction()));
    Intent chooser = started[0];
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("feedback@support.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

    // the attachment, named by the app's file provider (its "cache" path is the external cache dir), is a zip of the log files
    Map<String, String> entries = new HashMap<>();
    Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("com.ibm.android.sametime.integration.cp.fileprovider", zip.getAuthority());
    File file = new File(about.getExternalCacheDir(), zip.getPath().substring("/cache/".length()));
    try (InputStream in = new FileInputStream(file); ZipInputStream z = new ZipInputStream(in)) {
      for (ZipEntry e = z.getNextEntry(); e != null; e = z.getNextEntry()) {
        entries.put(e.getName(), new String(z.readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    assertTrue(entries.keySet().toString(), entries.get("logs0.html").contains("Connections Chat login complete."));
    assertTrue(entries.keySet().toString(), entries.containsKey("trace0.txt"));
  }
}
