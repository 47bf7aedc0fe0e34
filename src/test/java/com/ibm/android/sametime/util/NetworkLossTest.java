/*
 * Puts a relay of raw sockets between the app and the local server, so the link can be cut and
 * restored on demand. The platform is told of each change through the connectivity shadow and a
 * CONNECTIVITY_ACTION broadcast. A chat listener added after login records every session state
 * number in states. The test waits for 2, then for a 3 after it, then for a presence change that
 * could only arrive over the restored link. Teardown clears the session and closes the relay.
 */
package com.ibm.android.sametime.util;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import app.session.ProxyListener;
import app.session.SametimeSession;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import host.LocalServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Logged in from the launcher: the network goes (the link to the server is cut, the platform reports no network) and comes back: the
 * failing polls retry and turn the session to "connecting" (2); the first poll that gets through again turns it
 * back to connected (3) and presence flows again.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkLossTest {
  /**
   * Listener threads add to this list, and the waits read its order with indexOf.
   */
  private final List<Integer> states = Collections.synchronizedList(new ArrayList<Integer>());
  /**
   * Both sockets of every relayed connection, so networkDown can close them all.
   */
  private final List<Socket> links = Collections.synchronizedList(new ArrayList<Socket>());
  @Rule
  public final LocalServer local = new LocalServer();
  private ServerSocket network;
  /**
   * This starts at 0, so the first bind takes a free port. Each later bind reuses that port, and
   * the app keeps dialing the same address.
   */
  private int port;

  @After
  public void stop() throws Exception {
    SametimeSession.clearCurrent();
    networkDown();
  }

  @Test
  public void pollsRetryWhileTheNetworkIsGoneAndTheSessionReconnects() throws Exception {
    // bob is set online (1) before login, so the login wait can see him online.
    local.server.setStatus("bob", 1, "");
    networkUp();
    login("alice", "alice-pw");
    await("logged in", () -> local.server.sessionCount("alice") == 1 && SametimeSession.getCurrent().getConversations().getContact("bob") != null
        && SametimeSession.getCurrent().getConversations().getContact("bob").isOnline());

    // This only checks that no 2 was noted during login.
    assertTrue("no trouble before: " + states, !states.contains(2));
    networkDown();
    report(false);
    // States and the push mode go into the message, to show why a timeout happened.
    await("connecting (states " + states + ", push mode " + app.device.AppUtils.pushMode + ")", () -> states.contains(2));
    networkUp();
    report(true);
    // Holds once the first 3 noted comes after the first 2, so it also needs no 3 to have been
    // noted before the cut.
    await("connected again", () -> states.indexOf(3) > states.indexOf(2));
    // bob goes offline (0). The app can only see this over the new relay connection.
    local.server.setStatus("bob", 0, "");
    await("bob's change after the network came back", () -> !SametimeSession.getCurrent().getConversations().getContact("bob").isOnline());
  }

  /** What the platform reports on a change: the active network, then the CONNECTIVITY_ACTION broadcast. */
  private void report(boolean connected) {
    // A null active network means disconnected. Otherwise a connected Wi-Fi network is reported.
    // Receivers then run when the main looper is idled.
    Context app = RuntimeEnvironment.getApplication();
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(connected
        ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        : null);
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The device's link to the server: a relay on its own port; down closes it and every open connection. */
  private void networkUp() throws Exception {
    network = new ServerSocket();
    // Address reuse lets networkUp bind the same port again soon after networkDown closed it.
    network.setReuseAddress(true);
    network.bind(new InetSocketAddress("127.0.0.1", port));
    port = network.getLocalPort();
    // A local copy, so the accept thread keeps the socket it started with after network is
    // replaced.
    ServerSocket listening = network;
    new Thread(() -> {
      try {
        // Accepts until the server socket is closed; the exception that close raises ends the loop
        // silently.
        while (true) {
          Socket in = listening.accept();
          // Each app connection gets its own connection to the real server, and one pump thread
          // copies each direction.
          Socket out = new Socket("127.0.0.1", local.server.getPort());
          links.add(in);
          links.add(out);
          pump(in, out);
          pump(out, in);
        }
      } catch (Exception closed) {
      }
    }).start();
  }

  private void networkDown() throws Exception {
    // The listener closes first, so no new connection is accepted while the open ones are torn
    // down.
    network.close();
    // A synchronizedList needs its own lock held while it is iterated.
    synchronized (links) {
      for (Socket s : links) {
        s.close();
      }
      links.clear();
    }
  }

  /**
   * Copies bytes until end of stream or an error, then closes the destination so the far side sees
   * the end too.
   */
  private static void pump(Socket from, Socket to) {
    new Thread(() -> {
      try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
        in.transferTo(out);
      } catch (Exception closed) {
      }
      try {
        to.close();
      } catch (Exception ignored) {
      }
    }).start();
  }

  /** From the launcher through the relay; then the session's state changes are noted. */
  private void login(String user, String password) throws InterruptedException {
    // Login goes to the relay's port, not the server's, so cutting the relay cuts the session.
    new host.Launcher().loginToMain(port, user, password);
    // The listener is added after login returns, so only state changes from then on are recorded.
    SametimeSession.getCurrent().getChatManager().addListener(new ProxyListener() {
      public void onLoginResult(int result, String userName, String userIdentity, int type, String avatarPath) {
      }
      public void onResult(int result, String message) {
      }
      public void onStateChanged(int state) {
        states.add(state);
      }
      public void onLogout(int reason) {
      }
    });
  }

  /**
   * Polls the condition every 50 ms with a 30-second deadline. It idles the main looper each time
   * so broadcasts and posted work can run.
   */
  private static void await(String what, BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
  }
}
