/*
 * Integer codes that tell audio RTP packets (0) from video ones (1).
 */
package com.rallavex.mfw.sdk;

public final class PLCM_MFW_RTPPacketType {
	public static final int PLCM_MFW_RTPPACKET_AUDIO = 0;
	public static final int PLCM_MFW_RTPPACKET_VIDEO = 1;
}
