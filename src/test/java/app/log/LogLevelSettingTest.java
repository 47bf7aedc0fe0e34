/*
 * Logs in through the launcher helper against a local server and opens Settings from the main
 * screen's menu. It finds the Troubleshooting header and its enableLogging checkbox, then writes
 * one FINE line with logging off and one with it on. The trace file is read back in a loop that
 * flushes and rereads until the "on" line appears.
 */
package app.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.widget.ListView;
import app.common.AppUtils;
import com.ibm.android.sametime.ui.STPreferences;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import host.Launcher;
import host.LocalServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** From the launcher: Settings, Troubleshooting; its logging switch decides whether the app's detail (FINE) lines are written. */
@RunWith(RobolectricTestRunner.class)
public class LogLevelSettingTest {
  @Rule
  public final LocalServer local = new LocalServer();

  @Test
  public void theLoggingSwitchChangesWhatIsWritten() throws Exception {
    // from the launcher: login, the drawer's Settings, the Troubleshooting section
    Launcher launcher = new Launcher();
    Activity main = launcher.loginToMain(local.server.getPort(), "alice", "alice-pw");
    Launcher.menu(main, "MENU_SETTINGS");
    STPreferences screen = (STPreferences) launcher.follow(shadowOf(main).getNextStartedActivity(), a -> a instanceof STPreferences);
    ListView list = screen.getListView();
    int row = 0;
    // Headers are matched by their resolved title text; if no header had that title, getItem would
    // go past the adapter's end.
    while (!"Troubleshooting".equals(String.valueOf(((PreferenceActivity.Header) list.getAdapter().getItem(row)).getTitle(screen.getResources())))) {
      row++;
    }
    // Clicking the header opens its settings fragment, and idling the looper lets the fragment
    // attach before it is searched.
    list.performItemClick(null, row, row);
    shadowOf(Looper.getMainLooper()).idle();
    CheckBoxPreference logging = null;
    // If several SettingsFragments are attached, the last one found supplies the checkbox.
    for (Fragment f : screen.getFragmentManager().getFragments()) {
      if (f instanceof STPreferences.SettingsFragment) {
        logging = (CheckBoxPreference) ((STPreferences.SettingsFragment) f).findPreference("enableLogging");
      }
    }

    // Each toggle is followed by idling the looper so the preference change takes effect before
    // the next log call.
    logging.setChecked(false);
    shadowOf(Looper.getMainLooper()).idle();
    AppLogger.fine("detail while logging is off");
    logging.setChecked(true);
    shadowOf(Looper.getMainLooper()).idle();
    AppLogger.fine("detail while logging is on");

    File trace = new File(AppUtils.getDefaultFilesDir(RuntimeEnvironment.getApplication()), "trace0.txt");
    String written = "";
    // Up to 100 tries of 50 ms; each try flushes pending lines and rereads trace0.txt from the
    // app's default files dir.
    for (int i = 0; i < 100 && !written.contains("detail while logging is on"); i++) {
      AppLogger.flushLogs();
      Thread.sleep(50);
      written = trace.exists() ? new String(Files.readAllBytes(trace.toPath()), StandardCharsets.UTF_8) : "";
    }
    assertTrue(written, written.contains("detail while logging is on"));
    // The "off" line must be absent even though it was logged first.
    assertFalse(written.contains("detail while logging is off"));
  }
}
