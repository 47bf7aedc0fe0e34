package app.belsalor;

import app.log.AppLogger;

public class BelsaLor {
    public String partId;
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
     * id becomes partId, the only field equals compares.
     */
    public BelsaLor(String id, String name, boolean isSelfMuted) {
        AppLogger.fine("NOTIFY_AV: MAKING NEW BELSALOR " + id);
        partId = id;
        displayName = name;
        selfMuted = isSelfMuted;
    }

    /**
     * Equality rests on partId alone, so two parts with the same key are equal whatever their
     * state. partId must be non-null here or this call throws.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof BelsaLor) {
            return partId.equals(((BelsaLor) other).partId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return partId == null ? 0 : partId.hashCode();
    }

    @Override
    public String toString() {
        return partId + ", " + displayName + ", " + selfMuted + ", " + status;
    }
}
