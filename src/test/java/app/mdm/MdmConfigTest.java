/*
 * Runs the app on a managed device: a custom application class sets app restrictions before the
 * real start-up. The restrictions name a community, a server URL on a stub chat server and a user.
 * Tests check that the login screen takes these up and logs in, and that a block keeps the login
 * on the block screen until access is unblocked. Others check that a wipe clears files and
 * encrypted preferences, and that merging one community name twice keeps a single entry. Login
 * screens are built through login(), which records them so closeScreens can end them and reset MDM
 * after each test.
 */
package app.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import app.session.CommunityPreference;
import app.session.SametimePreferences;

import com.ibm.android.sametime.SametimeApplication;
import com.pelrara.android.common.mdm.MDM;

import app.login.LoginFragment;
import app.util.secure.EncryptedSharedPreferences;
import com.ibm.android.sametime.MdmDisableAccessActivity;
import com.pelrara.android.common.mdm.BasicBlockProvider;
import host.Sessions;
import java.io.File;
import java.io.FileOutputStream;
import org.robolectric.shadows.ShadowToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Managed configuration through Android's app restrictions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MdmConfigTest.ManagedApp.class)
public class MdmConfigTest {

  /** A device whose administrator has set app restrictions before the app starts. */
  public static class ManagedApp extends SametimeApplication {
    /**
     * One stub server per JVM: the first application start creates it and later starts reuse it,
     * and its port goes into the server URL restriction.
     */
    static stubs.chatserver.ChatServer server;

    @Override
    public void onCreate() {
      if (server == null) {
        try {
          // Port 0 lets the system pick a free port; accounts come from the stub's accounts file,
          // and the last argument is passed as given.
          server = new stubs.chatserver.ChatServer(0, java.nio.file.Paths.get("stubs/server/accounts.txt"), 2000);
        } catch (java.io.IOException e) {
          // Start-up cannot continue without the server, so an I/O failure stops the application's
          // creation.
          throw new IllegalStateException(e);
        }
        server.start();
      }
      Bundle config = new Bundle();
      config.putString("com.ibm.mobile.chat.communityName.1", "Managed");
      config.putString("com.ibm.mobile.chat.serverURL.1", "http://127.0.0.1:" + server.getPort());
      config.putString("com.ibm.mobile.user", "alice");
      // The restrictions are set before super.onCreate so that the app's start-up already finds
      // them.
      shadowOf((RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(config);
      // as at process start: earlier tests in this JVM leave MDM's state and the preferences behind
      MDM.instance().reset();
      // Nulling the cached instances keeps the preferences left by earlier tests from being
      // reused.
      SametimePreferences.instance = null;
      EncryptedSharedPreferences.instance = null;
      super.onCreate();
    }
  }

  /**
   * Every activity controller built by login(), kept for closeScreens to end.
   */
  private final java.util.List<org.robolectric.android.controller.ActivityController<?>> shown = new java.util.ArrayList<>();

  /** The login fragment is one instance per process: each screen goes as the host would end it. */
  @org.junit.After
  public void closeScreens() {
    // The wipe test leaves login's MDM flag off; this turns it back on for the next test.
    LoginFragment.setMdmEnabled(true);
    for (org.robolectric.android.controller.ActivityController<?> c : shown) {
      // Controllers the test has already destroyed itself, as the block test does, are skipped.
      if (!c.get().isDestroyed()) {
        c.pause().stop().destroy();
      }
    }
    MDM.instance().reset(); // the next test's device has no administrator
  }

  private org.robolectric.android.controller.ActivityController<com.ibm.android.sametime.Login> login() {
    // A running task with Login on top is registered with the activity manager before the screen
    // is built, as if the app were in the foreground.
    android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
    task.topActivity = new android.content.ComponentName(RuntimeEnvironment.getApplication(), com.ibm.android.sametime.Login.class);
    task.numRunning = 1;
    shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
        .setTasks(java.util.Collections.singletonList(task));
    org.robolectric.android.controller.ActivityController<com.ibm.android.sametime.Login> login =
        Robolectric.buildActivity(com.ibm.android.sametime.Login.class).setup();
    // Idling the looper runs work posted during setup before the test looks at the screen.
    shadowOf(Looper.getMainLooper()).idle();
    shown.add(login);
    return login;
  }

  @Test
  public void restrictionsFillInTheCommunityTheLoginUses() throws Exception {
    // Waits for the app's start-up before reading the preferences it fills.
    Sessions.awaitStarted();
    SametimePreferences prefs = SametimePreferences.getInstance();
    assertTrue(MDM.instance().isMDMManaged());
    // the login screen asks MDM for the configuration
    Activity login = login().get();
    // The active community is the one built from the restrictions: its name, its MDM flag and the
    // host taken from the server URL.
    CommunityPreference cp = prefs.getActiveCommunity();
    assertEquals("Managed", cp.getCommunityName());
    assertTrue(cp.isCreatedByMDM());
    assertEquals("127.0.0.1", cp.getServerHost());
    int user = login.getResources().getIdentifier("username", "id", login.getPackageName());
    // The user name field is prefilled from the user restriction.
    assertEquals("alice", ((TextView) login.findViewById(user)).getText().toString());
    // the user gives the password and logs in with the managed community
    int password = login.getResources().getIdentifier("password", "id", login.getPackageName());
    int button = login.getResources().getIdentifier("login_button", "id", login.getPackageName());
    ((android.widget.Button) login.findViewById(button)).performClick();
    // The first click moves on to the password step, so the password field is awaited before it is
    // filled.
    host.Launcher.await("the password field", () -> login.findViewById(password).isShown());
    ((TextView) login.findViewById(password)).setText("alice-pw");
    ((android.widget.Button) login.findViewById(button)).performClick();
    // Success is judged on the server side: the stub counts a session for alice.
    host.Launcher.await("the session on the server", () -> ManagedApp.server.sessionCount("alice") > 0);
  }

  @Test
  public void disableAccessShowsTheBlockScreenUntilEnableAccess() throws Exception {
    Sessions.awaitStarted();
    Application app = RuntimeEnvironment.getApplication();
    // A block provider whose blockAccess carries a message through to the app.
    BasicBlockProvider admin = new BasicBlockProvider();
    admin.blockAccess("Ask your administrator");
    org.robolectric.android.controller.ActivityController<com.ibm.android.sametime.Login> blocked = login();
    // With access blocked, building the login starts the block screen, with the message in the
    // "MDM Message" extra.
    Intent block = shadowOf(app).getNextStartedActivity();
    assertEquals(MdmDisableAccessActivity.class.getName(), block.getComponent().getClassName());
    assertEquals("Ask your administrator", block.getStringExtra("MDM Message"));
    // Starting the block screen from that intent shows the message as a toast.
    Robolectric.buildActivity(MdmDisableAccessActivity.class, block).setup();
    assertEquals("Ask your administrator", ShadowToast.getTextOfLatestToast());

    admin.unblockAccess();
    // After unblocking, login is enabled again.
    assertTrue(LoginFragment.isMdmEnabled());
    // The blocked screen is ended and all starts queued so far are drained, so the null check
    // below sees only what the new login starts.
    blocked.pause().stop().destroy();
    while (shadowOf(app).getNextStartedActivity() != null) { }
    Activity login = login().get();
    // Nothing is started this time; the login shows its own username field instead.
    assertNull(shadowOf(app).getNextStartedActivity());
    assertTrue(login.findViewById(login.getResources().getIdentifier("username", "id", login.getPackageName())).isShown());
  }

  @Test
  public void wipeAppDataClearsTheAppsData() throws Exception {
    Sessions.awaitStarted();
    Application app = RuntimeEnvironment.getApplication();
    login();
    // One community exists before the wipe, made from the restrictions.
    assertEquals(1, SametimePreferences.getInstance().getCommunityCount());
    File kept = new File(app.getFilesDir(), "kept.txt");
    // An empty file in the app's files dir shows whether the wipe removes app files.
    new FileOutputStream(kept).close();
    // what a provider sends when the administrator wipes the app
    MDM.instance().handleOperation(app, "WipeAppData", null, null);
    assertFalse(kept.exists());
    // After the wipe the encrypted preferences are empty and login's MDM flag is off.
    assertTrue(EncryptedSharedPreferences.getInstance(app).getAll().isEmpty());
    assertFalse(LoginFragment.isMdmEnabled());
  }

  @Test
  public void aCommunityIsFoundAgainByItsExactName() {
    // The app's background manager serves as the MDM controller here.
    MdmController mdm = SametimeApplication.getBackgroundManager();
    java.util.List<CommunityPreference> communities = new java.util.ArrayList<>();
    for (int i = 0; i < 2; i++) {
      java.util.Map<String, String> config = new java.util.HashMap<>();
      config.put("communityName", "Chat (Prod)");
      // On the second merge the same exact name, parentheses included, is found in the list, so
      // the merge keeps one community instead of adding another.
      mdm.mergeCommunity(config, null, communities);
    }
    assertEquals(1, communities.size());
  }
}
