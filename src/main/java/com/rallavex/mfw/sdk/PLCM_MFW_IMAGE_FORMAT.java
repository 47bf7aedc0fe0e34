/*
 * Holds int codes for two pixel layouts: YV12 is 0, RGBA is 1.
 */
package com.rallavex.mfw.sdk;

public final class PLCM_MFW_IMAGE_FORMAT {

	public static final int PLCM_MFW_IMAGE_FORMAT_YV12					= 0;
	public static final int PLCM_MFW_IMAGE_FORMAT_RGBA					= 1;

}
