/*
 * Integer codes for how video is selected: automatic (0) or manual (1).
 */
package com.rallavex.mfw.sdk;

public class PLCM_MFW_VIDEO_SELECT_MODE {
    public static final int PLCM_MFW_VIDEO_SELECT_MODE_AUTO         = 0;
    public static final int PLCM_MFW_VIDEO_SELECT_MODE_MANUAL      = 1;
}
