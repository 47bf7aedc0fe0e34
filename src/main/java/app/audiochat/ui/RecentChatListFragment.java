/*
 * Shows recent calls from the session's history store through a cursor adapter, with subclasses
 * supplying the query, layout, adapter and delete. onStart reloads the list, registers with the
 * store and contact list, and enables modal multi-select. onStop closes the cursor, unregisters
 * both and ends any action mode. Store changes reload the list only when their video flag matches
 * videoMode. Contact changes call onEvent(13), and handleMessage refreshes the adapter for code
 * 13.
 */
package app.audiochat.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.ibm.android.sametime.R;

import app.chat.CallHistoryStore;
import app.listeners.BuddyListManager;
import app.listeners.Person;
import app.listeners.GroupListener;
import app.session.SametimeSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class RecentChatListFragment extends BaseEventFragment
        implements CallHistoryStore.HistoryListener, GroupListener.PersonListener, AbsListView.MultiChoiceModeListener
{
    /**
     * False for voice lists. It picks which store notifications trigger a reload and which
     * call-result message code (10 video, 11 voice) is handled.
     */
    public boolean videoMode;
    /**
     * Holds boxed Long row ids checked during the current action mode; it is emptied when the mode
     * is destroyed.
     */
    public final List selectedIds = new ArrayList();
    public CursorAdapter chatAdapter;
    public ActionMode actionMode;    

    public abstract Cursor queryCalls(CallHistoryStore cs, int max);
    public abstract View createView(LayoutInflater inflater, ViewGroup container);
    public abstract CursorAdapter createAdapter(Context context, Cursor c);
    public abstract void deleteCall(CallHistoryStore cs, long id);

    public void closeCursor()
    {
        if (chatAdapter != null)
        {
            // The cursor is closed before the adapter is dropped, so after onStop chatAdapter
            // stays null until the next reloadList.
            chatAdapter.getCursor().close();
            chatAdapter = null;
        }
    }

    public CallHistoryStore getCallHistoryStore()
    {
        SametimeSession session = SametimeSession.getCurrent();

        return (session != null) ? session.getStore() : null;
    }

    public void reloadList()
    {
        CallHistoryStore callHistory = getCallHistoryStore();

        if (callHistory != null)
        {
            // Asks the subclass for at most 20 history rows.
            Cursor newCursor = queryCalls(callHistory, 20);

            if (newCursor != null)
            {
                // The old cursor is closed only once a replacement exists, so a failed or null
                // query leaves the current list on screen.
                closeCursor();
                chatAdapter = createAdapter(getActivity(), newCursor);
                setListAdapter(chatAdapter);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The subclass layout must have a LinearLayout root, or this cast throws
        // ClassCastException.
        LinearLayout view = (LinearLayout) createView(inflater, container);

        // When hosted in a PagerFragment, the layout's own title view is removed from the layout.
        if (getParentFragment() instanceof PagerFragment)
        {
            View titleView = view.findViewById(R.id.title);
            view.removeView(titleView);
        }

        return view;
    }

    @Override
    public void onPersonRemoved(Person person)
    {
        // Removal, change and additions of persons all map to event 13, which only redraws rows
        // and does not requery.
        onEvent(13);
    }

    @Override
    public void onPersonChanged(Person person)
    {
        onEvent(13);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Reloads on every start because onStop closes the cursor and drops the adapter.
        reloadList();

        CallHistoryStore callHistory = getCallHistoryStore();

        if (callHistory != null)
        {
            callHistory.addListener(this);
        }

        BuddyListManager contactList = getContactList();

        if (contactList != null)
        {
            contactList.addListener(this);
        }

        ListView listView = getListView();
        // Long-pressing a row starts a contextual action mode, and this fragment receives the mode
        // callbacks.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        closeCursor();

        CallHistoryStore callHistory = getCallHistoryStore();

        if (callHistory != null)
        {
            callHistory.removeListener(this);
        }

        BuddyListManager contactList = getContactList();

        if (contactList != null)
        {
            contactList.removeListener(this);
        }

        if (actionMode != null)
        {
            actionMode.finish(); //user navigated away with active context menu
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        if (item.getItemId() == com.ibm.android.sametime.R.id.recent_av_context_menu)
        {
            CallHistoryStore callHistory = getCallHistoryStore();

            if (callHistory != null)
            {
                // Each checked row is deleted one at a time, then the list is requeried once.
                for (Object obj : selectedIds) {
                    Long id = (Long)obj;
                    deleteCall(callHistory, id);
                }

                reloadList();
            }

            // The mode finishes even when no store is available, and onDestroyActionMode then
            // clears the selection.
            mode.finish();
            return true;
        }

        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(com.ibm.android.sametime.R.menu.recent_av_context_menu, menu);
        actionMode = mode;

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        selectedIds.clear();
        actionMode = null;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
    {
        if (checked)
        {
            // The long id is boxed to a Long, so remove(id) later matches by equality rather than
            // treating the id as a list index.
            selectedIds.add(id);
        }
        else if (selectedIds.contains(id))
        {
            selectedIds.remove(id);
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        // False tells the framework the menu was not changed.
        return false;
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // A video list handles message 10 and a voice list handles 11. msg.obj must be a Boolean
        // saying whether the call succeeded.
        if (msg.what == (videoMode ? 10 : 11))
        {
            Boolean success = (Boolean)msg.obj;
            showToast(success ? com.ibm.android.sametime.R.string.MSG_CALL_SUCCESS
                              : com.ibm.android.sametime.R.string.MSG_CALL_FAIL,
                      Toast.LENGTH_LONG);

            return true;
        }
        else if (msg.what == 13 && chatAdapter != null)
        {
            chatAdapter.notifyDataSetChanged();
            return true;
        }

        return false;
    }

    @Override
    public void onChanged(boolean video)
    {
        // For example, a voice list (videoMode false) ignores onChanged(true) and reloads only on
        // onChanged(false).
        if (videoMode == video)
        {
            reloadList();
        }
    }

    @Override
    public void onPersonAdded(Person person)
    {
        onEvent(13);
    }

    @Override
    public void onPersonsAdded(Set persons)
    {
        onEvent(13);
    }
}
