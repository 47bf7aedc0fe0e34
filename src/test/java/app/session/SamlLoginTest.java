package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import app.device.SamlLauncher;
import com.ibm.android.sametime.ui.SAMLWebViewActivity;
import app.login.ChatListenerBase;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.chatserver.ChatServer;
import stubs.chatserver.IdentityProvider;

/**
 * J22: a community whose utility page names an identity provider: the session asks for the sign-in page (312
 * with the provider's address), the provider's page (here fetched as the SAML web view would) gives the
 * SAMLResponse, which the SAML web view hands back with the server it is for; a wrong password gives the provider's fault.
 */
@RunWith(RobolectricTestRunner.class)
public class SamlLoginTest {
    private ChatServer server;
    private final List<String> results = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void startServer() throws Exception {
        server = new ChatServer(0, Paths.get("stubs/server/accounts.txt"), 2000);
        IdentityProvider.of(server).setEnabled(true);
        server.start();
    }

    @After
    public void stopServer() {
        SametimeSession.clearCurrent();
        server.stop();
    }

    private void session() throws InterruptedException {
        await(() -> SametimePreferences.getInstance() != null && SametimePreferences.getInstance().getPreferences() != null);
        CommunityPreference community = new CommunityPreference();
        community.configureFromUri(Uri.parse("stprofile://alice@127.0.0.1:" + server.getPort() + "?ssl=false"));
        community.setLoginFlow(ChatListenerBase.LoginFlow.SAML_FLOW);
        SametimePreferences.getInstance().addCommunity(community);
        SametimePreferences.getInstance().setActiveCommunity(community);
        SametimeSession session = new SametimeSession(RuntimeEnvironment.getApplication());
        SametimeSession.setCurrent(session);
        session.getChatManager().addListener(new ProxyListener() {
            public void onLoginResult(int result, String userName, String userIdentity, int type, String avatarPath) {
                results.add("login " + result);
            }
            public void onResult(int result, String message) {
                results.add(result + " " + message);
            }
            public void onStateChanged(int state) {
            }
            public void onLogout(int reason) {
            }
        });
        session.getChatManager().setAutoReconnect(true);
    }

    @Test
    public void providerSignInGivesTheTokenTheServerLogsInWith() throws Exception {
        session();
        await(() -> !results.isEmpty());
        String idp = "http://127.0.0.1:" + server.getPort() + "/idp/sso";
        assertEquals("312 " + idp, results.get(0));

        String form = post(idp, "UserName=alice&Password=wrong");
        assertTrue(form.contains("\"faultCode\":\"101\""));
        String page = post(idp, "UserName=alice&Password=" + URLEncoder.encode("alice-pw", "UTF-8"));
        // the SAML web view, started as the login screen starts it, hands the page holding the SAMLResponse back
        android.content.Intent start = new android.content.Intent(RuntimeEnvironment.getApplication(), SAMLWebViewActivity.class)
                .putExtra(SAMLWebViewActivity.TARGET_URL, idp).putExtra(SAMLWebViewActivity.USERNAME, "alice");
        SAMLWebViewActivity view = Robolectric.buildActivity(SAMLWebViewActivity.class, start).setup().get();
        assertEquals(idp, shadowOf(view.webView).getLastLoadedUrl());
        view.new HtmlBridge().showHTML(page);
        String result = shadowOf(view).getResultIntent().getStringExtra(SAMLWebViewActivity.SAML_RESPONSE);
        assertTrue(SamlLauncher.getUsername(result).length() > 20);
        assertEquals("http://127.0.0.1:" + server.getPort() + "/stwebapi/", SamlLauncher.getServerBaseUrl(result));
    }

    private static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
