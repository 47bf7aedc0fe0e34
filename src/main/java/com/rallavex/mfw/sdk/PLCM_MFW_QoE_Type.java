/*
 * Bit-flag constants for kinds of quality-of-experience data: each value other than UNKNOWN and
 * ALL is a distinct single bit, so flags can be combined with | and tested with &.
 */
package com.rallavex.mfw.sdk;

public class PLCM_MFW_QoE_Type {
   
   /**
    * Zero sets no bit, so a mask built from it selects nothing when tested with &.
    */
   public static final int PLCM_MFW_QOE_UNKNOWN							= 0x000;	
   public static final int PLCM_MFW_QOE_VIDEO_CAPTURE_RAWONLY			= 0x001;	
   public static final int PLCM_MFW_QOE_VIDEO_CAPTURE_SCALED			= 0x002;	 
   
   public static final int PLCM_MFW_QOE_VIDEO_RENDER					= 0x004;	 

   public static final int PLCM_MFW_QOE_AUDIO_RECORD					= 0x008;	 

   public static final int PLCM_MFW_QOE_AUDIO_PLAYING					= 0x010;	 

   public static final int PLCM_MFW_QOE_ENCODED_VIDEO					= 0x020;	 

   public static final int PLCM_MFW_QOE_ENCODED_CONTENT					= 0x040;	 

   public static final int PLCM_MFW_QOE_DECODED_VIDEO					= 0x080;	 

   public static final int PLCM_MFW_QOE_DECODED_CONTENT					= 0x100;	 

   public static final int PLCM_MFW_QOE_RTP_RECEIVED_VIDEO				= 0x200;	 

   public static final int PLCM_MFW_QOE_RTP_RECEIVED_AUDIO				= 0x400;	 

   public static final int PLCM_MFW_QOE_RTP_RECEIVED_CONTENT			= 0x800;	 
   
   /**
    * The sent-RTP flags carry the bit sequence on past 0x800 to 0x1000, 0x2000 and 0x4000.
    */
   public static final int PLCM_MFW_QOE_RTP_SENT_VIDEO					= 0x1000;	 

   public static final int PLCM_MFW_QOE_RTP_SENT_AUDIO					= 0x2000;	 

   public static final int PLCM_MFW_QOE_RTP_SENT_CONTENT				= 0x4000;	
   
   /**
    * ALL sets the fifteen bits from 0x001 through 0x4000, because 2^15 - 1 = 0x7FFF, so it equals
    * the OR of every other flag.
    */
   public static final int PLCM_MFW_QOE_ALL                             = 0x7FFF;   

}
