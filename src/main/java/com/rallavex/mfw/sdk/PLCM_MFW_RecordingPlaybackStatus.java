package com.rallavex.mfw.sdk;

/**
 * Recording playback status
*/
public class PLCM_MFW_RecordingPlaybackStatus {
	/** Playback has not been started. */
   public static final int PLCM_MFW_RECORDING_PLAYBACK_NOT_STARTED                    = 0;
   /** Playback has been started. */
   public static final int PLCM_MFW_RECORDING_PLAYBACK_STARTED                        = 1;
   /** Playback is paused. */
   public static final int PLCM_MFW_RECORDING_PLAYBACK_PAUSED                         = 2;
    
}
