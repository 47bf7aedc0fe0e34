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

  private static boolean started() {
    SametimePreferences p = SametimePreferences.getInstance();
    return p != null && p.preferences != null;
  }
}
