/*
 * Gives each key-value list setting a distinct int key by counting up from START during class
 * initialization, in declaration order. MINSYS and MAXSYS bound the sequence at 1 and 80, and
 * SIP_ProxyServer shares the first value. Every key comes from one running counter, so inserting,
 * deleting or moving a line renumbers every key below it.
 */
package com.rallavex.mfw.sdk;

public final class PLCM_MFW_Key {

	/**
	 * START is public and not final. It holds 0 before the first key and 80 once the class is
	 * initialized. Writing to it later leaves the keys unchanged, because each key was assigned
	 * once during initialization.
	 */
	public static int START = 0;
	
	/**
	 * Pre-increment takes START from 0 to 1, so MINSYS is 1. These initializers are not constant
	 * expressions, so the fields are read at run time and cannot serve as case labels in a switch
	 * statement.
	 */
	public static final int PLCM_MFW_KVLIST_KEY_MINSYS						= (++START);
	/**
	 * Copies MINSYS without touching START, so the proxy server key is also 1 and Transport below
	 * becomes 2.
	 */
	public static final int PLCM_MFW_KVLIST_KEY_SIP_ProxyServer				= PLCM_MFW_KVLIST_KEY_MINSYS;
	public static final int PLCM_MFW_KVLIST_KEY_SIP_Transport				= (++START);
	public static final int PLCM_MFW_KVLIST_KEY_SIP_ServerType				= (++START);
	public static final int PLCM_MFW_KVLIST_KEY_SIP_Register_Expires_Interval = (++START);
	public static final int PLCM_MFW_KVLIST_KEY_SIP_UserName				= (++START);
	public static final int PLCM_MFW_KVLIST_KEY_SIP_Domain					= (++START);
	public static final int PLCM_MFW_KVLIST_KEY_SIP_AuthorizationName		= (++START);
	public static final int PLCM_MFW_KVLIST_KEY_SIP_Password				= (++START);
	public static final int PLCM_MFW_KVLIST_KEY_SIP_CookieHead				= (++START);
	public static final int PLCM_MFW_KVLIST_KEY_SIP_Base_Cred				= (++START);
	public static final int PLCM_MFW_KVLIST_KEY_SIP_AnonymousToken_Cred		= (++START);
	public static final int PLCM_MFW_KVLIST_KEY_SIP_Anonymous_Cred			= (++START);
	public static final int PLCM_MFW_KVLIST_KEY_CallSettings_MaxCallNum		= (++START);
	public static final int PLCM_MFW_KVLIST_KEY_CallSettings_NetworkCallRate = (++START);
	public static final int PLCM_MFW_KVLIST_KEY_CallSettings_AesEcription	= (++START);

	/**
	 * The port settings run from 16 for DefaultAudioStartPort to 21 for SIPClientListeningTLSPort.
	 */
	public static final int PLCM_MFW_KVLIST_KEY_CallSettings_DefaultAudioStartPort = (++START);
	public static final int PLCM_MFW_KVLIST_KEY_CallSettings_DefaultAudioEndPort = (++START);
	public static final int PLCM_MFW_KVLIST_KEY_CallSettings_DefaultVideoStartPort = (++START);
	public static final int PLCM_MFW_KVLIST_KEY_CallSettings_DefaultVideoEndPort = (++START);
	public static final int PLCM_MFW_KVLIST_KEY_CallSettings_SIPClientListeningPort = (++START);
	public static final int PLCM_MFW_KVLIST_KEY_CallSettings_SIPClientListeningTLSPort = (++START);

	public static final int PLCM_MFW_KVLIST_KEY_EnableSVC = (++START);

	public static final int PLCM_MFW_KVLIST_KEY_LogLevel					= (++START);
	public static final int PLCM_MFW_KVLIST_KEY_User_Agent					= (++START);

	/**
	 * The ICE group begins at 25 with ICE_UserName and ends at 35 with ICE_RM.
	 */
	public static final int PLCM_MFW_KVLIST_ICE_UserName					= (++START);
	public static final int PLCM_MFW_KVLIST_ICE_Password					= (++START);
	public static final int PLCM_MFW_KVLIST_ICE_TCPServer					= (++START);
	public static final int PLCM_MFW_KVLIST_ICE_UDPServer					= (++START);
	public static final int PLCM_MFW_KVLIST_ICE_TLSServer					= (++START);
	public static final int PLCM_MFW_KVLIST_ICE_Enable						= (++START);
	public static final int PLCM_MFW_KVLIST_ICE_AUTHTOKEN_Enable			= (++START);
	public static final int PLCM_MFW_KVLIST_ICE_INIT_AUTHTOKEN				= (++START);
	public static final int PLCM_MFW_KVLIST_ICE_RTO							= (++START);
	public static final int PLCM_MFW_KVLIST_ICE_RC							= (++START);
	public static final int PLCM_MFW_KVLIST_ICE_RM							= (++START);

	/**
	 * The QOS group takes 36 through 40.
	 */
	public static final int PLCM_MFW_KVLIST_QOS_ServiceType					= (++START);
	public static final int PLCM_MFW_KVLIST_QOS_Audio						= (++START);
	public static final int PLCM_MFW_KVLIST_QOS_Video						= (++START);
	public static final int PLCM_MFW_KVLIST_QOS_Fecc						= (++START);
	public static final int PLCM_MFW_KVLIST_QOS_Enable 						= (++START);


	public static final int PLCM_MFW_KVLIST_DBA_Enable 						= (++START);

	public static final int PLCM_MFW_KVLIST_KEY_REG_ID 						= (++START);

	public static final int PLCM_MFW_KVLIST_LPR_Enable  					= (++START);

	public static final int PLCM_MFW_KVLIST_CERT_PATH  						= (++START);
	public static final int PLCM_MFW_KVLIST_CERT_CHECKFQDN  				= (++START);

	/**
	 * HttpConnect_Enable is 46. After it, the SIP, ICE and MEDIA proxy groups take four keys each,
	 * from 47 through 58.
	 */
	public static final int PLCM_MFW_KVLIST_HttpConnect_Enable				= (++START);
	public static final int PLCM_MFW_KVLIST_SIP_HttpProxyServer				= (++START);
	public static final int PLCM_MFW_KVLIST_SIP_HttpProxyPort				= (++START);
	public static final int PLCM_MFW_KVLIST_SIP_HttpProxyUserName 			= (++START);
	public static final int PLCM_MFW_KVLIST_SIP_HttpPassword				= (++START);
	public static final int PLCM_MFW_KVLIST_ICE_HttpProxyServer				= (++START);
	public static final int PLCM_MFW_KVLIST_ICE_HttpProxyPort				= (++START);
	public static final int PLCM_MFW_KVLIST_ICE_HttpProxyUserName 			= (++START);
	public static final int PLCM_MFW_KVLIST_ICE_HttpPassword				= (++START);
	public static final int PLCM_MFW_KVLIST_MEDIA_HttpProxyServer			= (++START);
	public static final int PLCM_MFW_KVLIST_MEDIA_HttpProxyPort				= (++START);
	public static final int PLCM_MFW_KVLIST_MEDIA_HttpProxyUserName 		= (++START);
	public static final int PLCM_MFW_KVLIST_MEDIA_HttpPassword				= (++START);


	/**
	 * PRODUCT is 59, the first key after the proxy groups.
	 */
	public static final int PLCM_MFW_KVLIST_PRODUCT 						= (++START);

	public static final int PLCM_MFW_KVLIST_AutoZoom_Enable					= (++START);

	public static final int PLCM_MFW_KVLIST_TLSOffLoad_Enable 				= (++START);
	public static final int PLCM_MFW_KVLIST_TLSOffLoad_Host					= (++START);
	public static final int PLCM_MFW_KVLIST_TLSOffLoad_Port					= (++START);
	public static final int PLCM_MFW_KVLIST_RTPMode                      	= (++START);
	
    public static final int PLCM_MFW_KVLIST_TCPBFCPForced					= (++START);
	
	public static final int PLCM_MFW_KVLIST_G729B_Enable					= (++START);
	public static final int PLCM_MFW_KVLIST_SAML_Enable 					= (++START);
	
	public static final int PLCM_MFW_KVLIST_iLBCFrame						= (++START);
	
	public static final int PLCM_MFW_KVLIST_BFCP_CONTENT_Enable				= (++START);
	
	public static final int PLCM_MFW_KVLIST_SUPPORT_PORTRAIT_MODE			= (++START);
	public static final int PLCM_MFW_KVLIST_DISPLAY_NAME					= (++START);
	
	public static final int PLCM_MFW_KVLIST_FIPS_Enable						= (++START);
	
	public static final int PLCM_MFW_KVLIST_Prefer_IPVersion				= (++START);
	
	/**
	 * RECORDING_SERVER_MODE_Enable is 74, and the music-on-hold pair below takes 75 and 76.
	 */
	public static final int PLCM_MFW_KVLIST_RECORDING_SERVER_MODE_Enable	= (++START);
	
	public static final int PLCM_MFW_KVLIST_MusicOnHold_Enable				= (++START);
	public static final int PLCM_MFW_KVLIST_MusicServerIP					= (++START);
	
	public static final int PLCM_MFW_KVLIST_Prefer_DNSSRV					= (++START);
	
	public static final int PLCM_MFW_KVLIST_DumpPcmEnable					= (++START);
	public static final int PLCM_MFW_KVLIST_DumpPcmDir						= (++START);
	
	/**
	 * MAXSYS takes the final counter value, 80, one past DumpPcmDir at 79. A key placed below this
	 * line would get 81 and fall outside the MINSYS to MAXSYS range.
	 */
	public static final int PLCM_MFW_KVLIST_KEY_MAXSYS						= (++START);
	
}
