package app.audiochat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import app.login.ChatListenerBase;
import app.session.CommunityPreference;
import app.session.ProxyListener;
import app.session.SametimePreferences;
import app.session.SametimeSession;
import com.ibm.android.sametime.ui.ChatDrawerMain;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.chatserver.ChatServer;

/** J8: a logged-in user opens a contact's card page: it asks the server for the details and shows the name it keeps. */
@RunWith(RobolectricTestRunner.class)
public class BizCardTest {
  private ChatServer server;

  @After
  public void stop() {
    SametimeSession.clearCurrent();
    server.stop();
  }

  @Test
  public void cardShowsContactDetailsAndActions() throws Exception {
    server = new ChatServer(0, Paths.get("stubs/server/accounts.txt"), 2000);
    server.start();
    server.setStatus("bob", 1, "at my desk");
    await(() -> SametimePreferences.getInstance() != null && SametimePreferences.getInstance().getPreferences() != null);
    CommunityPreference community = new CommunityPreference();
    community.configureFromUri(Uri.parse("stprofile://alice:alice-pw@127.0.0.1:" + server.getPort() + "?ssl=false"));
    community.setLoginFlow(ChatListenerBase.LoginFlow.NORMAL_FLOW);
    SametimePreferences.getInstance().addCommunity(community);
    SametimePreferences.getInstance().setActiveCommunity(community);
    SametimeSession session = new SametimeSession(RuntimeEnvironment.getApplication());
    SametimeSession.setCurrent(session);
    session.getChatManager().addListener(new ProxyListener() {
      public void onLoginResult(int result, String userName, String userIdentity, int type, String avatarPath) {
        if (result == 0) session.getChatService().start();
      }
      public void onResult(int result, String message) {}
      public void onStateChanged(int state) {}
      public void onLogout(int reason) {}
    });
    session.getChatManager().setAutoReconnect(true);
    await(() -> session.getConversations().getContact("bob") != null && session.getConversations().getContact("bob").hasGroups());

    ChatDrawerMain main = Robolectric.buildActivity(ChatDrawerMain.class).setup().get();
    Bundle args = new Bundle();
    args.putString("com.ibm.android.sametime.PERSON_ID", "bob");
    ContactPagerFragment pager = (ContactPagerFragment) main.createDetailFragment(args);
    main.showFragment(pager);
    await(() -> pager.getPage(1) instanceof BizCardFragment
        && "Bob Baker".equals(String.valueOf(((BizCardFragment) pager.getPage(1)).nameView.getText())));
    // in the pager the chat is the other page, so the card offers no chat action of its own
    assertEquals(null, ((BizCardFragment) pager.getPage(1)).actionIds.get(0));
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
  }
}
