/*
 * Shows the filled entries of the static PanedSametimeMain.mTabTypes array as a single-choice list
 * and forwards taps to the hosting activity. TabAdapter reads that array on every call rather than
 * copying it, so the list shows whatever the array holds when it is next drawn. The adapter lives
 * as long as the fragment, while onCreateView builds a new ListView each time the view is created,
 * and restoreSelection checks a row without going through onItemClick, so the activity is not
 * called back for it.
 */
package app.audiochat.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.ui.PanedSametimeMain;

/**
 * The tab bar of the tablet main screen: one row per filled slot of PanedSametimeMain.mTabTypes
 * (0 search, 1 chats, 2 contacts, 3 favorites, 4 voice, 5 video, 6 status). A tapped row is passed
 * to the activity as a TabSelectionListener while notifyListener is set.
 */
public class SametimeTabFragment extends Fragment implements AdapterView.OnItemClickListener {

    public interface TabSelectionListener {
        void onTabSelected(int tabIndex);
    }

    /**
     * Indexed by tab type, not by list position; TITLES and ICONS must keep the same order and
     * length, since getView looks up both with the same type value.
     */
    static final int[] TITLES = { R.string.CONTACTS_ADD_CONTACT, R.string.TAB_CHATS, R.string.TAB_CONTACTS,
            R.string.TAB_FAVORITE, R.string.VOICE_CHAT, R.string.VIDEO_CHAT, R.string.TAB_STATUS };
    static final int[] ICONS = { android.R.drawable.ic_search_category_default, R.drawable.ic_drawer_chats,
            R.drawable.ic_drawer_contacts, R.drawable.ic_drawer_favorites, R.drawable.ic_drawer_audio,
            R.drawable.ic_drawer_video, android.R.drawable.presence_online };

    /**
     * When false, a tap still checks the row but the activity is not told.
     */
    public boolean notifyListener = true;
    public ListView tabList;
    public final TabAdapter adapter = new TabAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tabList = new ListView(inflater.getContext());
        tabList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        tabList.setAdapter(adapter);
        tabList.setOnItemClickListener(this);
        return tabList;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (notifyListener && getActivity() instanceof TabSelectionListener) {
            ((TabSelectionListener) getActivity()).onTabSelected(position);
        }
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    /**
     * 0 until onCreateView has run, and also until the list has been laid out.
     */
    public int getTabBarHeight() {
        return tabList != null ? tabList.getHeight() : 0;
    }

    public void restoreSelection(int tabIndex) {
        if (tabList != null) {
            tabList.setItemChecked(tabIndex, true);
        }
    }

    public class TabAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            int count = 0;
            // Counts entries up to the first -1 or the end of the array, so entries after a -1 are
            // never shown: {1, 2, 3, -1, 5} gives 3.
            while (count < PanedSametimeMain.mTabTypes.length && PanedSametimeMain.mTabTypes[count] != -1) {
                count++;
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return PanedSametimeMain.mTabTypes[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_drawer_list_item, parent, false);
            }
            // type must lie in 0 to 6, the index range of TITLES and ICONS, or the lookups below
            // throw.
            int type = PanedSametimeMain.mTabTypes[position];
            ((TextView) view.findViewById(R.id.drawerText)).setText(TITLES[type]);
            ((ImageView) view.findViewById(R.id.drawerIcon)).setImageResource(ICONS[type]);
            // Hidden on every call, so a recycled row never keeps the count view visible.
            view.findViewById(R.id.drawerChatCount).setVisibility(View.GONE);
            return view;
        }
    }
}
