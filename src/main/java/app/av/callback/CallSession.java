/*
 * Holds the mutable state of one call under a call id fixed at construction. The state covers the
 * phase from CallPhase, flags for lock, direction, start, monitor, moderator and hold, and the
 * destination, room name and id, URI, media type and a JSON details object. Every field is public,
 * so other code can read or write it directly as well as through the accessors. Nothing here
 * checks values or links one field to another.
 */
package app.av.callback;

import org.json.JSONObject;

public class CallSession {

    public enum CallPhase {
        CALL_INITIATED,
        ACCEPT_CALL_INITIATED,
        JOIN_MEETING_INITIATED,
        CALL_STARTED,
        CALL_ACTIVE,
        SIP_CALL_DISCONNECTED,
        LEAVING_CONFERENCE
    }

    /**
     * Stays null until setState is first called, so callers of getState must allow for a missing
     * phase.
     */
    public CallPhase state = null;
    public boolean locked = false;
    public boolean incoming = false;
    public String destination = null;
    /**
     * Starts as an empty JSON object rather than null; setDetails replaces the whole object
     * instead of merging into it.
     */
    public JSONObject details = new JSONObject();
    public boolean started = false;
    public boolean monitorStarted = false;
    public boolean moderator = false;
    public boolean onHold = false;
    public String roomName = null;
    public String roomId = null;
    /**
     * The only final field; every other field can change after construction.
     */
    public final String callId;
    public String mediaType;
    public String uri;

    /**
     * Leaves mediaType null until setMediaType is called, unlike the two-argument constructor.
     */
    public CallSession(String callId) {
        this.callId = callId;
    }

    /**
     * A true vd sets mediaType to "3" and false sets "1", the same mapping that setMediaType uses.
     */
    public CallSession(String callId, boolean vd) {
        this.callId = callId;
        mediaType = (vd ? "3" : "1");
    }

    public void setState(CallPhase state) {
        this.state = state;
    }

    public CallPhase getState() {
        return this.state;
    }

    public void setLocked(boolean value) {
        locked = value;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * One-way: no method here clears started again.
     */
    public void markStarted() {
        started = true;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean b) {
        incoming = b;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getDestination() {
        return destination;
    }

    public JSONObject getDetails() {
        return details;
    }

    public void setDetails(JSONObject details) {
        this.details = details;
    }

    public boolean isMonitorStarted() {
        return this.monitorStarted;
    }

    public void setMonitorStarted(boolean b) {
        monitorStarted = b;
    }

    public boolean isModerator() {
        return this.moderator;
    }

    public void setModerator(boolean b) {
        moderator = b;
    }

    public boolean isOnHold() {
        return this.onHold;
    }

    public void setOnHold(boolean b) {
        onHold = b;
    }

    public void setRoomName(String rn) {
        roomName = rn;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomId(String ri) {
        roomId = ri;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getCallId() {
        return callId;
    }

    public void setMediaType(boolean vd) {
        mediaType = (vd ? "3" : "1");
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return this.uri;
    }

    public void ignoreFlag(boolean b) {
    }
}
