/*
 * Integer codes naming the kinds of media device, with 0 kept for an unknown type.
 */
package com.rallavex.mfw.sdk;

/**
 * Class of device types
 */
public final class PLCM_MFW_DeviceType 
{
	    public static final int PLCM_MFW_DEV_UNKNOWN = 0;
		public static final int PLCM_MFW_DEV_AUDIOINPUT = 1;
		public static final int PLCM_MFW_DEV_AUDIOOUTPUT = 2;
		public static final int PLCM_MFW_DEV_VIDEOINPUT = 3;
		public static final int PLCM_MFW_DEV_MONITOR = 4;
}
