package com.pelrara.android.common.ui.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.PopupMenu;
import about.ui.AboutFragment;
import host.Launcher;
import host.LocalServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

/** On a tablet: the login screen's info menu, About, opens the About dialog with the app's version and its licence;
 * closing the dialog closes its screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class AboutDialogFromLauncherTest {
  @Rule
  public final LocalServer local = new LocalServer();

  @Test
  public void aboutDialogShowsTheVersionAndTheLicence() throws Exception {
    Launcher launcher = new Launcher();
    android.net.Uri link = android.net.Uri.parse("sametime://alice@127.0.0.1:" + local.server.getPort() + "?action=AddCommunity&communityName=Test&ssl=false");
    android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, link)
        .setClassName(org.robolectric.RuntimeEnvironment.getApplication(), "com.ibm.android.sametime.SametimeLauncherActivity");
    Activity login = launcher.follow(intent, a -> a.findViewById(Launcher.id(a, "id", "username")) != null);
    // a tablet's login screen has its menu behind the info button
    login.findViewById(Launcher.id(login, "id", "info_layout")).performClick();
    PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
    shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(Launcher.id(login, "id", "menu_about_item")));
    Activity about = launcher.follow(shadowOf(login).getNextStartedActivity(), a -> a instanceof AboutAppActivity);
    assertTrue(about instanceof AboutAppDialogActivity);
    AboutFromLauncherTest.checkVersionAndLicence((AboutAppActivity) about);
    // closing the About dialog closes its host screen too
    ((AboutFragment) ((AboutAppActivity) about).getSupportFragmentManager().getFragments().get(0)).dismiss();
    org.robolectric.shadows.ShadowLooper.idleMainLooper();
    assertTrue(about.isFinishing());
  }
}
