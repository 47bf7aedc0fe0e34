/*
 * Declares the callbacks that chat events are delivered through: every event except onRefresh
 * carries the ChatContentWrapper it concerns, along with the user ids, names, text or timestamps
 * the event involves. A nested ItemCallback interface covers notices about whole items and
 * transcripts.
 */
package app.chat;

/**
 * Callbacks for changes to chat content items.
 */
public interface HistoryListener {

    public void onParticipantClosed(ChatContentWrapper data);

    public void onTypingChanged(ChatContentWrapper data, String personId, boolean typing);

    public void onUpgradedToConf(ChatContentWrapper data, String userId, String userName, String topic);


    public void onConfTextReceived(ChatContentWrapper data, String userId, String userName, String text, long timestamp);

    public void onUserEntered(ChatContentWrapper data, String userId, String userName, String conferenceId);

    public void onTextReceived(ChatContentWrapper wrapper, String userId, String userName, String text, long timestamp);

    public void onUserDeclined(ChatContentWrapper data, String userId);

    /**
     * The flag says whether history is now prevented or allowed for that chat.
     */
    public void onHistoryPrevented(ChatContentWrapper item, boolean prevent);

    public void onTranscriptSaved(ChatContentWrapper data, String id);

    /**
     * A separate nested interface, so implementing HistoryListener does not require its methods.
     */
    public interface ItemCallback {

        public void onChatChanged(ChatContentWrapper item);

        public void onChatUpdated(ChatContentWrapper item);

        public void onTranscriptsChanged();

    }

    /**
     * Ask to refresh entire view.
     */
    public void onRefresh();

    public void onMessageAdded(ChatContentWrapper data, String id);

    public void onUserLeft(ChatContentWrapper wrapper, String userId, String userName);

}
