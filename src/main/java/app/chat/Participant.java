/*
 * Holds one call-history entry: a person id, a timestamp, incoming and connected flags, and the
 * matching contact. It is built either from a history cursor row or from a person id. It writes
 * its columns into ContentValues for CallHistoryStore.insertEntry and sorts newest first.
 */
package app.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import app.chat.CallHistoryStore.HistoryDbHelper;
import app.listeners.Person;
import app.session.SametimeSession;

public class Participant implements Comparable {

    public final String personId;

    public final long timestamp;

    public boolean incoming;

    public boolean connected;

    public Person contact;

    public Participant(Cursor cursor) {
        // Reads columns by position in the order of CallHistoryStore's column arrays: 0 row id, 1
        // person id, 2 timestamp, 3 incoming, 4 connected. Each flag is true only when it is
        // stored as 1.
        this(cursor.getString(1), 1 == cursor.getInt(3), cursor.getLong(2));
        setRowId(cursor.getLong(0));
        setConnected(1 == cursor.getInt(4));
    }

    /**
     * Returns null when there is no current session.
     */
    public Person lookupContact(String personId) {
        SametimeSession session = SametimeSession.getCurrent();
        return null != session ? session.getConversations().getOrCreateContact(personId, null, true) : null;
    }

    public void setRowId(long rowId) {
    }

    public String getPersonId() {
        return personId;
    }

    @Override
    public int compareTo(Object another) {
        return compareByTimestamp((Participant) another);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void putValues(ContentValues values) {
        values.put(HistoryDbHelper.Columns.PARTICIPANT_ID, getPersonId());
        values.put(HistoryDbHelper.Columns.TIMESTAMP, getTimestamp());
        values.put(HistoryDbHelper.Columns.INCOMING, isIncoming());
        values.put(HistoryDbHelper.Columns.CONNECTED, isConnected());
    }

    public Participant(String personId, boolean incoming) {
        this(personId, incoming, System.currentTimeMillis());
    }

    /**
     * Subtracts this timestamp from the argument's, so a newer argument gives +1 and this entry
     * sorts after it; with this at 100 and the argument at 200, diff is 100 and the result is +1.
     */
    public int compareByTimestamp(Participant participant) {
        final long diff = participant.timestamp - timestamp;
        return 0L < diff ? +1 : 0L > diff ? -1 : 0;
    }

    public Participant(String personId, boolean incoming, long timestamp) {
        super();

        if (TextUtils.isEmpty(personId)) {
            throw new IllegalArgumentException("personId cannot be empty");
        }

        this.personId = personId;
        this.incoming = incoming;
        this.timestamp = timestamp;
        this.contact = lookupContact(personId);
    }

    public Person getContact() {
        return contact;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
