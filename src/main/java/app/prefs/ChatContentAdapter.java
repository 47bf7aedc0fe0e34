/*
 * Turns one conversation into list rows, which come in up to three blocks: unsynced history
 * entries, then live messages, then an optional trailing row built on demand. updateCounts derives
 * the row count and section starts from the conversation. It runs from the constructor and from
 * every notifyDataSetChanged, so getItem and getView always map positions against the latest
 * snapshot. getView binds bubble style, photos, sender name, text and date or time labels from the
 * item and the preferences. onClick turns taps on the earlier/later labels into navigation between
 * transcript files, and taps on image spans into an image preview.
 */
package app.prefs;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.Time;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.audiochat.ui.ChatViewFragment;
import app.chat.ChatContentWrapper;
import app.chat.HistoryItem;
import app.chat.ImageBrowseItem;
import app.device.BitmapUtils;
import app.device.HtmlUtils;
import app.device.TranscriptManager;
import app.listeners.Person;
import app.log.AppLogger;
import app.session.ChatService;
import app.session.SametimePreferences;
import app.session.SametimeSession;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.SametimeApplication;
import com.ibm.android.sametime.ui.AbstractActivity;
import com.ibm.android.sametime.ui.ImagePreview;
import com.ibm.android.sametime.ui.SametimeMain;
import com.pelrara.android.common.livetext.AnnotatedTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class ChatContentAdapter extends BaseAdapter implements SectionIndexer, View.OnClickListener {
    public final Context context;
    public boolean showHeaders;
    /**
     * When true, the last counted position is a row built by buildOfflineMessage rather than a
     * stored item.
     */
    public boolean hasLoadingItem;
    public int count;
    /**
     * Number of history entries excluded from the rows. The shown ones are the first
     * history.size() minus this many.
     */
    public int historyOffset;
    public int meColor;
    public int othersColor;
    public int systemColor;
    public int contentColor;
    public LayoutInflater inflater;
    public List messages;
    public List history;
    /**
     * Start position of each section. getSectionForPosition only finds the right section when
     * these are ascending.
     */
    public Integer[] sections;
    public SametimePreferences preferences;
    public ChatViewFragment fragment;
    public ChatContentWrapper conversation;
    /**
     * Set only by the two-argument constructor, so the one-argument form leaves content text
     * unselectable.
     */
    public boolean selectable;

    /**
     * The delegated constructor runs updateCounts before fragment is assigned. That is harmless
     * because conversation is still null, so the empty-list branch returns early.
     */
    public ChatContentAdapter(ChatViewFragment fragment, Context context) {
        this(context);
        this.fragment = fragment;
        this.selectable = SametimeApplication.getBackgroundManager().isCopyPasteAllowed();
    }

    /**
     * Resolves the four text colors once so getView does not look them up per row. updateCounts
     * then installs empty lists and zero sections because no conversation is set yet.
     */
    public ChatContentAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        Resources resources = context.getResources();
        this.meColor = resources.getColor(R.color.chat_sender_me);
        this.othersColor = resources.getColor(R.color.chat_sender_others);
        this.systemColor = resources.getColor(R.color.chat_content_system);
        this.contentColor = resources.getColor(R.color.chat_content);
        this.preferences = SametimePreferences.getInstance();
        updateCounts();
    }

    /**
     * notifyDataSetChanged is overridden to rerun updateCounts, so assigning a conversation also
     * rebuilds counts and sections before the list redraws.
     */
    public void setConversation(ChatContentWrapper conversation) {
        this.conversation = conversation;
        notifyDataSetChanged();
    }

    /**
     * Both times are converted to epoch millis and compared as calendar days in the default zone.
     */
    public boolean isDifferentDay(Time t1, Time t2) {
        return isDifferentDay(t1.toMillis(false), t2.toMillis(false), TimeZone.getDefault());
    }

    /**
     * Only a strictly later calendar day for t2 counts. A t2 on the same or an earlier day gives
     * false, because daysBetween is then zero or negative.
     */
    public boolean isDifferentDay(long t1, long t2, TimeZone tz) {
        return daysBetween(t1, t2, tz) > 0;
    }

    /**
     * Count is messages, plus unsynced history and one trailing row when headers are on. With 20
     * messages, 10 history entries, 3 synced and typing allowed, that is 20 + 7 + 1 = 28.
     * hasLoadingItem is reassigned only in the headers branch, but getItem also checks showHeaders
     * before using it.
     */
    public final void updateCounts() {
        this.count = 0;
        this.historyOffset = 0;
        this.showHeaders = this.preferences.isEnableTranscripts();
        if (this.conversation == null) {
            this.messages = new ArrayList();
            this.history = new ArrayList();
            this.sections = new Integer[0];
            return;
        }
        this.history = this.conversation.getNewChats();
        this.sections = this.conversation.getSequenceIds();
        // A placeholder shows only history: count is its full size, historyOffset stays 0 and
        // messages is left as it was.
        if (this.conversation.isPlaceholder()) {
            this.count = this.history.size();
            return;
        }
        if (this.messages == null) {
            this.messages = new ArrayList();
        }
        // The same list is cleared and refilled, so it holds a copy of the conversation's chats as
        // of this call.
        this.messages.clear();
        this.messages.addAll(this.conversation.getChats());
        this.count = this.messages.size();
        if (this.showHeaders) {
            this.historyOffset = this.conversation.getSyncedCount();
            this.count += this.history.size() - this.historyOffset;
            // The loading row needs a fragment. With the one-argument constructor it never
            // appears.
            this.hasLoadingItem = this.fragment != null && this.fragment.isTypingAllowed();
            if (this.hasLoadingItem) {
                this.count++;
            }
        }
    }

    /**
     * The hour, minute, second and millisecond fields are zeroed so both times sit at
     * midnight. Within one year the result is a plain
     * day-of-year difference, and it is negative when t2 is earlier: day 45 to day 40 gives -5.
     * Across years cal1 steps forward a day at a time: Dec 31 to Jan 2 gives 2. An earlier t2 in
     * another year gives 0.
     */
    public int daysBetween(long t1, long t2, TimeZone tz) {
        GregorianCalendar cal1 = new GregorianCalendar(tz);
        cal1.setTimeInMillis(t1);
        cal1.set(Calendar.HOUR_OF_DAY, 0);
        cal1.set(Calendar.MINUTE, 0);
        cal1.set(Calendar.SECOND, 0);
        cal1.set(Calendar.MILLISECOND, 0);
        GregorianCalendar cal2 = new GregorianCalendar(tz);
        cal2.setTimeInMillis(t2);
        cal2.set(Calendar.HOUR_OF_DAY, 0);
        cal2.set(Calendar.MINUTE, 0);
        cal2.set(Calendar.SECOND, 0);
        cal2.set(Calendar.MILLISECOND, 0);
        if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
            return cal2.get(Calendar.DAY_OF_YEAR) - cal1.get(Calendar.DAY_OF_YEAR);
        }
        int days = 0;
        // add on DAY_OF_YEAR keeps local midnight across daylight-saving shifts, so each step is
        // exactly one calendar day. Multi-year spans take one iteration per day.
        while (cal2.after(cal1)) {
            cal1.add(Calendar.DAY_OF_YEAR, 1);
            days++;
        }
        return days;
    }

    @Override
    public int getCount() {
        return this.count;
    }

    /**
     * Any section outside 0 to length-1 maps to position 0, so an empty sections array always
     * yields 0.
     */
    @Override
    public int getPositionForSection(int section) {
        return (section < 0 || section > this.sections.length + -1) ? 0 : this.sections[section];
    }

    /**
     * With sections [0, 5, 9]: position 3 is before 5, so it gives 0; position 7 falls in [5, 9),
     * so it gives 1; position 9 equals the last start, so it gives 2; position 12 matches nothing
     * and gives 0.
     */
    @Override
    public int getSectionForPosition(int position) {
        int len = this.sections.length;
        if (len <= 1 || position < this.sections[1]) {
            return 0;
        }
        int i;
        for (i = 1; i < len; i++) {
            if (position >= this.sections[i - 1] && position < this.sections[i]) {
                return i - 1;
            }
        }
        // Only the exact start of the last section maps to that section. Positions beyond it fall
        // through to 0.
        if (position == this.sections[len - 1]) {
            return len - 1;
        }
        return 0;
    }

    /**
     * Positions below offset read history, the next messages.size() positions read messages, and
     * anything later is null except the final row when the loading row is on. With offset 7, 20
     * messages and count 28: position 5 gives history[5], 10 gives messages[3], and 27 gives a
     * fresh offline item, built anew on every call.
     */
    @Override
    public HistoryItem getItem(int position) {
        HistoryItem archivedChat = null;
        if (this.conversation != null) {
            int offset = 0;
            // Without headers or a placeholder, offset stays 0, so history is skipped and
            // positions map straight onto messages.
            if (this.conversation.isPlaceholder() || this.showHeaders) {
                offset = this.history.size() - this.historyOffset;
                if (position < offset) {
                    return (HistoryItem) this.history.get(position);
                }
            }
            if (position < offset || position >= this.messages.size() + offset) {
                if (this.showHeaders && this.hasLoadingItem && position == this.count - 1) {
                    // hasLoadingItem is true only with a non-null fragment, so getActivity has a
                    // fragment to call here.
                    archivedChat = buildOfflineMessage(this.fragment.getActivity(), position);
                }
                return archivedChat;
            }
            return (HistoryItem) this.messages.get(position - offset);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        ChatRowHolder holder;
        if (convertView == null) {
            rowView = this.inflater.inflate(R.layout.chatcontent, parent, false);
            holder = new ChatRowHolder();
            holder.dateLabel = (TextView) rowView.findViewById(R.id.date);
            holder.senderName = (TextView) rowView.findViewById(R.id.senderName);
            holder.timeLabel = (TextView) rowView.findViewById(R.id.msgTime);
            holder.contentText = (AnnotatedTextView) rowView.findViewById(com.pelrara.android.R.id.content);
            holder.contentText.setOnClickListener(this);
            holder.masterLayout = (LinearLayout) rowView.findViewById(R.id.masterLayout);
            holder.contentEntry = (LinearLayout) rowView.findViewById(R.id.contentEntry);
            holder.contentLayout = (LinearLayout) rowView.findViewById(R.id.contentLayout);
            holder.contentParams = holder.contentLayout.getLayoutParams();
            holder.contentTextSize = holder.contentText.getTextSize();
            LinearLayout nameAndTime = (LinearLayout) rowView.findViewById(R.id.nameAndTime);
            holder.leftPhoto = (ImageView) rowView.findViewById(R.id.photo_left);
            holder.rightPhoto = (ImageView) rowView.findViewById(R.id.photo_right);
            holder.leftFavorite = (ImageView) rowView.findViewById(R.id.favorite_flag);
            holder.rightFavorite = (ImageView) rowView.findViewById(R.id.favorite_flag_right);
            rowView.setTag(holder);
        } else {
            holder = (ChatRowHolder) convertView.getTag();
            rowView = convertView;
        }
        // Every optional part is hidden and the stored content params restored on each bind.
        // Otherwise a recycled row would keep the photos, labels or full-width error layout of the
        // row it last showed.
        holder.leftPhoto.setVisibility(View.GONE);
        holder.rightPhoto.setVisibility(View.GONE);
        holder.senderName.setVisibility(View.GONE);
        holder.timeLabel.setVisibility(View.GONE);
        holder.dateLabel.setVisibility(View.GONE);
        holder.contentEntry.setVisibility(View.GONE);
        holder.leftFavorite.setVisibility(View.GONE);
        holder.rightFavorite.setVisibility(View.GONE);
        holder.contentLayout.setLayoutParams(holder.contentParams);
        HistoryItem item = getItem(position);
        // A null item, from a position past the data, leaves the blank reset row.
        if (item == null) {
            return rowView;
        }
        // fragment must be non-null whenever getItem can return an item.
        Resources resources = this.fragment.getResources();
        // The status value is the key passed to getPerson, getParticipantLabel and getPersonImage.
        // isDraft selects the end-aligned path with the self person's photo, and isRecent selects
        // the centered, system-styled path.
        int senderId = item.getStatus();
        boolean system = item.isRecent();
        boolean fromMe = item.isDraft();
        SametimeSession session = SametimeSession.getCurrent();
        // With no current session, nothing past the reset is bound: no background, text or labels.
        if (session != null) {
            ChatService chatService = session.getChatService();
            Drawable background;
            // fromMe is tested first, so an item that is both draft and recent gets the
            // end-aligned bubble but is still treated as a system item for text styling.
            if (fromMe) {
                background = resources.getDrawable(R.drawable.bluebubble);
                holder.masterLayout.setGravity(Gravity.END);
                boolean watched = this.conversation.getSelfPerson().isWatched();
                if (this.preferences.isDisplayContactsPhoto()) {
                    holder.rightPhoto.setVisibility(View.VISIBLE);
                    holder.rightPhoto.setImageDrawable(BitmapUtils.createContactDrawable(this.context, this.conversation.getSelfPerson(), 16));
                    // The watched flag can appear only when a photo is shown and the chat service
                    // reports messaging disabled.
                    if (chatService != null && !chatService.isMessagingEnabled()) {
                        holder.rightFavorite.setVisibility(watched ? View.VISIBLE : View.GONE);
                    }
                }
            } else if (system) {
                holder.masterLayout.setGravity(Gravity.CENTER);
                background = null;
            } else if (item.isError()) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                holder.contentLayout.setLayoutParams(params);
                background = resources.getDrawable(R.drawable.grey_button);
                holder.masterLayout.setGravity(Gravity.CENTER);
            } else {
                background = resources.getDrawable(R.drawable.graybubble);
                holder.masterLayout.setGravity(Gravity.START);
                Person sender = this.conversation.getPerson(senderId);
                boolean watched = sender != null ? sender.isWatched() : false;
                if (this.preferences.isDisplayContactsPhoto() && sender != null) {
                    holder.leftPhoto.setVisibility(View.VISIBLE);
                    holder.leftPhoto.setImageDrawable(BitmapUtils.createContactDrawable(this.context, sender, 16));
                    if (chatService != null && !chatService.isMessagingEnabled()) {
                        holder.leftFavorite.setVisibility(watched ? View.VISIBLE : View.GONE);
                    }
                }
            }
            holder.contentLayout.setBackgroundDrawable(background);
            this.conversation.getPersonImage(senderId);
            // In a group chat, a non-system item always shows its sender label. A system item
            // shows it only when it is also fromMe and no right photo is showing.
            if (this.conversation.isNWay() && (!system || fromMe && holder.rightPhoto.getVisibility() == View.GONE)) {
                holder.senderName.setVisibility(View.VISIBLE);
                holder.senderName.setText(this.conversation.getParticipantLabel(senderId));
                holder.senderName.setTextColor(fromMe ? this.meColor : this.othersColor);
            }
            // Archived items show their text even when the preference hides system messages.
            boolean showSystem = this.preferences.isDisplaySystemMsg() || item.isArchived();
            // A hidden system message leaves contentEntry gone, though its text is still set
            // below.
            if (system) {
                if (showSystem) {
                    holder.contentEntry.setVisibility(View.VISIBLE);
                    holder.contentText.setTextColor(this.systemColor);
                    holder.contentText.setTextSize(14.0F);
                }
            } else {
                holder.contentEntry.setVisibility(View.VISIBLE);
                holder.contentText.setTextColor(this.contentColor);
                // Restores the pixel size captured at inflation, undoing the 14sp applied to
                // system rows on a recycled view.
                holder.contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.contentTextSize);
                holder.contentText.setMovementMethod(SelectableLinkMovementMethod.getInstance());
            }
            Spanned spanned = HtmlUtils.toSpanned(this.context, item.getName());
            if (spanned != null) {
                holder.contentText.setText(spanned);
                holder.contentText.bringToFront();
            }
            holder.contentText.setTextIsSelectable(this.selectable);
            // With messaging disabled, the header appears only on a section's first row, found by
            // mapping the position to its section and back. With sections [0, 5, 9], position 5
            // maps to 1 and back to 5 and gets a header, but 6 maps back to 5 and gets none.
            // Otherwise the header follows day changes between adjacent rows.
            if (chatService != null && !chatService.isMessagingEnabled()) {
                if (!item.isError() && (!system || showSystem) && this.preferences.isDisplayTimestamps()
                        && getPositionForSection(getSectionForPosition(position)) == position) {
                    holder.dateLabel.setVisibility(View.VISIBLE);
                    String header = item.getDateLabel() + " " + item.getTimeLabel();
                    holder.dateLabel.setText(header);
                }
            } else if (!item.isError() && (!system || showSystem) && this.preferences.isDisplayTimestamps()) {
                HistoryItem previous;
                if (position > 0) {
                    previous = getItem(position - 1);
                } else {
                    previous = null;
                }
                // Position 0 always gets a day label. A later row gets one only when the previous
                // item exists and t2 falls on a later calendar day.
                if (position == 0 || previous != null && isDifferentDay(previous.getTime(), item.getTime())) {
                    if (system) {
                        // System messages take their date header from the following item
                        item = getItem(position + 1);
                        // With no following entry, the row returns here, before the time label is
                        // handled.
                        if (item == null) {
                            return rowView;
                        }
                        holder.dateLabel.setVisibility(View.VISIBLE);
                        String header = item.getDateLabel() + " " + item.getTimeLabel();
                        holder.dateLabel.setText(header);
                    }
                    // Runs for both cases. For a system row, item now refers to the following
                    // entry, so the date-and-time text set just above is replaced by that entry's
                    // day label.
                    holder.dateLabel.setVisibility(View.VISIBLE);
                    String day = item.getDayLabel();
                    holder.dateLabel.setText(day);
                }
                if (system) {
                    holder.timeLabel.setVisibility(View.GONE);
                } else {
                    holder.timeLabel.setVisibility(View.VISIBLE);
                    // Time is formatted in the default zone at bind time, so a zone change shows
                    // on the next redraw.
                    holder.timeLabel.setText(item.formatInZone(TimeZone.getDefault()));
                }
            }
        }
        return rowView;
    }

    /**
     * Counts are recomputed before the base notification because the list's observer reads
     * getCount while handling the change.
     */
    @Override
    public void notifyDataSetChanged() {
        updateCounts();
        super.notifyDataSetChanged();
    }

    /**
     * The view's whole text is compared with the earlier/later labels first. Any other spanned
     * text is scanned for image spans, and each span with a drawable and a source starting with
     * "p_" starts its own preview activity.
     */
    @Override
    public void onClick(View v) {
        if (v instanceof TextView) {
            TextView text = (TextView) v;
            CharSequence cs = text.getText();
            String textIt = cs.toString();
            Resources res = v.getResources();
            if (textIt.equals(res.getString(R.string.LABEL_VIEW_EARLIER))) {
                loadEarlierOrLater(true);
            } else if (textIt.equals(res.getString(R.string.LABEL_VIEW_LATER))) {
                loadEarlierOrLater(false);
            } else if (cs instanceof SpannableString) {
                ImageSpan[] spans = ((SpannableString) cs).getSpans(0, cs.length(), ImageSpan.class);
                if (spans.length > 0) {
                    AppLogger.fine("got image");
                    for (ImageSpan span : spans) {
                        String uri = span.getSource();
                        if (uri != null) {
                            if (span.getDrawable() != null && uri.startsWith("p_")) {
                                AppLogger.fine("image src = %s", uri);
                                this.fragment.setTranscriptMode(0);
                                Intent intent = new Intent(v.getContext(), ImagePreview.class).putExtra("IMAGE_URI", uri).setAction("android.intent.action.VIEW");
                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                                v.getRootView().getContext().startActivity(intent);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds an item stamped now whose text is two formatted strings joined by a newline, both
     * filled with the name of the person at key 0, or an empty name if there is none. getItem
     * passes count - 1, so the different first line is chosen only when this is the sole row.
     */
    public final HistoryItem buildOfflineMessage(Context ctx, int position) {
        String userName = "";
        Person p = this.conversation.getPerson(0);
        if (p != null) {
            userName = p.getName();
        }
        Resources res = ctx.getResources();
        return HistoryItem.createNow(new StringBuilder(200).append(res.getString(position == 0 ? R.string.MSG_IS_OFFLINE : R.string.MSG_OFFLINE_USER_LOGOUT, new Object[]{userName})).append('\n').append(res.getString(R.string.MSG_OFFLINE_USER_LOGOUT_NOEMAIL, new Object[]{userName})).toString());
    }

    @Override
    public Integer[] getSections() {
        return this.sections;
    }

    /**
     * Acts only with a current session, an AbstractActivity host, an image-browse conversation and
     * a neighbouring file; otherwise nothing happens. It builds a wrapper for the neighbouring
     * file with the same mode, then casts the host to the main activity type to show it.
     */
    public final void loadEarlierOrLater(boolean earlier) {
        FragmentActivity activity = this.fragment.getActivity();
        SametimeSession ssn = SametimeSession.getCurrent();
        if (ssn != null && (activity instanceof AbstractActivity)) {
            ChatContentWrapper chat = this.conversation;
            if (chat instanceof ImageBrowseItem) {
                ImageBrowseItem hwrapper = (ImageBrowseItem) chat;
                File nextFile = earlier ? hwrapper.getEarlierFile() : hwrapper.getLaterFile();
                AppLogger.fine("hwrapper.%s = %s", earlier ? "getEarlier()" : "getLater()", nextFile);
                if (nextFile != null) {
                    File here = hwrapper.getFile();
                    Person convPerson = null;
                    List details = null;
                    boolean isNWay = hwrapper.isNWay();
                    // Group transcripts take the person from the session state and use the second
                    // parsed field of the new file name as the conversation id. One-to-one
                    // transcripts resolve the contact from the current file's decoded name.
                    if (isNWay) {
                        details = TranscriptManager.parseTranscriptFileName(nextFile);
                        convPerson = ssn.getState();
                    } else {
                        convPerson = ssn.getConversations().getOrCreateContact(TranscriptManager.decodeFileName(here.getName()), null, false);
                    }
                    int mode = hwrapper.getMode();
                    ImageBrowseItem hwrapper2 = (ImageBrowseItem) ssn.getChatListManager().createChatWrapperWithTranscript(convPerson, mode, 0L, nextFile.getName());
                    if (details != null && isNWay) {
                        String convId = (String) details.get(1);
                        hwrapper2.beginNWayChat(convId, convId, true);
                    }
                    // The new wrapper keeps the current file, with the position moved by +1 for
                    // earlier and -1 for later.
                    hwrapper2.setFileAndPosition(here, hwrapper.getPosition() + (earlier ? 1 : -1));
                    ((SametimeMain) activity).showWrapperFragment(mode, this.fragment);
                }
            }
        }
    }

    /**
     * Besides the row views, it keeps the content layout's inflated params and text size, which
     * getView restores on every bind.
     */
    public static class ChatRowHolder {
        public TextView dateLabel;
        public TextView senderName;
        public TextView timeLabel;
        public AnnotatedTextView contentText;
        public LinearLayout masterLayout;
        public LinearLayout contentLayout;
        public LinearLayout contentEntry;
        public ViewGroup.LayoutParams contentParams;
        public float contentTextSize;
        public ImageView leftPhoto;
        public ImageView rightPhoto;
        public ImageView leftFavorite;
        public ImageView rightFavorite;
    }
}
