package app.audiochat.ui;

import static host.Launcher.await;
import static host.Launcher.id;
import static host.Launcher.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ibm.android.sametime.ui.ReceivedAnnouncementView;
import com.ibm.android.sametime.ui.SametimeMain;

import host.Launcher;
import host.LocalServer;

/**
 * From the launcher: announcements bob (a plain HTTP client) sends to alice. The first pops up the
 * received-announcement screen; the next, while that screen is up, is a notification that opens it, and
 * its reply button opens the chat with bob.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceivedAnnouncementTest {
    @Rule
    public final LocalServer local = new LocalServer();

    @Test
    public void announcementShowsAndNotifies() throws Exception {
        String bob = local.connect("bob");
        Activity main = new Launcher().loginToMain(local.server.getPort(), "alice", "alice-pw");
        await("the contact list", () -> shows(main.getWindow().getDecorView(), "Team"));

        local.request("POST", "user/alerts", "receivers=alice&message=fire+drill+at+3&isAllowed=false", bob);
        Activity shown = new Launcher().follow(Launcher.awaitStarted(ReceivedAnnouncementView.class.getName()), a -> true);
        await("the announcement on screen", () -> shows(shown.getWindow().getDecorView(), "fire drill at 3"));

        // another one while the first is on screen: a notification, which opens it
        local.request("POST", "user/alerts", "receivers=alice&message=all+clear&isAllowed=true", bob);
        NotificationManager notices = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        await("a notification", () -> shadowOf(notices).getNotification(4) != null);
        Notification notice = shadowOf(notices).getNotification(4);
        ((SametimeMain) main).onNewIntent(shadowOf(notice.contentIntent).getSavedIntent());
        Activity next = new Launcher().follow(Launcher.awaitStarted(ReceivedAnnouncementView.class.getName()), a -> true);
        assertEquals(ReceivedAnnouncementView.class, next.getClass());
        await("the second announcement on screen", () -> shows(next.getWindow().getDecorView(), "all clear"));

        // bob allowed replies to this one: the reply opens the chat with bob, the announcement first
        next.findViewById(id(main, "id", "button_response")).performClick();
        assertTrue(next.isFinishing());
        await("the chat with bob", () -> shows(main.findViewById(id(main, "id", "chat_history")), "From: Bob Baker: all clear"));
    }
}
