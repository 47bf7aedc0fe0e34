/*
 * Integer codes for DTMF keys, held as plain static constants; each digit's code is its value plus
 * one because 0 is kept for an unknown key, so digit 7 maps to 8.
 */
package com.rallavex.mfw.sdk;

/**
 * DTMF keys
 */

public final class PLCM_MFW_DTMF_KEY
{
    public static final int PLCM_MFW_DTMF_UNKNOWN = 0;	/// UNKNOWN
    public static final int PLCM_MFW_DTMF_ZERO = 1;	/// 0
    public static final int PLCM_MFW_DTMF_ONE = 2;	/// 1
    public static final int PLCM_MFW_DTMF_TWO = 3;	/// 2
    public static final int PLCM_MFW_DTMF_THREE = 4;	/// 3
    public static final int PLCM_MFW_DTMF_FOUR = 5;	/// 4
    public static final int PLCM_MFW_DTMF_FIVE = 6;	/// 5
    public static final int PLCM_MFW_DTMF_SIX = 7;	/// 6
    public static final int PLCM_MFW_DTMF_SEVEN = 8;	/// 7
    public static final int PLCM_MFW_DTMF_EIGHT = 9;	/// 8
    public static final int PLCM_MFW_DTMF_NINE = 10;	/// 9
    public static final int PLCM_MFW_DTMF_STAR = 11;	/// *
    public static final int PLCM_MFW_DTMF_POUND = 12;	/// #
    public static final int PLCM_MFW_DTMF_A = 13;		/// A
    public static final int PLCM_MFW_DTMF_B = 14;		/// B
    public static final int PLCM_MFW_DTMF_C = 15;		/// C
    public static final int PLCM_MFW_DTMF_D = 16;		/// D
    /**
     * One past the last key, so a valid key code lies in 1 to 16 inclusive.
     */
    public static final int PLCM_MFW_DTMF_MAX = 17;
}
