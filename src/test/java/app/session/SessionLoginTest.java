package app.session;

import static host.Launcher.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import app.listeners.Group;
import app.listeners.Person;
import app.login.ChatListenerBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import host.LocalServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Login, contact list and relogin through the session layer as the login screen joins it
 * (SametimeSession -> CommunityProxy -> ChatService -> SametimeProxy -> STProxyRequestSender -> HttpComm),
 * against the replacement chat server started here on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionLoginTest {
    @Rule
    public final LocalServer local = new LocalServer();
    private SametimeSession session;
    private final List<Integer> results = Collections.synchronizedList(new ArrayList<Integer>());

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

    /** What the login screen does: a community from a profile link, a new current session, auto reconnect. */
    private void login(String user, String password) throws InterruptedException {
        await("the app's settings", () -> SametimePreferences.getInstance() != null && SametimePreferences.getInstance().getPreferences() != null);
        CommunityPreference community = new CommunityPreference();
        community.configureFromUri(Uri.parse("stprofile://" + user + ":" + password + "@127.0.0.1:" + local.server.getPort() + "?ssl=false"));
        community.setLoginFlow(ChatListenerBase.LoginFlow.NORMAL_FLOW);
        SametimePreferences prefs = SametimePreferences.getInstance();
        prefs.addCommunity(community);
        prefs.setActiveCommunity(community);
        // the host's part: the app is on screen (else the session goes to push mode 30 s after polling starts)
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        task.topActivity = new android.content.ComponentName(RuntimeEnvironment.getApplication(), "com.ibm.android.sametime.Login");
        task.numActivities = 1;
        shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        session = new SametimeSession(RuntimeEnvironment.getApplication());
        SametimeSession.setCurrent(session);
        session.getChatManager().addListener(new ProxyListener() {
            public void onLoginResult(int result, String userName, String userIdentity, int type, String avatarPath) {
                results.add(result);
                if (result == 0) {
                    session.getChatService().start();
                }
            }
            public void onResult(int result, String message) {
            }
            public void onStateChanged(int state) {
            }
            public void onLogout(int reason) {
            }
        });
        session.getChatManager().setAutoReconnect(true);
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
    public void loginShowsContactListWithPresence() throws Exception {
        login("alice", "alice-pw");
        await("bob online in Team", () -> contact("Team", "bob") != null && contact("Team", "bob").getPresence() == 1);
        assertEquals(Integer.valueOf(0), results.get(0));
        assertEquals(0, contact("Team", "carol").getPresence());
        assertTrue(contact("Friends", "dave") != null);
        Group everyone = session.getConversations().getRootGroup().findGroup("Everyone");
        assertTrue(everyone.isPublic());
        await("the public group's online count", () -> everyone.getOnlineCount() == 2);
        local.server.setStatus("carol", 2, "out");
        await("carol away", () -> contact("Team", "carol").getPresence() == 2);
    }

    @Test
    public void forcedLogoutReloginsAndPollingGoesOn() throws Exception {
        login("alice", "alice-pw");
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
