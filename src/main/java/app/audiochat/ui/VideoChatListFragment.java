/*
 * Supplies the video-call version of the recent call list: it sets video mode and gives the base
 * fragment its layout, adapter, video history query and video delete. Tapping a row shows that
 * participant's contact in the user fragment when the host is SametimeMain.
 */
package app.audiochat.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import app.prefs.RecentVideoChatAdapter;
import app.chat.CallHistoryStore;
import app.chat.Participant;
import app.log.AppLogger;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.ui.SametimeMain;

public class VideoChatListFragment extends RecentChatListFragment
{
    public VideoChatListFragment()
    {
        // Setting video mode here makes the base class react to video store changes and to
        // call-result message 10.
        videoMode = true;
    }

    public static VideoChatListFragment newInstance(Bundle data)
    {
        VideoChatListFragment f = new VideoChatListFragment();
        // A null bundle becomes an empty one, so getArguments on this instance is never null.
        f.setArguments(data != null ? data : new Bundle());

        return f;
    }

    @Override
    public RecentVideoChatAdapter createAdapter(Context context, Cursor c)
    {
        return new RecentVideoChatAdapter(context, c);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.recentvideochatview, container, false);
    }

    @Override
    public Cursor queryCalls(CallHistoryStore callHistory, int max)
    {
        // A null result leaves the base fragment's existing list in place.
        return (callHistory != null) ? callHistory.queryVideoHistory(max) : null;
    }

    @Override
    public void deleteCall(CallHistoryStore callHistory, long id)
    {
        if (callHistory != null)
        {
            callHistory.deleteVideoById(id);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        RecentVideoChatAdapter chatAdapter = (RecentVideoChatAdapter) this.chatAdapter;
        // The row at this position comes back as a Participant; null means the click only logs and
        // returns.
        Participant item = chatAdapter.getItem(position);

        if (item == null)
        {
            AppLogger.traceExit("Video chat entry is null at position %d", position);
            return;
        }

        FragmentActivity activity = getActivity();

        // There is no telephony branch, so every valid row opens the contact's user fragment, and
        // nothing happens under any other host.
        if (activity instanceof SametimeMain)
        {
            ((SametimeMain) activity).showUserFragment(item.getContact(), this);
        }
    }
}
