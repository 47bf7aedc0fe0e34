package com.rallavex.mfw.sdk;

/**
 * Each call passes the parsed PLCM_MFW_LogUnit together with the raw string it came from.
 */
public interface PLCM_MFW_LogCallback {

	/***
	 * Callback function of receiving log string.
	 * @param logUnit: Parsed log info
	 * @param logString: Original log string
	 */
	public abstract void SystemLog(PLCM_MFW_LogUnit logUnit,
			String logString);

}
