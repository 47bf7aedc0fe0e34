package com.rallavex.mfw.sdk;

/**
* A class used to wrap data for each event 
*/
public final class PLCM_MFW_Event
{
	// CallHandle
	public PLCM_MFW_CoreHandle mSdk;

	/**
	 * Leaves mSdk null, so a handle from GetCallHandle would carry a null SDK reference.
	 */
	public PLCM_MFW_Event()
	{
	}

	public PLCM_MFW_Event(PLCM_MFW_CoreHandle sdk)
	{
		mSdk = sdk;
	}

	/**
	* Returns the call handle object where the event is generated.
	* @return The call handle object, or null if the event does not carry call handle
	*/
	public PLCM_MFW_CallHandle GetCallHandle()
	{
		// -1 is the marker for an event with no call handle. Any other value, including 0,
		// produces a new wrapper on every call.
		int nHandle = GetCallHandleValue();
		if (nHandle == -1) return null;
		return new PLCM_MFW_CallHandle(mSdk, nHandle);
	}

	/**
	 * Returns -1 when the event carries no call handle; GetCallHandle depends on that.
	 */
	public native int GetCallHandleValue();

	/**
	 * This function is only for SDK to run as an internal variable to identify with an event object.
	 * The application shall use GetEventType() function in this class to get its type.
	 */
	public long mEventHandle;

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PLCM_MFW_Event other = (PLCM_MFW_Event) obj;
		// Two events are equal only when they share both the native event handle and the SDK
		// object.
		if (mEventHandle != other.mEventHandle)
			return false;
		if (mSdk == null) {
			if (other.mSdk != null)
				return false;
		} else if (!mSdk.equals(other.mSdk))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The cast keeps only the low 32 bits of the handle. Equal handles still give equal
		// hashes, so this stays consistent with equals.
		result = prime * result + (int) mEventHandle;
		result = prime * result + ((mSdk == null) ? 0 : mSdk.hashCode());
		return result;
	}

	@Override
	public String toString() {
		// Includes mSdk's own string form, or "null" when there is no SDK.
		return "PLCM_MFW_Event [mEventHandle=" + mEventHandle
				+ ", mSdk=" + mSdk + "]";
	}

	/**
	 * Returns the event type. If the event has parameters, they shall be retrieved by other functions in this class.
	 * @return The event type in @PLCM_MFW_EventType
	 */
	public native int GetEventType();
	
	/**
	 * Gets the caller name of an incoming call
	 * @return The caller's name
	 */
	public native String GetCallerDisplayName();

	/**
	 * Gets the callee name of an incoming call
	 * @return The callee's name
	 */
	public native String GetCalleeDisplayName();
	
	/**
	 * Gets the reason text of an event.
	 * @return The reason text
	 */
	public native String GetReasonText();

	/**
	* Retrieve the value indicating whether the OK or CANCEL button is pressed in certificate verification event.
	* @return The confirmation ID
	*/	
	public native int GetCertConfirmId();
	/*for SUtlite*/
	/**
	* Used to get the registration ID. It is for SUtlite use only.
	* @return ID in string format; returns null if the registration is not done or there are errors.
	*/
	public native String GetRegId();
	/**
     * This API returns the media IP address.
	* @return
	*/
	public native String GetMediaIPAddr();

	/**
    * Return the SVC session's TLSCertInfo object
	* @return The TLSCertInfo object used for this session
	*/	
	public native PLCM_MFW_TLSCertInfo GetTLSCertInfo();

	/**
    * Return the SVC session's certificate failure reason
	* @return The certificate failure reason used for this session
	*/	
	public native int GetCertFailReason();

	/**
    * Gets the SIP call ID of an call
	* @return The SIP call ID
	*/	
	public native String GetSipCallId();

	public native int GetUserCode();

	public native int GetTalkingStatus();
	
	/* for SUtlite */
	/**
	* Checks whether a participant supports video or not
	* @return	TRUE if video is supported, FALSE otherwise.
	*/
	public native boolean IsVideoOK();

	/**
	* Checks whether any network host is resolvable.
	* @return	TRUE if any host is resolvable, FALSE otherwise.
	*/
	public native boolean IsHostNameOK();
	
	/**
	* Returns the URI address of a participant.
	* @return	The URI address
	*/
	public native String GetPeerName();
	
	/**
	* Gets the TCRM place ID after successfully joining the conference.
	* @return	The place ID in string format
	*/
	public native String GetPlaceId();
	
	/**
	* Checks whether a participant supports audio only or not
	* @return	TRUE if only audio is supported, FALSE otherwise
	*/
	public native boolean IsAudioOnly();

	/**
	* Gets the remote video stream number in a session
	* @return	The stream number
	*/
	public native int GetRemoteVideoStreamNum();
	
	/**
	* Gets the remote video view ID in a session
	* @return	The view ID
	*/
	public native int GetViewId();
	
	/**
	* Gets the remote video stream ID in a session
	* @return	The stream ID
	*/
	public native int GetStreamId();
	
	/**
	* Retrieve the size of ther remote stream
	* The remote video under the multiple layout is scaled to the size defined by the layout
	* @return	A structure containing the information  of the surface width and height.
	*/	
	public native PLCM_MFW_WndSize GetStreamWndSize();

	/**
	* Get the call mode after a call is successfully received or made, or called when a call mode upgrade request is received.
	* @return The call mode 
	*/
	public native int GetCallMode();
	
	/**
	* Get the user name of a remote stream after a call is connected
	* @return The user name
	*/
	public native String GetRemoteDisplayName();
	
	/**
	* Gets the participant ID of an event.
	* @return The participant ID
	*/
	public native String GetParticipantID();
	
   /**
	* Used to get the ID of the TranscoderTaskHandle. It is for SUtlite use only.
	* @return Task handle against which the file name is used for transcoding.
	*/
	public native int GetTranscoderTaskHandle();

	public native String GetTranscoderInputFileName();

	public native int GetAutoDiscoveryStatus();
	
   /**
	* Used to get the status of the interaction between MFW and ICE stack. It is for SUnite use only.
	* @return interaction status defined as the event of PLCM_MFW_ICE_STATUS_CHANGED that is populated once the status has changed. 
	*/
    public native int GetIceStatus();

    /**
	* Gets the remote party address(name) when call transfer is under progess
	* @return The remote party address(name)
	*/
	public native String GetTransferRemoteInfo();
	
    /**
	* Gets the reason for a call transfer failure if any
	* @return The failure reason text
	*/
	public native String GetTransferFailureReason();

    public native boolean IsActiveSpeaker();

    public native String GetNetworkIpAddr();

    public native String GetMohReasonText();

	// audio and video plug/unplug
    public native boolean GetPlugStatus();

    public native String GetPlugDeviceName();

    public native int GetPlugDeviceHandle();

 	/**
	* Gets the active video viewID of an event
	* @return the active video viewID
	*/
    public native int GetActiveSpeakerViewId();

	/**
	* Gets the active video stream of an event
	* @return the active video stream
	*/
    public native int GetActiveSpeakerStreamId();
}
