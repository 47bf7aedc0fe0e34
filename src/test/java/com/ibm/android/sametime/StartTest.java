/*
 * Walks the app's start as the system would. The launcher activity finishes and starts
 * LaunchSequenceActivity, which starts Login for a result. Before each step, task makes the
 * activity manager report that activity as the top of the task. The Login controller is kept in a
 * field so the @After method can tear it down. Tests cover the login fields and licence dialog,
 * the fresh-install flag a link passes on, and the result when the licence is rejected.
 */
package com.ibm.android.sametime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import app.session.SametimePreferences;
import com.pelrara.android.common.launch.LaunchSequenceActivity;
import com.pelrara.android.common.launch.LaunchSequenceItem;
import java.util.ArrayList;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The start from the launcher to the login screen, and the licence on a first run. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

  /** The task the activity manager reports: one activity on top (a device reports its own). */
  private static void task(Class<? extends Activity> top) {
    // Builds one running task with the given class on top; setTasks sets the whole list, so each
    // call replaces the top reported before.
    ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
    info.topActivity = new android.content.ComponentName(RuntimeEnvironment.getApplication(), top);
    info.numActivities = 1;
    info.numRunning = 1;
    ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
    shadowOf(am).setTasks(Collections.singletonList(info));
  }

  /**
   * Set only by openLogin; tests that never reach Login leave it null, which closeLogin checks.
   */
  private ActivityController<Login> login;

  /** The app keeps its login screen in a static; closing the screen lets the next test start afresh. */
  @After
  public void closeLogin() {
    if (login != null) {
      login.pause().stop().destroy();
    }
  }

  private Login openLogin() {
    Context app = RuntimeEnvironment.getApplication();
    // The launcher is reported on top before it is built, and Login before Login is built,
    // matching what a device shows at each step.
    task(SametimeLauncherActivity.class);
    Activity launcher = Robolectric.buildActivity(SametimeLauncherActivity.class,
        app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    // The launcher finishes itself once it has started the sequence.
    assertTrue(launcher.isFinishing());
    Intent sequence = shadowOf(launcher).getNextStartedActivity();
    assertEquals(LaunchSequenceActivity.class.getName(), sequence.getComponent().getClassName());
    Activity sequencer = Robolectric.buildActivity(LaunchSequenceActivity.class, sequence).setup().get();
    // The sequencer starts Login for a result, so its intent is read from the for-result record
    // rather than getNextStartedActivity.
    Intent intent = shadowOf(sequencer).getNextStartedActivityForResult().intent;
    assertEquals(Login.class.getName(), intent.getComponent().getClassName());
    task(Login.class);
    this.login = Robolectric.buildActivity(Login.class, intent).setup();
    // Idling runs work posted during setup, so the licence dialog is showing when the screen is
    // returned.
    shadowOf(Looper.getMainLooper()).idle();
    return this.login.get();
  }

  @Test
  public void launcherReachesTheLoginScreen() {
    Login login = openLogin();
    assertNotNull(login.findViewById(R.id.username));
    assertNotNull(login.findViewById(R.id.password));
    assertNotNull(login.findViewById(R.id.login_button));
    // On this first run the licence dialog is the latest dialog and is showing.
    Dialog eula = ShadowDialog.getLatestDialog();
    assertTrue(eula != null && eula.isShowing());
  }

  @Test
  public void aLinkOnAFreshInstallTellsTheCommunityScreenSo() {
    Context app = RuntimeEnvironment.getApplication();
    SametimePreferences.getInstance().setFirstInstall(true);
    task(SametimeLauncherActivity.class);
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("sametime://chat.example.com?action=AddCommunity&communityName=Test"))
        .setClass(app, SametimeLauncherActivity.class);
    Activity launcher = Robolectric.buildActivity(SametimeLauncherActivity.class, link).setup().get();
    ArrayList<LaunchSequenceItem> items = shadowOf(launcher).getNextStartedActivity()
        .getParcelableArrayListExtra("com.pelrara.android.common.launch.launchSequence.sequenceItems");
    // The first sequence item is the community screen's intent; with the first-install flag set it
    // carries freshInstall true, and the default false would fail the assertion if the extra were
    // missing.
    assertTrue(items.get(0).intent.getBooleanExtra("com.ibm.android.sametime.ui.ManageCommunityPreference.freshInstall", false));
  }

  @Test
  public void rejectingTheLicenceEndsLoginWithTheRejectResult() {
    Login login = openLogin();
    // button2 is the button the test takes as rejecting the licence; clicking it finishes Login.
    ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
    assertTrue(login.isFinishing());
    // Login finishes with result code 77777, the value this test expects for a rejected licence.
    assertEquals(77777, shadowOf(login).getResultCode());
  }
}
