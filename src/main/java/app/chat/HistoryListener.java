package app.chat;

/**
 * Callbacks for changes to chat content items.
 */
public interface HistoryListener {

    public void onLoaded(ChatContentWrapper data);

    public void onEdited(ChatContentWrapper data, String originalText, boolean embed);

    public void onSent(ChatContentWrapper data, String messageId, String sentText, String status);


    public void onScheduled(ChatContentWrapper data, String messageId, String sentText, String status, long size);

    public void onReplied(ChatContentWrapper data, String replyId, String sentText, String status);

    public void onForwarded(ChatContentWrapper wrapper, String id, String text, String status, long timeSent);

    public void onFailed(ChatContentWrapper data, String id);

    public void onSelectionChanged(ChatContentWrapper item, boolean selected);

    public void onRemoved(ChatContentWrapper data, String id);

    public interface ItemCallback {

        public void onItemRead(ChatContentWrapper item);

        public void onItemDeleted(ChatContentWrapper item);

        public void onAllCleared();

    }

    /**
     * Ask to refresh entire view.
     */
    public void onRefresh();

    public void onRenamed(ChatContentWrapper data, String name);

    public void onTagged(ChatContentWrapper wrapper, String tagName, String tagValue);

}
