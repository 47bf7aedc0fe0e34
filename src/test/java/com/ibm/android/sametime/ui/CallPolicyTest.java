package com.ibm.android.sametime.ui;

import static host.Launcher.awaitTicking;
import static host.Launcher.id;
import static host.Launcher.shows;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import app.listeners.Group;
import app.listeners.Person;
import app.session.SametimeSession;

import host.Launcher;
import host.Sessions;

import java.nio.file.Paths;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.chatserver.ChatServer;

/** J17 from the launcher: with calls not allowed by the user's policy, the chat with a contact offers no call. */
@RunWith(RobolectricTestRunner.class)
public class CallPolicyTest {
    private ChatServer server;
    private String arch;

    @Before
    public void start() throws Exception {
        server = new ChatServer(0, Paths.get("stubs/server/accounts.txt"), 2000);
        server.avPolicy = "0";
        server.start();
        String bob = Sessions.request(server.getPort(), "POST", "user/connect", "username=bob&password=bob-pw&loginMethod=byPassword", null);
        Sessions.request(server.getPort(), "POST", "user/capability?props="
                + java.net.URLEncoder.encode("[{\"voiceChat\":\"true\"},{\"audioVideo\":\"true\"}]", "UTF-8"), "", bob);
        arch = Launcher.phoneForCalls();
    }

    @After
    public void stop() {
        System.setProperty("os.arch", arch);
        server.stop();
    }

    private static void tap(Activity main, Predicate<Object> row) {
        ListView list = main.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (row.test(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no such row");
    }

    @Test
    public void noCallOfferedWhenThePolicyAllowsNone() throws Exception {
        Activity main = new Launcher().loginToMain(server.getPort(), "alice", "alice-pw");
        SametimeSession session = SametimeSession.getCurrent();
        awaitTicking("bob online in Team", () -> shows(main.getWindow().getDecorView(), "Team")
                && session.getConversations().getContact("bob").isVoiceChatOnline());
        tap(main, item -> item instanceof Group && "Team".equals(((Group) item).getName()));
        tap(main, item -> item instanceof Person && "bob".equals(((Person) item).getId()));
        awaitTicking("the chat view", () -> main.findViewById(id(main, "id", "chat_input")) != null);

        assertFalse(session.getAvCallManager().getVoiceClient().isAvSetupDone());
        assertFalse(Launcher.chooseMenuItem(main, "voice_chat"));
        assertFalse(Launcher.chooseMenuItem(main, "video_chat"));
    }
}
