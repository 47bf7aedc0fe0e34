/*
 * Puts a small forwarding HTTP proxy in front of the local chat server and sends every URI to it
 * by replacing the default ProxySelector. It then logs in through the launcher's login screen with
 * proxy credentials set in the app's connectivity settings. The proxy answers any request lacking
 * the expected Basic credentials with 407 and counts it as refused; requests that carry them are
 * forwarded and counted as carried. The test needs the main screen to show the user's groups and
 * both counters to move. start saves the previous selector and stop restores it, so later tests
 * get it back.
 */
package app.network;

import static host.Launcher.await;
import static host.Launcher.shows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.session.SametimePreferences;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Launcher;
import host.LocalServer;

/**
 * From the launcher: the device's HTTP proxy (here a small forwarding proxy that asks for Basic proxy
 * credentials) carries the login; the app answers its 407 with the credentials of the connectivity settings
 * (an authenticating proxy with its own user name and password) and reaches the contact list.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyLoginTest {
    @Rule
    public final LocalServer local = new LocalServer();
    private HttpServer proxy;
    private ProxySelector system;
    private final AtomicInteger refused = new AtomicInteger();
    private final AtomicInteger carried = new AtomicInteger();

    @Before
    public void start() throws Exception {
        // Port 0 picks a free port and 50 is the connection backlog; the cached thread pool lets
        // several forwarded requests run at once.
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
        proxy.setExecutor(Executors.newCachedThreadPool());
        proxy.createContext("/", this::forward);
        proxy.start();
        // The old selector is kept for stop; the replacement sends every URI, the local server's
        // included, to the proxy.
        system = ProxySelector.getDefault();
        Proxy via = new Proxy(Proxy.Type.HTTP, proxy.getAddress());
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(via);
            }
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
    }

    @After
    public void stop() {
        ProxySelector.setDefault(system);
        // A delay of 0 stops the proxy without waiting for open exchanges.
        proxy.stop(0);
    }

    /** The proxy: asks for the proxy credentials, then forwards the request to the host its absolute URI names. */
    private void forward(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Proxy-Authorization");
        // Only the exact header for proxyuser:proxy-pw passes; a missing header is null and fails
        // the equals as well.
        String wanted = "Basic " + Base64.getEncoder().encodeToString("proxyuser:proxy-pw".getBytes(StandardCharsets.UTF_8));
        if (!wanted.equals(auth)) {
            refused.incrementAndGet();
            ex.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
            // A length of -1 sends the 407 with no body.
            ex.sendResponseHeaders(407, -1);
            ex.close();
            return;
        }
        carried.incrementAndGet();
        // A proxied request line carries an absolute URI, so it can be opened directly; NO_PROXY
        // keeps the forward from going back through the replaced selector to this same proxy.
        HttpURLConnection c = (HttpURLConnection) ex.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
        c.setRequestMethod(ex.getRequestMethod());
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            // Proxy-* headers belong to this hop only, and Content-Length is dropped because the
            // connection sets its own from the body written.
            if (!h.getKey().toLowerCase().startsWith("proxy-") && !h.getKey().equalsIgnoreCase("Content-length")) {
                for (String v : h.getValue()) {
                    c.addRequestProperty(h.getKey(), v);
                }
            }
        }
        // The body is read whole, and only a non-empty body switches the connection to output, so
        // requests without a body are sent without one.
        byte[] body = ex.getRequestBody().readAllBytes();
        if (body.length > 0) {
            c.setDoOutput(true);
            c.getOutputStream().write(body);
        }
        int code = c.getResponseCode();
        // For codes of 400 and up the body is in the error stream, which can be null; an empty
        // reply is then used.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        byte[] reply = in == null ? new byte[0] : in.readAllBytes();
        for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
            // The null key holds the status line in HttpURLConnection's header map;
            // Transfer-Encoding and Content-Length are dropped because sendResponseHeaders sets
            // the framing from the reply length.
            if (h.getKey() != null && !h.getKey().equalsIgnoreCase("Transfer-Encoding") && !h.getKey().equalsIgnoreCase("Content-length")) {
                ex.getResponseHeaders().put(h.getKey(), h.getValue());
            }
        }
        // An empty reply is sent with -1, meaning no body; otherwise the exact byte count is
        // given.
        ex.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    @Test
    public void loginThroughTheProxyReachesTheContactList() throws Exception {
        Launcher launcher = new Launcher();
        Activity login = launcher.loginScreen(local.server.getPort());
        // the connectivity settings: an authenticating proxy with its own user name and password
        SametimePreferences.getInstance().getActiveCommunity().putBoolean("authProxyEnabled", true);
        // These must match the user name and password the proxy checks for.
        SametimePreferences.getInstance().setProxyCredentials("proxyuser", "proxy-pw");
        ((TextView) login.findViewById(Launcher.id(login, "id", "username"))).setText("alice");
        ((Button) login.findViewById(Launcher.id(login, "id", "login_button"))).performClick();
        // Login takes two steps: after the first click with only the user name, the password field
        // becomes visible.
        await("the password field", () -> login.findViewById(Launcher.id(login, "id", "password")).getVisibility() == View.VISIBLE);
        ((TextView) login.findViewById(Launcher.id(login, "id", "password"))).setText("alice-pw");
        ((Button) login.findViewById(Launcher.id(login, "id", "login_button"))).performClick();
        // peek leaves the start queued, so follow can take it on the next line.
        await("the main screen to be started", () -> shadowOf(login).peekNextStartedActivity() != null
                && shadowOf(login).peekNextStartedActivity().getComponent().getClassName().endsWith("ChatDrawerMain"));
        Activity main = launcher.follow(shadowOf(login).getNextStartedActivity(), a -> a.getClass().getSimpleName().equals("ChatDrawerMain"));
        await("alice's groups", () -> shows(main.getWindow().getDecorView(), "Team"));
        // refused above zero shows the app met a 407; carried above three shows that several
        // requests then passed with the credentials.
        assertTrue(refused.get() > 0);
        assertTrue(carried.get() > 3);
    }
}
