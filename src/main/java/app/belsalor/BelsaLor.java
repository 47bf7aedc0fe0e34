package app.belsalor;

import app.log.AppLogger;

public class BelsaLor {
    public String callKey;
    public boolean selfMuted;
    public boolean talking;
    public boolean mutedByModerator = false;
    public boolean unmuteRequested;
    public boolean muteLocked;
    public boolean externalDialOut;
    public boolean paused;
    public String status;
    public String displayName;
    public String phoneNumber;

    /**
     * callId becomes callKey, the only field equals compares.
     */
    public BelsaLor(String callId, String name, boolean isSelfMuted) {
        AppLogger.fine("NOTIFY_AV: MAKING NEW BELSALOR " + callId);
        callKey = callId;
        displayName = name;
        selfMuted = isSelfMuted;
    }

    /**
     * Equality rests on callKey alone, so two parts with the same key are equal whatever their
     * state. callKey must be non-null here or this call throws.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof BelsaLor) {
            return callKey.equals(((BelsaLor) other).callKey);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return callKey == null ? 0 : callKey.hashCode();
    }

    @Override
    public String toString() {
        return callKey + ", " + displayName + ", " + selfMuted + ", " + status;
    }
}
