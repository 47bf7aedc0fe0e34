package com.rallavex.mfw.sdk;

/**
 * Values for PLCM_MFW_CallMode of PLCM_MFW_CallHandle.
 */
public class PLCM_MFW_CallMode {
    /**
     * Audio and video call.
     */
    public static final int PLCM_MFW_AUDIOVIDEO_CALL = 0;

    /**
     * Audio only call.
     */
    public static final int PLCM_MFW_AUDIO_CALL = 1;
}
