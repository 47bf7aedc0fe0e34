package app.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import app.common.AppUtils;
import com.ibm.android.sametime.ui.STPreferences;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J20: the troubleshooting screen's logging switch decides whether the app's detail (FINE) lines are written. */
@RunWith(RobolectricTestRunner.class)
public class LogLevelSettingTest {

  @Test
  public void theLoggingSwitchChangesWhatIsWritten() throws Exception {
    host.Sessions.awaitStarted();
    Bundle args = new Bundle();
    args.putString("settings", "troubleshooting");
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), STPreferences.class)
        .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, STPreferences.SettingsFragment.class.getName())
        .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args)
        .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
    ActivityController<STPreferences> controller = Robolectric.buildActivity(STPreferences.class, intent).setup();
    STPreferences screen = controller.get();
    shadowOf(Looper.getMainLooper()).idle();
    CheckBoxPreference logging = null;
    for (Fragment f : screen.getFragmentManager().getFragments()) {
      if (f instanceof STPreferences.SettingsFragment) {
        logging = (CheckBoxPreference) ((STPreferences.SettingsFragment) f).findPreference("enableLogging");
      }
    }

    logging.setChecked(false);
    shadowOf(Looper.getMainLooper()).idle();
    AppLogger.fine("detail while logging is off");
    logging.setChecked(true);
    shadowOf(Looper.getMainLooper()).idle();
    AppLogger.fine("detail while logging is on");

    File trace = new File(AppUtils.getDefaultFilesDir(RuntimeEnvironment.getApplication()), "trace0.txt");
    String written = "";
    for (int i = 0; i < 100 && !written.contains("detail while logging is on"); i++) {
      AppLogger.flushLogs();
      Thread.sleep(50);
      written = trace.exists() ? new String(Files.readAllBytes(trace.toPath()), StandardCharsets.UTF_8) : "";
    }
    assertTrue(written, written.contains("detail while logging is on"));
    assertFalse(written.contains("detail while logging is off"));
    controller.pause().stop().destroy();
  }

  @After
  public void stopLogging() {
    AppLogger.shutdown();
  }
}
