package app.audiochat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import app.login.ChatListenerBase;
import app.session.CommunityPreference;
import app.session.ProxyListener;
import app.session.SametimePreferences;
import app.session.SametimeSession;
import com.ibm.android.sametime.R;
import com.ibm.android.sametime.ui.StatusView;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
    await("the app's settings", () -> SametimePreferences.getInstance() != null && SametimePreferences.getInstance().getPreferences() != null);
    CommunityPreference community = new CommunityPreference();
    community.configureFromUri(Uri.parse("stprofile://" + user + ":" + password + "@127.0.0.1:" + server.getPort() + "?ssl=false"));
    community.setLoginFlow(ChatListenerBase.LoginFlow.NORMAL_FLOW);
    SametimePreferences prefs = SametimePreferences.getInstance();
    prefs.addCommunity(community);
    prefs.setActiveCommunity(community);
    session = new SametimeSession(RuntimeEnvironment.getApplication());
    SametimeSession.setCurrent(session);
    session.getChatManager().addListener(new ProxyListener() {
      public void onLoginResult(int result, String userName, String userIdentity, int type, String avatarPath) {
        if (result == 0) {
          session.getChatService().start();
        }
      }
      public void onResult(int result, String message) {
      }
      public void onStateChanged(int state) {
      }
      public void onLogout(int reason) {
      }
    });
    session.getChatManager().setAutoReconnect(true);
  }

  private String bobPoll() {
    try {
      return bob("GET", "RTCServlet?format=json&timeout=1", null, bobCookie);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  private String bob(String method, String path, String form, String cookie) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/stwebapi/" + path).openConnection();
    c.setRequestMethod(method);
    if (cookie != null) {
      c.setRequestProperty("Cookie", cookie);
    }
    if (form != null) {
      c.setDoOutput(true);
      try (OutputStream out = c.getOutputStream()) {
        out.write(form.getBytes(StandardCharsets.UTF_8));
      }
    }
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    try (InputStream in = c.getInputStream()) {
      in.transferTo(body);
    }
    String setCookie = c.getHeaderField("Set-Cookie");
    return cookie == null && setCookie != null ? setCookie.split(";")[0] : body.toString("UTF-8");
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
