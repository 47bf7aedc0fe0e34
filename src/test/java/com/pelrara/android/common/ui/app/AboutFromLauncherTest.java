package com.pelrara.android.common.ui.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import about.ui.AboutFragment;
import app.device.CustomDialog;
import host.Launcher;
import host.LocalServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** From the launcher: after a login, the drawer's About opens the About screen with the app's version and its licence. */
@RunWith(RobolectricTestRunner.class)
public class AboutFromLauncherTest {
  @Rule
  public final LocalServer local = new LocalServer();

  @Test
  public void aboutShowsTheVersionAndTheLicence() throws Exception {
    Launcher launcher = new Launcher();
    Activity main = launcher.loginToMain(local.server.getPort(), "alice", "alice-pw");
    Launcher.menu(main, "LABEL_ABOUT");
    AboutAppActivity about = (AboutAppActivity) launcher.follow(shadowOf(main).getNextStartedActivity(), a -> a instanceof AboutAppActivity);
    checkVersionAndLicence(about);
  }

  /** The About fragment shows the manifest's version; its licence action shows the licence agreement. */
  static void checkVersionAndLicence(AboutAppActivity about) {
    AboutFragment fragment = (AboutFragment) about.getSupportFragmentManager().getFragments().get(0);
    assertEquals("Version: 1.0", fragment.versionView.getText().toString());
    fragment.viewLicenseAction.performClick();
    CustomDialog licence = (CustomDialog) ShadowDialog.getLatestDialog();
    assertTrue(licence.isShowing());
    assertTrue(String.valueOf(licence.contentsList.getAdapter().getItem(0)).startsWith("LICENSE AGREEMENT"));
  }
}
