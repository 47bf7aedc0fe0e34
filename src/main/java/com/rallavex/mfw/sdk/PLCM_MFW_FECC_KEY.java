/*
 * Integer codes for the far-end camera control keys, four directions and two zoom steps, with 0 as
 * unknown.
 */
package com.rallavex.mfw.sdk;

/**
 * Class for the FECC keys
 */
public final class PLCM_MFW_FECC_KEY {

	 public static final int PLCM_MFW_FECC_KEY_UNKNOWN = 0;
	 public static final int PLCM_MFW_FECC_KEY_UP = 1;
     public static final int PLCM_MFW_FECC_KEY_DOWN = 2;
	 public static final int PLCM_MFW_FECC_KEY_LEFT = 3;
     public static final int PLCM_MFW_FECC_KEY_RIGHT = 4;
     public static final int PLCM_MFW_FECC_KEY_ZOOM_IN = 5;
     public static final int PLCM_MFW_FECC_KEY_ZOOM_OUT = 6;
	 /**
	  * One past the last key, so valid keys are 1 to 6.
	  */
	 public static final int PLCM_MFW_FECC_KEY_MAX = 7;
	 
}
