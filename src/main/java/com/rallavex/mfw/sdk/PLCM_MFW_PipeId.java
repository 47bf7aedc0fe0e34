/*
 * Int codes for pipe identifiers, numbered 0 for unknown through 10. Each name has its own value,
 * and no two codes share one.
 */
package com.rallavex.mfw.sdk;

public class PLCM_MFW_PipeId {
	public static final int PLCM_MFW_PIPE_UNKNOWN   = 0;
	public static final int PLCM_MFW_PIPE_ARX       = 1;
	public static final int PLCM_MFW_PIPE_ATX       = 2;	
	public static final int PLCM_MFW_PIPE_PVRX      = 3;
	public static final int PLCM_MFW_PIPE_PVTX      = 4;
	public static final int PLCM_MFW_PIPE_CRX       = 5;
	public static final int PLCM_MFW_PIPE_CTX       = 6;
	public static final int PLCM_MFW_PIPE_AVRX      = 7;
	public static final int PLCM_MFW_PIPE_AVTX      = 8;

	/**
	 * The last two codes, 9 and 10, continue the same counting sequence after AVTX at 8.
	 */
	public static final int PLCM_MFW_PIPE_ATRX      = 9;
	public static final int PLCM_MFW_PIPE_ATRX_PVRX = 10;
}
