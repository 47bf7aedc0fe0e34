/*
 * Int codes for QoE media kinds: audio 0, video 1, content 2.
 */
package com.rallavex.mfw.sdk;

public class PLCM_MFW_QoE_MediaType {
	public static final int PLCM_MFW_QOE_MEDIA_AUDIO   = 0;
	public static final int PLCM_MFW_QOE_MEDIA_VIDEO   = 1;
	public static final int PLCM_MFW_QOE_MEDIA_CONTENT = 2;
}
