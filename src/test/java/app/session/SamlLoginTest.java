package app.session;

import static host.Launcher.await;
import static host.Launcher.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ibm.android.sametime.ui.SAMLWebViewActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import host.Launcher;
import host.LocalServer;
import stubs.chatserver.IdentityProvider;

/**
 * From the launcher: a community whose utility page names an identity provider. The login screen opens the
 * SAML web view on the provider's page; the page holding the SAMLResponse (here fetched as the web view would
 * after the user signs in) goes back to the login screen, which logs in by token and reaches the contact list.
 */
@RunWith(RobolectricTestRunner.class)
public class SamlLoginTest {
    @Rule
    public final LocalServer local = new LocalServer();

    @Before
    public void startServer() throws Exception {
        IdentityProvider.of(local.server).setEnabled(true);
    }

    /** The SAML web view the login screen starts, handed the provider's reply to this sign-in; returns the login screen. */
    static Activity signIn(Launcher launcher, int port, String password) throws Exception {
        Activity login = launcher.loginScreen(port, "alice");
        await("the SAML web view", () -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        String idp = "http://127.0.0.1:" + port + "/idp/sso";
        assertEquals(idp, started.intent.getStringExtra(SAMLWebViewActivity.TARGET_URL));
        SAMLWebViewActivity view = Robolectric.buildActivity(SAMLWebViewActivity.class, started.intent).setup().get();
        assertEquals(idp, shadowOf(view.webView).getLastLoadedUrl());
        view.new HtmlBridge().showHTML(post(idp, "UserName=alice&Password=" + password));
        if (view.isFinishing()) {
            shadowOf(login).receiveResult(started.intent, shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
        }
        return login;
    }

    @Test
    public void providerSignInLogsInByTokenToTheContactList() throws Exception {
        Launcher launcher = new Launcher();
        Activity login = signIn(launcher, local.server.getPort(), "alice-pw");
        await("the main screen to be started", () -> shadowOf(login).peekNextStartedActivity() != null
                && shadowOf(login).peekNextStartedActivity().getComponent().getClassName().endsWith("ChatDrawerMain"));
        Activity main = launcher.follow(shadowOf(login).getNextStartedActivity(), a -> a.getClass().getSimpleName().equals("ChatDrawerMain"));
        await("alice's groups", () -> shows(main.getWindow().getDecorView(), "Team") && shows(main.getWindow().getDecorView(), "Everyone"));
        assertEquals(1, local.server.sessionCount("alice"));
    }

    static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
