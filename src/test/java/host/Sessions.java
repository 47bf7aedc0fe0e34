package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.crypto.AppCrypto;
import app.session.SametimePreferences;

/** The application starts its services once its storage key is active, on another thread: tests wait for that. */
public final class Sessions {
  public static void awaitStarted() throws InterruptedException {
    for (int i = 0; i < 400 && !started(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(25);
    }
    if (!started()) {
      throw new IllegalStateException("services not started, crypto state " + AppCrypto.getInstance().state);
    }
  }

  /** A session of the given user, as the login leaves it (user name and server set, own person known). */
  public static app.session.SametimeSession newSession(android.content.Context ctx, String user) throws InterruptedException {
    awaitStarted();
    SametimePreferences prefs = SametimePreferences.getInstance();
    prefs.setUserName(user);
    prefs.setServerHost("127.0.0.1");
    app.session.SametimeSession session = new app.session.SametimeSession(ctx);
    session.state.setKey(user);
    app.session.SametimeSession.setCurrent(session);
    return session;
  }

  /** login, with the app on screen as the host reports it (else the session goes to push mode 30 s after polling starts). */
  public static app.session.SametimeSession loginOnScreen(int port, String user, String password) throws InterruptedException {
    android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
    task.topActivity = new android.content.ComponentName(org.robolectric.RuntimeEnvironment.getApplication(), "com.ibm.android.sametime.Login");
    task.numActivities = 1;
    shadowOf((android.app.ActivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ACTIVITY_SERVICE))
        .setTasks(java.util.Collections.singletonList(task));
    return login(port, user, password);
  }

  /** What the login screen does: a community for the user on the local server, made active, and a session that logs in. */
  public static app.session.SametimeSession login(int port, String user, String password) throws InterruptedException {
    awaitStarted();
    app.session.CommunityPreference community = new app.session.CommunityPreference();
    community.configureFromUri(android.net.Uri.parse("stprofile://" + user + ":" + password + "@127.0.0.1:" + port + "?ssl=false"));
    community.setLoginFlow(app.login.ChatListenerBase.LoginFlow.NORMAL_FLOW);
    SametimePreferences prefs = SametimePreferences.getInstance();
    prefs.addCommunity(community);
    prefs.setActiveCommunity(community);
    final app.session.SametimeSession session = new app.session.SametimeSession(org.robolectric.RuntimeEnvironment.getApplication());
    app.session.SametimeSession.setCurrent(session);
    session.getChatManager().addListener(new app.session.ProxyListener() {
      public void onLoginResult(int result, String userName, String userIdentity, int type, String avatarPath) {
        if (result == 0) {
          session.getChatService().requestContactList();
        }
      }
      public void onResult(int result, String message) {
      }
      public void onStateChanged(int state) {
      }
      public void onLogout(int reason) {
      }
    });
    session.getChatManager().login(true);
    return session;
  }

  /** One request of another user's plain HTTP client; a login answers with its session cookie instead of the body. */
  public static String request(int port, String method, String path, String form, String cookie) throws java.io.IOException {
    java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + port + "/stwebapi/" + path).openConnection();
    c.setRequestMethod(method);
    if (cookie != null) {
      c.setRequestProperty("Cookie", cookie);
    }
    if (form != null) {
      c.setDoOutput(true);
      try (java.io.OutputStream out = c.getOutputStream()) {
        out.write(form.getBytes(java.nio.charset.StandardCharsets.UTF_8));
      }
    }
    java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
    try (java.io.InputStream in = c.getInputStream()) {
      in.transferTo(body);
    }
    String setCookie = c.getHeaderField("Set-Cookie");
    return cookie == null && setCookie != null ? setCookie.split(";")[0] : body.toString("UTF-8");
  }

  /** One long poll of another user's plain HTTP client: the events the server holds for that session. */
  public static String poll(int port, String cookie) {
    try {
      return request(port, "GET", "RTCServlet?format=json&timeout=2", null, cookie);
    } catch (java.io.IOException e) {
      throw new AssertionError(e);
    }
  }

  private static boolean started() {
    SametimePreferences p = SametimePreferences.getInstance();
    return p != null && p.preferences != null;
  }
}
