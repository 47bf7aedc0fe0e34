/*
 * Connects bob as a plain client and logs alice in. Bob then posts a group chat invitation naming
 * alice with the topic Plan, and the test brings up the invitation screen that alice's app started
 * and taps decline. It passes when that screen is finishing and bob's polled events hold a
 * declined event that names alice's user id.
 */
package app.audiochat.ui;

import static host.Launcher.await;
import static host.Launcher.id;
import static host.Launcher.shows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.ibm.android.sametime.ui.NwayInvitation;

import host.Launcher;
import host.LocalServer;

/** From the launcher: alice declines bob's group chat invitation on the invitation screen; bob's session is told. */
@RunWith(RobolectricTestRunner.class)
public class GroupInvitationDeclineTest {
    @Rule
    public final LocalServer local = new LocalServer();

    @Test
    public void declineFromTheInvitationScreen() throws Exception {
        String bob = local.connect("bob");
        Activity main = new Launcher().loginToMain(local.server.getPort(), "alice", "alice-pw");
        await("the contact list", () -> shows(main.getWindow().getDecorView(), "Team"));
        // Sent only after the contact list shows, so alice's session is live to receive the
        // invitation.
        local.request("POST", "chat/nway?inviteList=alice&topic=Plan", "", bob);

        Activity invitation = Robolectric.buildActivity(NwayInvitation.class, Launcher.awaitStarted(NwayInvitation.class.getName())).setup().get();
        invitation.findViewById(id(main, "id", "nway_decline")).performClick();
        assertTrue(invitation.isFinishing());
        StringBuilder atBob = new StringBuilder();
        // Appends each poll's output, so the event is found even when it comes over several polls.
        await("bob hears of the decline", () -> atBob.append(local.poll(bob)).indexOf("\"declined\"") >= 0);
        assertTrue(atBob.toString(), atBob.indexOf("\"userId\":\"alice\"") >= 0);
    }

}
