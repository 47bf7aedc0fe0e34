package app.session;

import static host.Launcher.await;

import app.listeners.Group;
import app.listeners.Person;

import org.junit.After;
import org.junit.Before;
import host.LocalServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Forced logout and relogin through the session layer as the login screen joins it
 * (SametimeSession -> CommunityProxy -> ChatService -> SametimeProxy -> STProxyRequestSender -> HttpComm),
 * against the replacement chat server started here on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionLoginTest {
    @Rule
    public final LocalServer local = new LocalServer();
    private SametimeSession session;

    @Before
    public void startServer() throws Exception {
        local.server.setStatus("bob", 1, "at my desk");
    }

    @After
    public void stopServer() {
        if (session != null) {
            SametimeSession.clearCurrent();
        }
    }

    private Person contact(String group, String id) {
        Group g = session.getConversations().getRootGroup().findGroup(group);
        if (g != null) {
            for (Person p : g.getPersons()) {
                if (p.getId().equals(id)) {
                    return p;
                }
            }
        }
        return null;
    }

    @Test
    public void forcedLogoutReloginsAndPollingGoesOn() throws Exception {
        session = host.Sessions.loginOnScreen(local.server.getPort(), "alice", "alice-pw");
        await("contact list", () -> contact("Team", "bob") != null && contact("Team", "bob").getPresence() == 1);
        local.server.forceLogout("alice", false);
        await("relogin", () -> local.server.sessionCount("alice") == 1);
        // A request still out at the logout gets error 11, and the app relogins as after a restart: the updates
        // behind its second contact list in one poll are skipped, so bob's change waits until the relogin is done.
        await("the relogin's requests", () -> System.currentTimeMillis() - local.server.lastRequestMillis > 1000);
        local.server.setStatus("bob", 2, "away");
        await("bob away after relogin", () -> contact("Team", "bob").getPresence() == 2);
    }
}
