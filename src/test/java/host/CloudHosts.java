package host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubs.chatserver.ChatServer;
import stubs.chatserver.IdentityProvider;

/**
 * The cloud's host names on this machine: the replacement server (with its identity provider) over TLS with a
 * certificate made now by keytool for webchat.cloud.test and apps.cloud.test, which the device trusts (its trust
 * store); the device's HTTP proxy is a small tunnelling proxy that takes every CONNECT to that server.
 */
public final class CloudHosts {
  public final ChatServer server;
  private final ServerSocket proxy;
  private final ProxySelector system = ProxySelector.getDefault();

  public CloudHosts() throws Exception {
    File dir = Files.createTempDirectory("cloud").toFile();
    File store = new File(dir, "cloud.p12");
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
        "-alias", "cloud", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=webchat.cloud.test",
        "-ext", "SAN=dns:webchat.cloud.test,dns:apps.cloud.test", "-storetype", "PKCS12", "-keystore", store.getPath(),
        "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
    p.getInputStream().transferTo(OutputStream.nullOutputStream());
    if (p.waitFor() != 0) {
      throw new IOException("keytool failed");
    }
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(store)) {
      ks.load(in, "changeit".toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, "changeit".toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);
    System.setProperty("javax.net.ssl.trustStore", store.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    server = new ChatServer(0, Paths.get("stubs/server/accounts.txt"), 2000, tls);
    IdentityProvider.of(server).setEnabled(true);
    server.start();
    proxy = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
    Thread accept = new Thread(this::accept, "cloud proxy");
    accept.setDaemon(true);
    accept.start();
    Proxy via = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxy.getLocalPort()));
    ProxySelector.setDefault(new ProxySelector() {
      public List<Proxy> select(URI uri) {
        return Collections.singletonList(via);
      }

      public void connectFailed(URI uri, SocketAddress sa, IOException e) {
      }
    });
  }

  public void stop() throws IOException {
    ProxySelector.setDefault(system);
    System.clearProperty("javax.net.ssl.trustStore");
    System.clearProperty("javax.net.ssl.trustStorePassword");
    System.clearProperty("javax.net.ssl.trustStoreType");
    proxy.close();
    server.stop();
  }

  private void accept() {
    while (!proxy.isClosed()) {
      try {
        Socket client = proxy.accept();
        new Thread(() -> tunnel(client)).start();
      } catch (IOException e) {
        return;
      }
    }
  }

  /** Reads the CONNECT request up to its blank line, then joins the client to the server both ways. */
  private void tunnel(Socket client) {
    try (Socket c = client; Socket s = new Socket("127.0.0.1", server.getPort())) {
      InputStream in = c.getInputStream();
      StringBuilder head = new StringBuilder();
      while (!head.toString().endsWith("\r\n\r\n")) {
        int b = in.read();
        if (b < 0) {
          return;
        }
        head.append((char) b);
      }
      if (!head.toString().startsWith("CONNECT ")) {
        c.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        return;
      }
      c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      Thread up = new Thread(() -> pump(in, s));
      up.start();
      pump(s.getInputStream(), c);
      up.join();
    } catch (Exception e) {
      // the connection ended
    }
  }

  private static void pump(InputStream from, Socket to) {
    try {
      from.transferTo(to.getOutputStream());
      to.shutdownOutput();
    } catch (IOException e) {
      // closed
    }
  }
}
