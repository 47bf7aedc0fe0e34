package com.rallavex.mfw.sdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.view.SurfaceHolder;

/**
 * PLCM_MFW_CoreHandle
 * This class is an android application programmer interface for MFW (Media Framework).
 *
 */

public final class PLCM_MFW_CoreHandle extends mfwsdk
{
	public static final long serialVersionUID = 6491939004241651223L;
	// Stream type
	public static int streamType = 1;
	
	/**
	 * This constructor skips native initialization, so errorCode keeps whatever value it had
	 * before; Initialize does not use it.
	 */
	public PLCM_MFW_CoreHandle ()
	{
	}

	public int GetSpeakerVolume(Context context, Integer volume)
	{
		// The engine call's result is returned, and context is not used.
		return GetSpeakerVolume(volume);
	}

	public int SetSpeakerVolume(Context context, int volume)
	{
		Integer audioVolume;

		// The engine gets the raw value first. The same value, expected in the range 0 to 255, is
		// then scaled into each Android stream so system output follows the engine.
		audioVolume = new Integer(volume);
		SetSpeakerVolume(volume);//Set Speaker Volume to the audio engine

		adjustSpeakerVolume(context, AudioManager.STREAM_VOICE_CALL, audioVolume);
		adjustSpeakerVolume(context, AudioManager.STREAM_MUSIC, audioVolume);
		adjustSpeakerVolume(context, AudioManager.STREAM_SYSTEM, audioVolume);
		// Always returns 0, even if an Android stream adjustment does nothing.
		return 0;
	}

	public void adjustSpeakerVolume(Context context, int streamType, Integer volume)
	{
		AudioManager audioManager;

		// The AudioManager is looked up again on every call; context must not be null.
		audioManager = (AudioManager)(context.getSystemService(Context.AUDIO_SERVICE));

		// Example: volume 128 with a stream maximum of 15 gives 128 / 255 * 15 = 7.53, and the
		// cast truncates that to 7. A volume of 0 gives 0, and 255 gives the maximum. The flag
		// makes the change without showing volume UI or playing a sound or vibration.
		int streamMaxVolume = audioManager.getStreamMaxVolume(streamType);
		// scale range [0, 255] to the stream's volume range
		audioManager.setStreamVolume(streamType, (int)(volume.intValue() / 255.0 * streamMaxVolume),AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}
	/**
	* SetRemoteVideoStreamNumber
	* @param nAltCallHandle
	* @param RemoteViewID
	* @param nStreamNumber
	* @return
	*/
	public int SetRemoteVideoStreamNumber(int nAltCallHandle, String RemoteViewID, int nStreamNumber )
	{
		// -1 is always passed as the leading argument; the other arguments are forwarded
		// unchanged.
		return SetRemoteVideoStreamNum(-1, nAltCallHandle, RemoteViewID, nStreamNumber );
	}
	
	/**
	* ProcessClickToDial()
	* @param True - 1, False - 0
	* @return 0 if SDK accepts this request, or negative error code otherwise
	*/	
	public int ProcessClickToDial1(boolean s)
	{
		// Forwards to the inherited method and returns its result unchanged.
		return ProcessClickToDial(s);
	}

	public int TransferCall1(int nCallHandle, int nTransferType, String transferTarget, int nTargetCallHandle)
	{
		// Forwards all four arguments unchanged and returns the inherited result.
		return TransferCall(nCallHandle, nTransferType, transferTarget, nTargetCallHandle);
	}
	
	/**
	* StartLocalPreview()
	* @param displaySfc - the SurfaceHolder object on which the preview will be done, cannot be null
	* @param wndSize - the client rect size to diplay the preview, cannot be null
	* @return 0 if SDK accepts this request, or negative error code otherwise
	*/	
	public int StartLocalPreview (SurfaceHolder displaySfc, PLCM_MFW_WndSize wndSize)
	{
		// The nViewID for local preview is always 0
		return SetStreamWnd(0, new PLCM_MFW_StreamInfo(1, 0), displaySfc, wndSize);

	}


	/**
	* StopLocalPreview()
	* @return 0 if SDK accepts this request, or negative error code otherwise
	*/	
	public int StopLocalPreview ()
	{
		// Must use the same view ID 0 and stream info (1, 0) as StartLocalPreview, or it will not
		// detach the surface that preview attached.
		return DetachStreamWnd(0, new PLCM_MFW_StreamInfo(1, 0));
	}



    /**
     * Initialize() shall be called from your application main thread.
     * It is no thread block.
     *
     * @param                  The event object FIFO for SDK passing events to application
     * @param                  Multiple key/value pairs list to initialize
     * @return PLCM_MFW_Core	   The MFW core handle object as a return of initializing MFW, which will invoke next time
     */
	static public PLCM_MFW_CoreHandle Initialize (PLCM_MFW_EventQ eventqObj, PLCM_MFW_KVList kvList, Integer errorReturn )
	{
		PLCM_MFW_CoreHandle newObj = new PLCM_MFW_CoreHandle(eventqObj, kvList, errorReturn);
		// An unsupported-NEON result still returns a usable handle. Every other nonzero code
		// returns null, so callers must check for null before use.
		if (newObj.errorCode == PLCM_MFW_ErrorNumber.PLCM_MFW_OK ||  newObj.errorCode == PLCM_MFW_ErrorNumber.PLCM_MFW_ERR_UNSUPPORT_NEON )
		{
			return newObj;
		}
		else
		{
			return null;
		}
	}


    /**
     * Initialize() shall be called from your application main thread.
     * It is no thread block.
     *
     * @param                  The event object FIFO for SDK passing events to application
     * @param                  The callback object for application to implement debug log printing
     * @param                  Multiple key/value pairs list to initialize
     * @return PLCM_MFW_Core	   The MFW core handle object as a return of initializing MFW, which will invoke next time
     */
	static public PLCM_MFW_CoreHandle Initialize (PLCM_MFW_EventQ eventqObj, PLCM_MFW_LogCallback logc, PLCM_MFW_KVList kvList, Integer errorReturn )
	{
		PLCM_MFW_CoreHandle newObj = new PLCM_MFW_CoreHandle(eventqObj, logc, kvList, errorReturn);
		// Same acceptance rule as the overload without a log callback: OK and unsupported-NEON
		// succeed, anything else returns null.
		if (newObj.errorCode == PLCM_MFW_ErrorNumber.PLCM_MFW_OK || newObj.errorCode == PLCM_MFW_ErrorNumber.PLCM_MFW_ERR_UNSUPPORT_NEON )
		{
			return newObj;
		}
		else
		{
			return null;
		}
	}

	
	public PLCM_MFW_CoreHandle (PLCM_MFW_EventQ eventqObj, PLCM_MFW_KVList kvList, Integer errorReturn)
	{
		// Passing null as the log callback is the only difference from the four-argument
		// constructor.
		errorCode = InitializeJNI(eventqObj, null, kvList, errorReturn);
	}
	
	public PLCM_MFW_CoreHandle (PLCM_MFW_EventQ eventqObj, PLCM_MFW_LogCallback logc, PLCM_MFW_KVList kvList, Integer errorReturn)
	{
		errorCode = InitializeJNI(eventqObj, logc, kvList, errorReturn);
	}
	

	/**
	* Sets the specified media stream to output to the specified surface.
	* @param viewID        		Specifies the ID which surface shall be corresponding to
	* @param stream        		Specifies the stream type, and the content
	* @param wndObj        		Specifies the surface used to diplay media
	* @param wndSize        	Specifies the window size of the surface
	* @return 0 if SDK accepts this request, or negative error code otherwise
	*/
    public native int SetStreamWnd (int viewID, PLCM_MFW_StreamInfo stream, SurfaceHolder wndObj, PLCM_MFW_WndSize wndSize);

    public native int DetachStreamWnd(int viewID, PLCM_MFW_StreamInfo stream);

    /**
	* @deprecated Use SetStreamWnd instead.
	* Resize the window for specified stream type, window object, and view ID
	* @param viewID        		The view ID of the remote participant
	* @param stream        		The specific remote participant video stream, either VIDEO_DATA or CONTENT_DATA
	* @param wndObj        		The surface object that the ID and type to be attached
	* @param wndSize        	The new window size to be resized to
	* @return 0 if SDK accepts this request, or negative error code otherwise
    */
    @Deprecated
    public native int ResizeStreamWnd(int viewID, PLCM_MFW_StreamInfo stream, SurfaceHolder wndObj, PLCM_MFW_WndSize wndSize);

	/**
	* @deprecated Use SetStreamWnd instead.
	* Request the content sharing surface associated with specific call as specified surface, and tell old surface(if existed) to release.
	* @param nAltCallHandle	The call ID.
	* @param contentSurfaceId  UINT_MAX if this is the new content surface that does not attach with any streams before.
	* @param contentSurface		The surface to attach to content sharing. Cannot be null.
	* @return 0 if SDK accepts this request, or negative error code otherwise.
    */
	@Deprecated 
    public native int StartContent (int nAltCallHandle, int contentSurfaceId, SurfaceHolder contentSurface);
	
    /**
	* Start BFCP content in a BFCP call.
	* @param nCallHandle	The call ID.
	* @return 0 if SDK accepts this request, or negative error code otherwise.
	*/
    public native int StartBFCPContent(int nCallHandle);
    
    /**
     * Starts playing some sound for MoH or alert. A separate thread is created for this call.
	 * The thread is required to run until the play stops.
	 * The thread is terminated automatically when the play stops.
     * @param assetMng        	contains the name of the file
     * @param propFileName        	The name of the file
     * @param playAlert	if true play alert(ringing tone), else MoH(hold music).
     * @param propMode	sets playing mode: 1 - loop, 0 - single play
     * @return 0 if SDK accepts this request, or negative error code otherwise
     */
    public native int StartPlayAlert(AssetManager assetMng, String propFileName, boolean playAlert, int propMode);
}
