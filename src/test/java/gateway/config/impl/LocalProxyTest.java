package gateway.config.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import app.chooser.ProxyUtils;
import app.gateway.http.responder.impl.GatewayResponder;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import gateway.config.GatewayProxyApi;
import gateway.config.GatewayProxyApi.GatewayConfig;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stubs.gateway.GatewayStandIn;

/** The local proxy behind the MDM gate, started as GatewayManager would with a test gateway config. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocalProxyTest {
  /**
   * Holds the generated .p12 files for the test that is running.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
  // The last byte is 0xff, so the first request's IV (counter 1) carries into the byte before it.
  private static final byte[] IV = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x10, (byte) 0xff};

  /**
   * A shared instance: tearDown clears its configs, pinning and running proxy so each test starts
   * again through start().
   */
  private final GatewayProxyApiImpl api = (GatewayProxyApiImpl) GatewayProxyApiImpl.INSTANCE;
  private HttpServer site;
  private GatewayStandIn gateway;
  private KeyStore proxyStore;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port; the tests read it back through getAddress().
    site = HttpServer.create(new InetSocketAddress(0), 0);
    site.createContext("/page", exchange -> {
      byte[] body = "hello from the site".getBytes(StandardCharsets.US_ASCII);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    site.start();
    // The proxy's own certificate would come from the native helper; a test-made one stands in.
    proxyStore = keyStore("proxy");
    // The three SSL contexts are static fields of GatewayProxyApiImpl, so each test sets the
    // server one again and nulls the other two.
    GatewayProxyApiImpl.serverSslContext = serverContext(proxyStore);
    GatewayProxyApiImpl.clientSslContext = null;
    GatewayProxyApiImpl.defaultSslContext = null;
    api.setRequestorApp(GatewayProxyApi.RequestorApp.APPSDK);
  }

  @After
  public void tearDown() throws Exception {
    // The proxy is stopped first, then the web-view proxy and the http.nonProxyHosts property that
    // the first test sets are undone.
    api.stopProxy();
    ProxyUtils.setProxy(RuntimeEnvironment.getApplication(), null, null, 0);
    System.clearProperty("http.nonProxyHosts");
    api.setGatewayPinningEnabled(false);
    // The map is cleared and the list is then refreshed from it, so no config from this test stays
    // registered.
    api.mGatewayConfigsMap.clear();
    api.refreshGatewayConfigsList();
    site.stop(0);
    if (gateway != null) gateway.close();
    // Puts back the idle timeout that idleConnectionIsClosed lowers to 300 ms.
    GatewayResponder.idleTimeoutMillis = app.network.pinning.SslContextFactory.DEF_SOCKET_TIMEOUT;
  }

  @Test
  public void pagesComeBackDirectAndThroughTheGateway() throws Exception {
    gateway = new GatewayStandIn(null, KEY, IV, null);
    int port = start("http");

    // localhost does not match the 127\.0\.0\.1 pattern, so this request goes straight to the
    // site; the raw reply starts with the status line and ends with the body after the blank line.
    String direct = get(port, "http://localhost:" + site.getAddress().getPort() + "/page");
    assertTrue(direct, direct.startsWith("HTTP/1.1 200"));
    assertTrue(direct, direct.endsWith("\r\n\r\nhello from the site"));
    // The site connection went back to the pool; the next request takes it again.
    assertEquals(1, app.gateway.http.connection.ProxyConnectionManager.getInstance().connPool.size());
    assertTrue(get(port, "http://localhost:" + site.getAddress().getPort() + "/page").endsWith("hello from the site"));
    // Zero recorded requests show that both direct requests bypassed the gateway.
    assertEquals(0, gateway.requests.size());

    // The web views' proxy settings as GatewayManager makes them; an allow-listed host goes to the gateway.
    ProxyUtils.setProxy(RuntimeEnvironment.getApplication(), null, "localhost", port);
    // Java's default nonProxyHosts lists localhost and 127.*; emptying it makes HttpURLConnection
    // send even a loopback URL through the proxy.
    System.setProperty("http.nonProxyHosts", "");
    HttpURLConnection page = (HttpURLConnection)
        new URL("http://127.0.0.1:" + site.getAddress().getPort() + "/page").openConnection();
    assertEquals(200, page.getResponseCode());
    assertEquals("hello from the site", readAll(page.getInputStream()));
    assertEquals(Collections.singletonList("GET /page HTTP/1.1"), gateway.requests);
  }

  @Test
  public void gatewayCertificateNotMatchingThePinsIsRefused() throws Exception {
    KeyStore gatewayStore = keyStore("gateway");
    gateway = new GatewayStandIn(serverContext(gatewayStore), KEY, IV, null);
    int port = start("https");
    String url = "http://127.0.0.1:" + site.getAddress().getPort() + "/page";

    // The pin is a certificate from a different keystore, so the gateway's own certificate must
    // not match it.
    api.setGatewayPinningEnabled(true);
    api.setGatewayPinningCerts(Collections.singletonList(encoded(keyStore("other"), "other")));
    api.startProxy(-1); // running already: takes the new client context
    assertEquals("", get(port, url));
    assertEquals(0, gateway.requests.size());

    GatewayProxyApiImpl.clientSslContext = null;
    api.setGatewayPinningCerts(Collections.singletonList(encoded(gatewayStore, "gateway")));
    api.startProxy(-1);
    assertTrue(get(port, url).endsWith("\r\n\r\nhello from the site"));
    assertEquals(1, gateway.requests.size());
  }

  @Test
  public void httpsPagesComeBackThroughTheTunnelAndThroughTheGateway() throws Exception {
    KeyStore siteStore = keyStore("site");
    // The site's certificate comes from keyStore, whose SAN entry names ip 127.0.0.1.
    HttpsServer tlsSite = HttpsServer.create(new InetSocketAddress(0), 0);
    tlsSite.setHttpsConfigurator(new HttpsConfigurator(serverContext(siteStore)));
    tlsSite.createContext("/page", exchange -> {
      byte[] body = "hello over tls".getBytes(StandardCharsets.US_ASCII);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    tlsSite.start();
    try {
      SSLContext trustsSite = clientContext(siteStore);
      gateway = new GatewayStandIn(null, KEY, IV, trustsSite.getSocketFactory());
      int port = start("http");
      int sitePort = tlsSite.getAddress().getPort();

      // Not allow-listed: the proxy tunnels the bytes and the site's own certificate answers.
      assertTrue(connect(port, "localhost", sitePort, trustsSite).endsWith("\r\n\r\nhello over tls"));
      assertEquals(0, gateway.requests.size());

      // Allow-listed: the proxy ends the TLS with its own certificate and asks the gateway.
      SSLContext trustsProxy = clientContext(proxyStore);
      // Trusting only proxyStore makes the handshake fail unless the proxy answers with that
      // certificate.
      assertTrue(connect(port, "127.0.0.1", sitePort, trustsProxy).endsWith("\r\n\r\nhello over tls"));
      assertEquals(Collections.singletonList("GET /page HTTP/1.1"), gateway.requests);
    } finally {
      tlsSite.stop(0);
    }
  }

  @Test
  public void idleConnectionIsClosed() throws Exception {
    // A 300 ms idle timeout against a 15 s read timeout and a 10 s bound: read() must return -1
    // because the proxy closed the connection, not because the socket timed out.
    GatewayResponder.idleTimeoutMillis = 300;
    int port = start("http");
    // Nothing is sent, so only the proxy's idle timer can end the read.
    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
      socket.setSoTimeout(15000);
      long begin = System.currentTimeMillis();
      assertEquals(-1, socket.getInputStream().read());
      assertTrue(System.currentTimeMillis() - begin < 10000);
    }
  }

  private int start(String gatewayScheme) throws Exception {
    GatewayConfig config = new GatewayConfig();
    config.identifier = "APP_SDK_IDENTIFIER";
    config.accessMethod = GatewayConfig.AccessMethod.GATEWAY;
    config.uri = new URI(gatewayScheme + "://127.0.0.1:" + (gateway == null ? 9 : gateway.getPort()) + "/meg");
    config.deviceId = "device-1";
    config.gwAuthToken = "token";
    config.rlAuthToken = "";
    config.encKey = KEY;
    config.initVector = IV;
    // The dots are escaped so that they match literally, and only that address is allow-listed.
    config.allowedHostPatterns = Collections.singletonList(Pattern.compile("127\\.0\\.0\\.1"));
    config.blockedHostPatterns = new ArrayList<>();
    config.sslTrustedSites = new ArrayList<>();
    // The config is added before startProxy so that the proxy starts with it.
    api.addGatewayConfigs(Collections.singletonList(config));
    return api.startProxy(-1);
  }

  /**
   * Sends one GET whose request line carries the absolute URL, as a client does toward an HTTP
   * proxy, then reads until the proxy closes or the 20 s timeout ends the read.
   */
  private static String get(int proxyPort, String url) throws Exception {
    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), proxyPort)) {
      socket.setSoTimeout(20000);
      URI uri = new URI(url);
      OutputStream out = socket.getOutputStream();
      out.write(("GET " + url + " HTTP/1.1\r\nHost: " + uri.getHost() + ":" + uri.getPort() + "\r\n\r\n")
          .getBytes(StandardCharsets.US_ASCII));
      out.flush();
      return readAll(socket.getInputStream());
    }
  }

  /** CONNECT through the proxy, then TLS to the host over it and one GET for /page. */
  private static String connect(int proxyPort, String host, int port, SSLContext tls) throws Exception {
    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), proxyPort)) {
      socket.setSoTimeout(20000);
      String target = host + ":" + port;
      socket.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n")
          .getBytes(StandardCharsets.US_ASCII));
      StringBuilder established = new StringBuilder();
      // Reads the CONNECT reply one byte at a time up to the blank line, so no TLS bytes are taken
      // from the stream before the SSLSocket wraps it.
      while (!established.toString().endsWith("\r\n\r\n")) {
        established.append((char) socket.getInputStream().read());
      }
      assertTrue(established.toString(), established.toString().startsWith("HTTP/1.1 200"));
      // autoClose false: closing the SSLSocket leaves the plain socket to the outer try.
      try (SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, host, port, false)) {
        ssl.startHandshake();
        ssl.getOutputStream().write(("GET /page HTTP/1.1\r\nHost: " + target + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        ssl.getOutputStream().flush();
        return readAll(ssl.getInputStream());
      }
    }
  }

  /**
   * Any IOException, such as a reset or a TLS close without close_notify, ends reading but keeps
   * the bytes already collected.
   */
  private static String readAll(InputStream in) {
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int n;
    try {
      while ((n = in.read(buffer)) > 0) all.write(buffer, 0, n);
    } catch (java.io.IOException resetOrNoCloseNotify) {
      // keep what arrived
    }
    // ISO-8859-1 maps each byte to one char, so the raw bytes survive into the string.
    return new String(all.toByteArray(), StandardCharsets.ISO_8859_1);
  }

  private static SSLContext clientContext(KeyStore trusted) throws Exception {
    // Trusts only the certificates in the given store and supplies no key managers.
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(trusted);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, tmf.getTrustManagers(), null);
    return context;
  }

  private static final java.util.Map<String, KeyStore> STORES = new java.util.HashMap<>();

  private KeyStore keyStore(String alias) throws Exception {
    // A store that was already made is reused instead of running keytool again.
    if (STORES.containsKey(alias)) return STORES.get(alias);
    File file = new File(folder.getRoot(), alias + ".p12");
    // The store and key password here must match the "secret" that serverContext and the load
    // below use; the SAN entry lets clients verify the certificate at 127.0.0.1.
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + alias, "-validity", "2",
        "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", file.getPath(),
        "-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).start();
    // Draining the merged output before waitFor keeps keytool from stalling on a full pipe.
    keytool.getInputStream().readAllBytes();
    assertEquals(0, keytool.waitFor());
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(file)) {
      store.load(in, "secret".toCharArray());
    }
    STORES.put(alias, store);
    return store;
  }

  private static SSLContext serverContext(KeyStore store) throws Exception {
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(store, "secret".toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(kmf.getKeyManagers(), null, null);
    return context;
  }

  private static CharSequence encoded(KeyStore store, String alias) throws Exception {
    // NO_WRAP keeps the pin as a single Base64 line of the DER certificate.
    return Base64.encodeToString(store.getCertificate(alias).getEncoded(), Base64.NO_WRAP);
  }

  /** A channel ends its inflater after each compressed response, and the next response gets a new one. */
  @Test
  public void eachCompressedResponseOnAChannelIsInflated() {
    // The anonymous subclass stubs every hook so inflate can be called without any connection.
    app.gateway.http.connection.ProxyChannel channel = new app.gateway.http.connection.ProxyChannel(null, null, null) {
      @Override public void handleInbound(byte[] data) {}
      @Override public void parseInput(app.buffer.ByteCursor cursor) {}
      @Override public void handleOutbound(byte[] data) {}
      @Override public void onResponseReady() {}
      @Override public void onCompleted() {}
      @Override public void close() {}
      @Override public void onDisconnect() {}
    };
    for (String page : new String[] {"first page", "second page"}) {
      // nowrap true yields raw deflate data with no zlib header or checksum.
      java.util.zip.Deflater deflater = new java.util.zip.Deflater(java.util.zip.Deflater.DEFAULT_COMPRESSION, true);
      deflater.setInput(page.getBytes(StandardCharsets.US_ASCII));
      deflater.finish();
      // Because finish was called and the input is short, one deflate call writes the whole stream
      // into 256 bytes, and copyOf trims the array to the count it returns.
      byte[] body = new byte[256];
      body = java.util.Arrays.copyOf(body, deflater.deflate(body));
      assertEquals(page, new String(channel.inflate(body, true), StandardCharsets.US_ASCII));
    }
  }
}
