/*
 * Integer codes for the phases of a far-end camera control action, 0 being unknown.
 */
package com.rallavex.mfw.sdk;

/**
 * Class for the FECC camera action events
 */
public final class PLCM_MFW_FECC_ACTION {

	 public static final int PLCM_MFW_FECC_ACTION_UNKNOWN = 0;
	 public static final int PLCM_MFW_FECC_ACTION_START = 1;
	 public static final int PLCM_MFW_FECC_ACTION_CONTINUE = 2;
	 public static final int PLCM_MFW_FECC_ACTION_STOP = 3;
	 /**
	  * One past the last phase.
	  */
	 public static final int PLCM_MFW_FECC_ACTION_MAX = 4;
	 
}
