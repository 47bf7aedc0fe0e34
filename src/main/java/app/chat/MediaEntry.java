/*
 * Marks a call participant with a MediaType and sets its contact by that type. Each constructor
 * runs the Participant constructor first and then setMediaType. lookupContact is overridden to
 * return null, so the contact comes only from setMediaType. The type is saved by ordinal under
 * "method" and read back from cursor column 5 through fromValue.
 */
package app.chat;

import android.content.ContentValues;
import android.database.Cursor;

import app.listeners.BuddyListManager;
import app.listeners.Person;
import app.session.SametimeSession;

import com.ibm.android.sametime.R;

/**
 * Participant entry for a unified telephony or Sametime audio call.
 */
public class MediaEntry extends Participant {
    
    public static enum MediaType  {
    	    UNKNOWN(0), 
    	    SUT(R.string.LABEL_CHAT_UNIFIED_TELEPHONY), 
    	    SAMETIME_AUDIO(R.string.LABEL_APP_CHAT);
    	    
    	    /**
    	     * The resource id is not stored.
    	     */
    	    private MediaType(int resId) {
    	    }
    	    /**
    	     * Maps an ordinal back to its constant and maps anything out of range to UNKNOWN: 2
    	     * gives SAMETIME_AUDIO, while 3 or -1 give UNKNOWN.
    	     */
    	    public static MediaType fromValue(int code) {
    	    	MediaType types[] = values();
    	    	if (code < 0 || types.length <= code) {
    	    		return UNKNOWN;
    	    	}
    	    	return types[code];
    	    }
    	}
    
    public MediaEntry(final MediaType mediaType, String id, boolean incomingInvitation) {
        super(id, incomingInvitation);
        setMediaType(mediaType);
    }
    
    public void setMediaType(MediaType newType) {
    	mediaType = newType;
        String id = getPersonId();
        // A null id or SUT gives no contact. SAMETIME_AUDIO uses the Participant lookup. Other
        // types look in the current session's contacts.
        if (id == null || newType == MediaType.SUT) {
        	contact = null;
        } else if (newType == MediaType.SAMETIME_AUDIO) {
        	contact = super.lookupContact(id);
        } else if (SametimeSession.getCurrent() == null) {
        	contact = null;
        } else {
	        SametimeSession session = SametimeSession.getCurrent();
	        BuddyListManager manager = session.getConversations();
	        this.contact = manager.getContact(id);
	        // create a new contact if none exists and the id contains letters
	        if (this.contact == null && id.matches(".*[a-zA-Z]+.*")) {
	            this.contact = manager.getOrCreateContact(id, null, false);
	        }
	        if (this.contact != null) {
	            this.contact.addToWatchList();
	        }
        }
    }
    
    public boolean isUnifiedTelephony() {
    	return mediaType == MediaType.SUT;
    }
    
    public MediaEntry(final MediaType mediaType, String id, boolean incomingInvitation, long timestamp) {
        super(id, incomingInvitation, timestamp);
        setMediaType(mediaType);
    }
    
    public MediaEntry(Cursor cursor) {
    	super(cursor);
    	// Column 5 holds the ordinal that putValues writes under "method".
    	setMediaType(MediaType.fromValue(cursor.getInt(5)));
    }
    
    /**
     * Write properties to ContentValues.
     */
    @Override
    public void putValues(ContentValues values) {
    	super.putValues(values);
        values.put("method", this.mediaType.ordinal());
    }
    
    //---
    // No contact lookup from the super constructor; setMediaType sets this.contact instead.
    @Override
    public Person lookupContact(String id) {
    	return null;
    }

    public MediaType mediaType;
}
