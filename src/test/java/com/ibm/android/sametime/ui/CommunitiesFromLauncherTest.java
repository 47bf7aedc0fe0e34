/*
 * Runs the community settings from the login screen's menu against the local server.
 * ManageCommunityPreference starts each account screen for a result. edit builds that screen from
 * the pending intent and keeps its controller in the static field shown. save backs out, accepts
 * saving, hands the result to the list and destroys the controller, so edit and save must
 * alternate. The main looper is idled after each step so dialogs and preference changes have run,
 * and the final login is checked through the session's proxy flags.
 */
package com.ibm.android.sametime.ui;

import static host.Launcher.await;
import static host.Launcher.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.widget.ListView;

import app.session.SametimePreferences;
import app.session.SametimeSession;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import host.Launcher;
import host.LocalServer;
import sametime.proxy.SametimeProxy;

/**
 * From the launcher: the link adds a community; from the login screen's menu a second one is added, edited (server,
 * port, secure connection, proxy), activated, the first removed, a cloud account added, and the login then goes out
 * with the edited settings.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunitiesFromLauncherTest {
  @Rule
  public final LocalServer local = new LocalServer();

  @After
  public void stop() {
    SametimeSession.clearCurrent();
  }

  @Test
  public void addEditActivateRemoveThenLogIn() throws Exception {
    Launcher launcher = new Launcher();
    Activity login = launcher.loginScreen(local.server.getPort());
    SametimePreferences settings = SametimePreferences.getInstance();
    // The launcher's link created a community named Test, and it is the active one at the start.
    assertEquals("Test", settings.getActiveCommunity().getCommunityName());

    shadowOf(login).clickMenuItem(id(login, "id", "menu_connectivity_item"));
    ManageCommunityPreference list = (ManageCommunityPreference) launcher.follow(shadowOf(login).getNextStartedActivity(),
        a -> a instanceof ManageCommunityPreference);
    ListView rows = list.getListView();

    // the last row adds a community on the company's server
    tapRow(rows, 1);
    // Item 0 of the adding dialog opens the Connectivity screen; item 1, used later, opens the
    // cloud account screen.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    Connectivity added = edit(list, Connectivity.class);
    ((EditTextPreference) added.findPreferenceByKey("tmp.login.host")).setText("chat.example.com");
    ((EditTextPreference) added.findPreferenceByKey("tmp.login.communityName")).setText("Work");
    ((EditTextPreference) added.findPreferenceByKey("tmp.login.userName")).setText("alice");
    save(list, added);
    // Test and Work make two communities.
    assertEquals(2, settings.getCommunityCount());

    // Work is not the active one: its row offers edit, settings, status and remove
    tapRow(rows, 1);
    // Item 0 of this row's dialog is edit.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    Connectivity work = edit(list, Connectivity.class);
    ((EditTextPreference) work.findPreferenceByKey("tmp.login.host")).setText("127.0.0.1");
    ((EditTextPreference) work.findPreferenceByKey("tmp.login.port")).setText(String.valueOf(local.server.getPort()));
    ((EditTextPreference) work.findPreferenceByKey("tmp.photoProxyPort")).setText(""); // photo port field cleared
    ((CheckBoxPreference) work.findPreferenceByKey("tmp.login.secureConnectionEnabled")).setChecked(false);
    // Unticking secure connection raises a confirmation; idling makes it the latest dialog before
    // its positive button is clicked.
    shadowOf(Looper.getMainLooper()).idle();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // yes, not secure
    CheckBoxPreference proxyAuth = (CheckBoxPreference) work.findPreferenceByKey("tmp.proxy.authEnabled");
    CheckBoxPreference sameCred = (CheckBoxPreference) work.findPreferenceByKey("tmp.proxy.useSameCred");
    // Same credentials goes off first, then proxy authentication is switched off and on, so when
    // it comes back the proxy user name belongs to the proxy itself and must be editable.
    sameCred.setChecked(false);
    proxyAuth.setChecked(false);
    proxyAuth.setChecked(true);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue("ticking proxy authentication leaves its own box usable", proxyAuth.isEnabled());
    assertTrue("with proxy authentication of its own, the proxy user name can be typed",
        work.findPreferenceByKey("tmp.proxy.userName").isEnabled());
    // Same credentials is ticked again before saving; proxyUseSameCred on the requester reflects
    // it at the end.
    sameCred.setChecked(true);
    save(list, work);

    // activated by its row's box, then the link's community removed
    shadowOf(Looper.getMainLooper()).idle();
    // The child with id 1 in Work's row is its activation box; clicking it makes Work active.
    rows.getChildAt(1).findViewById(1).performClick();
    assertEquals("Work", settings.getActiveCommunity().getCommunityName());
    tapRow(rows, 0);
    // Item 3 of the Test row's dialog is remove, and the positive button confirms it.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, settings.getCommunityCount());
    // a cloud account: its own screen asks only the user name
    tapRow(rows, 1);
    // With one community left, row 1 is the adding row; item 1 there opens the cloud account
    // screen.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    SmartCloudAccountPreferences cloud = edit(list, SmartCloudAccountPreferences.class);
    ((EditTextPreference) cloud.findPreferenceByKey("tmp.login.userName")).setText("carol@example.com");
    save(list, cloud);
    // The cloud account is the second community, at index 1.
    assertTrue(settings.getCommunity(1).isCloudCommunity());
    assertEquals("carol@example.com", settings.getCommunity(1).getUserName());
    list.onBackPressed();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, settings.getCommunityCount());
    assertEquals("Work", settings.getActiveCommunity().getCommunityName());

    // the login goes to the edited server and port, without TLS, with the proxy settings
    Launcher.signIn(login, "alice", "alice-pw");
    // One session for alice on this server shows the login went to the edited host and port.
    await("alice's session on the server", () -> local.server.sessionCount("alice") == 1);
    // requester is the proxy the chat service sends through; its flags come from the saved Work
    // settings.
    SametimeProxy proxy = SametimeSession.getCurrent().getChatService().requester;
    assertTrue(proxy.proxyAuthEnabled);
    assertTrue(proxy.proxyUseSameCred);
  }

  private static void tapRow(ListView rows, int position) {
    // The view is null, and position and id are the same; the looper is then idled so the row's
    // dialog is shown.
    rows.performItemClick(null, position, position);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Only one account screen is open at a time; edit stores its controller here and save destroys
   * it.
   */
  private static ActivityController<? extends AccountPreferences> shown;

  /** The account screen the community list started. */
  private static <T extends AccountPreferences> T edit(ManageCommunityPreference list, Class<T> screen) {
    // peek leaves the for-result record in place, so save can still take it with
    // getNextStartedActivityForResult when handing back the result.
    Intent intent = shadowOf(list).peekNextStartedActivityForResult().intent;
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
    shown = controller;
    shadowOf(Looper.getMainLooper()).idle();
    return controller.get();
  }

  /** Back, yes to saving, and the result handed to the community list. */
  private static void save(ManageCommunityPreference list, AccountPreferences screen) {
    shadowOf(Looper.getMainLooper()).idle();
    // Back on an edited screen asks whether to save; the positive button saves and finishes it.
    screen.onBackPressed();
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(screen.isFinishing());
    // The list receives the account screen's result code and data as if the started activity had
    // returned.
    shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, shadowOf(screen).getResultCode(),
        shadowOf(screen).getResultIntent());
    shown.pause().stop().destroy();
    shadowOf(Looper.getMainLooper()).idle();
  }
}
