package app.audiochat.ui;

import static host.Launcher.await;
import static host.Launcher.id;
import static host.Launcher.shows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.listeners.Group;
import app.listeners.Person;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Launcher;
import host.LocalServer;

/** J9, J10 and J15 from the launcher: a chat opened from the contact list, with a contact who is a plain HTTP client of the local.server. */
@RunWith(RobolectricTestRunner.class)
public class ChatFromLauncherTest {
    @Rule
    public final LocalServer local = new LocalServer();
    private String bob;

    @Before
    public void startServer() throws Exception {
        bob = local.connect("bob");
    }

    @Test
    public void chatWithAContactFromTheContactList() throws Exception {
        Activity main = new Launcher().loginToMain(local.server.getPort(), "alice", "alice-pw");
        await("bob online in Team", () -> shows(main.getWindow().getDecorView(), "Team")
                && app.session.SametimeSession.getCurrent().getConversations().getContact("bob").isOnline());
        Launcher.tap(main, item -> item instanceof Group && "Team".equals(((Group) item).getName()));
        Launcher.tap(main, item -> item instanceof Person && "bob".equals(((Person) item).getId()));
        await("the chat view", () -> main.findViewById(id(main, "id", "chat_input")) != null
                && main.findViewById(id(main, "id", "chat_input")).isShown());

        // alice types and sends; bob's session receives it
        ((TextView) main.findViewById(id(main, "id", "chat_input"))).setText("hi bob");
        main.findViewById(id(main, "id", "chat_buttonSend")).performClick();
        StringBuilder seen = new StringBuilder();
        await("bob gets the message", () -> seen.append(local.poll(bob)).indexOf("hi bob") >= 0);

        // bob types, then replies: the chat view shows both
        local.request("PUT", "chat", "userId=alice&typing=true", bob);
        View typing = main.findViewById(id(main, "id", "chat_typing_image"));
        await("bob's typing state", () -> typing.getVisibility() == View.VISIBLE);
        local.request("POST", "chat", "userId=alice&msg=hello+alice", bob);
        await("bob's reply in the chat view", () -> shows(main.findViewById(id(main, "id", "chat_history")), "hello alice"));

        // back to the contact list: a message now raises a notification
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        local.request("POST", "chat", "userId=alice&msg=are+you+there", bob);
        NotificationManager notices = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        await("a notification", () -> !shadowOf(notices).getAllNotifications().isEmpty());

        // the chat list's active page holds the chat with bob
        Launcher.menu(main, "TAB_CHATS");
        await("bob's chat in the chat list", () -> shows(main.getWindow().getDecorView(), "Bob Baker"));
    }
}
