package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import e.d.a.a.http.HttpComm;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J23: a server whose certificate is not trusted brings HttpComm's prompt; "No" refuses, "Yes" connects and is kept. */
@RunWith(RobolectricTestRunner.class)
public class UntrustedCertificateTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private SSLServerSocket server;
  private final ExecutorService pool = Executors.newCachedThreadPool();

  @Before
  public void startServer() throws Exception {
    // A self-signed certificate made now, by keytool (never committed).
    File ks = new File(tmp.getRoot(), "server.p12");
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
        "-genkeypair", "-alias", "srv", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
        "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
        "-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit")
        .redirectErrorStream(true).start();
    assertEquals(0, p.waitFor());
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(ks)) {
      store.load(in, "changeit".toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(store, "changeit".toCharArray());
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);
    server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
    pool.submit(() -> {
      while (!server.isClosed()) {
        try (SSLSocket s = (SSLSocket) server.accept()) {
          s.startHandshake();
          byte[] buf = new byte[4096];
          s.getInputStream().read(buf);
          OutputStream out = s.getOutputStream();
          out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".getBytes("US-ASCII"));
          out.flush();
        } catch (Exception ignored) {
          // a refused handshake ends this connection only
        }
      }
      return null;
    });
  }

  @After
  public void stop() throws Exception {
    server.close();
    pool.shutdownNow();
  }

  @Test
  public void untrustedServerIsRefusedUntilTheUserAcceptsIt() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    HttpComm comm = new HttpComm(null, activity, false);
    SettingsHttpClient client = SettingsHttpClient.create(activity, PreferenceManager.getDefaultSharedPreferences(activity), 0);
    client.setAuthListener(comm);
    client.setTimeout(10000);
    String url = "https://127.0.0.1:" + server.getLocalPort() + "/";

    Future<String> refused = get(client, url);
    assertTrue(answerPrompts(refused, DialogInterface.BUTTON_NEGATIVE) > 0);
    assertTrue(refused.get().startsWith("error"));

    Future<String> accepted = get(client, url);
    assertEquals(1, answerPrompts(accepted, DialogInterface.BUTTON_POSITIVE));
    assertEquals("200 ok", accepted.get());

    // The accepted certificate is kept: no prompt the next time.
    Future<String> again = get(client, url);
    assertEquals(0, answerPrompts(again, DialogInterface.BUTTON_NEGATIVE));
    assertEquals("200 ok", again.get());
  }

  private Future<String> get(SettingsHttpClient client, String url) {
    return pool.submit(() -> {
      try {
        HttpResponse r = client.execute(new HttpGet(url));
        return r.getStatusLine().getStatusCode() + " " + EntityUtils.toString(r.getEntity());
      } catch (Exception e) {
        return "error " + e;
      }
    });
  }

  /** Runs the UI thread until the request ends, answering each certificate prompt; returns how many came. */
  private int answerPrompts(Future<String> request, int which) throws Exception {
    int prompts = 0;
    for (int i = 0; i < 400 && !request.isDone(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      android.app.Dialog d = ShadowDialog.getLatestDialog();
      if (d instanceof AlertDialog && d.isShowing()) {
        prompts++;
        ((AlertDialog) d).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
      }
      Thread.sleep(50);
    }
    assertTrue("request still running", request.isDone());
    return prompts;
  }
}
