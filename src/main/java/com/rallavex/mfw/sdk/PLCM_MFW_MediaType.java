/*
 * Int codes for stream kinds: unknown 0, local 1, remote 2, content 3.
 */
package com.rallavex.mfw.sdk;

public final class PLCM_MFW_MediaType {

	public static final int PLCM_MFW_STREAM_UNKNOWN			= 0;

	public static final int PLCM_MFW_STREAM_LOCAL			= 1;

	public static final int PLCM_MFW_STREAM_REMOTE			= 2;

	public static final int PLCM_MFW_STREAM_CONTENT			= 3;
}
