/*
 * Opens each preference header the settings activity lists, in order, one pane at a time. On some
 * screens it changes one value and reads it back through its reader: the preferences singleton or
 * the logger. Every click and back press is followed by idling the main looper, so fragment
 * transactions and preference listeners run before the next assertion. The chat screen's
 * right-to-left setting stays on after the loop and is checked in the text bob receives. The
 * session is cleared after the test.
 */
package com.ibm.android.sametime.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity.Header;
import android.widget.TextView;

import app.log.AppLogger;
import com.ibm.android.sametime.R;
import com.ibm.android.sametime.util.SametimePermissionManagementActivity;
import app.session.SametimePreferences;
import app.session.SametimeSession;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Launcher;
import host.LocalServer;

/**
 * From the launcher: the drawer's settings list opens each screen, and a value changed there reaches its reader
 * (the contact screen's one box, contact photos, is held on by Policy);
 * The chat screen's text direction reaches the chat field;
 * Sharing the location asks for the missing permission on the permission screen, and the answer is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFromLauncherTest {
  @Rule
  public final LocalServer local = new LocalServer();
  private final Launcher launcher = new Launcher();

  @After
  public void stop() {
    SametimeSession.clearCurrent();
  }

  @Test
  public void eachScreenOpensAndItsValueReachesTheCodeThatReadsIt() throws Exception {
    String bob = local.connect("bob");
    Activity main = launcher.loginToMain(local.server.getPort(), "alice", "alice-pw");
    SametimePreferences settings = SametimePreferences.getInstance();
    Launcher.menu(main, "MENU_SETTINGS");
    // The menu entry starts the settings activity. follow is given the intent Launcher.started
    // finds for that class name and must yield an STPreferences.
    STPreferences list = (STPreferences) launcher.follow(Launcher.started(STPreferences.class.getName()), a -> a instanceof STPreferences);

    List<String> screens = new ArrayList<>();
    // Headers are read by index from the list adapter, and the count is re-read on each pass.
    for (int i = 0; i < list.getListAdapter().getCount(); i++) {
      Header header = (Header) list.getListAdapter().getItem(i);
      String name = header.fragmentArguments.getString("settings");
      screens.add(name);
      list.onHeaderClick(header, i); // one pane: the screen replaces the list
      idle();
      // The fragment is looked up only after idle, once the header click's transaction has run.
      STPreferences.SettingsFragment page = fragmentOf(list);
      // The screen's name is the assertion message, so a failure says which screen had no
      // preferences.
      assertNotNull(name, page.getPreferenceScreen());
      if (name.equals("general")) {
        // Sharing the location asks for the missing permission first; granted, sharing is on
        page.findPreference("shareLocation").performClick(page.getPreferenceScreen());
        // The click starts the permission activity instead of turning sharing on directly.
        SametimePermissionManagementActivity ask = (SametimePermissionManagementActivity) launcher.follow(
            Launcher.started(SametimePermissionManagementActivity.class.getName()), a -> a instanceof SametimePermissionManagementActivity);
        ask.findViewById(R.id.button).performClick();
        // The activity's button must ask for fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(ask).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is recorded in the shadow application before the result is delivered, so a
        // later check of the permission agrees with the result.
        shadowOf(ask.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ask.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        // After the grant, the permission screen closes and sharing reads as on.
        assertTrue(ask.isFinishing());
        assertTrue(settings.isShareLocation());
      } else if (name.equals("chat")) {
        ((CheckBoxPreference) page.findPreference("bidiSupport")).setChecked(true);
        ((ListPreference) page.findPreference("textDirection")).setValue("2");
        // The list value "2" is read back by the getter as the int 2.
        idle();
        assertEquals(2, settings.getTextDirection());
      } else if (name.equals("audiovisual")) {
        ((ListPreference) page.findPreference("avenablestatus")).setValue("0");
        idle();
        // The audiovisual status stays a string, "0".
        assertEquals("0", settings.getAvEnableStatus());
      } else if (name.equals("troubleshooting")) {
        // Logging is switched on and then off, showing that both directions reach the logger.
        CheckBoxPreference logging = (CheckBoxPreference) page.findPreference("enableLogging");
        logging.setChecked(true);
        idle();
        assertTrue(AppLogger.isLoggingEnabled());
        logging.setChecked(false);
        idle();
        assertFalse(AppLogger.isLoggingEnabled());
      }
      // Going back returns to the header list, so the next header click works.
      list.onBackPressed();
      idle();
    }
    // Pins the exact headers and their order. The message shows what was actually seen.
    assertTrue(screens.toString(), screens.equals(List.of("general", "contact", "chat", "audiovisual", "voiceoptions", "notifications", "troubleshooting")));

    // Bidirectional text on and right to left: Latin text goes out right-to-left, an empty Send sends nothing
    Launcher.openChat(main, "Team", "bob");
    // A Send with empty input must send nothing, which the one-message check below proves.
    main.findViewById(R.id.chat_buttonSend).performClick();
    ((TextView) main.findViewById(R.id.chat_input)).setText("hello");
    main.findViewById(R.id.chat_buttonSend).performClick();
    StringBuilder seen = new StringBuilder();
    Launcher.await("bob gets the message", () -> seen.append(local.poll(bob)).indexOf("hello") >= 0);
    // The text must arrive wrapped in U+202B (right-to-left embedding) and U+202C (pop directional
    // formatting). indexOf equal to lastIndexOf means "msgReceived" appears at most once.
    assertTrue(seen.toString(), seen.indexOf("\"\u202bhello\u202c\"") >= 0 && seen.indexOf("\"msgReceived\"") == seen.lastIndexOf("\"msgReceived\""));
  }

  /**
   * Runs everything queued on the main looper, including broadcast receivers and fragment
   * transactions.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Returns the first SettingsFragment the activity's fragment manager holds, or throws
   * AssertionError if there is none.
   */
  private static STPreferences.SettingsFragment fragmentOf(STPreferences activity) {
    for (Fragment f : activity.getFragmentManager().getFragments()) {
      if (f instanceof STPreferences.SettingsFragment) {
        return (STPreferences.SettingsFragment) f;
      }
    }
    throw new AssertionError("no settings fragment");
  }
}
