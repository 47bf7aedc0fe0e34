package app.chat;

import static host.Launcher.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import host.LocalServer;
import host.Sessions;
import android.os.Bundle;
import app.listeners.Person;
import app.session.SametimeSession;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J9: a logged-in user chats with a contact; the contact is a plain HTTP client of the replacement local.server. */
@RunWith(RobolectricTestRunner.class)
public class ChatWithServerTest {
  @Rule
  public final LocalServer local = new LocalServer();
  private SametimeSession session;
  private String bobCookie;

  @After
  public void stop() {
    SametimeSession.clearCurrent();
  }

  @Test
  public void messagesPassBothWays() throws Exception {
    bobCookie = local.connect("bob");
    local.request("GET", "buddylist?isWatchList=true", null, bobCookie);
    login("alice", "alice-pw");
    await("bob online", () -> {
      Person p = session.getConversations().getContact("bob");
      return p != null && p.isOnline();
    });

    // the chat view opens the chat from the contact list and sends what the user typed
    Bundle extras = new Bundle();
    extras.putString("com.ibm.android.sametime.PERSON_ID", "bob");
    ChatContentWrapper chat = session.getServiceInfo().getChatFromBundle(extras);
    chat.startChat("hi bob");
    session.getServiceManager().notifyChatEvent("bob", "hi bob", false);
    StringBuilder seen = new StringBuilder();
    await("bob gets the message", () -> seen.append(local.poll(bobCookie)).indexOf("hi bob") >= 0);

    local.request("POST", "chat", "userId=alice&msg=hello+alice", bobCookie);
    await("alice gets the reply", () -> chat.getChatCount() == 2);
    assertEquals("hello alice", ((HistoryItem) chat.getChats().get(1)).getName());
    assertEquals(0, ((HistoryItem) chat.getChats().get(1)).getStatus());
    assertEquals(-1, ((HistoryItem) chat.getChats().get(0)).getStatus());
  }

  @Test
  public void invitedUserJoinsAGroupChat() throws Exception {
    bobCookie = local.connect("bob");
    login("alice", "alice-pw");
    await("logged in", () -> session.getConversations().getContact("bob") != null);
    local.request("POST", "chat/nway?inviteList=alice&topic=Plan", "", bobCookie);
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"placeid\":\"([^\"]+)\"").matcher(local.poll(bobCookie));
    assertTrue(m.find());
    String place = m.group(1);
    await("the invitation", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
        || shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication()
            .getSystemService(android.content.Context.NOTIFICATION_SERVICE)).size() > 0);

    // what the invitation screen's join button does
    Person self = session.getState();
    session.getServiceManager().notifyChatPlace(place, "Plan");
    session.getServiceInfo().onUpgradedToConf(self.getId(), self.getName2(), place, "Plan");
    ChatContentWrapper chat = session.getServiceInfo().findChat(place);
    Person bobP = session.getConversations().getOrCreateContact("bob", null, true);
    await("bob in the group", () -> chat.isParticipantSelected(bobP));
    local.request("POST", "chat/nway", "placeid=" + place + "&msg=welcome", bobCookie);
    await("bob's message", () -> "welcome".equals(((HistoryItem) chat.getChats().get(chat.getChatCount() - 1)).getName()));
    session.getServiceManager().notifyNwayMessage(place, "thanks");
    StringBuilder seen = new StringBuilder();
    await("alice's message at bob", () -> seen.append(local.poll(bobCookie)).indexOf("thanks") >= 0);
  }

  private void login(String user, String password) throws InterruptedException {
    session = host.Sessions.login(local.server.getPort(), user, password);
  }

}
