/*
 * Tracks one session's open chats and the listeners that watch them, and turns server chat events
 * into wrapper updates, notifications and listener callbacks. Wrappers sit in chatWrappers under
 * wrapperLock and are found by chat id through findChat. New ones come from
 * createChatWrapperWithTranscript (1:1, keyed by person id) or createChatWrapperFor (group, keyed
 * by conference id), and either may open the chat through the session's service manager. Listeners
 * sit in listeners under chatLock, and every notify step loops over the copy that getListeners
 * returns. cleanup drops the listeners, wrappers, pending chat and session reference.
 */
package app.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.Time;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.STNotificationManager;
import com.ibm.android.sametime.SametimeApplication;
import com.ibm.android.sametime.ui.AbstractActivity;
import com.ibm.android.sametime.ui.NwayInvitation;
import com.ibm.android.sametime.ui.ReceivedAnnouncementView;
import com.ibm.android.sametime.ui.SametimeMain;
import com.ibm.android.sametime.util.ScreenMonitor;

import app.audiochat.ui.ChatViewFragment;
import app.device.AppUtils;
import app.device.HtmlUtils;
import app.device.PushNotifier;
import app.device.TranscriptManager;
import app.listeners.BuddyListManager;
import app.listeners.Person;
import app.listeners.SearchCache;
import app.log.AppLogger;
import app.session.ChatService;
import app.session.SametimePreferences;
import app.session.SametimeSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatListManager implements SharedPreferences.OnSharedPreferenceChangeListener, SearchCache.SearchCallback
{
    /**
     * Taken from session.getConversations() at construction; every Person lookup or creation by id
     * in this class goes through it, so a participant is always the registry's instance for that
     * id.
     */
    public final BuddyListManager contactRegistry;
    public final Context context;

    /**
     * Set to null by cleanup. Many methods test it before use, and those tested paths do nothing
     * or fall back (for example to a placeholder self) once it is null.
     */
    public SametimeSession session;
    /**
     * Raw list of HistoryListener objects, guarded by chatLock. addListener keeps out null and
     * duplicates, so each listener receives each callback at most once per notify pass.
     */
    public final List listeners;
    /**
     * Raw list of ChatContentWrapper objects, guarded by wrapperLock. It is sorted in place by the
     * wrappers' own ordering whenever getChats or sortChats runs, so the indexes used by getChatAt
     * follow the latest sort.
     */
    public final List chatWrappers;
    /**
     * A wrapper waiting to become a group chat. onUserEntered, onUpgradedToConf and
     * onUpgradedToConfNew take it, and set this field back to null, only when its n-way name
     * equals the conference or topic they receive.
     */
    public ChatContentWrapper pendingChat;
    /**
     * The last image browse item built for a type of 17 or higher. It is never added to
     * chatWrappers, so findChat and getChats never return it.
     */
    public ImageBrowseItem conferenceChat;
    /**
     * Guards only the listeners list; it is never held while a listener runs.
     */
    public final Object chatLock;
    /**
     * Guards only chatWrappers. Because Java monitors are reentrant, getChats can call sortChats
     * while it already holds this lock.
     */
    public final Object wrapperLock;

    /**
     * Receives single-image history entries through enqueue and image payloads through addImage
     * (onImageReceived). It is built with this manager and the session and started at once in the
     * constructor.
     */
    public final ImageLoader imageLoader;

    public ChatListManager(SametimeSession session)
    {
        super();
        this.session = session;
        // Both the registry and the context come from the session passed in, so the session must
        // be fully set up before this constructor runs.
        contactRegistry = session.getConversations();
        context = session.getContext();
        chatLock = new Object();
        listeners = new ArrayList();
        wrapperLock = new Object();
        chatWrappers = new ArrayList();

        // From here on onSharedPreferenceChanged fires for settings changes; cleanup unregisters
        // it again.
        session.getSettings().registerListener(this);
        imageLoader = new ImageLoader(this, session);
        imageLoader.start();
    }

    public void cleanup()
    {
        // Any exception is logged at fine level and swallowed. Because every step shares one try
        // block, an exception from unregisterListener also skips the clearing of both lists and of
        // the fields.
        try
        {
            if (session != null)
            {
                session.getSettings().unregisterListener(this);
            }
            synchronized (chatLock)
            {
                listeners.clear();
            }
            synchronized (wrapperLock)
            {
                chatWrappers.clear();
            }

            // Clearing session turns the null-checked paths (loadLatestHistory, the notification
            // methods, self lookups) into no-ops or fallbacks for later calls.
            pendingChat = null;
            session = null;
        }
        catch (final Exception e)
        {
            AppLogger.fine(e, "in cleanup");
        }
    }

    public void removeListener(final HistoryListener listener)
    {
        // Removing a listener that was never added changes nothing.
        synchronized (chatLock)
        {
            listeners.remove(listener);
        }
    }

    public ImageBrowseItem getConferenceChat()
    {
        return conferenceChat;
    }

    public final List getListeners()
    {
        // The copy is made under chatLock, so notify loops run without the lock. A callback may
        // then add or remove listeners without disturbing the loop that called it; such changes
        // take effect from the next notify.
        synchronized (chatLock)
        {
            return new ArrayList(listeners);
        }
    }

    public int getUnreadCount()
    {
        // Sums each wrapper's unread count while holding wrapperLock. Example: three chats with 2,
        // 0 and 5 unread give 7; no chats give 0.
        synchronized (wrapperLock)
        {
            int count = 0;

            for (final ChatContentWrapper contents : (List<ChatContentWrapper>) chatWrappers)
            {
                count += contents.getUnreadCount();
            }
            return count;
        }
    }

    public boolean hasChats()
    {
        synchronized (wrapperLock)
        {
            return !chatWrappers.isEmpty();
        }
    }

    public void setPendingChat(final ChatContentWrapper wrapper)
    {
        // Set without a lock. Nothing else is done here; the wrapper is only picked up later by a
        // join or upgrade event whose group name matches its n-way name.
        pendingChat = wrapper;
    }

    /**
     * Only ItemCallback listeners are told, through onChatChanged.
     */
    public void notifyChatChanged(final ChatContentWrapper wrapper)
    {
        // Every entry is cast to HistoryListener before the ItemCallback test, so only listeners
        // of that sub-type see onChatChanged.
        final List listeners = getListeners();

        for (final Object listener : listeners)
        {
            final HistoryListener l = (HistoryListener) listener;
            if (l instanceof HistoryListener.ItemCallback)
            {
                final HistoryListener.ItemCallback callback = (HistoryListener.ItemCallback) l;
                callback.onChatChanged(wrapper);
            }
        }
    }

    /**
     * Only participant 0 of each chat is checked. A chat marked closed by onParticipantClosed is
     * reopened once its person is online. An offline 1:1 chat with notify enabled is opened in the
     * other mode, but only when the event handler is set and the session is connected. Each
     * branch clears its flag, so a chat is reopened at most once per flag change.
     */
    public void reopenClosedChats()
    {
        if (session != null)
        {
            // getChats returns a snapshot, so chats added or removed by the openChat calls below
            // do not change this loop. It also re-sorts the live list as a side effect.
            final ChatContentWrapper[] chatContents = getChats();
            for (final ChatContentWrapper contents : chatContents)
            {
                final Person person = contents.getPerson(0);
                if (person != null)
                {
                    final ChatCommandHandler serviceManager = session.getServiceManager();
                    // A chat that is both marked closed and offline fails this test and goes on to
                    // the offline test below.
                    if (contents.isParticipantClosed() && person.isOnline())
                    {
                        AppLogger.fine("opening chat since participant closed it");
                        serviceManager.openChat(person.getId(), false);
                        contents.setParticipantClosed(false);
                    }
                    else if (person.isOffline()
                            && contents.isNotifyEnabled()
                            && serviceManager.isListenerReady()
                            && contents.isOneToOne()
                            && session.isConnected())
                    {
                        // The second argument is true only on this offline path; the online reopen
                        // above passes false.
                        serviceManager.openChat(person.getId(), true);
                        contents.setNotifyEnabled(false);
                    }
                }
            }
        }
    }

    public void refreshContacts(final ChatContentWrapper contentWrapper)
    {
        // A null wrapper is ignored. Entries the registry does not know keep their old Person
        // object.
        if (contentWrapper != null)
        {
            Person person;

            // A 1:1 chat's id doubles as its partner's contact id, so the registry's current
            // object is placed at participant 0.
            if (contentWrapper.isOneToOne())
            {
                person = contactRegistry.getContact(contentWrapper.getChatId());
                if (person != null)
                {
                    contentWrapper.setPerson(0, person);
                }
            }
            else
            {
                // Each participant keeps its index i: the registry's object for the same id
                // replaces it at that index, so positions used for message attribution stay valid.
                final List participants = contentWrapper.getParticipants(true);
                for (int i = 0; i < participants.size(); i++)
                {
                    person = (Person) participants.get(i);
                    person = contactRegistry.getContact(person.getId());

                    if (person != null)
                    {
                        contentWrapper.setPerson(i, person);
                    }
                }
            }
        }
    }

    public void sortChats()
    {
        // Relies on the wrappers' own compareTo, because the raw list is sorted by natural order.
        synchronized (wrapperLock)
        {
            Collections.sort(chatWrappers);
        }
    }

    public void notifyRefresh()
    {
        // Only ItemCallback listeners get onTranscriptsChanged; the others are skipped.
        final List listeners = getListeners();

        for (final Object listener : listeners)
        {
            final HistoryListener l = (HistoryListener) listener;
            if (l instanceof HistoryListener.ItemCallback)
            {
                final HistoryListener.ItemCallback callback = (HistoryListener.ItemCallback) l;
                callback.onTranscriptsChanged();
            }
        }
    }

    public void notifyMessageAdded(final ChatContentWrapper wrapper, final String message)
    {
        // Unlike notifyChatChanged and notifyRefresh, every listener is called here. In this class
        // the second argument is a user or chat id: the sender id from history and announcements,
        // the chat id from loadLocalHistory.
        final List listeners = getListeners();

        for (final Object listener : listeners)
        {
            final HistoryListener l = (HistoryListener) listener;
            l.onMessageAdded(wrapper, message);
        }
    }

    public void notifyTranscriptSaved(final ChatContentWrapper wrapper, final String message)
    {
        // Every listener is called; markTranscriptSaved passes the chat id as the second argument.
        final List listeners = getListeners();

        for (final Object listener : listeners)
        {
            final HistoryListener l = (HistoryListener) listener;
            l.onTranscriptSaved(wrapper, message);
        }
    }

    public void loadHistoryIfRecent(final ChatContentWrapper wrapper)
    {
        if (wrapper != null)
        {
            // Nothing happens unless messaging is enabled and the wrapper has a latest chat item.
            final ChatService chatService = session.getChatService();
            if (chatService.isMessagingEnabled())
            {
                final HistoryItem chats = wrapper.getLatestChat();
                if (chats != null)
                {
                    final Time itemTime = chats.getTime();
                    // with wifi on, the one-week window applies; otherwise the three-day window
                    final SametimeApplication app = (SametimeApplication) context.getApplicationContext();
                    final Activity act = app.getCurrentActivity();

                    // The one-week window needs a current activity, wifi on and a time; otherwise
                    // the three-day window applies. A null time is never recent. Example: with
                    // wifi on, a five-day-old last message counts as recent and history is loaded;
                    // with wifi off it is too old and only a log line is written.
                    final boolean isRecent = ((act != null) && AppUtils.isWifiOn(act) && (itemTime != null))
                            ? AppUtils.isWithinOneWeek(itemTime)
                            : (itemTime != null) && AppUtils.isWithinThreeDays(itemTime);

                    if (isRecent)
                    {
                        // Either the newest history is asked for without timestamps, or a forward
                        // request follows from the saved timestamp.
                        if (wrapper.shouldShowLastChat())
                        {
                            loadLatestHistory(wrapper);
                        }
                        else
                        {
                            // This runs before loadForwardHistory, which sends its request only if
                            // getSubject is non-empty at that point.
                            wrapper.saveHistoryTimestamp();
                            loadForwardHistory(wrapper);
                        }
                    }
                    else
                    {
                        AppLogger.fine("ChatlistMgr not loading history since latest message is too old");
                    }
                } //latestChat is not null
                else
                {
                    AppLogger.fine("ChatlistMgr not requesting history since latest message is null");
                }
            } //end of if messageEnabled
        }
    }

    // requests history without any timestamp
    public void loadLatestHistory(final ChatContentWrapper wrapper)
    {
        if (session != null)
        {
            // A missing chat service, messaging turned off, or a NoSuchFieldException from the
            // history request only logs or does nothing. The request passes the chat id and the
            // n-way flag with all three other arguments null.
            final ChatService chatService = session.getChatService();
            if (chatService != null && chatService.isMessagingEnabled())
            {
                try
                {
                    AppLogger.fine("loadLatestHistory");
                    HistoryManager.getInstance().requestHistory(wrapper.getChatId(), null, null, null, wrapper.isNWay());
                }
                catch (NoSuchFieldException ex)
                {
                    AppLogger.fine("loadLatestHistory %s", ex);
                }
            }
        }
        else
        {
            AppLogger.fine("ChatListMgr.loadLatestHistory null session");
        }
    }

    // requests history after the forward timestamp
    public final void loadForwardHistory(final ChatContentWrapper wrapper)
    {
        if (session != null)
        {
            final ChatService chatService = session.getChatService();
            if (chatService != null && chatService.isMessagingEnabled())
            {
                try
                {
                    AppLogger.fine("loadHistoryForward forward timestamp %s", wrapper.getSubject());
                    // With an empty subject no request is sent, and nothing beyond the debug line
                    // above is logged.
                    if (!TextUtils.isEmpty(wrapper.getSubject()))
                    {
                        HistoryManager.getInstance().requestHistory(wrapper.getChatId(), wrapper.getSubject(), null, null, wrapper.isNWay());
                    }
                }
                catch (NoSuchFieldException ex)
                {
                    AppLogger.fine("loadHistoryForward %s", ex);
                }
            }
        }
        else
        {
            AppLogger.fine("ChatListMgr.loadHistoryForward null session");
        }
    }

    // requests history before the backward timestamp, or the latest history if there is none
    public void loadBackwardHistory(final ChatContentWrapper wrapper)
    {
        if (session != null)
        {
            final ChatService chatService = session.getChatService();
            if (chatService != null && chatService.isMessagingEnabled())
            {
                try
                {
                    AppLogger.fine("loadHistoryBackward backward timestamp %s", wrapper.getName());
                    // The wrapper's name is sent as the third argument. onChatHistoryReceived
                    // stores each batch's history timestamp there, so the next backward request
                    // continues from the last batch received.
                    if (!TextUtils.isEmpty(wrapper.getName()))
                    {
                        HistoryManager.getInstance().requestHistory(wrapper.getChatId(), null, wrapper.getName(), null, wrapper.isNWay());
                    }
                    else
                    {
                        // This fallback sends the same request as loadLatestHistory.
                        HistoryManager.getInstance().requestHistory(wrapper.getChatId(), null, null, null, wrapper.isNWay());
                    }
                }
                catch (NoSuchFieldException ex)
                {
                    AppLogger.fine("loadHistoryBackward %s", ex);
                }
            }
        }
        else
        {
            AppLogger.fine("ChatListMgr.loadHistoryBackward null session");
        }
    }

    public void notifyStarted()
    {
        // Calls onRefresh on every listener, not just ItemCallback ones.
        final List listeners = getListeners();
        final Iterator iterator = listeners.iterator();

        while (iterator.hasNext())
        {
            final HistoryListener listener = (HistoryListener) iterator.next();
            listener.onRefresh();
        }
    }

    public void notifyChatUpdated(final ChatContentWrapper wrapper)
    {
        final List listeners = getListeners();

        for (final Object listener : listeners)
        {
            final HistoryListener l = (HistoryListener) listener;
            if (l instanceof HistoryListener.ItemCallback)
            {
                final HistoryListener.ItemCallback callback = (HistoryListener.ItemCallback) l;
                callback.onChatUpdated(wrapper);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
    {
        // With messaging enabled, the method returns before touching any wrapper, so neither key
        // reloads or clears history. Keys other than the two tested below are ignored in all
        // cases.
        final ChatService chatService = session.getChatService();
        if (chatService != null && chatService.isMessagingEnabled())
        {
            AppLogger.fine("ChatListMgr.onSharedPreferenceChanged do not reload or delete history for sametime 10");
            return;
        }

        // The snapshot is taken before the key test, so both branches work on the same set of
        // chats.
        final ChatContentWrapper[] chatContents = getChats();
        if (key.equals("enableTranscripts"))
        {
            // An absent value counts as enabled.
            final boolean res = sharedPreferences.getBoolean(key, true);

            for (final ChatContentWrapper contents : chatContents)
            {
                if (!res)
                {
                    // Turning transcripts off replaces each chat's content with the parse of an
                    // empty block. Then every listener, fetched again for each chat, is told that
                    // history is prevented.
                    contents.parseChatBlock("");

                    final List listeners = getListeners();
                    for (final Object listener : listeners)
                    {
                        final HistoryListener l = (HistoryListener) listener;
                        l.onHistoryPrevented(contents, true);
                    }
                }
                else
                {
                    // Marking history as not loaded before reloading lets code that waits on
                    // isHistoryLoaded (such as onTextReceived) wait for the reload to finish.
                    contents.setHistoryLoaded(false);
                    TranscriptManager.reloadTranscript(contents);
                }
            }
        }
        else if (key.equals("deleteTranscripts"))
        {
            for (final ChatContentWrapper contents : chatContents)
            {
                contents.setHistoryLoaded(false);
                TranscriptManager.reloadTranscript(contents);
            }
            // A non-null service here means the early return above was not taken, so at that test
            // isMessagingEnabled was false.
            if (chatService != null)
            {
                TranscriptManager.cleanExpiredHistory(context, chatService.isMessagingEnabled());
            }
        }
    }

    public void addListener(final HistoryListener listener)
    {
        synchronized (chatLock)
        {
            // Null and listeners already present are ignored, so adding twice does not produce
            // double callbacks.
            if ((listener != null) && !listeners.contains(listener))
            {
                listeners.add(listener);
            }
        }
    }

    public ChatContentWrapper[] getChats()
    {
        synchronized (wrapperLock)
        {
            // The array is filled before sortChats runs, so it holds the order from before this
            // sort; the sort only changes the live list seen by later calls.
            final ChatContentWrapper[] result = new ChatContentWrapper[chatWrappers.size()];
            chatWrappers.toArray(result);
            sortChats();
            return result;
        }
    }

    public boolean isChatVisible(final ChatContentWrapper wrapper)
    {
        boolean result = false;

        // The result is true only when the current activity is the main activity class and it
        // shows a detail fragment for this chat id. No current activity, or any other activity,
        // gives false.
        final SametimeApplication app = (SametimeApplication) context.getApplicationContext();
        final Activity act = app.getCurrentActivity();

        if (act instanceof SametimeMain)
        {
            final SametimeMain main = (SametimeMain) act;
            if (main.hasDetailFragment(wrapper.getChatId()))
            {
                result = true;
            }
        }

        return result;
    }

    public final boolean isChatActivityVisible()
    {
        boolean result = false;

        // True only when the main activity is current and shows the chat list fragment.
        final SametimeApplication app = (SametimeApplication) context.getApplicationContext();
        final Activity act = app.getCurrentActivity();

        if (act instanceof SametimeMain)
        {
            final SametimeMain main = (SametimeMain) act;
            if (main.hasChatListFragment())
            {
                result = true;
            }
        }

        return result;
    }

    public final void refreshMainView()
    {
        // Does nothing when no main activity instance exists.
        final SametimeMain main = SametimeMain.getInstance();
        if (main != null)
        {
            main.requestRefresh();
        }
    }

    public ChatContentWrapper getChatFromBundle(final Bundle extras)
    {
        ChatContentWrapper result;

        if (extras != null)
        {
            // The lookup runs in a fixed order: the conference id extra, then the person id extra
            // used as a chat id, then a new type 2 wrapper for a known contact. A missing
            // conference extra gives findChat(null), which returns null, so the person id is tried
            // next.
            result = findChat(extras.getString("com.ibm.android.sametime.CONFERENCE_ID"));

            if (result == null)
            {
                final String personId = extras.getString("com.ibm.android.sametime.PERSON_ID");

                if (personId != null)
                {
                    result = findChat(personId);

                    if (result == null)
                    {
                        // Only a contact already in the registry gets a new chat; an unknown id
                        // leaves the result null and the failure is logged below.
                        Person person = contactRegistry.getContact(personId);
                        if (person != null)
                        {
                            // Type 2 is the type for which createChatWrapperWithTranscript opens
                            // the conversation on the server.
                            result = createChatWrapper(person, 2, System.currentTimeMillis());
                        }
                    }
                }
            }
        }
        else
        {
            result = null;
        }

        if (result == null)
        {
            AppLogger.fine("could not create chat wrapper %s", extras);
        }

        return result;
    }

    public ChatContentWrapper findChat(final String conferenceId)
    {
        // A null id returns null at once, without taking the lock or logging.
        if (conferenceId != null)
        {
            synchronized (wrapperLock)
            {
                for (final ChatContentWrapper wrapper : (List<ChatContentWrapper>) chatWrappers)
                {
                    // Linear scan by exact, case-sensitive id; the first match wins.
                    if (wrapper.getChatId().equals(conferenceId))
                    {
                        return wrapper;
                    }
                }
            }
            AppLogger.fine("could not find chat wrapper %s", conferenceId);
        }
        return null;
    }

    public ChatContentWrapper getChatAt(final int position)
    {
        final ChatContentWrapper result;

        synchronized (wrapperLock)
        {
            // A position at or past the current size gives null rather than an exception.
            if (position < chatWrappers.size())
            {
                result = (ChatContentWrapper) chatWrappers.get(position);
            }
            else
            {
                result = null;
            }
        }
        return result;
    }

    public ChatContentWrapper createChat(final Person person)
    {
        // Type 1 builds and registers a wrapper without opening the conversation on the server.
        return createChatWrapper(person, 1, System.currentTimeMillis());
    }

    public final String buildChatNotificationText(final Person p, final String text)
    {
        // The sender's display name is bidi-formatted and the message is rendered from HTML before
        // both go into the localized template; the text is read aloud by the chat speech paths.
        final CharSequence title = SametimeApplication.getBidiTextHelper().formatCurrent(p.getName2());
        return getLocalizedString(R.string.MSG_CHAT_NOTIFICATION, title, HtmlUtils.fromHtml(text));
    }

    public ChatContentWrapper createChatWrapper(final Person person, final int type, final long timestamp)
    {
        // The transcript name is the date stamp at the moment of the call.
        return createChatWrapperWithTranscript(person, type, timestamp, AppUtils.getDateStamp());
    }

    public ChatContentWrapper createChatWrapperWithTranscript(final Person person, final int type, final long timestamp, final String transcriptName)
    {
        ChatContentWrapper result = null;
        boolean openChat = true;

        // With no session, a placeholder person stands in as self.
        final Person self = this.session != null ? session.getState() : Person.createPlaceholder();

        // types from 17 on are image browse chats, which are not kept in the chat list
        if (type >= 17)
        {
            final ImageBrowseItem item = new ImageBrowseItem(context, self, type);
            result = item;
            result.beginOneToOne(person, timestamp);
            conferenceChat = item;
        }
        else
        {
            // An existing wrapper for the person id is returned unchanged: no server open and no
            // transcript reload.
            result = findChat(person.getId());
            if (result == null)
            {
                final ChatService service = this.session.getChatService();

                // Unless the service state is 2, the person is taken out of the session and
                // added to the watch list before the wrapper is built.
                if ((service != null) && (service.getServiceState() != 2))
                {
                    person.removeFromSession();
                    person.addToWatchList();
                }

                // The wrapper is registered under wrapperLock before any server open below, so
                // findChat already returns it by the time openChat is called.
                result = new ChatContentWrapper(context, self);
                result.beginOneToOne(person, timestamp);
                synchronized (wrapperLock)
                {
                    chatWrappers.add(result);
                }

                // Only type 2 (the type getChatFromBundle uses) opens the conversation on the
                // server. setParticipantClosed(false) and setNotifyEnabled(false) clear the flags
                // reopenClosedChats checks, so neither open is repeated there.
                if ((session != null) && (type == 2))
                {
                    final ChatCommandHandler serviceManager = session.getServiceManager();

                    if (person.isOnline())
                    {
                        serviceManager.openChat(person.getId(), false);
                        result.setParticipantClosed(false);
                    }
                    else if (person.isOffline() && serviceManager.isListenerReady() && session.isConnected())
                    {
                        serviceManager.openChat(person.getId(), true);
                        result.setNotifyEnabled(false);
                    }
                }
            }
            else
            {
                // Only the reused-wrapper case clears the flag; new 1:1 wrappers and every image
                // browse item get a transcript reload.
                openChat = false;
            }
        }

        // Each image browse item reaches this branch too, because the image path never sets
        // openChat to false.
        if (openChat)
        {
            AppLogger.fine("HistoryAPI first time creating wrapper, loading transcript");
            TranscriptManager.reloadTranscript(session, result, transcriptName);
        }
        else
        {
            AppLogger.fine("HistoryAPI used existing wrapper, not loading transcript");
        }

        return result;
    }


    public final ChatContentWrapper createChatWrapperFor(final Person person, final String conferenceId, final long timestamp)
    {
        final Person self = this.session != null ? session.getState() : Person.createPlaceholder();
        // Keyed by conference id; an existing wrapper is returned as is, without opening anything
        // and without loading a transcript.
        ChatContentWrapper result = findChat(conferenceId);

        if (result == null)
        {
            ChatService service = this.session.getChatService();

            // Same session and watch-list step as for 1:1 chats: skipped when the service is
            // missing or its state is 2.
            if ((service != null) && (service.getServiceState() != 2))
            {
                person.removeFromSession();
                person.addToWatchList();
            }
            result = new ChatContentWrapper(context, self);
            result.beginNWay(conferenceId, person, timestamp);
            synchronized (wrapperLock)
            {
                chatWrappers.add(result);
            }
            // Unlike 1:1 chats, a new group wrapper always opens the conference on the server,
            // whatever its type. The closed flag is then cleared so reopenClosedChats does not
            // reopen it.
            session.getServiceManager().openChat(conferenceId, false);
            result.setParticipantClosed(false);
        }
        return result;
    }

    public void onChatClosed(final ChatContentWrapper wrapper)
    {
        // The main activity, if any, gets event 27 with the chat id under the person id key before
        // the wrapper leaves the list.
        final AbstractActivity activity = SametimeMain.getInstance();
        if (activity != null)
        {
            final Bundle bundle = new Bundle();
            bundle.putString("com.ibm.android.sametime.PERSON_ID", wrapper.getChatId());
            activity.dispatchEvent(27, 0, 0, bundle);
        }
        // Removing a wrapper that is not in the list changes nothing.
        synchronized (wrapperLock)
        {
            chatWrappers.remove(wrapper);
        }
        AppLogger.fine("chatClosed called");
    }

    public void onAnnouncementReceived(final String senderId, final String senderName, final String message, final int urgent)
    {
        AppLogger.fine("announcementReceived %s: %s", senderId, message);
        // An empty announcement is dropped before any UI work.
        if (message.length() == 0)
        {
            return;
        }
        final Intent intent = ReceivedAnnouncementView.createIntent(context, senderId, senderName, message, urgent != 0);
        final String topActivity = AppUtils.getTopActivityClassName(context);
        // The announcement view opens directly only when the app is in front, the top activity is
        // known and is not the announcement view itself, and no chat dialog is open. Otherwise the
        // announcement is queued and a notification is posted.
        if (AppUtils.isSametimeTop(context) && topActivity != null
                && !topActivity.equals(ReceivedAnnouncementView.class.getName()) && ChatViewFragment.getChatDialog() == null)
        {
            AppLogger.fine("Sametime is in foreground and no announcement is currently shown, pop up announcement directly.");
            context.startActivity(intent);
        }
        else
        {
            AppLogger.fine("Sametime is in background or an announcement is currently shown, save data and show notification.");
            // The third argument is a case-insensitive comparison of the sender id with a fixed
            // string. Tapping the notification opens the main class, not the announcement view.
            PushNotifier.addNotice(11, intent, "uid=Administrator".equalsIgnoreCase(senderId));
            final Intent mainIntent = new Intent(context, SametimeMain.getMainClass());
            STNotificationManager.getInstance()
                    .showSimpleNotification(4,
                            getLocalizedString(R.string.MSG_ANNOUNCEMENT_NOTIFICATION, SametimeApplication.getBidiTextHelper().formatCurrent(message)),
                            mainIntent, STNotificationManager.channelAnnouncement);
        }
    }

    public void onChatHistoryPrevented(final String userId, final String userName, final boolean prevent, final long timestamp)
    {
        // A type 1 wrapper is created when needed, so history-prevent events never open a
        // conversation on the server.
        final Person person = contactRegistry.getOrCreateContact(userId, userName, true);
        ChatContentWrapper wrapper = findChat(person.getId());
        if (wrapper == null)
        {
            wrapper = createChatWrapper(person, 1, timestamp);
        }
        wrapper.setParticipantClosed(false);
        // Acts only when the saving state actually changes. Example: saving on and prevent true
        // gives the notice line, saving set to off and listeners told; saving on and prevent false
        // does nothing.
        if (wrapper.isSavingEnabled() == prevent)
        {
            wrapper.addChatForType(getLocalizedString(R.string.MSG_PRVNT_CHAT_HISTORY, wrapper.getParticipantLabel(0)), -3);
            wrapper.setSavingEnabled(!prevent);

            final List listeners = getListeners();
            for (final Object listener : listeners)
            {
                ((HistoryListener) listener).onHistoryPrevented(wrapper, prevent);
            }
        }
    }

    public void onChatHistoryReceived(final String historyType, final String userId, final String userName, final JSONArray messages,
                                      final long timestamp, final String historyTimestamp) throws JSONException
    {
        final long time = System.currentTimeMillis();
        // The start time is kept only to log how long the batch took.
        final Person person = contactRegistry.getOrCreateContact(userId, userName, true);
        ChatContentWrapper wrapper = findChat(person.getId());
        if (wrapper == null)
        {
            wrapper = createChatWrapper(person, 1, timestamp);
        }
        wrapper.setParticipantClosed(false);
        // The batch's history timestamp becomes the wrapper's name, which loadBackwardHistory
        // sends as the backward timestamp.
        wrapper.setName(historyTimestamp);
        final String selfId = wrapper.getSelfPerson().getId();
        boolean added = false;
        int addedCount = 0;
        // Missing fields take defaults: an empty partner id, the method's timestamp, and 0 for the
        // sequence number.
        for (int i = 0; i < messages.length(); i++)
        {
            final JSONObject item = messages.getJSONObject(i);
            final JSONArray images = item.optJSONArray("image");
            final String text = item.optString("text", null);
            final String partnerId = item.optString("partneruniqueid");
            final long messageTime = item.optLong("timestamp", timestamp);
            final long sequenceNum = item.optLong("PersitentSequenceNumber");
            Person participant;
            // In group history, each sender other than self is registered and selected, so
            // indexOfParticipant can place the message.
            if (historyType.equalsIgnoreCase("nwayChatHistory") && !TextUtils.isEmpty(partnerId) && !partnerId.equals(selfId))
            {
                participant = contactRegistry.getOrCreateContact(partnerId, partnerId, true);
                if (!wrapper.isParticipantSelected(participant))
                {
                    wrapper.selectParticipant(participant);
                }
            }
            else
            {
                participant = null;
            }
            String content;
            if (images != null)
            {
                // Any image count other than one (including an empty array) keeps only the merged
                // text. A single image goes to the image loader with empty content, so the add
                // step below skips it here.
                if (images.length() != 1)
                {
                    content = mergeMultiTextWithoutImage(item);
                }
                else
                {
                    // a single image is fetched by the image loader
                    if (session.getChatService() != null)
                    {
                        imageLoader.enqueue(item, userId);
                        AppLogger.fine("receive images");
                    }
                    content = "";
                }
            }
            else if (HtmlUtils.hasNonWhitespace(text))
            {
                content = HtmlUtils.replaceImages(text, null);
            }
            else
            {
                content = "";
            }
            // -1 marks own messages, 0 the partner of a 1:1 chat
            final int position = !partnerId.equals(selfId)
                    ? (historyType.equalsIgnoreCase("nwayChatHistory") && participant != null ? wrapper.indexOfParticipant(participant) : 0)
                    : -1;
            // Only items with a partner id and visible content are added. Position is -1 for own
            // messages, 0 for a 1:1 partner, or the sender's participant index in group history (0
            // if the sender could not be resolved).
            if (!TextUtils.isEmpty(partnerId) && HtmlUtils.hasNonWhitespace(content))
            {
                added = wrapper.addNewChat(content, position, messageTime, sequenceNum, false);
            }
            if (added)
            {
                addedCount++;
            }
        }
        // Listeners and the main view are notified once per batch, and only if at least one
        // message was added.
        if (addedCount > 0)
        {
            if (!isChatVisible(wrapper))
            {
                refreshMainView();
            }
            notifyMessageAdded(wrapper, userId);
        }
        AppLogger.fine("chatHistoryReceived took %d ms", Long.valueOf(System.currentTimeMillis() - time));
    }

    // cuts the text at each image marker and drops what follows a '$' in the collected part
    public final String mergeMultiTextWithoutImage(final JSONObject item)
    {
        // If the text is missing, the JSONException is logged and the result is empty. The loop
        // assumes the image array is non-null, which onChatHistoryReceived ensures before calling.
        String merged = "";
        String rest = "";
        try
        {
            final JSONArray images = item.optJSONArray("image");
            rest = item.getString("text");
            final int last = images.length() - 1;
            for (int i = 0; i <= last; i++)
            {
                // Empty image entries are skipped and use up no marker. For each non-empty one,
                // everything up to and including the next '}' moves from rest to merged.
                if (images.getString(i).length() > 0)
                {
                    // With no '}' left, end is 0, so nothing moves and rest stays whole.
                    final int end = rest.indexOf("}") + 1;
                    merged = merged + rest.substring(0, end);
                    if (!TextUtils.isEmpty(merged) && merged.contains("$"))
                    {
                        // Example: text "hi ${img}tail" with one image gives end 9 and merged "hi
                        // ${img}", which becomes "hi  ?? ". The final result is "hi  ?? tail".
                        merged = merged.substring(0, merged.indexOf("$")) + " ?? ";
                    }
                    rest = rest.substring(end);
                }
            }
        }
        catch (final JSONException e)
        {
            AppLogger.fine(e, "ChatlistMgr.mergeMultiTextWithoutImage()");
        }
        // The text after the last consumed marker is appended unchanged.
        return merged + rest;
    }

    /**
     * Shows the chat whose transcript was just read from the device.
     */
    public void loadLocalHistory(final ChatContentWrapper wrapper)
    {
        // The chat id travels as the message argument, and every listener's onMessageAdded is
        // called.
        notifyMessageAdded(wrapper, wrapper.getChatId());
    }

    /**
     * Tells the listeners that a transcript of this chat was written.
     */
    public void markTranscriptSaved(final ChatContentWrapper wrapper)
    {
        // Every listener's onTranscriptSaved gets the chat id.
        notifyTranscriptSaved(wrapper, wrapper.getChatId());
    }

    /**
     * Keeps an announcement the user answers as the first line of the chat with its sender.
     */
    public void addAnnouncement(final String senderId, final String senderName, final String message, final long timestamp)
    {
        // The contact is looked up or created with no display name.
        final Person person = contactRegistry.getOrCreateContact(senderId, null, true);
        ChatContentWrapper wrapper = findChat(person.getId());
        if (wrapper == null)
        {
            // Type 2, so a newly created wrapper also opens the conversation on the server.
            wrapper = createChatWrapper(person, 2, timestamp);
        }
        // The line goes in at position 0 with the sender's name in front. Example: sender "A" and
        // message "hi" give "A: hi".
        wrapper.addChatAt(senderName + ": " + message, 0, timestamp);
        notifyMessageAdded(wrapper, senderId);
    }

    public void onImageReceived(final String id, final JSONObject data)
    {
        // Image data is passed to the loader under the given id; matching it to the queued history
        // item is left to the loader.
        imageLoader.addImage(id, data);
    }

    public void onTextReceived(final String userId, final String userName, final String text, final long timestamp)
    {
        // Position 0 attributes the text to the 1:1 partner.
        onTextReceived(userId, userName, text, timestamp, 0);
    }

    public void onTextReceived(final String userId, final String userName, final String text, final long timestamp, final int position)
    {
        // The wrapper is created as type 1 when missing, so an incoming message never triggers a
        // server open here.
        final Person person = contactRegistry.getOrCreateContact(userId, userName, true);
        final ChatContentWrapper found = findChat(person.getId());
        final ChatContentWrapper wrapper = found == null ? createChatWrapper(person, 1, timestamp) : found;
        // Clearing the closed flag keeps reopenClosedChats from reopening a chat the partner is
        // writing in.
        wrapper.setParticipantClosed(false);
        // Whitespace-only text is neither stored nor counted as unread, but notifications and
        // listener callbacks below still run.
        if (HtmlUtils.hasNonWhitespace(text))
        {
            wrapper.addChatAt(text, position, timestamp);
            wrapper.incrementUnreadCount();
        }
        AppLogger.fine("ChatListMgr, incoming msg, notify, chats.size=%d", Integer.valueOf(chatWrappers.size()));
        final SametimeSession currentSession = this.session;
        final SametimePreferences settings = currentSession != null ? currentSession.getSettings() : null;
        final boolean visible = isChatVisible(wrapper);
        // A chat that is not on screen gets a main view refresh and, with transcripts on, a
        // transcript save. A chat that is on screen may be read aloud instead.
        if (!visible)
        {
            refreshMainView();
            if (settings != null && settings.isEnableTranscripts())
            {
                // the transcript has to be loaded before new chat data is saved
                while (!wrapper.isHistoryLoaded())
                {
                    // The loop has no timeout: the calling thread sleeps in one-second steps until
                    // isHistoryLoaded turns true.
                    SystemClock.sleep(1000L);
                }
                TranscriptManager.saveNewChatData(currentSession, wrapper);
            }
        }
        else if (settings != null && settings.isEnableChatSpeech())
        {
            try
            {
                // An interrupt while the speech engine starts up is logged and the message is not
                // spoken.
                STNotificationManager.getInstance().speakText(buildChatNotificationText(person, text));
            }
            catch (final InterruptedException e)
            {
                AppLogger.warning("Interrupted waiting for init");
            }
        }
        // A visible chat still notifies when the screen is off; only a visible chat with the
        // screen on stays silent.
        if (!visible || !ScreenMonitor.getInstance().isScreenOn())
        {
            showChatNotification(text, person, timestamp, null);
        }
        // Every listener hears about the message, even when it was whitespace-only and not stored.
        final List listeners = getListeners();
        for (final Object listener : listeners)
        {
            ((HistoryListener) listener).onTextReceived(wrapper, userId, userName, text, timestamp);
        }
    }

    public void onConvoTextReceived(final String userId, final String userName, final String text, final long timestamp,
                                    final int position, final int unreadCount, final long sequenceNum, final String msgType)
    {
        final Person person = contactRegistry.getOrCreateContact(userId, userName, true);
        final String personId = person.getId();
        final ChatContentWrapper found = findChat(personId);
        final ChatContentWrapper wrapper = found == null ? createChatWrapper(person, 1, timestamp) : found;
        // A wrapper without a chat id ends processing here, before the closed flag or unread count
        // is touched.
        if (wrapper.getChatId() == null)
        {
            return;
        }
        wrapper.setParticipantClosed(false);
        final ChatService chatService = this.session.getChatService();
        // A positive unread count on an own message (position -1) marks the conversation read on
        // the server and resets the local count. Any other message takes the server's count. A
        // count of zero or less resets it.
        if (unreadCount > 0)
        {
            if (position == -1 && chatService != null)
            {
                chatService.markConversationRead(wrapper.getChatId());
                wrapper.resetUnreadCount();
            }
            else
            {
                wrapper.setUnreadCount(unreadCount);
                refreshMainView();
                // && binds tighter than ||: the notification shows when neither the chat nor the
                // chat list is visible, or whenever the screen is off.
                if (!isChatVisible(wrapper) && !isChatActivityVisible() || !ScreenMonitor.getInstance().isScreenOn())
                {
                    showChatNotification(text, person, timestamp, null);
                }
            }
        }
        else
        {
            wrapper.resetUnreadCount();
        }
        boolean res;
        // Message types are compared without case. A type other than P2P_TEXT or P2P_IMAGE leaves
        // res false, so nothing is added and no listener is told.
        if (msgType.equalsIgnoreCase("P2P_TEXT"))
        {
            AppLogger.fine("ChatListMgr, incoming msg, notify, chats.size=%d", Integer.valueOf(chatWrappers.size()));
            res = wrapper.addNewChat(text, position, timestamp, sequenceNum, false);
            // Both message types pass the sequence number on to consumeTimestamp after the add; an
            // image also checks whether recent history should be loaded.
            wrapper.consumeTimestamp(Long.valueOf(sequenceNum));
        }
        else if (msgType.equalsIgnoreCase("P2P_IMAGE"))
        {
            res = wrapper.addNewChat(text, position, timestamp, sequenceNum, true);
            wrapper.consumeTimestamp(Long.valueOf(sequenceNum));
            loadHistoryIfRecent(wrapper);
            AppLogger.fine("convoTextReceived: new P2P_IMAGE received for the sequenceNumber :" + sequenceNum + " and the content " + text);
        }
        else
        {
            res = false;
        }
        final SametimeSession currentSession = this.session;
        final SametimePreferences settings = currentSession != null ? currentSession.getSettings() : null;
        // Visibility is checked after the add, so the choice between refresh and speech reflects
        // the current screen.
        final boolean visible = isChatVisible(wrapper);
        // Listeners, refresh, speech and the read marking all depend on addNewChat returning true.
        if (res)
        {
            if (!visible)
            {
                refreshMainView();
            }
            else if (unreadCount > 0 && settings != null && settings.isEnableChatSpeech())
            {
                try
                {
                    STNotificationManager.getInstance().speakText(buildChatNotificationText(person, text));
                }
                catch (final InterruptedException e)
                {
                    AppLogger.warning("Interrupted waiting for init");
                }
            }
            final List listeners = getListeners();
            for (final Object listener : listeners)
            {
                ((HistoryListener) listener).onTextReceived(wrapper, userId, userName, text, timestamp);
            }
            // A message that lands in the open chat whose id equals the sender's id (ignoring
            // case) is marked read on the server right away.
            if ((msgType.equalsIgnoreCase("P2P_TEXT") || msgType.equalsIgnoreCase("P2P_IMAGE")) && visible
                    && wrapper.getChatId().equalsIgnoreCase(personId) && chatService != null)
            {
                chatService.markConversationRead(wrapper.getChatId());
            }
        }
    }

    @SuppressLint("InlinedApi")
    public Intent showChatNotification(final String message, final Person person, final long timestamp, final String conferenceId)
    {
        // Returns null, and shows nothing, when there is no session or the message fails the
        // protocol and timestamp test. Example: protocol 3 with a message older than the push mode
        // timestamp stays silent.
        Intent intent = null;

        // notifications are shown for protocol version 4 and up, or for messages newer than the push mode timestamp
        if ((session != null) && ((session.getChatService().getProtocolVersion() >= 4) ||
                (timestamp >
                 AppUtils.getPushModeTimestamp())))
        {
            // The same intent is both attached to the notification and returned to the caller. 1:1
            // callers pass a null conference id.
            intent = createChatIntent(person, conferenceId);

            STNotificationManager.getInstance().showNotification(1,
                    person.getName2(),
                    String.valueOf(HtmlUtils.fromHtml(message)),
                    intent, null, null, 0, STNotificationManager.channelChat);
        }

        return intent;
    }

    @SuppressLint("InlinedApi")
    public final Intent showChatNotificationFor(final Person person, final String text, final long timestamp, final String conferenceId)
    {
        Intent intent = null;

        if (session != null && (session.getChatService().getProtocolVersion() >= 4 || timestamp > AppUtils
                .getPushModeTimestamp()))
        {
            intent = createChatIntent(person, conferenceId);

            // The title is the n-way name of the chat found by conference id, where
            // showChatNotification uses the sender's name instead.
            STNotificationManager.getInstance()
                    .showNotification(1, findChat(conferenceId).getNWayName(), String.valueOf(HtmlUtils.fromHtml(text)), intent, null, null, 0,
                            STNotificationManager.channelChat);
        }
        return intent;
    }

    public final Intent createChatIntent(final Person person, final String conferenceId)
    {
        // getChatFromBundle reads these same person and conference extras, conference id first,
        // when the notification is tapped.
        final Intent intent = new Intent(context, SametimeMain.getMainClass()).setAction(Intent.ACTION_VIEW)
                .putExtra("com.ibm.android.sametime.PERSON_ID", person.getId())
                .putExtra("com.ibm.android.sametime.CONFERENCE_ID", conferenceId)
                .putExtra("com.ibm.android.sametime.TARGET", 54)
                .putExtra("com.ibm.android.sametime.ACTION", 35);
        return intent;
    }

    public void onParticipantClosed(final String conferenceId)
    {
        final ChatContentWrapper wrapper = findChat(conferenceId);
        if (wrapper != null)
        {
            // The notice names participant 0.
            wrapper.addChat(getLocalizedString(R.string.MSG_CHAT_PARTICIPANT_CLOSED, wrapper.getParticipantLabel(0)));
            // The closed flag is read later by reopenClosedChats and onUpgradedToConf.
            wrapper.setParticipantClosed(true);

            final List listeners = getListeners();

            for (final Object listener : listeners)
            {
                //noinspection RedundantCast
                ((HistoryListener) listener).onParticipantClosed(wrapper);
            }
        }
    }

    public void onUserEntered(final String placeId, final String userId, final String userName, final String conferenceId)
    {
        AppLogger.fine("userEntered %s", userId);
        // Only a known place or a pending chat whose n-way name matches the conference id gets the
        // join. Any other event is ignored.
        ChatContentWrapper wrapper = findChat(placeId);
        if (wrapper == null)
        {
            // The pending chat is turned into this place's group chat without adding the topic and
            // is then cleared, so it is used once.
            if ((pendingChat != null) && pendingChat.getNWayName().equals(conferenceId))
            {
                wrapper = pendingChat;
                wrapper.beginNWayChat(placeId, conferenceId, false);
                pendingChat = null;
            }
        }
        if (wrapper != null)
        {
            final Person person = contactRegistry.getOrCreateContact(userId, userName, true);
            // The entered line is added only the first time the person is selected, but listeners
            // are told on every call.
            if (!wrapper.isParticipantSelected(person))
            {
                wrapper.selectParticipant(person);
                wrapper.addChat(getLocalizedString(R.string.MSG_NWAY_USER_ENTERED, person.getName()));
            }
            // Clears any typing state left for the person, whether they just joined or were
            // already in the chat.
            wrapper.removeTypingPerson(person);

            final List listeners = getListeners();
            for (final Object listener : listeners)
            {
                //noinspection RedundantCast
                ((HistoryListener) listener).onUserEntered(wrapper, userId, userName, conferenceId);
            }
        }
    }

    public void onUserStateChanged(final String placeId, final String personId, final boolean isTyping)
    {
        // Typing changes for unknown places are dropped.
        final ChatContentWrapper wrapper = findChat(placeId);
        if (wrapper != null)
        {
            final List listeners = getListeners();

            for (final Object listener : listeners)
            {
                final HistoryListener l = (HistoryListener) listener;
                // The raw person id is passed on without a registry lookup.
                l.onTypingChanged(wrapper, personId, isTyping);
            }
        }
    }

    public void onNwayInvited(final String inviterId, final String inviterName, final String conferenceId, final String topic)
    {
        // Invitations to a conference that already has a wrapper are ignored.
        final ChatContentWrapper wrapper = findChat(conferenceId);

        if (wrapper == null)
        {
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity may be started from a
            // non-activity context. The inviter id is stored under both the person and inviter
            // keys.
            final Intent intent = new Intent(context, NwayInvitation.class).setAction(Intent.ACTION_VIEW)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("com.ibm.android.sametime.PERSON_ID", inviterId)
                    .putExtra("com.ibm.android.sametime.INVITER_ID", inviterId)
                    .putExtra("com.ibm.android.sametime.INVITER_NAME", inviterName)
                    .putExtra("com.ibm.android.sametime.CONFERENCE_ID", conferenceId)
                    .putExtra("com.ibm.android.sametime.TOPIC", topic);

            // The invitation opens directly only with the app in front and no chat dialog showing;
            // otherwise a notification is posted and the ongoing notification gets the same
            // intent.
            if (AppUtils.isSametimeTop(context) && (ChatViewFragment.getChatDialog() == null))
            {
                context.startActivity(intent);
            }
            else
            {
                STNotificationManager.getInstance()
                        .showSimpleNotification(2,
                                getLocalizedString(R.string.MSG_NWAY_INVITED_NOTIFICATION, SametimeApplication.getBidiTextHelper().formatCurrent(inviterName)), intent,
                                STNotificationManager.channelInvitations);
                STNotificationManager.getInstance().updateOngoingNotification(intent);
            }
        }
    }

    public void onUpgradedToConf(final String userId, final String userName, final String conferenceId, String topic)
    {
        // Here the third registry argument is false, unlike most other event handlers in this
        // class.
        final Person person = contactRegistry.getOrCreateContact(userId, userName, false);
        // The wrapper is looked up by the user id, that is, the existing 1:1 chat with this user.
        ChatContentWrapper wrapper = findChat(userId);
        boolean addTopic;
        int logcase;

        // With an existing chat, the topic is added unless the partner had closed it and the topic
        // differs from the conference id (case 4). Without one, the pending chat (case 1) or a new
        // type 1 chat (case 2) is used without the topic.
        if (wrapper != null)
        {
            if (conferenceId.equals(topic))
            {
                logcase = 3;
                addTopic = true;
            }
            else if (wrapper.isParticipantClosed())
            {
                logcase = 4;
                addTopic = false;
            }
            else
            {
                logcase = 5;
                addTopic = true;
            }
        }
        else
        {
            if ((pendingChat != null) && pendingChat.getNWayName().equals(topic))
            {
                wrapper = pendingChat;
                pendingChat = null;
                logcase = 1;
            }
            else
            {
                wrapper = createChat(person);
                logcase = 2;
            }
            addTopic = false;
        }
        AppLogger.fine("upgradedToConf() - case = %d", Integer.valueOf(logcase));
        // A missing or whitespace-only topic is replaced by the localized default group title.
        if (!HtmlUtils.hasNonWhitespace(topic))
        {
            topic = getLocalizedString(R.string.LABEL_NWAY_DEFAULT_TITLE);
        }
        // Chat data is saved before beginNWayChat is applied to the wrapper.
        TranscriptManager.saveNewChatData(session, wrapper);
        wrapper.beginNWayChat(conferenceId, topic, addTopic);
        final List listeners = getListeners();
        for (final Object listener : listeners)
        {
            //noinspection RedundantCast
            ((HistoryListener) listener).onUpgradedToConf(wrapper, userId, userName, topic);
        }
    }

    public void onUpgradedToConfNew(final String userId, final String userName, final String conferenceId, String topic,
                                    final int subtype, final long timestamp)
    {
        final Person person = contactRegistry.getOrCreateContact(userId, userName, false);
        // Unlike onUpgradedToConf, the lookup is by conference id.
        ChatContentWrapper wrapper = findChat(conferenceId);
        boolean addTopic = true;

        // With no wrapper, a matching pending chat is reused; otherwise createChatWrapperFor
        // builds one and opens the conference on the server. Neither case adds the topic.
        if (wrapper == null)
        {
            if ((pendingChat != null) && pendingChat.getNWayName().equals(topic))
            {
                wrapper = pendingChat;
                pendingChat = null;
                AppLogger.fine("upgradedToConf_New() - from 1x1 chat to n-way chat with no valid content when PERSON_ME invites others");
            }
            else
            {
                wrapper = createChatWrapperFor(person, conferenceId, timestamp);
                AppLogger.fine("upgradedToConf_New() - from zero to n-way chat");
            }
            addTopic = false;
        }
        else if (conferenceId.equals(topic))
        {
            // With an existing wrapper, the topic is added unless the wrapper is marked closed and
            // the topic differs from the conference id.
            AppLogger.fine("upgradedToConf_New() - from 1x1 chat to n-way chat with valid content when PERSON_ME invites others");
        }
        else if (!wrapper.isParticipantClosed())
        {
            AppLogger.fine("upgradedToConf_New() - from 1x1 chat to n-way chat with valid content when participant invites others");
        }
        else
        {
            AppLogger.fine("upgradedToConf_New() - from 1x1 chat to n-way chat with no valid content when participant invites PERSON_ME");
            addTopic = false;
        }
        if (!HtmlUtils.hasNonWhitespace(topic))
        {
            topic = getLocalizedString(R.string.LABEL_NWAY_DEFAULT_TITLE);
        }
        // As in onUpgradedToConf, chat data is saved before beginNWayChat and listeners are told
        // after it.
        TranscriptManager.saveNewChatData(session, wrapper);
        wrapper.beginNWayChat(conferenceId, topic, addTopic);
        final List listeners = getListeners();
        for (final Object listener : listeners)
        {
            //noinspection RedundantCast
            ((HistoryListener) listener).onUpgradedToConf(wrapper, userId, userName, topic);
        }
    }

    public void onConfTextReceived(final String conferenceId, final String userId, final String userName, final String text,
                                   final long timestamp)
    {
        final long time = System.currentTimeMillis();

        AppLogger.fine("chatReceived: placeid = %s", conferenceId);
        // Text for an unknown conference is dropped apart from the timing log.
        final ChatContentWrapper wrapper = findChat(conferenceId);
        if (wrapper != null)
        {
            final Person person = contactRegistry.getOrCreateContact(userId, userName, true);

            // An unselected sender is first put through onUserEntered, which selects them and adds
            // the entered line, so the index lookup below can find them.
            if (!wrapper.isParticipantSelected(person))
            {
                onUserEntered(conferenceId, userId, userName, wrapper.getNWayName());
            }

            // The stored text has line breaks turned into <br> and image markers stripped, while
            // the whitespace test, speech, notification and listeners use the raw text.
            final String fragment = Emoticons.stripImageMarkers(HtmlUtils.replaceAll(text, "\r\n", "<br>"));
            final int position = wrapper.indexOfParticipant(person);

            // -100 is only logged; the message is still stored at that position.
            if (position == -100)
            {
                AppLogger.warning("participant index not found for group chat: " + conferenceId + ", contact: " + userId);
            }
            if (HtmlUtils.hasNonWhitespace(text))
            {
                wrapper.addChatAt(fragment, position, timestamp);
                wrapper.incrementUnreadCount();
            }
            final boolean visible = isChatVisible(wrapper);

            // Off-screen group messages save chat data at once, with no wait for history to load,
            // unlike the 1:1 path.
            if (!visible)
            {
                refreshMainView();
                TranscriptManager.saveNewChatData(session, wrapper);
            }
            else
            {
                final SametimeSession currentSession = this.session;
                if (currentSession != null && currentSession.getSettings().isEnableChatSpeech())
                {
                    try
                    {
                        STNotificationManager.getInstance().speakText(buildChatNotificationText(person, text));
                    }
                    catch (final InterruptedException e)
                    {
                        AppLogger.warning("Interrupted waiting for init");
                    }
                }
            }
            // The chat id goes into the notification's intent as the conference id, so a tap
            // reopens this group chat.
            if (!visible || !ScreenMonitor.getInstance().isScreenOn())
            {
                showChatNotification(text, person, timestamp, wrapper.getChatId());
            }
            // Listeners are told even for whitespace-only text that was not stored.
            final List listeners = getListeners();
            for (final Object listener : listeners)
            {
                //noinspection RedundantCast
                ((HistoryListener) listener).onConfTextReceived(wrapper, userId, userName, text, timestamp);
            }
        }

        AppLogger.fine("confTextReceived took %s ms", Long.valueOf(System.currentTimeMillis() - time));
    }

    public void onConfConvoTextReceived(final String placeid, final String userId, final String userName, final String text,
                                        final long timestamp, final int unreadCount, final long sequenceNum, final String msgType)
    {
        final long time = System.currentTimeMillis();
        // The wrapper is found by place id. When none exists, the topic is set to the sender's
        // name and a wrapper is created for self. The upgrade is then reported through the manager
        // returned by getChatListManager.
        final Person self = session.getState();
        // selfId later forces own messages to position -1.
        String selfId = self.getId();
        ChatContentWrapper wrapper = findChat(placeid);
        ChatListManager chatmgr = session.getChatListManager();
        final Person person = contactRegistry.getOrCreateContact(userId, userName, true);

        // Worked path when self exists: createChatWrapperFor registers a group wrapper for self
        // and opens it, then onUpgradedToConfNew finds that wrapper by place id. With the closed
        // flag just cleared and the sender's name as topic (not equal to the place id), the topic
        // is added.
        if (wrapper == null)
        {
            session.getServiceManager().setChatTopic(placeid, userName);
            Person pm = session.getState();
            if (pm != null)
            {
                wrapper = createChatWrapperFor(pm, placeid, timestamp);
                chatmgr.onUpgradedToConfNew(pm.getId(), pm.getName2(), placeid, userName, 2, timestamp);
            }
            else
            {
                AppLogger.fine("NwayInvitationFragment self is null, use inviter wrapper to open group chat");
                // With no self, onUpgradedToConfNew builds the wrapper for the inviter, but the
                // local variable stays null, so this message is not stored.
                chatmgr.onUpgradedToConfNew(userId, userName, placeid, userName, 1, timestamp);
            }
        }

        if (wrapper != null)
        {
            if (!wrapper.isParticipantSelected(person))
            {
                onUserEntered(placeid, userId, userName, wrapper.getNWayName());
            }

            final String fragment = Emoticons.stripImageMarkers(HtmlUtils.replaceAll(text, "\r\n", "<br>"));
            int position = wrapper.indexOfParticipant(person);

            if (position == -100)
            {
                AppLogger.warning("participant index not found for group chat: " + placeid + ", contact: " + userId);
            }
            // Own messages get position -1 whatever index was found.
            if (userId.equals(selfId))
            {
                position = -1;
            }
            final ChatService chatService = session.getChatService();
            // Unread handling matches the 1:1 path, except that the notification goes through
            // showChatNotificationFor, titled with the group name.
            if (unreadCount > 0)
            {
                if (position == -1 && chatService != null)
                {
                    chatService.markConversationRead(wrapper.getChatId());
                    wrapper.resetUnreadCount();
                }
                else
                {
                    wrapper.setUnreadCount(unreadCount);

                    refreshMainView();
                    if (!isChatVisible(wrapper) && !isChatActivityVisible() || !ScreenMonitor.getInstance().isScreenOn())
                    {
                        showChatNotificationFor(person, text, timestamp, placeid);
                    }
                }
            }
            else
            {
                wrapper.resetUnreadCount();
            }


            boolean res;
            // Only NWAY_TEXT and NWAY_IMAGE are stored, both as the cleaned fragment; an image
            // also checks whether recent history should be loaded. Any other type leaves res
            // false.
            if (msgType.equalsIgnoreCase("NWAY_TEXT"))
            {
                res = wrapper.addNewChat(fragment, position, timestamp, sequenceNum, false);
            }
            else if (msgType.equalsIgnoreCase("NWAY_IMAGE"))
            {
                AppLogger.fine("convoTextReceived: new P2P_IMAGE(Group) received for the sequenceNumber :" + sequenceNum + " and the content " + fragment);
                res = wrapper.addNewChat(fragment, position, timestamp, sequenceNum, true);
                loadHistoryIfRecent(wrapper);
            }
            else
            {
                res = false;
            }
            // Listeners, refresh, speech and read marking happen only when addNewChat accepted the
            // message.
            if (res)
            {
                final boolean visible = isChatVisible(wrapper);

                if (!visible)
                {
                    refreshMainView();
                }
                else
                {
                    final SametimeSession currentSession = this.session;
                    if (currentSession != null && currentSession.getSettings().isEnableChatSpeech())
                    {
                        try
                        {
                            STNotificationManager.getInstance().speakText(buildChatNotificationText(person, text));
                        }
                        catch (final InterruptedException e)
                        {
                            AppLogger.warning("Interrupted waiting for init");
                        }
                    }
                }

                // Listeners get the cleaned fragment here, while onConfTextReceived passes the raw
                // text.
                final List listeners = getListeners();
                for (final Object listener : listeners)
                {
                    //noinspection RedundantCast
                    ((HistoryListener) listener).onConfTextReceived(wrapper, userId, userName, fragment, timestamp);
                }
                // A stored message in the visible group chat whose id equals the place id
                // (ignoring case) is marked read on the server.
                if ((msgType.equalsIgnoreCase("NWAY_TEXT") || msgType.equalsIgnoreCase("NWAY_IMAGE")) && visible && wrapper.getChatId().equalsIgnoreCase
                        (placeid) && chatService != null)
                {
                    chatService.markConversationRead(wrapper.getChatId());
                }
            }
        }
        AppLogger.fine("confConvoTextReceived took %s ms", Long.valueOf(System.currentTimeMillis() - time));
    }

    public void onUserDeclined(final String placeId, final String userId)
    {
        AppLogger.fine("userDeclined(placeid==%s, userId==%s)", placeId, userId);
        final ChatContentWrapper wrapper = findChat(placeId);
        if (wrapper != null)
        {
            // The declined line names a known contact by name and otherwise shows the raw user id;
            // typing state is cleared only for known contacts.
            final Person p = contactRegistry.getContact(userId);
            if (p != null)
            {
                wrapper.addChat(getLocalizedString(R.string.MSG_NWAY_USER_DECLINED, p.getName()));
                wrapper.removeTypingPerson(p);
            }
            else
            {
                // Listeners are told in both cases.
                wrapper.addChat(getLocalizedString(R.string.MSG_NWAY_USER_DECLINED, userId));
            }
            final List listeners = getListeners();
            for (final Object listener : listeners)
            {
                //noinspection RedundantCast
                ((HistoryListener) listener).onUserDeclined(wrapper, userId);
            }
        }
    }

    public void onUserLeft(final String placeId, final String userId, final String userName)
    {
        final ChatContentWrapper wrapper = findChat(placeId);
        if (wrapper != null)
        {
            final Person p = contactRegistry.getContact(userId);
            if (p != null)
            {
                // A placeholder contact, with a session present, removes the whole conversation
                // from the chat service instead of only the one participant. With no session, the
                // person is deselected.
                if (p.isPlaceholder() && (session != null))
                {
                    final ChatService service = session.getChatService();
                    service.removeConversation(wrapper.getChatId());
                }
                else
                {
                    wrapper.deselectParticipant(p);
                    wrapper.removeTypingPerson(p);
                }
            }
            // The left line always uses the name passed in, even for contacts the registry does
            // not know.
            wrapper.addChat(getLocalizedString(R.string.MSG_NWAY_USER_LEFT, userName));

            final List listeners = getListeners();
            for (final Object listener : listeners)
            {
                //noinspection RedundantCast
                ((HistoryListener) listener).onUserLeft(wrapper, userId, userName);
            }
        }
    }

    @Override
    public boolean onSearchResult(String criteria, boolean match, ContentValues values)
    {
        // Display names are updated from every result, whether it matched or not, and true is
        // always returned.
        contactRegistry.updateDisplayNames(values);

        return true;
    }

    public final String getLocalizedString(final int resourceId, final Object... format)
    {
        // Format arguments fill the resource's placeholders in the same way as String.format.
        return context.getString(resourceId, format);
    }
}
