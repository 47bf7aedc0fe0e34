/*
 * Pages between active chats and, when a chat service exists and chat history is not disabled, a
 * second history page. onCreate fixes pageCount, and the nested adapter creates each page's
 * fragment on demand and stores it in pages.
 */
package app.audiochat.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.session.ChatService;
import app.session.SametimeSession;

import com.ibm.android.sametime.R;

import java.util.Locale;

public class ChatListFragment extends PagerFragment {
    public static ChatListFragment create() {
        return new ChatListFragment();
    }

    @Override
    public SectionPagerAdapter createAdapter() {
        return new ChatListPagerAdapter(getChildFragmentManager());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ChatService chatService = SametimeSession.getCurrent().getChatService();
        // The history page is dropped when there is no chat service or the history preference
        // disables it.
        pageCount = (chatService != null && !getSametimePreferences().isDisableChatHistory() 
                ? 2 : 1);
    }

    public class ChatListPagerAdapter extends SectionPagerAdapter {
        public ChatListPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int label = (position == 0 ? 
                      R.string.LABEL_CHATLIST_ACTIVE : 
                      R.string.LABEL_CHATLIST_HISTORY);
            return ChatListFragment.this.getString(label).toUpperCase(Locale.getDefault());
        }

        @Override
        public Fragment getItem(int position) {
            // first page lists active chats, any other page the history
            int page = (position == 0 ? 0 : 1);
            int type = (position == 0 ? 1 : 2);
            // Replaces any previous fragment stored for that page with the newly created one.
            ChatListFragment.this.pages[page] = ChatListFragment2.newInstanceForType(type);
            return (Fragment) ChatListFragment.this.pages[page];
        }
    }
}
