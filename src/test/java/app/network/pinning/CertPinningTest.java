/*
 * Checks certificate pinning end to end. Two fresh self-signed PKCS12 stores share the subject
 * CN=gateway.example.com, and only the first store's certificate is pinned, through a
 * PinningCallback added to the CertPinningManager singleton. A client context from
 * SslContextFactory then handshakes with a loopback TLS server backed by each store in turn: the
 * pinned one succeeds, and the other fails with exactly one error reported. The singleton's
 * callbacks are cleared after the test so the pin does not carry over to later tests.
 */
package app.network.pinning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With pinning on (as the gateway connection sets it up), a server whose certificate is not the pinned one is refused. */
@RunWith(RobolectricTestRunner.class)
public class CertPinningTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final List<SSLServerSocket> servers = new ArrayList<>();
  /**
   * A synchronized list, so errors reported by the manager can be appended safely from any thread.
   */
  private final List<String> pinErrors = Collections.synchronizedList(new ArrayList<String>());

  @After
  public void stop() throws Exception {
    for (SSLServerSocket s : servers) {
      s.close();
    }
    // Removing the callback and then rebuilding the map leaves the singleton without this test's
    // pin.
    CertPinningManager.getInstance().mPinningAppCallbacks.clear();
    CertPinningManager.getInstance().refreshPinningMap();
  }

  @Test
  public void onlyThePinnedCertificateConnects() throws Exception {
    KeyStore pinned = keyStore("pinned");
    // Both stores carry the same subject name, so only the certificate itself tells them apart.
    KeyStore other = keyStore("other");
    final X509Certificate pin = (X509Certificate) pinned.getCertificate("srv");
    CertPinningManager.getInstance().addCallback(new PinningCallback() {
      public List<CertificateGroup> getRemoteHostCertsDetails() {
        return Collections.singletonList(new CertificateGroup(CertificateSource.GATEWAY,
            Collections.singletonMap("gateway.example.com", Collections.singletonList(pin))));
      }
      public void notifyErrorDetails(String errorDetails) {
        pinErrors.add(errorDetails);
      }
    });
    // The map is rebuilt after the callback is added so that it includes the gateway group just
    // registered.
    CertPinningManager.getInstance().refreshPinningMap();
    SSLContext client = SslContextFactory.createSslContextFromEncoded("PKCS12", null, null, true, true);

    handshake(client, serve(pinned));
    assertTrue(pinErrors.isEmpty());
    try {
      // The second server presents a certificate that is not pinned, so this handshake must throw
      // before the AssertionError is reached, and it must add exactly one error report.
      handshake(client, serve(other));
      throw new AssertionError("a certificate that is not pinned was accepted");
    } catch (SSLHandshakeException expected) {
      assertEquals(1, pinErrors.size());
    }
  }

  private static void handshake(SSLContext client, int port) throws Exception {
    try (SSLSocket s = (SSLSocket) client.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), port)) {
      // A ten-second read timeout makes a stalled handshake fail instead of hanging the test.
      s.setSoTimeout(10000);
      s.startHandshake();
    }
  }

  private int serve(KeyStore store) throws Exception {
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(store, "changeit".toCharArray());
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);
    // Port 0 takes any free port on the loopback address, with a backlog of 5; the chosen port is
    // returned to the caller.
    final SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
    servers.add(server);
    // Each server accepts a single connection and handshakes once; errors are swallowed because
    // the refused handshake fails on this side too.
    Thread t = new Thread(() -> {
      try (SSLSocket s = (SSLSocket) server.accept()) {
        s.startHandshake();
      } catch (Exception ignored) {
        // the refused handshake ends here
      }
    });
    // A daemon thread, so an accept that never returns does not keep the JVM alive.
    t.setDaemon(true);
    t.start();
    return server.getLocalPort();
  }

  /** A self-signed certificate made now by keytool (never committed). */
  private KeyStore keyStore(String name) throws Exception {
    File ks = new File(tmp.getRoot(), name + ".p12");
    // Runs keytool from the running JDK: an RSA 2048-bit key valid for 2 days, under alias "srv",
    // which the test reads back, and with password "changeit" for both store and key, matching
    // serve's key manager.
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
        "-genkeypair", "-alias", "srv", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
        "-dname", "CN=gateway.example.com", "-storetype", "PKCS12",
        "-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit")
        .redirectErrorStream(true).start();
    // Error output is merged into standard output; any exit code other than 0 fails the test
    // before the store is loaded.
    assertEquals(0, p.waitFor());
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(ks)) {
      store.load(in, "changeit".toCharArray());
    }
    return store;
  }
}
