/*
 * Drives the chat handler as server events arrive: each test calls dispatchCommand with a module,
 * an event name, a JSON payload and a time. It then checks the chat list, notifications and
 * started activities that result. setUp builds a fresh session for "alice" through the host
 * helper, and takes the handler from that session. Events and the chat list therefore share one
 * session's state. tearDown clears the current session so later tests in the same JVM start
 * without it.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import app.listeners.Person;
import app.session.SametimeSession;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server's chat events go through ChatCommandHandler into the chat list and the user's view. */
@RunWith(RobolectricTestRunner.class)
public class ChatCommandHandlerTest {
  private Application app;
  private SametimeSession session;
  private ChatCommandHandler handler;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    session = host.Sessions.newSession(app, "alice");
    // The handler is the session's own service manager, so every dispatched event updates this
    // session's chat list and contacts.
    handler = session.getServiceManager();
  }

  @After
  public void tearDown() {
    // Without this, the session made in setUp would stay current for the next test.
    SametimeSession.clearCurrent();
  }

  @Test
  public void incomingMessageLandsInTheChatListOnce() throws Exception {
    // A one-to-one message keyed by the sender's user id; the chat is later found by "bob", not by
    // the display name.
    JSONObject msg = new JSONObject().put("userId", "bob").put("displayName", "Bob Baker")
        .put("text", "hello alice").put("msgReceivedTime", 1000L);
    handler.dispatchCommand("chat", "msgReceived", msg, 1000L);
    handler.dispatchCommand("chat", "msgReceived", msg, 1000L); // the same event again is a repeat
    ChatContentWrapper chat = session.getChatListManager().findChat("bob");
    assertNotNull(chat);
    // One entry after two identical dispatches: the second added neither a history item nor a
    // second unread count.
    assertEquals(1, chat.getChatCount());
    // The message text is read back through the history item's getName.
    assertEquals("hello alice", ((HistoryItem) chat.getChats().get(0)).getName());
    assertEquals(1, chat.getUnreadCount());
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    assertTrue(shadowOf(nm).size() > 0); // the chat is not on screen
    // Closing is addressed by user id; the chat object fetched before the close is the one checked
    // afterwards.
    handler.dispatchCommand("chat", "close", new JSONObject().put("userId", "bob"), 2000L);
    assertTrue(chat.isParticipantClosed()); // marked for reopening when bob is online again
  }

  @Test
  public void groupChatSenderIsPlacedAndLeaverDeselected() throws Exception {
    // the user has joined: the chat list holds the group chat under the place id
    Person self = session.getState();
    // The session's own person supplies id and name, so the conference is opened as by the user,
    // under place id "place1" with topic "Plan".
    session.getChatListManager().onUpgradedToConf(self.getId(), self.getName2(), "place1", "Plan");
    ChatContentWrapper chat = session.getChatListManager().findChat("place1");
    assertTrue(chat.isNWay());
    // Group events carry the place id in "placeid", which routes them to the group chat rather
    // than to a one-to-one chat with carol.
    handler.dispatchCommand("nway", "userEntered", new JSONObject().put("placeid", "place1")
        .put("userId", "carol").put("displayName", "Carol Cole").put("topic", "Plan"), 1000L);
    handler.dispatchCommand("nway", "msgReceived", new JSONObject().put("placeid", "place1")
        .put("userId", "carol").put("displayName", "Carol Cole").put("text", "hi all"), 1000L);
    // Carol is looked up in the session's conversations after her events, and that object is used
    // for the selection checks.
    Person carol = session.getConversations().getContact("carol");
    assertTrue(chat.isParticipantSelected(carol));
    HistoryItem last = (HistoryItem) chat.getChats().get(chat.getChatCount() - 1);
    assertEquals("hi all", last.getName());
    // A group message records its sender by position: the history item's status holds the sender's
    // participant index.
    assertEquals(chat.indexOfParticipant(carol), last.getStatus());
    handler.dispatchCommand("nway", "userLeft", new JSONObject().put("placeid", "place1")
        .put("userId", "carol").put("displayName", "Carol Cole"), 1000L);
    // After userLeft carol is deselected, though she can still be looked up in the conversations.
    assertFalse(chat.isParticipantSelected(carol));
  }

  @Test
  public void announcementIsShownOrNotified() throws Exception {
    // An announcement that allows replies; the check below passes on either a started
    // ReceivedAnnouncementView screen or a posted notification.
    handler.dispatchCommand("announcement", "received", new JSONObject().put("message", "fire drill at 3")
        .put("senderId", "bob").put("displayName", "Bob Baker").put("isResponseAllowed", true), 1000L);
    // getNextStartedActivity takes the next queued start, or returns null when nothing was
    // started.
    Intent shown = shadowOf(app).getNextStartedActivity();
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    assertTrue((shown != null && shown.getComponent().getClassName().endsWith("ReceivedAnnouncementView"))
        || shadowOf(nm).size() > 0);
  }
}
