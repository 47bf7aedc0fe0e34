package app.softphone.events;

import com.rallavex.mfw.sdk.PLCM_MFW_CallHandle;

import app.av.callback.SipCallState;
import app.log.AppLogger;

/**
 * Functions for manipulating calls in Softphone.
 */
public class StpCall {
	/**
	 * SIPCall object.
	 */
	public PLCM_MFW_CallHandle handle = null;

	/**
	 * The state of the current SIP call.
	 */
	public SipCallState callState;

	/**
	 * Current call mode.
	 */
	public int callMode = -1;

	/**
	 * PlaceId of the call.
	 */
	public String placeId = null;

	/**
	 * Create a new call handle.
	 * 
	 * @param placeId
	 * @param sipUri
	 * @param displayName
	 * @param callMode
	 * @param callHandle
	 */
	public StpCall(final String placeId, String sipUri, String displayName,
			int callMode, PLCM_MFW_CallHandle callHandle) {
		// A null handle is allowed; the call then has no SDK side, and terminate only resets the
		// mode.
		handle = callHandle;
		this.callMode = callMode;
		this.placeId = placeId;
		final String prefix = "STPCall: ";
		AppLogger.fine(prefix + "new call object callMode=" + callMode);
		// Only mode 0, video, requests a remote stream.
		if (handle != null) {
			// video call: request the remote video stream
			if (this.callMode == 0) {
				handle.SetRemoteVideoStreamNum(0, null, 4);
			}
		}
	}

	/**
	 * Get the current call mode (video, audio, etc.)
	 * 
	 * @return
	 */
	public int getCallMode() {
		return callMode;
	}

	/**
	 * 
	 * @return the PlaceId of this call.
	 */
	public String getPlaceId() {
		return this.placeId;
	}

	/**
	 * Get the handle for this call.
	 * 
	 * @return
	 */
	public PLCM_MFW_CallHandle getHandle() {
		return handle;
	}

	/**
	 * Terminate call.
	 */
	public void terminate() {
		String prefix = "STPCall: ";
		if (handle != null) {
			int result = 0;
			try {
				// A held call is resumed before it is terminated.
				if (callState == SipCallState.SIP_CALL_HOLD) {
					// resume call first
					handle.ResumeCall();
				}
				// A call already closed is not terminated again, but its handle is still dropped.
				if (callState != SipCallState.SIP_CALL_CLOSED) {
					result = handle.TerminateCall();
					if (result != 0) {
						String errStr = prefix
								+ "Terminate call failed returncode=" + result;
						AppLogger.fine(errStr);
					}
				}
				// Clearing the handle makes a later terminate a no-op on the SDK side. If an
				// exception is thrown first, the handle is kept.
				handle = null;
			} catch (Exception e) {
				AppLogger.fine(prefix + "Terminate call failed." + e);
			}
		}
		// The mode is reset to -1 even when termination failed.
		this.callMode = -1;
	}

	/**
	 * Update the call mode.
	 * 
	 * @param newMode
	 */
	public void setCallMode(int newMode) {
		callMode = newMode;
	}

	public void setCallState(SipCallState state) {
		callState = state;
	}
	/**
	 * sipUri and displayName are ignored; only the state is stored.
	 */
	public void setCallState(String sipUri, String displayName, SipCallState state) {
		callState = state;		
	}
}
