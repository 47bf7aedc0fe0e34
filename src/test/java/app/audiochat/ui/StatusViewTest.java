package app.audiochat.ui;

import static host.Launcher.await;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.session.SametimeSession;
import org.junit.After;
import host.LocalServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A long screen-off pauses the session's presence updates (background) until the status goes out again (the
 * status screen from the launcher: StatusFromLauncherTest).
 */
@RunWith(RobolectricTestRunner.class)
public class StatusViewTest {
  @Rule
  public final LocalServer local = new LocalServer();
  private SametimeSession session;

  @After
  public void stop() {
    SametimeSession.clearCurrent();
  }

  @Test
  public void aLongScreenOffPausesTheWatchAndTheNextStatusResumesIt() throws Exception {
    local.server.setStatus("bob", 1, "");
    session = host.Sessions.loginOnScreen(local.server.getPort(), "alice", "alice-pw");
    await("bob online at alice", () -> session.getConversations().getContact("bob") != null && session.getConversations().getContact("bob").isOnline());
    sametime.proxy.SametimeProxy proxy = session.getChatService().requester;

    // the screen went off 1300 s ago (the platform's SCREEN_OFF, dated back)
    com.ibm.android.sametime.util.ScreenMonitor.getInstance().onScreenOff();
    com.ibm.android.sametime.util.ScreenMonitor.getInstance().screenOffTime -= 1300_000L;
    await("presence paused", () -> proxy.presencePaused);
    local.server.setStatus("bob", 0, "");
    Thread.sleep(3000);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(session.getConversations().getContact("bob").isOnline());

    // unlocked, and the status goes out again (what the status screen does after a change)
    com.ibm.android.sametime.util.ScreenMonitor.getInstance().onUserPresent();
    session.getChatManager().sendStatusIfLoggedIn();
    await("bob's change after the resume", () -> !session.getConversations().getContact("bob").isOnline());
  }

}
