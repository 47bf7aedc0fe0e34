package com.rallavex.mfw.sdk;

/**
 * Events occur only as consequences of application functions or as asynchronous events from platform
 */
public final class PLCM_MFW_EventType {

    /**
     * The native layer reports these numbers through GetEventType, so changing a value misroutes
     * events. The values form a continuous run from 0 to 54.
     */
    public static final int PLCM_MFW_UNKNOWN = 0;	///< unknown
    /**
     * Values 1 to 3 cover the SIP registration outcomes.
     */
    public static final int PLCM_MFW_SIP_REGISTER_SUCCESS = 1;	///< sent by PLCM_MFW if the SIP registration is successful.
    public static final int PLCM_MFW_SIP_REGISTER_FAILURE = 2;	///< sent by PLCM_MFW if the SIP registration failed.
    public static final int PLCM_MFW_SIP_REGISTER_UNREGISTERED = 3;	/// sent by PLCM_MFW if the SIP unregistration is successful.
    /**
     * Values 4 to 13 cover the lifecycle of one SIP call, from incoming or trying through to
     * connected.
     */
    public static final int PLCM_MFW_SIP_CALL_INCOMING = 4;	///< sent by PLCM_MFW to indicating that an incoming call has been detected on a specified port.
    public static final int PLCM_MFW_SIP_CALL_TRYING = 5;	///< sent by PLCM_MFW indicating the call is being set up.
    public static final int PLCM_MFW_SIP_CALL_RINGING = 6;	///< sent by PLCM_MFW indicting that the call is ringing.
    public static final int PLCM_MFW_SIP_CALL_FAILURE = 7;	///< sent by PLCM_MFW indicting the call failed.
    public static final int PLCM_MFW_SIP_CALL_CLOSED = 8;	///< sent by PLCM_MFW indicting the call is closed.
    public static final int PLCM_MFW_SIP_CALL_HOLD = 9;	///< sent by PLCM_MFW indicting the call is on hold.
    public static final int PLCM_MFW_SIP_CALL_HELD = 10;	///< sent by PLCM_MFW indicting the call is held.
    public static final int PLCM_MFW_SIP_CALL_DOUBLE_HOLD = 11;	///< sent by PLCM_MFW indicting when the call is on hold and held at the same time.
    public static final int PLCM_MFW_SIP_CALL_UAS_CONNECTED = 12;	///< sent by PLCM_MFW indicting the call is connected with UAS.
    public static final int PLCM_MFW_SIP_CALL_UAC_CONNECTED = 13;	///< sent by PLCM_MFW indicting the call is connected with UAC.
    /**
     * Values 14 to 18 report the state of content sharing on a call.
     */
    public static final int PLCM_MFW_SIP_CONTENT_INCOMING = 14;	///< sent by PLCM_MFW to indicate the connection is receiving the content.
    public static final int PLCM_MFW_SIP_CONTENT_CLOSED = 15;	///< sent by PLCM_MFW to indicate the connection is not transmitting the content any more.
    public static final int PLCM_MFW_SIP_CONTENT_SENDING = 16;	///< sent by PLCM_MFW to indicate that the content is being sent.
    public static final int PLCM_MFW_SIP_CONTENT_IDLE = 17;	///< sent by PLCM_MFW to indicate that the connections are idle for transmitting the content.
    public static final int PLCM_MFW_SIP_CONTENT_UNSUPPORTED = 18;	///< sent by PLCM_MFW to indicate that content is not supported on the call.
    /**
     * Values 19 to 23 report changes to local devices.
     */
    public static final int PLCM_MFW_DEVICE_VIDEOINPUTCHANGED = 19;///< sent by PLCM_MFW when the video device changes
    public static final int PLCM_MFW_DEVICE_AUDIOINPUTCHANGED = 20;	///< sent by PLCM_MFW when the audio input device changes
    public static final int PLCM_MFW_DEVICE_AUDIOOUTPUTCHANGED = 21;///< sent by PLCM_MFW when the audio output device changes
    public static final int PLCM_MFW_DEVICE_VOLUMECHANGED = 22;	///< sent by the local audio control device.
    public static final int PLCM_MFW_DEVICE_MONITORINPUTSCHANGED = 23;	///< sent by PLCM_MFW when the monitor input source list changes
    public static final int PLCM_MFW_STREAM_VIDEO_LOCAL_RESOLUTIONCHANGED = 24;	///< sent by PLCM_MFW if video local resolution changed.
    public static final int PLCM_MFW_STREAM_VIDEO_REMOTE_RESOLUTIONCHANGED = 25;	///< sent by PLCM_MFW if video remote resolution changed.
    public static final int PLCM_MFW_NETWORK_CHANGED = 26;	///< sent by PLCM_MFW if network changes
    public static final int PLCM_MFW_INTERNAL_TIME_OUT = 27;	///< SDK core watchdog timer.
    public static final int PLCM_MFW_SVC_REFESH_ACTIVE_SPEAKER = 28;	///< sent by PLCM_MFW to refresh the active speaker.
    public static final int PLCM_MFW_REMOTE_VIDEO_REFRESH = 29;	///< sent by PLCM_MFW to refresh the remote video window balance.
    public static final int PLCM_MFW_REMOTE_VIDEO_STATUSCHANGED = 30;	///< sent by PLCM_MFW after the video window rebalance is complete.
    public static final int PLCM_MFW_REMOTE_VIDEO_DISPLAYNAME_UPDATE = 31;	///< sent by PLCM_MFW when the remote site name is updated or available.
    public static final int PLCM_MFW_SIP_CALL_MODE_CHANGED = 32;	///< sent by PLCM_MFW when the call mode is changed.
    public static final int PLCM_MFW_SIP_CALL_MODE_UPGRADE_REQ = 33;	///< sent by PLCM_MFW when the far site request call mode upgrade.
    public static final int PLCM_MFW_TALKING_STATUS_CHANGED = 34;	///< sent by PLCM_MFW when the talking status in current  conference is changed.
    /**
     * For this event, GetCertConfirmId tells whether OK or CANCEL was chosen.
     */
    public static final int PLCM_MFW_CERTIFICATE_VERIFY = 35;	///< sent by PLCM_MFW when certificate need verify
    public static final int PLCM_MFW_TRANSCODER_FINISH = 36;	///< sent by PLCM_MFW when the transcoder finishes
    /**
     * For this event, read the detail with GetIceStatus; its values are those in
     * PLCM_MFW_ICE_STATUS.
     */
    public static final int PLCM_MFW_ICE_STATUS_CHANGED = 37;	///< sent by PLCM_MFW for ICE stack status change
    public static final int PLCM_MFW_SUTLITE_INCOMING_CALL = 38;	///< sent by PLCM_MFW when there is an incoming call
    public static final int PLCM_MFW_SUTLITE_TERMINATE_CALL = 39;	///< sent by PLCM_MFW when the current call is terminated
    public static final int PLCM_MFW_NOT_SUPPORT_VIDEOCODEC = 40;	///< sent by PLCM_MFW when has only voice codec	
    public static final int PLCM_MFW_BANDWIDTH_LIMITATION = 41;	///< sent by PLCM_MFW when the bandwidth is too low	
    public static final int PLCM_MFW_MEDIA_ADDRESS_UPDATED = 42;	///< sent by PLCM_MFW when the local media address is updated
    public static final int PLCM_MFW_CONFERENCE_INFO_REFRESH = 43;	///< sent by PLCM_MFW when the remote site sends unsolicited notification of conference participants, which is for temporary use
    public static final int PLCM_MFW_CONFERENCE_PARTICIPANT_UPDATE = 44;	///< sent by PLCM_MFW when the remote site sends unsolicited notification of conference participants
    public static final int PLCM_MFW_VIDEO_SELECT_SUCCESS = 45;	///< sent by PLCM_MFW when send video capability to TCRM, but ICE is not ready
    public static final int PLCM_MFW_VIDEO_SELECT_FAILURE = 46;	///< sent by PLCM_MFW when request video resource from TCRM failure 
    public static final int PLCM_MFW_CITRIX_ERROR = 47;	///< sent by PLCM_MFW when call ends with a SIP warning header indicating a connection to Citrix node failure
    public static final int PLCM_MFW_CLICK_TO_DIAL = 48;	///< sent by PLCM_MFW when SDK receives a request on clicking phone book item to dial out
    public static final int PLCM_MFW_CALL_FORWARDED = 49;	///< sent by PLCM_MFW when call was fowarded
    /**
     * Values 50 to 53 follow a call transfer. GetTransferRemoteInfo applies while the transfer is
     * in progress.
     */
    public static final int PLCM_MFW_TRANSFER_PROCEEDING = 50;	///< sent by PLCM_MFW when call should be transferred
    public static final int PLCM_MFW_TRANSFERED_CALL_INCOMING = 51;	///< sent by PLCM_MFW when remote party is transfered
    /**
     * For this event, GetTransferFailureReason gives the reason text.
     */
    public static final int PLCM_MFW_TRANSFER_FAILURE = 52;	///< sent by PLCM_MFW when call transfer failed
    public static final int PLCM_MFW_TRANSFER_SUCCESS = 53;	///< sent by PLCM_MFW when call transfer succeeded
    /**
     * This is the highest value. Give new events higher numbers so the existing ones keep their
     * meaning.
     */
    public static final int PLCM_MFW_MOH_FAILURE = 54;	///< notify MOH file problems


}
