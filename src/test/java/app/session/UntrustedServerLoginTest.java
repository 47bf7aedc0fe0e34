package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;

import app.login.ChatListenerBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import host.Launcher;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.chatserver.ChatServer;

/**
 * A server whose certificate is not trusted (https, keytool certificate): with untrusted certificates not
 * allowed the login is refused without asking; when allowed, HttpComm asks on the current screen, and only
 * accepting logs in.
 */
@RunWith(RobolectricTestRunner.class)
public class UntrustedServerLoginTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ChatServer server;
    private final List<String> results = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void startServer() throws Exception {
        server = new ChatServer(0, Paths.get("stubs/server/accounts.txt"), 2000, tls());
        server.start();
    }

    /**
     * A certificate made now by keytool (never committed), named for "localhost": httpclient 4.5's adaptor for the
     * app's https scheme checks the host name of the server's address, which for 127.0.0.1 is "localhost".
     */
    private SSLContext tls() throws Exception {
        File ks = tmp.newFile("server.p12");
        ks.delete();
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
            "-genkeypair", "-alias", "srv", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
            "-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
        assertEquals(0, p.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    @After
    public void stopServer() {
        SametimeSession.clearCurrent();
        server.stop();
    }

    private void session(boolean allow) throws InterruptedException {
        Launcher.await("the preferences", () -> SametimePreferences.getInstance() != null && SametimePreferences.getInstance().getPreferences() != null);
        CommunityPreference community = new CommunityPreference();
        community.configureFromUri(Uri.parse("stprofile://alice:alice-pw@127.0.0.1:" + server.getPort() + "?ssl=true&allowUntrustedSSL=" + allow));
        community.setLoginFlow(ChatListenerBase.LoginFlow.NORMAL_FLOW);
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
        session.getChatManager().login(true);
    }

    @Test
    public void untrustedServerLogsInOnlyWhenTheUserAcceptsItsCertificate() throws Exception {
        android.app.Activity screen = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ((com.ibm.android.sametime.SametimeApplication) RuntimeEnvironment.getApplication()).setCurrentActivity(screen);

        session(false);
        assertEquals(0, answerUntil(DialogInterface.BUTTON_POSITIVE, "login 102"));

        SametimeSession.clearCurrent();
        results.clear();
        session(true);
        assertTrue(answerUntil(DialogInterface.BUTTON_NEGATIVE, "login 102") > 0);
        assertEquals(0, server.sessionCount("alice"));

        SametimeSession.clearCurrent();
        results.clear();
        session(true);
        assertTrue(answerUntil(DialogInterface.BUTTON_POSITIVE, "login 0") > 0);
        assertEquals(1, server.sessionCount("alice"));
    }

    /** Runs the UI thread until the result comes, answering each certificate prompt; returns how many came. */
    private int answerUntil(int which, String result) throws Exception {
        int prompts = 0;
        long end = System.currentTimeMillis() + 30000;
        while (!results.contains(result)) {
            assertTrue("timed out, results " + results, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof AlertDialog && d.isShowing()) {
                prompts++;
                ((AlertDialog) d).getButton(which).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(50);
        }
        return prompts;
    }
}
