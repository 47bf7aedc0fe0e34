package app.audiochat.ui;

import static host.Launcher.await;
import static host.Launcher.id;
import static host.Launcher.shows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ibm.android.sametime.ui.NwayInvitation;

import host.Launcher;
import host.Sessions;
import stubs.chatserver.ChatServer;

/** J11 from the launcher: alice declines bob's group chat invitation on the invitation screen; bob's session is told. */
@RunWith(RobolectricTestRunner.class)
public class GroupInvitationDeclineTest {
    private ChatServer server;

    @Before
    public void startServer() throws Exception {
        server = new ChatServer(0, Paths.get("stubs/server/accounts.txt"), 2000);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String bob(String method, String path, String form, String cookie) throws Exception {
        return Sessions.request(server.getPort(), method, path, form, cookie);
    }

    @Test
    public void declineFromTheInvitationScreen() throws Exception {
        String bob = bob("POST", "user/connect", "username=bob&password=bob-pw&loginMethod=byPassword", null);
        Activity main = new Launcher().loginToMain(server.getPort(), "alice", "alice-pw");
        await("the contact list", () -> shows(main.getWindow().getDecorView(), "Team"));
        bob("POST", "chat/nway?inviteList=alice&topic=Plan", "", bob);

        Intent[] shown = new Intent[1];
        await("the invitation screen", () -> (shown[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && shown[0].getComponent().getClassName().equals(NwayInvitation.class.getName()));
        Activity invitation = Robolectric.buildActivity(NwayInvitation.class, shown[0]).setup().get();
        invitation.findViewById(id(main, "id", "nway_decline")).performClick();
        assertTrue(invitation.isFinishing());
        StringBuilder atBob = new StringBuilder();
        await("bob hears of the decline", () -> atBob.append(poll(bob)).indexOf("\"declined\"") >= 0);
        assertTrue(atBob.toString(), atBob.indexOf("\"userId\":\"alice\"") >= 0);
    }

    private String poll(String cookie) {
        try {
            return bob("GET", "RTCServlet?format=json&timeout=2", null, cookie);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
