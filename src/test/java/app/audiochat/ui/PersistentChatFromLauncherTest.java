package app.audiochat.ui;

import static host.Launcher.await;
import static host.Launcher.id;
import static host.Launcher.shows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.chat.ChatContentWrapper;

import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Launcher;
import host.LocalServer;

/** From the launcher with persistent chat on at the server: the chat list from the convomap, a chat's earlier messages from the server's history, read and removed marks back at the server. */
@RunWith(RobolectricTestRunner.class)
public class PersistentChatFromLauncherTest {
    @Rule
    public final LocalServer local = new LocalServer();

    @Test
    public void chatListAndHistoryFromTheServer() throws Exception {
        local.server.persistentChat = true; // this server only; the next test gets a new one, with it off
        String bob = local.connect("bob");
        String dave = local.connect("dave");
        local.request("POST", "chat", "userId=carol&msg=first+from+bob", bob);
        local.request("POST", "chat", "userId=carol&msg=second+from+bob", bob);
        local.request("POST", "chat", "userId=carol&msg=hi+from+dave", dave);

        // carol logs in later: her first screen, the conversations, holds both
        Activity main = new Launcher().loginToMain(local.server.getPort(), "carol", "carol-pw");
        Predicate<Object> withBob = item -> item instanceof ChatContentWrapper && "bob".equals(((ChatContentWrapper) item).getChatId());
        await("bob's and dave's chats in the chat list", () -> Launcher.row(main, withBob) >= 0
                && Launcher.row(main, item -> item instanceof ChatContentWrapper && "dave".equals(((ChatContentWrapper) item).getChatId())) >= 0);

        // opening bob's chat shows both his messages (the first only from the server's history) and marks it read
        Launcher.tap(main, withBob);
        await("bob's messages in the chat view", () -> main.findViewById(id(main, "id", "chat_history")) != null
                && shows(main.findViewById(id(main, "id", "chat_history")), "first from bob")
                && shows(main.findViewById(id(main, "id", "chat_history")), "second from bob"));
        String other = local.connect("carol");
        local.request("GET", "convomap", null, other);
        await("bob's chat read at the server", () -> convomap(other).contains("\"with\":\"bob\",\"uid\":\"bob\",\"name\":\"Bob Baker\",\"unrd\":0"));

        // closing it in the chat list removes it at the server; dave's stays, unread
        main.onBackPressed();
        Launcher.contextMenu(main, withBob, id(main, "id", "menu_close_item"));
        await("bob's chat removed at the server", () -> !convomap(other).contains("\"with\":\"bob\""));
        assertTrue(convomap(other).contains("\"with\":\"dave\",\"uid\":\"dave\",\"name\":\"Dave Dunn\",\"unrd\":1"));
    }

    /** The convomap updates another client of carol gets. */
    private String convomap(String cookie) {
        try {
            local.request("PUT", "convomap", null, cookie);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return local.poll(cookie);
    }
}
