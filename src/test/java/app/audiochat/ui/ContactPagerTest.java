package app.audiochat.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import app.common.PermissionPrompts;
import app.session.SametimeSession;
import com.ibm.android.sametime.ui.ChatDrawerMain;
import org.junit.After;
import host.LocalServer;
import org.junit.Rule;
import host.Launcher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A logged-in user opens a contact's detail pager (chat page and business card) on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ContactPagerTest {
  @Rule
  public final LocalServer local = new LocalServer();
  private ChatDrawerMain main;

  @After
  public void stop() {
    SametimeSession.clearCurrent();
  }

  /** Logs alice in against the replacement server and opens bob's detail pager (chat + card) on the main screen. */
  private ContactPagerFragment openDetail() throws Exception {
    local.server.setStatus("bob", 1, "at my desk");
    SametimeSession session = host.Sessions.login(local.server.getPort(), "alice", "alice-pw");
    Launcher.await("bob in a group", () -> session.getConversations().getContact("bob") != null && session.getConversations().getContact("bob").hasGroups());

    main = Robolectric.buildActivity(ChatDrawerMain.class).setup().get();
    Bundle args = new Bundle();
    args.putString("com.ibm.android.sametime.PERSON_ID", "bob");
    ContactPagerFragment pager = (ContactPagerFragment) main.createDetailFragment(args);
    main.showFragment(pager);
    Launcher.await("the chat and card pages", () -> pager.getPage(0) instanceof ChatViewFragment && pager.getPage(1) instanceof BizCardFragment);
    return pager;
  }

  /** Send file: once the storage permission screen returns, the file chooser opens (not a video call). */
  @Test
  public void fileChooserOpensAfterStoragePermission() throws Exception {
    ChatViewFragment chat = (ChatViewFragment) openDetail().getPage(0);
    chat.pickFileFromDevice();
    ShadowActivity.IntentForResult permission = shadowOf(main).getNextStartedActivityForResult();
    assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", permission.intent.getStringExtra(PermissionPrompts.permissionExtra));

    chat.onActivityResult(permission.requestCode, Activity.RESULT_CANCELED, null);

    ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
    assertEquals("*/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
  }
}
