package app.audiochat.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import app.chat.MediaEntry;
import app.chat.MessageEntry;
import app.login.ChatListenerBase;
import app.session.CommunityPreference;
import app.session.SametimePreferences;
import app.session.SametimeSession;
import com.ibm.android.sametime.R;
import com.ibm.android.sametime.ui.ChatDrawerMain;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Recent calls: the list set up on start survives a pause and resume of the main screen;
 * In the recent voice and video calls, a name does not run under the date.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
public class RecentCallsTest {

  @After
  public void clear() {
    SametimeSession.clearCurrent();
  }

  @Test
  public void listKeepsItsCursorOverPauseAndResume() throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (SametimePreferences.getInstance() == null) {
      assertTrue(System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    // a community as the login screen leaves it; no login is needed for the call history
    CommunityPreference community = new CommunityPreference();
    community.configureFromUri(Uri.parse("stprofile://alice:alice-pw@127.0.0.1:18940?ssl=false"));
    community.setLoginFlow(ChatListenerBase.LoginFlow.NORMAL_FLOW);
    SametimePreferences.getInstance().addCommunity(community);
    SametimePreferences.getInstance().setActiveCommunity(community);
    SametimeSession.setCurrent(new SametimeSession(RuntimeEnvironment.getApplication()));
    // A voice and a video call with someone not in the contacts, shown by address
    String name = "bartholomew.baker@example.com";
    SametimeSession.getCurrent().getStore().insertEntry(new MediaEntry(MediaEntry.MediaType.SAMETIME_AUDIO, name, true));
    SametimeSession.getCurrent().getStore().insertEntry(new MessageEntry(name, true));
    ActivityController<ChatDrawerMain> controller = Robolectric.buildActivity(ChatDrawerMain.class).setup();
    AudioChatPagerFragment pager = AudioChatPagerFragment.newInstance(null);
    controller.get().showFragment(pager);
    shadowOf(Looper.getMainLooper()).idle();
    RecentChatListFragment list = (RecentChatListFragment) pager.getPage(pager.pageCount - 1);
    assertFalse(list.chatAdapter.getCursor().isClosed());
    assertNameClearOfDate(list);

    controller.pause().resume();
    shadowOf(Looper.getMainLooper()).idle();

    assertFalse(list.chatAdapter.getCursor().isClosed());

    VideoChatListFragment video = VideoChatListFragment.newInstance(null);
    controller.get().showFragment(video);
    shadowOf(Looper.getMainLooper()).idle();
    assertNameClearOfDate(video);
  }

  /** In the list's first row, the name and the date lie apart. */
  private static void assertNameClearOfDate(RecentChatListFragment list) {
    android.view.View row = list.getListView().getChildAt(0);
    android.view.View name = row.findViewById(R.id.recentChatRow_label);
    android.view.View date = row.findViewById(R.id.recent_chat_time);
    assertTrue("the name and the date overlap", name.getRight() <= date.getLeft() || name.getBottom() <= date.getTop());
  }
}
