/*
 * Integer codes for the ICE interaction status that an event reports through GetIceStatus; 0 means
 * idle and each other value names a distinct failure.
 */
package com.rallavex.mfw.sdk;

/**
 * Class of the status of interaction between MFW and ICE stack
 */
public class PLCM_MFW_ICE_STATUS
{

	/**
	 * Only this value is not a failure.
	 */
	public static final int PLCM_MFW_ICE_STATUS_IDLE = 0x00;  
	public static final int PLCM_MFW_ICE_STATUS_FAIL_CONN_TURN = 0x01;
	public static final int PLCM_MFW_ICE_STATUS_FAIL_CONNECTIVITY_CHECK = 0x02;
	public static final int PLCM_MFW_ICE_STATUS_FAIL_TOKEN_AUTHENTICATION_WITH_TURN = 0x03;
	public static final int PLCM_MFW_ICE_STATUS_FAIL_ALLOCATION_TIMEOUT = 0x04;
	public static final int PLCM_MFW_ICE_STATUS_FAIL_CONN_TURN_BY_PROXY = 0x05;
	public static final int PLCM_MFW_ICE_STATUS_FAIL_ACTIVE_NODE_DOWN = 0x06;
	
}
