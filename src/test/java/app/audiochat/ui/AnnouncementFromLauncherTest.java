/*
 * Runs the app under Robolectric against a local server. bob and carol connect as HTTP clients,
 * alice logs in through the launcher, and each announcement screen is built from the intent the
 * main activity recorded. The first half sends to the Team group and checks both members' polled
 * streams for the text. The second half opens the screen for bob alone from the chat list and
 * checks that carol does not get that text. teamMenu holds the shared login and wait-for-online
 * steps, so it must run after the receivers have connected.
 */
package app.audiochat.ui;

import static host.Launcher.await;
import static host.Launcher.id;
import static host.Launcher.shows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import app.chat.ChatContentWrapper;
import app.listeners.Group;
import app.session.SametimeSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.ibm.android.sametime.ui.AnnouncementView;

import host.Launcher;
import host.LocalServer;

/** From the launcher: alice sends an announcement to her Team group, then one to bob from the chat list; each receiver's session gets it. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementFromLauncherTest {
    /**
     * The rule gives each test a fresh server; bob and carol connect before teamMenu logs alice
     * in, so its online wait can succeed.
     */
    @Rule
    public final LocalServer local = new LocalServer();

    @Test
    public void announceToAGroup() throws Exception {
        String bob = local.connect("bob");
        String carol = local.connect("carol");
        // the Team group's context menu opens the announcement screen with the group's members
        Activity main = teamMenu(local, "Announcement");
        // Under Robolectric a started activity is only recorded, so it is built here from that
        // recorded intent, which carries the recipients the menu chose.
        Activity announce = Robolectric.buildActivity(AnnouncementView.class, shadowOf(main).getNextStartedActivity()).setup().get();
        await("the recipients", () -> shows(announce.getWindow().getDecorView(), "Carol Cole"));
        assertTrue("the allow-response box has a label", ((TextView) announce.findViewById(id(main, "id", "announcement_allow_response"))).length() > 0);
        ((TextView) announce.findViewById(id(main, "id", "announcement_message"))).setText("fire drill at 3");
        announce.findViewById(id(main, "id", "announce_send_button")).performClick();
        // Idling the main looper runs the posted send work, so the screen has finished by the time
        // isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(announce.isFinishing());

        // Each poll's result is appended, so the text is found even if it arrives over several
        // polls.
        StringBuilder atBob = new StringBuilder();
        await("bob's announcement", () -> atBob.append(local.poll(bob)).indexOf("fire drill at 3") >= 0);
        StringBuilder atCarol = new StringBuilder();
        await("carol's announcement", () -> atCarol.append(local.poll(carol)).indexOf("fire drill at 3") >= 0);
        // Besides the text, carol's stream must carry the announcement-received event, showing the
        // text arrived as an announcement.
        assertTrue(atCarol.toString(), atCarol.indexOf("\"announcement\",\"received\"") >= 0);

        // the chat list's context menu on bob's chat opens it for bob alone
        local.request("POST", "chat", "userId=alice&msg=hello+alice", bob);
        // bob's chat message just above is what puts a chat with him in the chat list for the
        // context menu.
        Launcher.menu(main, "TAB_CHATS");
        await("bob's chat in the chat list", () -> shows(main.getWindow().getDecorView(), "Bob Baker"));
        // The predicate picks the row whose item is the chat with id bob, so the menu entry opens
        // the screen for that chat only.
        Launcher.contextMenu(main.findViewById(android.R.id.list),
                item -> item instanceof ChatContentWrapper && "bob".equals(((ChatContentWrapper) item).getChatId()), "Announcement");
        Activity toBob = Robolectric.buildActivity(AnnouncementView.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((TextView) toBob.findViewById(id(main, "id", "announcement_message"))).setText("see you at 3");
        toBob.findViewById(id(main, "id", "announce_send_button")).performClick();
        StringBuilder again = new StringBuilder();
        await("bob's second announcement", () -> again.append(local.poll(bob)).indexOf("see you at 3") >= 0);
        // Appending a fresh poll to carol's earlier stream checks that the second text is absent
        // from everything she received by the time bob's copy was seen.
        assertTrue(atCarol.append(local.poll(carol)).indexOf("see you at 3") < 0);
    }

    /** alice from the launcher, once bob and carol are online, picks this entry of her Team group's context menu. */
    static Activity teamMenu(LocalServer local, String entry) throws Exception {
        // The port is read from the rule's server at call time, so the helper works with whatever
        // port that server got.
        Activity main = new Launcher().loginToMain(local.server.getPort(), "alice", "alice-pw");
        // The menu is opened only once both contacts are online, so the announcement screen has
        // both group members to list.
        await("bob and carol online", () -> shows(main.getWindow().getDecorView(), "Team")
                && SametimeSession.getCurrent().getConversations().getContact("bob").isOnline()
                && SametimeSession.getCurrent().getConversations().getContact("carol").isOnline());
        Launcher.contextMenu(main.findViewById(android.R.id.list),
                item -> item instanceof Group && "Team".equals(((Group) item).getName()), entry);
        return main;
    }
}
