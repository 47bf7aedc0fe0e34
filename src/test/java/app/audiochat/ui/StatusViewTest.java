package app.audiochat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import app.session.SametimePreferences;
import app.session.SametimeSession;
import com.ibm.android.sametime.R;
import com.ibm.android.sametime.ui.StatusView;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.chatserver.ChatServer;

/**
 * J13: status and message set on the status screen while logged in reach a watcher (bob, a plain HTTP client of the
 * server); a long screen-off pauses the session's presence updates (background) until the status goes out again.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusViewTest {
  private ChatServer server;
  private SametimeSession session;
  private String bobCookie;

  @Before
  public void start() throws Exception {
    server = new ChatServer(0, Paths.get("stubs/server/accounts.txt"), 2000);
    server.start();
  }

  @After
  public void stop() {
    SametimeSession.clearCurrent();
    server.stop();
  }

  @Test
  public void statusAndCustomMessageReachAWatcherAndTheMessageIsKept() throws Exception {
    bobCookie = bob("POST", "user/connect", "username=bob&password=bob-pw&loginMethod=byPassword", null);
    bob("POST", "presence?users=alice", "", bobCookie);
    login("alice", "alice-pw");
    await("logged in", () -> session.getChatManager().isLoggedIn());
    StringBuilder seen = new StringBuilder();

    StatusView screen = Robolectric.buildActivity(StatusView.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    screen.findViewById(R.id.status_away).performClick();
    String away = RuntimeEnvironment.getApplication().getString(R.string.DEFAULT_STATUS_MESSAGE_AWAY);
    await("away at bob", () -> seen.append(bobPoll()).indexOf("\"status\":7,\"statusMessage\":\"" + away + "\"") >= 0);

    // the message spinner's "add new" entry opens the dialog; yes adds the typed message
    Spinner messages = screen.findViewById(R.id.status_message);
    messages.setSelection(1);
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) shadowOf(dialog).getView()).setText("gone fishing");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    await("the message at bob", () -> seen.append(bobPoll()).indexOf("\"status\":7,\"statusMessage\":\"gone fishing\"") >= 0);

    List<String> kept = new ArrayList<>();
    int index = SametimePreferences.getInstance().loadStatusChoices(7, kept, screen);
    assertEquals("gone fishing", kept.get(index));
    assertEquals(2, kept.size());
  }

  @Test
  public void aLongScreenOffPausesTheWatchAndTheNextStatusResumesIt() throws Exception {
    server.setStatus("bob", 1, "");
    login("alice", "alice-pw");
    await("bob online at alice", () -> session.getConversations().getContact("bob") != null && session.getConversations().getContact("bob").isOnline());
    sametime.proxy.SametimeProxy proxy = session.getChatService().requester;

    // the screen went off 1300 s ago (the platform's SCREEN_OFF, dated back)
    com.ibm.android.sametime.util.ScreenMonitor.getInstance().onScreenOff();
    com.ibm.android.sametime.util.ScreenMonitor.getInstance().screenOffTime -= 1300_000L;
    await("presence paused", () -> proxy.presenceUpdated);
    server.setStatus("bob", 0, "");
    Thread.sleep(3000);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(session.getConversations().getContact("bob").isOnline());

    // unlocked, and the status goes out again (what the status screen does after a change)
    com.ibm.android.sametime.util.ScreenMonitor.getInstance().onUserPresent();
    session.getChatManager().resume();
    await("bob's change after the resume", () -> !session.getConversations().getContact("bob").isOnline());
  }

  private void login(String user, String password) throws InterruptedException {
    // the host's part: the app is on screen (else the session goes to push mode 30 s after polling starts)
    android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
    task.topActivity = new android.content.ComponentName(RuntimeEnvironment.getApplication(), "com.ibm.android.sametime.Login");
    task.numActivities = 1;
    shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ACTIVITY_SERVICE))
        .setTasks(java.util.Collections.singletonList(task));
    session = host.Sessions.login(server.getPort(), user, password);
  }

  private String bobPoll() {
    try {
      return bob("GET", "RTCServlet?format=json&timeout=1", null, bobCookie);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  private String bob(String method, String path, String form, String cookie) throws Exception {
    return host.Sessions.request(server.getPort(), method, path, form, cookie);
  }

  private static void await(String what, BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out waiting for " + what + ": " , System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
  }
}
