package auth.saml;

import static host.Launcher.await;
import static host.Launcher.id;
import static host.Launcher.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.TextView;

import app.device.AdvancedFormLauncher;

import com.ibm.android.sametime.ui.SametimeAdvancedFormActivity;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.cookie.Cookie;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import host.CloudHosts;
import host.Launcher;

/**
 * From the launcher: with -Dchatserver.idp.advancedForm=true the cloud account's auth endpoint names the
 * provider's form as an advanced form. Erin's user name opens it in the advanced form's web view; a wrong password
 * leaves her there without a session; her password sets the sign-in cookies, which the login screen hands to the
 * SAML login in place of a password (the two sign-in cookies alone), and she reaches the contact list.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvancedFormCloudLoginTest {
    private CloudHosts cloud;

    @Before
    public void start() throws Exception {
        System.setProperty("chatserver.idp.advancedForm", "true");
        cloud = new CloudHosts();
    }

    @After
    public void stop() throws Exception {
        System.clearProperty("chatserver.idp.advancedForm");
        cloud.stop();
    }

    @Test
    public void erinSignsInThroughTheAdvancedForm() throws Exception {
        Launcher launcher = new Launcher();
        Activity login = launcher.open("sametime://erin@webchat.cloud.test?action=SetSmartCloudCommunity&communityName=Cloud");
        ((TextView) login.findViewById(id(login, "id", "username"))).setText("erin");
        ((Button) login.findViewById(id(login, "id", "login_button"))).performClick();
        await("the advanced form", () -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(SametimeAdvancedFormActivity.class.getName(), started.intent.getComponent().getClassName());
        SametimeAdvancedFormActivity form = Robolectric.buildActivity(SametimeAdvancedFormActivity.class, started.intent).setup().get();
        String url = shadowOf(form.webView).getLastLoadedUrl();
        assertEquals("https://apps.cloud.test/idp/sso", url);

        submit(form, url, "UserName=erin&Password=wrong");
        assertFalse(form.isFinishing());
        assertEquals(0, cloud.server.sessionCount("erin"));
        CookieManager.getInstance().setCookie(url, "theme=dark");
        submit(form, url, "UserName=erin&Password=erin-pw");
        // the form hands on the two sign-in cookies alone, for the form's host
        java.util.List<?> cookies = AdvancedFormLauncher.getAuthCookies(shadowOf(form).getResultIntent());
        for (Object cookie : cookies) {
            assertTrue(((Cookie) cookie).getName().startsWith("PD-") && ((Cookie) cookie).getDomain().equals("apps.cloud.test"));
        }
        assertEquals(2, cookies.size());
        shadowOf(login).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        await("the main screen to be started", () -> shadowOf(login).peekNextStartedActivity() != null
                && shadowOf(login).peekNextStartedActivity().getComponent().getClassName().endsWith("ChatDrawerMain"));
        Activity main = launcher.follow(shadowOf(login).getNextStartedActivity(), a -> a.getClass().getSimpleName().equals("ChatDrawerMain"));
        await("erin's contact list", () -> shows(main.getWindow().getDecorView(), "Everyone"));
        assertEquals(1, cloud.server.sessionCount("erin"));
    }

    @Test
    public void aFormWithoutItsRequiredCookiesLoadsNoPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SametimeAdvancedFormActivity.class)
                .putExtra(SametimeAdvancedFormActivity.TARGET_URL, "https://apps.cloud.test/idp/sso");
        SametimeAdvancedFormActivity form = Robolectric.buildActivity(SametimeAdvancedFormActivity.class, intent).setup().get();
        assertTrue(form.isFinishing());
        assertNull(shadowOf(form.webView).getLastLoadedUrl());
    }

    /** What the form's web view does when the user signs in: posts the form, keeps the cookies it sets, finishes the page. */
    private static void submit(SametimeAdvancedFormActivity form, String url, String fields) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setSSLSocketFactory(tls.getSocketFactory());
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(fields.getBytes(StandardCharsets.UTF_8));
        }
        c.getInputStream().readAllBytes();
        for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
            if (c.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
                CookieManager.getInstance().setCookie(url, c.getHeaderField(i));
            }
        }
        form.webViewClient.onPageFinished(form.webView, url);
    }
}
