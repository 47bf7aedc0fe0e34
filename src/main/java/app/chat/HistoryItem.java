/*
 * Holds one chat history entry (name, numeric status, time, size, direction and a selection flag)
 * and turns it into display text and a sort order. The status predicates read the codes listed on
 * status, and the time and date labels use the current SametimeSession's context, falling back to
 * "----" when there is no session. compareTo hands off to compareByTime, which orders by size when
 * both entries have a nonzero size and by time otherwise. toString joins the fields with carriage
 * returns.
 */
package app.chat;

import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;

import app.session.SametimeSession;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A chat history entry with its name, state, time and size.
 */
public class HistoryItem implements Comparable {

    /**
     * Raw text, which may carry a prefix ended by "<br><br>"; getDisplayName returns only what
     * follows the last such marker.
     */
    public String name;

    /**
     * Message state: -1 draft, -2 recent, -3 archived, -4 failed.
     */
    public int status;

    public Time time;


    /**
     * Length of the "<br><br>" marker, so getDisplayName can skip past it.
     */
    public static final int SEPARATOR_LENGTH = 8;

    /**
     * Final and set only by the constructors, so an item's direction can't change after creation.
     */
    public final boolean incoming;

    /**
     * Zero means no size: hasSize returns false and compareByTime falls back to time. The
     * four-argument constructor leaves it at zero.
     */
    public long size;

    public boolean selected = false;

    public HistoryItem(String name, int status, Time time, boolean incoming) {
        this.name = name;
        this.status = status;
        this.time = time;
        this.incoming = incoming;
    }


    public HistoryItem(String name, int status, Time time, boolean incoming, long size) {
        this.name = name;
        this.status = status;
        this.time = time;
        this.incoming = incoming;
        this.size = size;
    }

    /**
     * Get a ready made history item with status set as recent now.
     */
    public static HistoryItem createNow(String name) {
        Time now = new Time();
        now.setToNow();
        // Status -2 is the recent code; the new item is outgoing and has size zero.
        return new HistoryItem(name, -2, now, false);
    }


    public String getName() {
        return name;
    }

    @Override
    public int compareTo(Object another) {
        // Throws ClassCastException for anything that is not a HistoryItem.
        return compareByTime((HistoryItem) another);
    }

    public String getDayLabel() {

        // Today and yesterday have their own label; other days are formatted
        // with one pattern inside the current year and another outside it.
        Calendar chatDate = Calendar.getInstance();
        // The calendar uses the default time zone, so the year check below compares local years.
        chatDate.setTimeInMillis(time.toMillis(false));
        Calendar now = Calendar.getInstance();

        if (DateUtils.isToday(time.toMillis(false))) {
            return "";
        }

        // Adding one day lands in today exactly when the item falls on the previous calendar day.
        if (DateUtils.isToday(time.toMillis(false) + DateUtils.DAY_IN_MILLIS)) {
            return "";
        }

        // Items from the current year omit the year; older ones get the pattern with the year
        // appended.
        if (now.get(Calendar.YEAR) == chatDate.get(Calendar.YEAR)) {
            return DateFormat.format("MMM d", chatDate).toString();
        }


        return DateFormat.format("MMM d, yyyy", chatDate).toString();
    }

    public CharSequence getTimeLabel() {

        SametimeSession session = SametimeSession.getCurrent();
        if (session == null)
            return "----";
        // Android's getTimeFormat follows the device's 12- or 24-hour setting.
        java.text.DateFormat format = DateFormat.getTimeFormat(session.getContext());
        return format.format(time.toMillis(false));
    }

    public boolean isIncoming() {
        return incoming;
    }

    /**
     * Return readable string for display.
     */
    public String getDisplayName() {
        String result = name;
        // Example: "a<br><br>b" gives index 1, and substring(1 + 8) is "b". A marker at index 0 is
        // not cut, so "<br><br>x" is returned whole.
        int index = name.lastIndexOf("<br><br>");
        if (index > 0) {
            result = name.substring(index + SEPARATOR_LENGTH);
        }
        return result;
    }

    public int getStatus() {
        return this.status;
    }

    public long getSize() {
        return size;
    }

    public Time getTime() {
        return this.time;
    }

    public boolean hasSize() {
        return getSize() != 0;
    }


    /**
     * If true this item is having delivery feedback as error.
     */
    public boolean isError() {
        return this.status == -4;
    }

    public boolean isSelected() {
        return this.selected;
    }


    /**
     * @return true if status is draft
     */
    public boolean isDraft() {
        return this.status == -1;
    }

    /**
     * @return true if status is recent or archived
     */
    public boolean isRecent() {
        // Accepts both -2 and -3, so an archived item also counts as recent.
        return this.status == -3 || this.status == -2;
    }


    /**
     * @return true if status is archived
     */
    public boolean isArchived() {
        return this.status == -3;
    }

    public String toString() {
        // A null time gives an empty field. Here toMillis is told to ignore daylight saving,
        // unlike the other calls, which pass false.
        Object t = null;
        if (time != null)
            t = time.toMillis(true);
        else
            t = "";

        // The 70 extra characters are initial room for the other fields; the builder grows if they
        // need more.
        StringBuilder sb = new StringBuilder(name.length() + 70);
        // Example: name "a", status -2, null time, size 0, outgoing gives "a\r-2\r\r0\rfalse".
        sb.append(this.name).append(SEPARATOR).
                append(this.status).append(SEPARATOR).
                append(t).append(SEPARATOR).
                append(this.size).append(SEPARATOR).
                append(this.incoming);

        return sb.toString();
    }

    private static final String SEPARATOR = "\r";


    public void setName(String name) {
        this.name = name;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String formatInZone(TimeZone zone) {
        Calendar chatDate = Calendar.getInstance();
        chatDate.setTimeZone(zone);
        chatDate.setTimeInMillis(time.toMillis(false));
        // Uses a fixed 12-hour pattern whatever the device setting, in the zone passed in.
        return DateFormat.format("h:mm a", chatDate).toString();
    }

    public void setSize(long size) {
        this.size = size;
    }

    public CharSequence getDateLabel() {

        SametimeSession session = SametimeSession.getCurrent();
        if (session == null)
            return "----";
        // Android's getDateFormat uses the device's short date format.
        java.text.DateFormat format = DateFormat.getDateFormat(session.getContext());
        return format.format(time.toMillis(false));
    }

    /**
     * Orders by size when both items have one, otherwise by time.
     */
    public int compareByTime(HistoryItem ci) {
        // hasSize checks this item and isNonZero checks the other, so sizes decide only when both
        // are nonzero. Example: sizes 10 and 20 give -1, while sizes 10 and 0 fall through to the
        // time comparison.
        if (hasSize() && isNonZero(ci.getSize())) {
            if (getSize() > ci.getSize())
                return 1;
            if (getSize() < ci.getSize())
                return -1;
        } else {
            // Equal times, like equal sizes, drop through to 0.
            if (time.after(ci.getTime()))
                return 1;
            if (time.before(ci.getTime()))
                return -1;
        }
        return 0;
    }

    public boolean isNonZero(long value) {
        return value != 0;
    }
}
