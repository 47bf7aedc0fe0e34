/*
 * Supplies the voice-call version of the recent call list: the base fragment calls these hooks to
 * inflate the layout, build the adapter, query up to its row limit of voice history and delete
 * voice rows by id. A tapped row either opens the dial pad for a telephony entry or shows the
 * contact's user fragment.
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

import app.prefs.RecentAudioChatAdapter;
import app.chat.CallHistoryStore;
import app.chat.MediaEntry;
import app.device.CallUtils;
import app.log.AppLogger;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.ui.SametimeMain;

public class AudioChatListFragment extends RecentChatListFragment
{
    public static AudioChatListFragment newInstance(Bundle data)
    {
        AudioChatListFragment f = new AudioChatListFragment();
        // A null bundle becomes an empty one, so getArguments on this instance is never null.
        f.setArguments(data != null ? data : new Bundle());

        return f;
    }

    @Override
    public RecentAudioChatAdapter createAdapter(Context context, Cursor c)
    {
        return new RecentAudioChatAdapter(context, c);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.recent_audio_chat_view, container, false);
    }

    @Override
    public Cursor queryCalls(CallHistoryStore callHistory, int max)
    {
        // A null result makes the base reloadList keep its current adapter and cursor instead of
        // replacing them.
        return (callHistory != null) ? callHistory.queryVoiceHistory(max) : null;
    }

    @Override
    public void deleteCall(CallHistoryStore callHistory, long id)
    {
        if (callHistory != null)
        {
            callHistory.deleteVoiceById(id);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        RecentAudioChatAdapter chatAdapter = (RecentAudioChatAdapter) this.chatAdapter;
        // The row at this position comes back as a MediaEntry; null means there is nothing to act
        // on, so the click only logs and returns.
        MediaEntry item = chatAdapter.getItem(position);

        if (item == null)
        {
            AppLogger.traceExit("Audio chat entry is null at position %d.", position);
            return;
        }

        FragmentActivity activity = getActivity();

        // For telephony entries the person id is parsed into a phone number, and the dial pad
        // opens only if parsing succeeds and the host is SametimeMain; otherwise the click is just
        // logged.
        if (item.isUnifiedTelephony())
        {
            String phoneNumber = CallUtils.extractPhoneNumber(item.getPersonId());

            if (phoneNumber != null && activity instanceof SametimeMain)
            {
                ((SametimeMain) activity).showDialPad(phoneNumber);
            }
            else
            {
                AppLogger.fine("Unable to make phone call. Number is null or SametimeMain is not active.");
            }
        }
        else if (activity instanceof SametimeMain)
        {
            ((SametimeMain) activity).showUserFragment(item.getContact(), this);
        }
    }
}
