package com.rallavex.mfw.sdk;

/**
 * Field for storing the user's certificate trust choice.
 */
public class PLCM_MFW_CERTIFICATE_CHOICE {

    /**
     * Do not trust certificate. Connection may not continue.
     */
    public static final int PLCM_MFW_CERTIFICATE_CHOICE_NOT_TRUST = 0;

    /**
     * Trust certificate for current connection only.Connection may continue.
     */
    public static final int PLCM_MFW_CERTIFICATE_CHOICE_TRUST_ONCE = 1;

    /**
     * Trust certificate for all current and future connections.Connection may
     * continue.
     */
    public static final int PLCM_MFW_CERTIFICATE_CHOICE_TRUST_ALWAYS = 2;
}
