/*
 * Integer error codes returned by the SDK, 0 meaning success, plus a small mutable holder whose
 * equality, hash and text form all derive from its one stored code, so two holders with the same
 * code are equal and hash alike.
 */
package com.rallavex.mfw.sdk;

/**
 * Class for error numbers defined in application
 */
public final class PLCM_MFW_ErrorNumber
{
	/**
	 * Success is the only non-negative code; every failure constant here is negative.
	 */
	public static final int PLCM_MFW_OK = 0;

	/**
	 * Per-instance code, 0 (success) until set; it matches the static constants only by value.
	 */
	public int errorCode;

	/**
	 * Common Error
	 * 
	 */
	public static final int PLCM_MFW_ERR_GENERIC = -17;

	/**
	 * Failure codes run from -1 to -34 with no gaps, -17 being the generic error declared above.
	 */
	public static final int PLCM_MFW_ERR_INVALID_HANDLE = -1;
	public static final int PLCM_MFW_ERR_MOREDATA = -2;
	public static final int PLCM_MFW_ERR_INVALID_DEVICETYPE = -3;
	public static final int PLCM_MFW_ERR_NOTIMPLEMENTED = -4;
	public static final int PLCM_MFW_ERR_NOTSUPPORTED = -5;
	public static final int PLCM_MFW_ERR_INVALID_MESSAGEQ = -6;
	public static final int PLCM_MFW_ERR_INVALID_STREAMINFO = -7;
	public static final int PLCM_MFW_ERR_INVALID_WND = -8;
	public static final int PLCM_MFW_ERR_INTERNAL = -9;
	public static final int PLCM_MFW_ERR_INVALIDCALL = -10;
	public static final int PLCM_MFW_ERR_INVALID_PARAMETER = -11;
	public static final int PLCM_MFW_ERR_WARNING_SENDING_CONTENT = -12;
	public static final int PLCM_MFW_ERR_INVALID_DEVICE = -13;
	public static final int PLCM_MFW_ERR_INVALID_CAPS = -14;
	public static final int PLCM_MFW_ERR_INVALID_KVLIST = -15;
	/**
	 * The core handle's Initialize methods still return a handle when initialization yields this
	 * code, treating it like success, while any other non-zero code gives null.
	 */
	public static final int PLCM_MFW_ERR_UNSUPPORT_NEON = -16;
	public static final int PLCM_MFW_ERR_ENCRYPTION_CONFIG = -18;
	public static final int PLCM_MFW_ERR_CALL_EXCEED_MAXIMUM_CALLS = -19;
	public static final int PLCM_MFW_ERR_CALL_IN_REGISTERING = -20;
    public static final int PLCM_MFW_ERR_CALL_INVALID_FORMAT = -21;
    public static final int PLCM_MFW_ERR_CALL_NO_CONNECT = -22;
    public static final int PLCM_MFW_ERR_CALL_HOST_UNKNOWN = -23;
    public static final int PLCM_MFW_ERR_CALL_EXIST = -24;
    public static final int PLCM_MFW_ERR_INVALID_OPERATION = -25;
    public static final int PLCM_MFW_ERR_INVOKEAPI_INCALLBACK = -26;
	public static final int PLCM_MFW_ERR_FILE_NON_EXIST = -27;
	public static final int PLCM_MFW_ERR_INVALID_RECPLY_ACTION = -28;
	public static final int PLCM_MFW_ERR_INVALID_PIPEID = -29;
	public static final int PLCM_MFW_ERR_UNSUPPORTED_FORMAT = -30;
	public static final int PLCM_MFW_ERR_KVLIST_INVALID_NAME = -31;
	public static final int PLCM_MFW_ERR_KVLIST_INVALID_PORT = -32;
	public static final int PLCM_MFW_ERR_KVLIST_INVALID_PORTRANGE = -33;
	public static final int PLCM_MFW_ERR_KVLIST_INVALID_TLSOFFLOAD = -34;
	
	/********************************************************************************
	 * Getter & Setter region for errorCode
	 */
	/**
	 * Sets the error code 
	 * @param errorCode	The error code to be set(Pre-defined in this class)
	 */
	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}

	/**
	 * Gets the error code 
	 * @return Pre-defined error code for application
	 */
	public int getErrorCode()
	{
		return errorCode;
	}

	@Override
	public String toString() {
		// Prints just the number, for example "-11" for an invalid parameter.
		return Integer.toString(errorCode);
	}

	@Override
	public boolean equals(Object obj) {
		// Holders compare by code alone; any other object falls back to Object identity, which is
		// false unless obj is this.
		if(obj instanceof PLCM_MFW_ErrorNumber)
		{
			PLCM_MFW_ErrorNumber temp = (PLCM_MFW_ErrorNumber)obj;
			return (temp.errorCode == this.errorCode);
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		// The code itself is the hash, so equal holders hash alike.
		return errorCode;
	}
}
