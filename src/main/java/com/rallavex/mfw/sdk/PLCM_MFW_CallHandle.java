package com.rallavex.mfw.sdk;

import android.view.SurfaceHolder;

import java.io.Serializable;

/**
 * <li>
 * The <code>PLCM_MFW_CallHandle</code> class contains all of the 
 * calling API for the user.
 * </li>
 */
public final class PLCM_MFW_CallHandle implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized handles compatible when the class changes.
     */
    public static final long serialVersionUID = -2829524211557127990L;

    /**
     * Every call operation forwards mCallHandle to this core handle and returns its result
     * unchanged.
     */
    public PLCM_MFW_CoreHandle msdk;

    /** The m call handle. */
    public int mCallHandle;

    /** error code from placing the call, 0 on success. */
    public int errorCode = -1;

    /**
     * Constructor for Sender to create a new PLCM_MFW_CallHandle.
     * 
     * @param msdk
     *            , the handle of MFW
     * @param calluri
     *            , the uri of the call
     * @param call_mode
     *            , the mode of the call
     * @param param
     *            , the key-value list
     * @param priority
     *            , the priority of the call
     */
    public PLCM_MFW_CallHandle(PLCM_MFW_CoreHandle msdk, String calluri, int call_mode,
            PLCM_MFW_KVList param, Integer priority) {
        this.msdk = msdk;
        // mCallHandle is -1 at the point this object is passed to PlaceCall.
        mCallHandle = -1;
        // A null msdk throws here. The static PlaceCall checks for null first.
        errorCode = this.msdk.PlaceCall(this, calluri, call_mode, param, priority);
    }

    /**
     * Constructor for Listener to create a new PLCM_MFW_CallHandle.
     * 
     * @param msdk
     *            , the handle of MFW
     * @param call_handle
     *            , the call handle
     */
    public PLCM_MFW_CallHandle(PLCM_MFW_CoreHandle msdk, int call_handle) {
        this.msdk = msdk;
        mCallHandle = call_handle;
        // No call is placed here, so the handle counts as successful.
        errorCode = 0;// success by default;
    }
    
    /**
     * Whether the microphone is muted.
     */
    public boolean isMuteAudio = false;

    /**
     * Get the Call Handle.
     * 
     * @return int
     */
    public int GetCallHandle() {
        return mCallHandle;
    }


    /**
     * Creates a call handler based on uri and call_mode.
     * 
     * @param msdk
     *            the handle of MFW
     * @param calluri
     *            the call uri
     * @param call_mode
     *            See {@link PLCM_MFW_CallMode}
     * @param param
     *            the key-value list which contains the information about the
     *            call
     * @param priority
     *            the priority of the call
     * @return {@link PLCM_MFW_CallHandle} the valid call handle object
     */
    public static PLCM_MFW_CallHandle PlaceCall(PLCM_MFW_CoreHandle msdk, String calluri,
            int call_mode, PLCM_MFW_KVList param, Integer priority) {
        // Returns null both for a missing core handle and for a non-zero error code, so the code
        // itself is lost. Build the handle with the constructor to read errorCode.
        if (msdk == null) {
            return null;
        }
        PLCM_MFW_CallHandle handle =
                new PLCM_MFW_CallHandle(msdk, calluri, call_mode, param, priority);
        if (handle.errorCode == 0) {
            return handle;
        } else {
            return null;
        }
    }

    /**
     * Terminate a call. <br>
     *
     * @return the int 0 success other fail
     */
    public int TerminateCall() {
        return msdk.TerminateCall(mCallHandle);
    }

    /**
     * Request to hold an active call. <br>
     *
     * @return the int
     */
    public int HoldCall() {
        return msdk.Hold(mCallHandle);
    }

    /**
     * Request to Resume (or) un-hold a call. <br>
     *
     * @return the int 0 success other fail
     */
    public int ResumeCall() {
        return msdk.Resume(mCallHandle);
    }

    /**
     * This call is used to send DTMF number while in call. <br>
     * @param key key
     *                  
     * @return the int
     */
    public int SendDTMFKey(int key) {
        return msdk.SendDTMFKey(mCallHandle, key);
    }

    /**
     * This call is used to send FECC while in call.
     * @param action
     *            the action
     * @param param1
     *            the param
     * @return the int
     */
    public int SendFECCKey(int action, int param1) {
        return msdk.SendFECCKey(mCallHandle, action, param1);
    }

    /**
     * If User want to mute or un-mute MIC. <br>
     *
     * @param isMute
     *            the is mute
     * @return the int 0 success other fail
     */
    public int MuteMic(boolean isMute) {
        // The flag records the requested state before the call, whatever result it returns.
        this.isMuteAudio = isMute;
        return msdk.MuteMic(mCallHandle, isMute);
    }
    
    /**
     * Change the mute state of MIC.
     * 
     * @return the int 0 success other fail
     */
    private int MuteMic() {
        this.isMuteAudio = !isMuteAudio;

        return msdk.MuteMic(mCallHandle, isMuteAudio);
    }

    /**
     * Get the current media statistics of a call.
     * 
     * @param statistics
     *            the required statistics data
     * @return the int
     */
    public int GetMediaStatistics(PLCM_MFW_MediaStatistics[] statistics) {
        return msdk.GetMediaStatistics(mCallHandle, statistics);
    }

    /**
     * Invoked to start BFCP content sharing during a call. <br>
     *
     * @return the int
     */
    public int StartBFCPContent() {
        return msdk.StartBFCPContent(mCallHandle);
    }

    /**
     * Invoked to Stop BFCP content sharing during a call. <br>
     *
     * @return the int
     */
    public int StopContent() {
        return msdk.StopContent(mCallHandle);
    }
    
    /**
     * Start content sharing during the call.
     *
     * @return the int
     */
    public int startContent1() {
        return msdk.startContent1(mCallHandle);
    }

    /**
     * Stop content sharing. <br>
     *
     * @return the int
     */
    public int stopContent1() {
        // Unlike the other operations, this one is not given mCallHandle.
        return msdk.stopContent1();
    }
    /**
     * Change the call mode. <br>
     *
     * @param mode
     *            the new call mode
     * @return the int
     */
    public int ChangeCallMode(int mode) {
        return msdk.ChangeCallMode(mCallHandle, mode);
    }

    /**
     * Gets the status of the recording for a call. <br>
     * 
     * @param recordState
     *            the record state
     * @param recordMode
     *            the record mode
     * @param recordPath
     *            the record path
     * @return the int 0 success other fail
     */
    public int GetRecordStatus(Integer recordState, Integer recordMode, String[] recordPath) {
        return msdk.GetRecordStatus(mCallHandle, recordState, recordMode, recordPath);
    }

    /**
     * Starts the recording with the given id and path. <br>
     *
     * @param recordId
     *            the record id
     * @param recordPath
     *            the record path
     * @return the int 0 success other fail
     */
    public int StartRecord(int recordId, String recordPath) {
        return msdk.StartRecord(mCallHandle, recordId, recordPath);
    }

    /**
     * Stops the recording with the given id.
     * @param recordId recordId  
     * @return the int 0 success other fail
     */
    public int StopRecord(int recordId) {
        return msdk.StopRecord(mCallHandle, recordId);
    }

    /**
     * Set the number of video remote video streams.
     * @param requestSeqId
     *            request sequence number
     * @param action
     *            the action
     * @param count
     *            increase or decrease count.
     * @return the int
     */

    public int SetRemoteVideoStreamNum(int requestSeqId, String action, int count) {
        return msdk.SetRemoteVideoStreamNum(mCallHandle, requestSeqId, action, count);
    }

    /**
     * Resume the recording.<br>
     * @param recordId
     *            record id
     * @return int error code
     */
    public int ResumeRecord(int recordId) {
        return msdk.ResumeRecord(mCallHandle, recordId);
    }

    /**
     * Pause the recording.<br>
     *
     * @param recordId
     *            record id
     * @return int error code
     */
    public int PauseRecord(int recordId) {
        return msdk.PauseRecord(mCallHandle, recordId);
    }

    /**
     * Rejects an incoming call. <br>
     *
     * @param statusCode
     *            the status code
     * @param reasonName
     *            the reason name
     * @return 0 -- success <br>
     *         otherwise -- fail
     */
    public int RejectCall(int statusCode, String reasonName) {
        return msdk.RejectCall(mCallHandle, statusCode, reasonName);
    }

    /**
     * Answers an incoming call. <br>
     *
     * @param mode
     *            the mode
     * @param answerparam
     *            the answerparam
     * @return the int
     */
    public int AnswerCall(int mode, PLCM_MFW_AnswerParam answerparam) {
        return msdk.AnswerCall(mCallHandle, mode, answerparam);
    }

    /**
     * Used to send preview & display windows to a call.
     * <br>
     *
     * @param info
     *            the info
     * @param wnd
     *            the window
     * @param size
     *            the size
     * @return the int
     */
    @Deprecated
    public int ResizeStreamWnd(PLCM_MFW_StreamInfo info, SurfaceHolder wnd, PLCM_MFW_WndSize size) {
        // SetStreamWnd takes the same arguments.
        return msdk.ResizeStreamWnd(mCallHandle, info, wnd, size);
    }

    /**
     * Attach stream to a window.
     *
     * @param info
     *            the info
     * @param streamWnd
     *            the wnd_id
     * @param size
     *            the size
     * @return the int
     */
    public int SetStreamWnd(PLCM_MFW_StreamInfo info, SurfaceHolder streamWnd, PLCM_MFW_WndSize size) {
        return msdk.SetStreamWnd(mCallHandle, info, streamWnd, size);
    }

    /**
     * This method is to dettach the window, if exist.
     *
     * @param info
     *            the stream information for the detached flow
     * @return the int
     */
    public int DetachStreamWnd(PLCM_MFW_StreamInfo info) {
        return msdk.DetachStreamWnd(mCallHandle, info);
    }

    @Override
    public String toString() {
        return "PLCM_MFW_CallHandle [msdk=" + msdk + ", mCallHandle=" + mCallHandle + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Identity is the call id plus the core handle. errorCode and the mute flag are left out,
        // so two handles for one call are equal in any mute state.
        result = prime * result + mCallHandle;
        result = prime * result + ((msdk == null) ? 0 : msdk.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PLCM_MFW_CallHandle other = (PLCM_MFW_CallHandle) obj;
        if (mCallHandle != other.mCallHandle)
            return false;
        if (msdk == null) {
            if (other.msdk != null)
                return false;
        } else if (!msdk.equals(other.msdk))
            return false;
        return true;
    }
    
    public boolean isMuteAudio() {
        // Reports the last state requested through MuteMic, not a value read back from msdk.
        return isMuteAudio;
    }
}
