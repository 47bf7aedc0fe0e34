package com.rallavex.mfw.sdk;

/**
 * This class contains attributes which are used to provide the statistics for
 * the call.
 * 
 */
public final class PLCM_MFW_CallStatistics {

    /** The amount time during the last Call. */
    public int timeInLastCall = 0;

    /** The total amount of time on all calls. */
    public int totalTime = 0;

    /** The number of calls placed to other parties. */
    public int callPlaced = 0;

    /** The number of calls received from other parties. */
    public int callReceived = 0;

    /** The number of calls that have connected. */
    public int callConnected = 0;


    /**
     * All counters start at 0.
     */
    public PLCM_MFW_CallStatistics() {
    }

    /**
     * Gets the amount of time during the last call.
     * 
     * @return the amount of time during the last Call
     */
    public int getTimeInLastCall() {
        return timeInLastCall;
    }

    /**
     * Gets the total amount of time on all calls.
     * 
     * @return the total amount of time on all calls
     */
    public int getTotalTime() {
        return totalTime;
    }

    /**
     * Gets the number of calls placed to other parties.
     * 
     * @return the number of calls placed to other parties
     */
    public int getCallPlaced() {
        return callPlaced;
    }

    /**
     * Gets the number of calls received from other parties.
     * 
     * @return the number of calls received from other parties
     */
    public int getCallReceived() {
        return callReceived;
    }

    /**
     * Gets the number of calls that have connected.
     * 
     * @return the number of calls that have connected
     */
    public int getCallConnected() {
        return callConnected;
    }

    /**
     * Sets the amount of time during the last Call.
     * 
     * @param timeInLastCall
     *            the new amount of time during the last Call
     */
    public void setTimeInLastCall(int timeInLastCall) {
        this.timeInLastCall = timeInLastCall;
    }

    /**
     * Sets the total amount of time on all calls.
     * 
     * @param totalTime
     *            the new total amount of time on all calls
     */
    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    /**
     * Sets the number of calls placed to other parties.
     * 
     * @param callPlaced
     *            the number of calls placed to other parties
     */
    public void setCallPlaced(int callPlaced) {
        this.callPlaced = callPlaced;
    }

    /**
     * Sets the number of calls received from other parties.
     * 
     * @param callReceived
     *            the number of calls received from other parties
     */
    public void setCallReceived(int callReceived) {
        this.callReceived = callReceived;
    }

    /**
     * Sets the number of calls that have connected.
     * 
     * @param callConnected
     *            the number of calls that have connected
     */
    public void setCallConnected(int callConnected) {
        this.callConnected = callConnected;
    }

    /**
     * Instantiates new call statistics.
     *
     * @param timeInLastCall
     *            the amount of time during the last Call
     * @param totalTime
     *            the total amount of time on all calls
     * @param callPlaced
     *            the number of calls placed to other parties
     * @param callReceived
     *            the number of calls received from other parties
     * @param callConnected
     *            the number of calls that have connected
     */
    public PLCM_MFW_CallStatistics(int timeInLastCall, int totalTime, int callPlaced,
            int callReceived, int callConnected) {
        // Arguments are stored as given. No range check is made, so negative values are kept.
        setTimeInLastCall(timeInLastCall);
        setTotalTime(totalTime);
        setCallPlaced(callPlaced);
        setCallReceived(callReceived);
        setCallConnected(callConnected);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Every field takes part. A field added to the class must also be added here and in
        // equals, so that equal objects keep equal hashes. Example: with all counters at 0 the
        // result is 31^5 = 28629151.
        result = prime * result + callConnected;
        result = prime * result + callPlaced;
        result = prime * result + callReceived;
        result = prime * result + timeInLastCall;
        result = prime * result + totalTime;
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PLCM_MFW_CallStatistics other = (PLCM_MFW_CallStatistics) obj;
        // Compares the same five fields that hashCode uses.
        if (callConnected != other.callConnected)
            return false;
        if (callPlaced != other.callPlaced)
            return false;
        if (callReceived != other.callReceived)
            return false;
        if (timeInLastCall != other.timeInLastCall)
            return false;
        if (totalTime != other.totalTime)
            return false;
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "PLCM_MFW_CallStatistics [timeInLastCall=" + timeInLastCall
                + ", totalTime=" + totalTime + ", callPlaced=" + callPlaced
                + ", callReceived=" + callReceived + ", callConnected="
                + callConnected + "]";
    }

}
