package app.audiochat.ui;

import static host.Launcher.await;
import static host.Launcher.id;
import static host.Launcher.shows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.ibm.android.sametime.ui.NwayInviteOthers;
import com.ibm.android.sametime.ui.NwayParticipants;

import host.LocalServer;

/** From the launcher: alice starts a group chat with her Team group; bob, a plain HTTP client, joins, chats and leaves. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatFromLauncherTest {
    @Rule
    public final LocalServer local = new LocalServer();

    @Test
    public void startAGroupChatFromTheContactList() throws Exception {
        String bob = local.connect("bob");
        String carol = local.connect("carol");
        // the Team group's context menu (a long press) offers a group chat
        Activity main = AnnouncementFromLauncherTest.teamMenu(local, "Start Group Chat");

        // the invitation screen holds the group's members; alice sets the topic and invites
        Intent toInvite = shadowOf(main).getNextStartedActivity();
        Activity invite = Robolectric.buildActivity(NwayInviteOthers.class, toInvite).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) invite.findViewById(id(main, "id", "invitation_message"))).setText("Plan");
        invite.findViewById(id(main, "id", "invitation_invite_button")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(invite.isFinishing());
        Intent back = shadowOf(invite).getNextStartedActivity();
        ((com.ibm.android.sametime.ui.SametimeMain) main).onNewIntent(back);
        shadowOf(Looper.getMainLooper()).idle();

        // both members' sessions get the invitation; bob joins
        StringBuilder atCarol = new StringBuilder();
        await("carol's invitation", () -> atCarol.append(local.poll(carol)).indexOf("\"invitation\"") >= 0);
        StringBuilder seen = new StringBuilder();
        await("bob's invitation", () -> seen.append(local.poll(bob)).indexOf("\"invitation\"") >= 0);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"placeid\":\"([^\"]+)\"").matcher(seen);
        assertTrue(m.find());
        String place = m.group(1);
        assertTrue(seen.toString(), seen.indexOf("Plan") >= 0);
        local.request("POST", "chat/nway?placeid=" + place + "&topic=Plan", "", bob);

        // bob's typing state, then messages both ways, shown in the chat view
        View typing = main.findViewById(id(main, "id", "chat_typing_image"));
        assertTrue(typing.getVisibility() != View.VISIBLE);
        local.request("PUT", "chat/nway?placeid=" + place + "&typing=true", null, bob);
        await("bob's typing state", () -> typing.getVisibility() == View.VISIBLE);
        local.request("POST", "chat/nway", "placeid=" + place + "&msg=hello+all", bob);
        await("bob's message in the chat view", () -> shows(main.findViewById(id(main, "id", "chat_history")), "hello all"));
        ((TextView) main.findViewById(id(main, "id", "chat_input"))).setText("hi bob");
        main.findViewById(id(main, "id", "chat_buttonSend")).performClick();
        StringBuilder atBob = new StringBuilder();
        await("alice's message at bob", () -> atBob.append(local.poll(bob)).indexOf("hi bob") >= 0);

        // the chat title opens the participants list: bob has joined
        main.findViewById(id(main, "id", "chat_title")).performClick();
        Activity participants = Robolectric.buildActivity(NwayParticipants.class, shadowOf(main).getNextStartedActivity()).setup().get();
        await("bob in the participants", () -> shows(participants.getWindow().getDecorView(), "Bob Baker"));

        // bob leaves: the participants list drops him
        local.request("DELETE", "chat/nway?placeid=" + place + "&topic=undefined", null, bob);
        await("bob gone from the participants", () -> !shows(participants.getWindow().getDecorView(), "Bob Baker"));
        // bob comes back: the list holds him again
        local.request("POST", "chat/nway?placeid=" + place + "&topic=Plan", "", bob);
        await("bob back in the participants", () -> shows(participants.getWindow().getDecorView(), "Bob Baker"));
    }
}
