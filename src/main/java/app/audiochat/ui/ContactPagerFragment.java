/*
 * Hosts a two-page pager for one conversation: page 0 is the chat view and page 1 the contact
 * card, both built from this fragment's arguments. onCreate looks up the chat from the arguments
 * and sets pageCount to 0 when none is found, or to 1 for an n-way chat. onStart picks the
 * starting page and, for one-to-one chats, registers with the chat list. This lets
 * onUpgradedToConf post message 29, which handleMessage uses to collapse the pager to the chat
 * page, and onStop removes the listener.
 */
package app.audiochat.ui;

import android.os.Bundle;
import android.os.Message;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.chat.ChatContentWrapper;
import app.chat.ChatListManager;
import app.chat.HistoryListener;
import app.listeners.Person;
import app.session.ChatService;

import com.ibm.android.sametime.R;

import java.util.Arrays;
import java.util.Locale;

public class ContactPagerFragment extends PagerFragment implements HistoryListener {

  public ChatContentWrapper chat;

  /**
   * The same argument bundle is later passed to both child pages.
   */
  public static ContactPagerFragment newInstance(Bundle args) {
    ContactPagerFragment fragment = new ContactPagerFragment();

    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public PagerFragment.SectionPagerAdapter createAdapter() {
    return new ContactPagerAdapter(getChildFragmentManager());
  }

  public class ContactPagerAdapter extends PagerFragment.SectionPagerAdapter {
    public ContactPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    /**
     * Position 0 is titled with the chat label and every other position with the card label,
     * upper-cased in the default locale.
     */
    @Override
    public CharSequence getPageTitle(int position) {
      int res = R.string.MENU_BIZCARD;

      if (position == 0) res = R.string.LABEL_BIZCARD_ACTIONS_CHAT;
      return ContactPagerFragment.this.getString(res).toUpperCase(Locale.getDefault());
    }

    /**
     * Each created fragment is stored in pages so getPage can return it later. Any position other
     * than 0 builds a contact card.
     */
    @Override
    public Fragment getItem(int position) {
      Bundle args = ContactPagerFragment.this.getArguments();

      if (position == 0) {
        pages[0] = ChatViewFragment.newInstance(args);
        return (Fragment) pages[0];
      }
      pages[1] = BizCardFragment.newInstance(args);
      return (Fragment) pages[1];
    }

    /* -2: pages are always recreated */
    @Override
    public int getItemPosition(Object object) {
      // Returning -2, the POSITION_NONE value, makes every notifyDataSetChanged discard existing
      // pages. The collapse in handleMessage depends on this.
      return -2;
    }

  }

  /**
   * Returns null when page 0 has not been created yet or holds something other than a chat view.
   */
  public ChatViewFragment getChatFragment() {
    ChatListCallbacks page = getPage(0);
    if (page instanceof ChatViewFragment) {
      return (ChatViewFragment)page;
    }

    return null;
  }

  @Override
  public boolean handleMessage(Message msg) {
    switch (msg.what) {
      // Posted by onUpgradedToConf below.
      case 29:
        /* drop back to the chat page only */
        pageCount = 1;
        // Clearing pages drops old page references before the adapter rebuilds with a single page.
        Arrays.fill(pages, null);
        pagerAdapter.notifyDataSetChanged();
        return true;
    }

    // Any other message code is left unhandled, and false is returned.
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle bundle = getArguments();

    ChatListManager cs;

    cs = BaseFragment.getChatListManager();

    if (cs != null && bundle != null) {
      // chat stays null when there is no chat list manager or no arguments.
      chat = cs.getChatFromBundle(bundle);
    }

    // With no chat the pager shows no pages. A one-to-one chat keeps pageCount as it is.
    if (chat == null) {
      /* something is wrong */
      pageCount = 0;
    } else {
      if (chat.isNWay()) {
        /* multi-user chat shows only the chat page */
        pageCount = 1;
      }
    }
  }

  @Override
  public void onStart() {
    int personPage = 1;

    super.onStart();

    // Choosing a page and registering the listener happen only when both pages exist, so n-way
    // chats and missing chats are never registered.
    if (pageCount > 1) {
      int destination;

      /* the arguments may ask for the contact card page */
      destination = getArguments() != null ? getArguments().getInt("com.ibm.android.sametime.TARGET", 54) : 54;
      if (destination == 55) {
        pager.setCurrentItem(personPage);
      }

      if (chat != null && chat.isOneToOne()) {
        /* switch to the contact card page unless the session supports offline messaging */
        Person person;

        person = chat.getPerson(0);
        // The card page is shown when the first participant is missing or can be called, and the
        // chat service is missing or lacks offline messaging. A participant who cannot be called
        // keeps the pager on the chat page.
        if (person == null || person.canCall()) {
          ChatService cs = BaseFragment.getChatService();
          if (cs == null || cs.supportsOfflineMessaging() == false) {
            pager.setCurrentItem(personPage);
          }
        }

        ChatListManager chatList = BaseFragment.getChatListManager();
        if (chatList != null) {
          // Registration happens only here, for one-to-one chats, while onStop removes the
          // listener in every case.
          chatList.addListener(this);
        }
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();

    ChatListManager cs = BaseFragment.getChatListManager();

    if (cs != null) {
      cs.removeListener(this);
    }
  }

  /**
   * The remaining listener callbacks are deliberately empty; only the conference upgrade affects
   * this pager.
   */
  @Override
  public void onParticipantClosed(ChatContentWrapper chat) {
  }

  @Override
  public void onRefresh() {
  }

  @Override
  public void onMessageAdded(ChatContentWrapper chat, String name) {
  }

  @Override
  public void onUserDeclined(ChatContentWrapper chat, String name) {
  }

  @Override
  public void onTranscriptSaved(ChatContentWrapper chat, String userid) {
  }

  @Override
  public void onUpgradedToConf(ChatContentWrapper chat, String rawMessage, String message, String recipientUserId) {
    // The chat page is matched by identity with the wrapper passed in. Message 29 then moves the
    // page change into handleMessage.
    ChatViewFragment fragment = getChatFragment();

    // Only a send from the chat on screen collapses the pager; sends in other chats are
    // ignored.
    if (fragment != null && fragment.getWrapper() == chat) {
      sendMessage(29);
    }
  }

  @Override
  public void onTypingChanged(ChatContentWrapper chat, String chatId, boolean isPrivate) {
  }

  @Override
  public void onConfTextReceived(ChatContentWrapper chat, String rawMessage, String encodedMessage, String html, long scheduledTime) {
  }

  @Override
  public void onHistoryPrevented(ChatContentWrapper chat, boolean scrollToFirstSelected) {
  }

  @Override
  public void onUserEntered(ChatContentWrapper chat, String rawMessage, String message, String recipientUserId) {
  }

  @Override
  public void onTextReceived(ChatContentWrapper chat, String rawMessage, String message, String html, long scheduledTime) {
  }

  @Override
  public void onUserLeft(ChatContentWrapper chat, String chatId, String content) {
  }

}
