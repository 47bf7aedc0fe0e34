/*
 * Runs under Robolectric a chat between alice, logged in through the launcher, and bob, who
 * connects to the local server and chats over its HTTP endpoints. The chat is opened by tapping
 * the Team group and then bob's row. Messages go both ways and the typing indicator is checked. A
 * phone number, a mail address and two web addresses from bob must each become live-text links
 * that fire the expected intents. Last, alice leaves the chat so that a new message raises a
 * notification, the spoken-notice screen's labels are checked, and the chat is found in the chat
 * list. span finds the link span in a history row.
 */
package app.audiochat.ui;

import static host.Launcher.await;
import static host.Launcher.id;
import static host.Launcher.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import app.listeners.Group;
import app.listeners.Person;
import com.ibm.android.sametime.ui.SpeechNotice;
import com.pelrara.android.common.livetext.IntentSpan;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Launcher;
import host.LocalServer;

/** From the launcher: a chat opened from the contact list, with a contact who is a plain HTTP client of the local.server. */
@RunWith(RobolectricTestRunner.class)
public class ChatFromLauncherTest {
    @Rule
    public final LocalServer local = new LocalServer();
    private String bob;

    @Before
    public void startServer() throws Exception {
        // bob connects before each test, so he can be online by the time alice logs in.
        bob = local.connect("bob");
    }

    @Test
    public void chatWithAContactFromTheContactList() throws Exception {
        Activity main = new Launcher().loginToMain(local.server.getPort(), "alice", "alice-pw");
        await("bob online in Team", () -> shows(main.getWindow().getDecorView(), "Team")
                && app.session.SametimeSession.getCurrent().getConversations().getContact("bob").isOnline());
        // The group is tapped before bob's row, so that row is reached through the Team group.
        Launcher.tap(main, item -> item instanceof Group && "Team".equals(((Group) item).getName()));
        Launcher.tap(main, item -> item instanceof Person && "bob".equals(((Person) item).getId()));
        // The input must exist and be shown, so the wait covers the chat screen actually coming to
        // the front.
        await("the chat view", () -> main.findViewById(id(main, "id", "chat_input")) != null
                && main.findViewById(id(main, "id", "chat_input")).isShown());

        // alice types and sends; bob's session receives it
        ((TextView) main.findViewById(id(main, "id", "chat_input"))).setText("hi bob");
        main.findViewById(id(main, "id", "chat_buttonSend")).performClick();
        StringBuilder seen = new StringBuilder();
        // Polls are accumulated, so the text is found even if bob's stream delivers it across
        // several polls.
        await("bob gets the message", () -> seen.append(local.poll(bob)).indexOf("hi bob") >= 0);

        // bob types, then replies: the chat view shows both
        local.request("PUT", "chat", "userId=alice&typing=true", bob);
        // The typing image is looked up once and its visibility is polled, so bob's typing=true
        // request above must have been sent first.
        View typing = main.findViewById(id(main, "id", "chat_typing_image"));
        await("bob's typing state", () -> typing.getVisibility() == View.VISIBLE);
        local.request("POST", "chat", "userId=alice&msg=hello+alice", bob);
        await("bob's reply in the chat view", () -> shows(main.findViewById(id(main, "id", "chat_history")), "hello alice"));

        // Bob's number, address and links each show as a link, and a tap starts its action (an address without scheme opens as http)
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        View history = main.findViewById(id(main, "id", "chat_history"));
        // Lists, in link order, the action and scheme each tap must produce. The fourth link has
        // no scheme and is expected to open as http, so it differs from the third only in scheme.
        String[] actions = {Intent.ACTION_CALL + " tel", Intent.ACTION_SENDTO + " mailto", Intent.ACTION_VIEW + " https", Intent.ACTION_VIEW + " http"};
        int next = 0;
        // Each link is sent as its own URL-encoded message, so each one is matched in its own row.
        for (String link : new String[] {"+1 617 555 0199", "ops@example.org", "https://wiki.example.org/runbook", "www.example.com/x"}) {
            local.request("POST", "chat", "userId=alice&msg=" + java.net.URLEncoder.encode(link, "UTF-8"), bob);
            TextView[] row = new TextView[1];
            // row is a one-element array because the lambda cannot assign a local. The wait needs
            // both the row and its span, since the text can appear before the span does.
            await(link + " as a link", () -> (row[0] = Launcher.find(history, v -> v instanceof TextView
                    && ((TextView) v).getText().toString().contains(link))) != null && span(row[0], link) != null);
            // The first element of the span's first intent entry is taken as the intent a tap will
            // start.
            Intent action = (Intent) span(row[0], link).intentEntries.get(0)[0];
            assertEquals(actions[next++], action.getAction() + " " + action.getScheme());
            ResolveInfo handler = new ResolveInfo();
            handler.activityInfo = new ActivityInfo();
            handler.activityInfo.packageName = "org.example";
            handler.activityInfo.name = "org.example.Handler";
            // Registering a handler for this exact intent lets the package manager resolve it when
            // the span is clicked.
            shadowOf(main.getPackageManager()).addResolveInfoForIntent(action, handler);
            // Clearing earlier started activities makes the activity read below come from this
            // click only.
            shadowOf(main.getApplication()).clearNextStartedActivities();
            span(row[0], link).onClick(row[0]);
            // filterEquals compares action, data, type, class, package and categories but not
            // extras, so the started intent must match the span's in all of those.
            assertTrue(link, action.filterEquals(shadowOf(main.getApplication()).getNextStartedActivity()));
        }

        // back to the contact list: a message now raises a notification
        main.onBackPressed();
        // Idling the looper finishes the back navigation before bob sends, so his message arrives
        // while the chat is not in front and raises a notification.
        shadowOf(Looper.getMainLooper()).idle();
        local.request("POST", "chat", "userId=alice&msg=are+you+there", bob);
        NotificationManager notices = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        await("a notification", () -> !shadowOf(notices).getAllNotifications().isEmpty());
        // the screen shown while a notice is spoken labels its box and its button
        Activity spoken = Robolectric.buildActivity(SpeechNotice.class, new Intent(main, SpeechNotice.class).setAction(SpeechNotice.SHOW)).setup().get();
        // The screen is built directly with the SHOW action rather than from the notification, so
        // only the labels of its layout are checked.
        assertTrue("the spoken notice's box and button have labels", ((TextView) spoken.findViewById(id(main, "id", "speech_notice_checkbox"))).length() > 0
                && ((TextView) spoken.findViewById(id(main, "id", "speech_notice_stop"))).length() > 0);

        // the chat list's active page holds the chat with bob
        Launcher.menu(main, "TAB_CHATS");
        // Waits for bob's display name to appear anywhere in the window once the chats tab is
        // selected.
        await("bob's chat in the chat list", () -> shows(main.getWindow().getDecorView(), "Bob Baker"));
    }

    /** The live-text span over this text of the chat row, or null. */
    private static IntentSpan span(TextView row, String text) {
        // Only the first occurrence of the text in the row is searched for spans.
        int at = row.getText().toString().indexOf(text);
        // Text that is not Spanned has no spans, so it gives null instead of failing a cast.
        IntentSpan[] spans = row.getText() instanceof Spanned
                ? ((Spanned) row.getText()).getSpans(at, at + text.length(), IntentSpan.class) : new IntentSpan[0];
        // When several spans cover the text, the first one returned is used.
        return spans.length > 0 ? spans[0] : null;
    }
}
