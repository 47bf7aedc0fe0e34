package app.softphone.events;

import android.text.TextUtils;

import com.rallavex.mfw.sdk.PLCM_MFW_CallHandle;

import app.av.callback.CallSession;
import app.av.callback.STAvApi;
import app.av.callback.SipCallState;
import app.log.AppLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Class for type functions relating to Calls.
 */
public class StpCallManager {
	/**
	 * Singleton instance.
	 */
	public static StpCallManager instance = null;
	
	/**
	 * Current call objects, keyed by call handle.
	 */
	public HashMap calls = new HashMap();
	
	/**
	 * Active call handle.
	 */
	public PLCM_MFW_CallHandle activeHandle = null;
	
	/**
	 * Constructor, registers this object as the singleton instance.
	 */
	public StpCallManager() {
		// Every new instance replaces the singleton, so constructing one directly drops the calls
		// held by the previous instance.
		instance = this;
	}
	
	/**
	 * Return the single instance of the StpCallManager.
	 * 
	 * @return
	 */
	public static StpCallManager getInstance() {
		if (instance == null) {
			instance = new StpCallManager();
		}
		return instance;
	}
		
	/**
	 * Add a call object to the list of active calls.
	 * 
	 * @param sc
	 */	
	public void addCall(StpCall sc) {
		// Calls without a handle are not stored, because the handle is the map key. A second call
		// with an equal handle replaces the first.
		if (sc != null) {
			PLCM_MFW_CallHandle handle = sc.getHandle();
			if(handle != null) {
				calls.put(handle, sc);
				// Only the first stored call becomes active automatically; later calls stay
				// inactive until setActiveHandle is called.
				if (getCallCount() == 1) {
					if(activeHandle == null) {
						activeHandle = handle;
					}				
				}
			}
		}
	}
		
	/**
	 * Remove a call object from the list of active calls.
	 * 
	 * @param handle
	 */
	public void removeCall(PLCM_MFW_CallHandle handle) {
		if(!(calls.isEmpty()) && handle != null) {
			calls.remove(handle);
		}	
		// When the last call is removed, the active handle is cleared so it never points at a
		// removed call.
		if (getCallCount() == 0) {
			if(activeHandle != null) {
				activeHandle = null;
			}
		}
	}
	
	/**
	 * Set the current call as the call that is currently active.
	 * 
	 * @param handle
	 */
	public void setActiveHandle(PLCM_MFW_CallHandle handle) {
		activeHandle = handle;
	}

	/**
	 * Return the number of active calls.
	 * 
	 * @return
	 */
	public final int getCallCount() {
		return calls.size();
	}
	
	/**
	 * Returns the HashMap of calls.
	 * 
	 * @return
	 */
	public HashMap getCalls() {
		// Returns the live map, not a copy; changes made by the caller affect this manager.
		return calls;
	}
	
	/**
	 * Get a call object associated with a given handle.
	 * 
	 * @param handle
	 * @return
	 */
	public StpCall getCall(PLCM_MFW_CallHandle handle) {
		StpCall sc = null;
		if(handle != null && !(calls.isEmpty())) {
			sc = (StpCall)calls.get(handle);
		}
		return sc;
	}
	/**
	 * Terminates a call based on the placeId passed into the function.
	 * If placeId is empty, the function terminates all calls.
	 * 
	 * @param placeId
	 */
	public void terminateCall(String placeId) {
		AppLogger.fine("STPCallManager.terminateCall " + 
				(TextUtils.isEmpty(placeId) ? "null" : placeId));
		if (!calls.isEmpty()) {
			// The conference lookup only feeds the log line below.
			CallSession conferenceCall = STAvApi.getInstance().getConferenceCall(placeId);
			if (conferenceCall != null)
				AppLogger.fine(conferenceCall.getRoomId() + "AV-TERMINATE-CALL-PLCM: callId=%s && logKey=%s", placeId, conferenceCall.getRoomName());
			// A null or empty placeId ends every call.
			if (!TextUtils.isEmpty(placeId)) {
				StpCall activeCall = getCallByPlaceId(placeId);
				// The handle is read before terminate(), which sets the call's handle to null;
				// reading it afterwards would leave the entry in the map.
				PLCM_MFW_CallHandle handle = null;
				if (activeCall != null) {
					handle = activeCall.getHandle();
					activeCall.terminate();
				}
				if(handle != null) {
					removeCall(handle);
					AppLogger.fine("STPCallManager: terminateCall, remove placeId=" +
							placeId);
					if(handle.equals(activeHandle)) {
						activeHandle = null;
					}
				}				
			} else {
				// terminate all calls
				Set<Entry<PLCM_MFW_CallHandle, StpCall>> rs = calls.entrySet();
				Iterator<Entry<PLCM_MFW_CallHandle, StpCall>> iter = rs.iterator();
				while(iter.hasNext()){
					Entry<PLCM_MFW_CallHandle, StpCall> entry = iter.next();
					StpCall sc = entry.getValue();
					if (sc != null) {
						sc.terminate();
					}	
				}
				// The map is cleared even for calls whose terminate failed or threw.
				calls.clear();
				activeHandle = null;	
			}
		} else {
			AppLogger.fine("STPCallManager: terminateCall the call is already terminated.");
		}
	}
		
	/**
	 * Returns the call object with the given placeId.
	 * 
	 * @param placeId
	 * @return
	 */
	public StpCall getCallByPlaceId(String placeId) {
		// Returns the first call whose placeId matches, or null. An empty placeId or an empty map
		// also gives null.
		StpCall call = null;
		if (!TextUtils.isEmpty(placeId)) {
	        if(!calls.isEmpty()) {
				Set<Entry<PLCM_MFW_CallHandle, StpCall>> rs = calls.entrySet();
				Iterator<Entry<PLCM_MFW_CallHandle, StpCall>> iter = rs.iterator();
				while(iter.hasNext()){
					Entry<PLCM_MFW_CallHandle, StpCall> entry = iter.next();
					call = entry.getValue();
					if (call != null) {
						String cPlaceId = call.getPlaceId();
						if(placeId.equals(cPlaceId)) {
							break;
						}	
						// Reset so that ending the loop without a match returns null rather than
						// the last call seen.
						call = null;
					} 
				}
			}
		}
		return call;
	}
	
	/**
	 * Get the current activeCall handle.
	 * 
	 * @return
	 */
	public PLCM_MFW_CallHandle getActiveHandle() {
		return activeHandle;
	}	
	
	/**
	 * Set hold on an active call.
	 * 
	 * @param placeId
	 * @param hold
	 */
	public int holdCall(String placeId, boolean hold) {
		AppLogger.fine("STPCallManager.holdCall " + hold);
		if(!TextUtils.isEmpty(placeId)) {
			StpCall call = getCallByPlaceId(placeId);
			if(call != null) {
				PLCM_MFW_CallHandle handle = call.getHandle();
				int result = 0;
				CallSession conferenceCall = STAvApi.getInstance().getConferenceCall(placeId);
				if (conferenceCall != null)
					AppLogger.fine(conferenceCall.getRoomId() + "AV-HOLD-CALL-PLCM: callId=%s && logKey=%s && hold=%b", placeId, conferenceCall.getRoomName(), hold);
				// Returns the SDK's result code for hold or resume.
				if(hold) {
					result = handle.HoldCall();
				} else {
					result = handle.ResumeCall();
				}
				return result;
			}
		}
		// 100 means there is no call for this placeId, including when placeId is empty.
		AppLogger.fine("STPCallManager.holdCall: There is no call for placeId=" + 
				placeId);
		// no call for this placeId
		return 100;
	}
	
	/**
	 * Set the state of the current call given a call handle.
	 * 
	 * @param handle
	 * @param state
	 */
	public void setCallState(PLCM_MFW_CallHandle handle, SipCallState state) {
		// Unknown or null handles are ignored.
		if(handle != null && !(calls.isEmpty())) {
			if(calls.containsKey(handle)) {
				StpCall sc = (StpCall)calls.get(handle);
				if (sc != null) {
					sc.setCallState(state);
				}
			}		
		}
	}
	/**
	 * Check the current call mode and see if it is video.
	 * 
	 * @return boolean isActiveCallVideo
	 */
	public boolean isActiveCallVideo() {
		// False when there is no active call or the active handle has no stored call; mode 0 means
		// video.
		boolean isVideo = false;
		if(activeHandle != null && !(calls.isEmpty())) {
			StpCall activeCall = (StpCall)calls.get(activeHandle);
			if (activeCall != null) {
				// call mode 0 is a video call
				if(activeCall.getCallMode() == 0) {
					isVideo = true;
				}
			}
		} else {
			AppLogger.fine("STPCallManager: getActiveCallVideoMode " +
				"there is no active call.");
		}
		return isVideo;
	}
	
}
