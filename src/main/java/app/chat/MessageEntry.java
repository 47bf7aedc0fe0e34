/*
 * Participant entry with no behaviour of its own: each constructor passes its arguments unchanged
 * to the matching Participant constructor.
 */
package app.chat;

import android.database.Cursor;

public class MessageEntry extends Participant {
    
    public MessageEntry(String id, boolean incomingInvitation) {
        super(id, incomingInvitation);
    }
    
    public MessageEntry(String id, boolean incomingInvitation, long timestamp) {
        super(id, incomingInvitation, timestamp);
    }

    public MessageEntry(final Cursor cursor) {
    	super(cursor);
    }


}
