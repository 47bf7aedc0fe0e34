/*
 * Receives media-framework events wrapped in Handler messages, turns each event type into state
 * changes on StpCallManager, StpManager and the video cells, and passes most of them on to the app
 * as numbered AV events through AvEventSender. EventQueue is built around the EventHandler, which
 * holds this monitor only weakly; messages are unwrapped there and reach handleEvent through
 * dispatchEvent on the handler's thread. Remote video is tracked in two steps: a refresh event
 * expires and pauses every bound cell, then status-changed events claim cells one by one until the
 * announced stream count is reached. release() drops the handler's host and the queue.
 */
package app.softphone.events;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.av.callback.CallSession;
import app.av.callback.STAvApi;
import app.av.callback.SipCallState;
import app.av.event.AvEventSender;
import app.log.AppLogger;
import app.video.player.stats.AudioStats;
import app.video.player.stats.MediaStats;
import app.video.player.stats.VideoStats;

import com.ibm.android.sametime.av.layer.STPVideoCell;
import com.rallavex.mfw.sdk.PLCM_MFW_CallHandle;
import com.rallavex.mfw.sdk.PLCM_MFW_Event;
import com.rallavex.mfw.sdk.PLCM_MFW_WndSize;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Only one switch-based dispatcher lives here, so every event type's handling and its outgoing AV
 * code can be found in handleEvent.
 */
public class EventMonitor {

	public EventHandler handler = null;
	/**
	 * Built from the handler, so anything this queue posts is delivered through
	 * EventHandler.handleMessage.
	 */
	public EventQueue events = null;
	/**
	 * Passed as the context to every sendAvEvent call; release() sets it to null.
	 */
	public Context context = null;

	/**
	 * Number of remote-video status events seen since the last refresh;
	 * handleRemoteVideoStatusChanged compares it with remoteVideoStreamNum to know when the round
	 * of status events is complete.
	 */
	public int refreshCount = 0;
	/**
	 * Stream count announced by the last remote-video refresh event; the target that refreshCount
	 * must reach.
	 */
	public int remoteVideoStreamNum = 0;

	public EventMonitor(Context context) {

		// The handler is created first because the queue takes it as its constructor argument.
		handler = new EventHandler(this);
		events = new EventQueue(handler);
		this.context = context;
	}

	/*
	 * Handler holding only a weak reference to its monitor.
	 */
	public static class EventHandler extends Handler {

		/**
		 * A weak reference lets the monitor be collected while messages are still queued; once it
		 * is gone or cleared, handleMessage drops incoming events.
		 */
		public final WeakReference<EventMonitor> hostRef;


		/**
		 * Clearing the host makes every later message a no-op, because handleMessage checks
		 * hostRef before dispatching.
		 */
		public static void releaseHandler(EventHandler eventHandler) {

			eventHandler.clearHost();
		}

		public EventHandler(EventMonitor eventMonitor) {

			this.hostRef = new WeakReference<EventMonitor>(eventMonitor);
		}

		public final void clearHost() {

			hostRef.clear();
		}

		@Override
		public void handleMessage(Message msg) {

			// Messages with any other what value are ignored; for this one, obj is cast directly
			// to PLCM_MFW_Event.
			if (msg.what == 100000) {
				PLCM_MFW_Event slidEvent = (PLCM_MFW_Event) msg.obj;
				// When the monitor has been released or collected, the event is dropped here and
				// never reaches handleEvent, so it is not freed either.
				if (hostRef.get() != null) {

					dispatchEvent(hostRef.get(), slidEvent);
				}
			}
		}
	} /* EventHandler */

	/**
	 * Static pass-through so the handler calls into the monitor it resolved from the weak
	 * reference rather than holding a strong one.
	 */
	public static void dispatchEvent(EventMonitor eventMonitor, PLCM_MFW_Event slidEvent) {

		eventMonitor.handleEvent(slidEvent);
	}

	/**
	 * Returns the event queue.
	 */
	public EventQueue getDispatcher() {

		return events;
	}


	/**
	 * 
	 * Release resources 
	 */
	public void release() {

		// The handler's host is cleared before the queue is released, so messages still pending
		// stop reaching this monitor; both fields are nulled so a second release() does nothing.
		if (handler != null) {
			EventHandler.releaseHandler(handler);
			handler = null;
		}

		if (events != null) {
			events.release();
			events = null;
		}

		context = null;
	}

	/**
	 * Handle incoming events
	 */
	public final void handleEvent(PLCM_MFW_Event event) {

		// Each early return below leaves the event without the FreeEvent call at the end of this
		// method.
		if (event == null) {
			AppLogger.fine("[STPEventMonitor] Error handleMessage");
			return;
		}

		StpManager manager = StpManager.getExistingInstance();
		if (manager == null) {
			AppLogger.fine("[STPEventMonitor] Error handleMessage");
			return;
		}
		AvEventSender eventSender = AvEventSender.getInstance();
		if (eventSender == null) {
			AppLogger.fine("[STPEventMonitor] Error handleMessage");
			return;
		}

		// Looked up by place id only to enrich log lines; null when STAvApi has no instance or no
		// call matches.
		CallSession callSession = STAvApi.getInstance() != null
				? STAvApi.getInstance().getConferenceCall(event.GetPlaceId()) : null; // used for debug
		// Dispatches on the raw event type number; most cases log, update call or video state,
		// then send an AV event with a params map.
		switch (event.GetEventType()) {

		case 0: {
			AppLogger.fine("[STPEventMonitor] PLCM_MFW_UNKNOWN");
		}
			break;

		// Registration success marks the registration id as registered in STAvApi and, when that
		// API exists, adds the softphone type to the params; RegId is always included.
		case 1: {
			AppLogger.fine("@AVS_MESSAGE SIP_REGISTER_SUCCESS FOR RegId=%s", event.GetRegId());
			AppLogger.fine("[STPEventMonitor] PLCM_MFW_SIP_REGISTER_SUCCESS. RegId=" + event.GetRegId());
			HashMap<String, Object> params = new HashMap<String, Object>();
			if (STAvApi.getInstance() != null) {
				STAvApi.getInstance().updateSoftphoneRegStatus(event.GetRegId(), true, null);
				params.put("softphoneType", STAvApi.getInstance().getSoftphoneTypeBySipId(event.GetRegId()));
			}
			params.put("RegId", event.GetRegId());
			eventSender.sendAvEvent(context, 602, params);
		}
			break;

		// Same shape as the success case, but the registration is marked as not registered and the
		// reason text is added to the params.
		case 2: {
			AppLogger.fine("@AVS_MESSAGE SIP_REGISTER_FAILURE FOR RegId=%s", event.GetRegId());
			AppLogger.fine("[STPEventMonitor] PLCM_MFW_SIP_REGISTER_FAILURE " + "RegId=" + event.GetRegId() + ", "
					+ "Reason= " + event.GetReasonText() + "\n");
			HashMap<String, Object> params = new HashMap<String, Object>();
			if (STAvApi.getInstance() != null) {
				STAvApi.getInstance().updateSoftphoneRegStatus(event.GetRegId(), false, null);
				params.put("softphoneType", STAvApi.getInstance().getSoftphoneTypeBySipId(event.GetRegId()));
			}
			params.put("RegId", event.GetRegId());
			params.put("ReasonText", event.GetReasonText());
			eventSender.sendAvEvent(context, 600, params);
		}
			break;

		// Unregistration also marks the registration as not registered and forwards the reason
		// text, under its own AV code.
		case 3: {
			AppLogger.fine("@AVS_MESSAGE SIP_REGISTER_UNREGISTERED FOR RegId=%s", event.GetRegId());
			AppLogger.fine("[STPEventMonitor] PLCM_MFW_SIP_REGISTER_UNREGISTERED " + "RegId=" + event.GetRegId() + ", "
					+ "Reason= " + event.GetReasonText());
			HashMap<String, Object> params = new HashMap<String, Object>();
			if (STAvApi.getInstance() != null) {
				STAvApi.getInstance().updateSoftphoneRegStatus(event.GetRegId(), false, null);
				params.put("softphoneType", STAvApi.getInstance().getSoftphoneTypeBySipId(event.GetRegId()));
			}
			params.put("RegId", event.GetRegId());
			params.put("ReasonText", event.GetReasonText());
			eventSender.sendAvEvent(context, 604, params);
		}
			break;

		case 4: {
			// In this log line a call mode of 0 is printed as audio/video and any other value as
			// audio, the same reading used by the mode-change cases below.
			AppLogger.fine("[STPEventMonitor] PLCM_MFW_SIP_CALL_INCOMING. " + "calleeName="
					+ event.GetCalleeDisplayName() + " " + "proposedCallMode="
					+ (event.GetCallMode() != 0 ? "PLCM_MFW_AUDIO_CALL"
							: "PLCM_MFW_AUDIOVIDEO_CALL")
					+ " " + "callerName=" + event.GetCallerDisplayName() + " " + "streamId=" + event.GetStreamId() + " "
					+ "sipCallId=" + event.GetSipCallId() + " " + "placeId=" + event.GetPlaceId() + " " + "peerName="
					+ event.GetPeerName());

			String placeId = event.GetPlaceId();
			// An empty place id falls back to the callee display name, but only when the manager
			// accepts that name as a place.
			if (TextUtils.isEmpty(placeId) && manager.isPlaceSupported(event.GetCalleeDisplayName())) {
				placeId = event.GetCalleeDisplayName();
			}

			// Incoming calls for places the manager does not hold are ignored entirely: no AV
			// event, no call record, no answer.
			if (manager.hasPlace(placeId)) {

				String calleeName = event.GetCalleeDisplayName();
				int oldCallMode = manager.getConferenceMediaMode(placeId);
				int proposedCallMode = event.GetCallMode();
				String sipCallId = event.GetSipCallId();
				PLCM_MFW_CallHandle callHandle = event.GetCallHandle();

				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("calleeName", calleeName);
				params.put("callId", placeId);
				params.put("sipCallId", sipCallId);

				if (callSession != null) {
					AppLogger.fine(callSession.getRoomId() + "AV-SIP-CALL-INCOMING-PLCM:\t " + "callId=%s" + "\t\t&&\t\t"
							+ "logKey=%s", placeId, callSession.getRoomName());
				}
				eventSender.sendAvEvent(context, 610, params);

				// An existing conference media mode wins unless it is negative; e.g. oldCallMode
				// -1 with proposed 0 gives 0, while oldCallMode 1 gives 1 whatever was proposed.
				int callMode = oldCallMode < 0 ? proposedCallMode : oldCallMode;
				StpCallManager callManager = StpCallManager.getInstance();
				if (callManager != null) {
					HashMap<PLCM_MFW_CallHandle, StpCall> callMap = callManager.getCalls();
					// Every handle already in the call map is asked to terminate before the new
					// call is added; the map entries themselves are not removed here.
					if (!callMap.isEmpty()) {
						// terminate all other calls
						Set<PLCM_MFW_CallHandle> hs = callMap.keySet();
						for (PLCM_MFW_CallHandle call : hs) {
							if (call != null) {
								call.TerminateCall();
							}
						}
					}

					// The call is registered and put into the incoming state before answering, so
					// later events carrying this handle can find it through getCall.
					StpCall stpCall = new StpCall(placeId, sipCallId, calleeName, callMode, callHandle);
					callManager.addCall(stpCall);
					callManager.setCallState(callHandle, SipCallState.SIP_CALL_INCOMING);

					// Answer call
					if (callSession != null) {
						AppLogger.fine(callSession.getRoomId() + "AV-ANSWER-CALL-PLCM:\t" + "callId=%s" + " && "
								+ "logKey=%s", placeId, callSession.getRoomName());
					}
					// The call is answered automatically with empty strings for the three text
					// arguments and the mode chosen above.
					manager.answerCall(callHandle, "", "", "", callMode);

				} else {
					AppLogger.fine("[STPEventMonitor] STPCallManager instance is null");
				}
			}
		}
			break;

		// Trying and ringing only update the call's state, when a call manager exists, and send an
		// AV event without params.
		case 5:
			AppLogger.fine("[STPEventMonitor] PLCM_MFW_SIP_CALL_TRYING" + " event.GetCallerDisplayName= "
					+ event.GetCallerDisplayName());
			if (StpCallManager.getInstance() != null) {
				StpCallManager.getInstance().setCallState(event.GetCallHandle(), SipCallState.SIP_CALL_TRYING);
			}
			eventSender.sendAvEvent(context, 614, null);
			break;

		case 6:
			AppLogger.fine("[STPEventMonitor] PLCM_MFW_SIP_CALL_RINGING\n");
			if (StpCallManager.getInstance() != null) {
				StpCallManager.getInstance().setCallState(event.GetCallHandle(), SipCallState.SIP_CALL_RINGING);
			}
			eventSender.sendAvEvent(context, 612, null);
			break;

		// Failure marks the call failed, resolves the place id with the same callee fallback as
		// the incoming case, then asks the manager to end the call for that place.
		case 7: {
			AppLogger.fine("[STPEventMonitor] PLCM_MFW_SIP_CALL_FAILURE. placeId=" + event.GetPlaceId());
			if (StpCallManager.getInstance() != null) {
				StpCallManager.getInstance().setCallState(event.GetCallHandle(), SipCallState.SIP_CALL_FAILURE);
			}

			String placeId = event.GetPlaceId();
			// If call failure results in empty place id, then use callee as
			// lookup name
			if (TextUtils.isEmpty(placeId) && manager.isPlaceSupported(event.GetCalleeDisplayName())) {
				placeId = event.GetCalleeDisplayName();
			}

			// The place's call is terminated through StpManager, but only when a StpCallManager
			// instance exists.
			if (StpCallManager.getInstance() != null) {
				manager.terminateCall(placeId);
			}
			if (callSession != null) {
				AppLogger.fine(callSession.getRoomId() + "AV-SIP-CALL-FAIL-PLCM: " + "callId=%s" + " && " + "logKey=%s",
						placeId, callSession.getRoomName());
			}
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("callId", placeId);
			eventSender.sendAvEvent(context, 616, params);
		}
			break;

		case 8: {
			// The log notes a null call handle; setCallState below is still called with that
			// handle.
			AppLogger.fine("[STPEventMonitor] PLCM_MFW_SIP_CALL_CLOSED. " + "calleeName="
					+ event.GetCalleeDisplayName() + " " + "callerName=" + event.GetCallerDisplayName() + " "
					+ "placeId=" + event.GetPlaceId() + " " + "reasonText=" + event.GetReasonText()
					+ (event.GetCallHandle() == null ? ", the call handle is null" : ""));

			if (callSession != null) {
				AppLogger.fine(callSession.getRoomId() + "AV-SIP-CALL-CLOSED-PLCM: " + "callId=%s" + " && " + "logKey=%s",
						event.GetPlaceId(), callSession.getRoomName());
			}

			if (StpCallManager.getInstance() != null) {
				StpCallManager.getInstance().setCallState(event.GetCallHandle(), SipCallState.SIP_CALL_CLOSED);
			}

			String placeId = event.GetPlaceId();
			// If the place id is empty, use the callee as lookup name
			if (TextUtils.isEmpty(placeId) && manager.isPlaceSupported(event.GetCalleeDisplayName())) {
				placeId = event.GetCalleeDisplayName();
			}

			// As in the failure case, the place is torn down only when a call manager exists; the
			// AV event is sent either way with the resolved place id.
			if (StpCallManager.getInstance() != null) {
				manager.terminateCall(placeId);
			}
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("reasonText", event.GetReasonText());
			params.put("callId", placeId);
			eventSender.sendAvEvent(context, 618, params);
		}
			break;

		case 9: {
			AppLogger.fine("[STPEventMonitor] PLCM_MFW_SIP_CALL_HOLD " + "sipCallid=" + event.GetSipCallId()
					+ " placeId= " + event.GetPlaceId() + " callerDisplayName=" + event.GetCallerDisplayName()
					+ " calleeDisplayName=" + event.GetCalleeDisplayName() + " peerName= " + event.GetPeerName());

			if (callSession != null) {
				AppLogger.fine(callSession.getRoomId() + "AV-SIP-CALL-HOLD-PLCM: " + "callId=%s" + " && "
						+ "logKey=%s", event.GetPlaceId(), callSession.getRoomName());
			}

			if (StpCallManager.getInstance() != null) {
				StpCallManager.getInstance().setCallState(event.GetCallHandle(), SipCallState.SIP_CALL_HOLD);
			}

			// Re-applies the local video mute when video is already muted, so the hold does not
			// change the mute state sent to the stack.
			if (manager.isVideoMuted()) {
				manager.muteLocalVideo(true);
			}

			// The hold event carries the raw place id without the callee fallback used by the
			// incoming, failure and close cases.
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("placeId", event.GetPlaceId());
			params.put("sipCallid", event.GetSipCallId());
			eventSender.sendAvEvent(context, 620, params);
		}
			break;

		// Held updates the call state and sends an AV event without params; unlike hold, it does
		// not touch local video.
		case 10:
			AppLogger.fine("[STPEventMonitor] PLCM_MFW_SIP_CALL_HELD " + "sipCallid=" + event.GetSipCallId()
					+ " placeId= " + event.GetPlaceId() + " callerDisplayName=" + event.GetCallerDisplayName()
					+ " calleeDisplayName=" + event.GetCalleeDisplayName() + " peerName= " + event.GetPeerName());

			if (callSession != null) {
				AppLogger.fine(callSession.getRoomId() + "AV-SIP-CALL-HELD-PLCM: " + "callId=%s" + " && " + "logKey=%s",
						event.GetPlaceId(), callSession.getRoomName());
			}

			if (StpCallManager.getInstance() != null) {
				StpCallManager.getInstance().setCallState(event.GetCallHandle(), SipCallState.SIP_CALL_HELD);
			}

			eventSender.sendAvEvent(context, 622, null);
			break;
			
		// Double hold combines the hold handling: state update, mute re-applied when video is
		// muted, and an AV event without params.
		case 11:{
			AppLogger.fine("[STPEventMonitor] PLCM_MFW_SIP_CALL_DOUBLE_HOLD " + "sipCallid=" + event.GetSipCallId()
                    + " placeId= " + event.GetPlaceId() + " callerDisplayName=" + event.GetCallerDisplayName()
					+ " calleeDisplayName=" + event.GetCalleeDisplayName() + " peerName= " + event.GetPeerName());

            if (StpCallManager.getInstance() != null) {
                StpCallManager.getInstance().setCallState(event.GetCallHandle(), SipCallState.SIP_CALL_DOUBLE_HOLD);
            }
            
            // Keep the local video muted while on hold
            if (manager.isVideoMuted()) {
                manager.muteLocalVideo(true);
            }
            
            if (callSession != null) {
                AppLogger.fine(callSession.getRoomId() + "AV-SIP-CALL-DOUBLE-HOLD-PLCM: " + "callId=%s" + " && "
                                + "logKey=%s", event.GetPlaceId(), callSession.getRoomName());
            }

            eventSender.sendAvEvent(context, 624, null);
		}
			break;


		// A connected inbound call stores the display names and state on its StpCall, becomes the
		// active handle, and has its handle bound to every video player.
		case 12: {
			AppLogger.fine("[STPEventMonitor] PLCM_MFW_SIP_CALL_UAS_CONNECTED. " + "CalleeDisplayName="
					+ event.GetCalleeDisplayName() + " " + "CallerDisplayName=" + event.GetCallerDisplayName() + " "
					+ "sipCallId=" + event.GetSipCallId() + " " + "placeId=" + event.GetPlaceId() + " " + "peerName="
					+ event.GetPeerName() + " " + "callMode=" + event.GetCallMode());

			if (callSession != null) {
				AppLogger.fine(callSession.getRoomId() + "AV-SIP-CALL-UAS-CONNECTED-PLCM:\t" + "callId=%s" + " && "
						+ "logKey=%s", event.GetPlaceId(), callSession.getRoomName());
			}

			PLCM_MFW_CallHandle callHandle = event.GetCallHandle();
			// A handle that matches no StpCall is only logged; the AV event below is still sent.
			StpCall stpCall = StpCallManager.getInstance().getCall(callHandle);
			if (stpCall != null) {
				stpCall.setCallState(event.GetCalleeDisplayName(), event.GetCallerDisplayName(),
						SipCallState.SIP_CALL_UAS_CONNECTED);
				StpCallManager.getInstance().setActiveHandle(callHandle);
				bindCallHandle(callHandle);
			} else {
				AppLogger.fine("[STPEventMonitor] No matching call 626");
			}

			String placeId = event.GetPlaceId();
			if (TextUtils.isEmpty(placeId) && manager.isPlaceSupported(event.GetCalleeDisplayName())) {
				placeId = event.GetCalleeDisplayName();
			}
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("calleeName", event.GetCalleeDisplayName());
			params.put("callerName", event.GetCallerDisplayName());
			params.put("callId", placeId);

			eventSender.sendAvEvent(context, 626, params);
		}
			break;

		// Outbound connection only produces log lines; no state changes and no AV event.
		case 13: {
			if (callSession != null) {
				AppLogger.fine(callSession.getRoomId() + "AV-SIP-CALL-UAC-CONNECTED-PLCM:\t" + "callId=%s" + " && "
						+ "logKey=%s", event.GetPlaceId(), callSession.getRoomName());
			}
			AppLogger.fine("[STPEventMonitor] PLCM_MFW_SIP_CALL_UAC_CONNECTED." + " Caller="
					+ event.GetCallerDisplayName() + " Callee=" + event.GetCalleeDisplayName());
		}
			break;

		case 14:
			// Content, device, network, timeout, talking-status, certificate and other cases that
			// only log leave all state alone and send nothing.
			AppLogger.fine("[STPEventMonitor] PLCM_MFW_SIP_CONTENT_INCOMING\n");
			break;

		case 15:
			AppLogger.fine("[STPEventMonitor] PLCM_MFW_SIP_CONTENT_CLOSED\n");
			break;

		case 16:
			AppLogger.fine("[STPEventMonitor] PLCM_MFW_SIP_CONTENT_SENDING\n");
			break;

		case 17:
			AppLogger.fine("[STPEventMonitor] PLCM_MFW_SIP_CONTENT_IDLE\n");
			break;

		case 18:
			AppLogger.fine("[STPEventMonitor] PLCM_MFW_SIP_CONTENT_UNSUPPORTED\n");
			break;

		case 19:
			AppLogger.fine("[STPEventMonitor] PLCM_MFW_DEVICE_VIDEOINPUTCHANGED\n");
			break;

		case 20:
			AppLogger.fine("[STPEventMonitor] PLCM_MFW_DEVICE_AUDIOINPUTCHANGED\n");
			break;

		case 21:
			AppLogger.fine("[STPEventMonitor] PLCM_MFW_DEVICE_AUDIOOUTPUTCHANGED\n");
			break;

		case 22:
			AppLogger.fine("[STPEventMonitor] PLCM_MFW_DEVICE_VOLUMECHANGED\n");
			break;

		case 23:
			AppLogger.fine("[STPEventMonitor] PLCM_MFW_DEVICE_MONITORINPUTSCHANGED\n");
			break;

		case 24: {

			PLCM_MFW_WndSize windowSize = event.GetStreamWndSize();
			if (windowSize != null) {
				AppLogger.fine("[STPEventMonitor] PLCM_MFW_STREAM_VIDEO_LOCAL_RESOLUTIONCHANGED width=%s, height=%s",
						windowSize.getWidth(), windowSize.getHeight());
				int width = windowSize.getWidth();
				int height = windowSize.getHeight();

				// Update the size of the local video view
				if (width > 0 && height > 0 && manager.getLocalCell() != null
						&& StpManager.getExistingInstance().getLocalCell().getLocalPlayer() != null) {

					// The view is stopped, resized and restarted in that order so the new surface
					// size takes effect on restart.
					manager.getLocalCell().getLocalPlayer().stopView();
					manager.getLocalCell().getLocalPlayer().setSurfaceSize(width, height);
					manager.getLocalCell().getLocalPlayer().startView();
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("height", height);
					params.put("width", width);
					eventSender.sendAvEvent(context, 650, params);
				}
			}
		}
			break;

		case 25: {

			PLCM_MFW_WndSize windowSize = event.GetStreamWndSize();
			int streamId = event.GetStreamId();
			if (windowSize != null) {
				AppLogger
						.fine("[STPEventMonitor] PLCM_MFW_STREAM_VIDEO_REMOTE_RESOLUTIONCHANGED height="
								+ windowSize.getHeight() + " width=" + windowSize.getWidth() + " streamId="
								+ streamId);
				int width = windowSize.getWidth();
				int height = windowSize.getHeight();

				// Update the size of the remote video view
				if (width > 0 && height > 0) {

					STPVideoCell videoCell = manager.getCellByStreamId(streamId);
					// The view is resized only when the size actually changes; e.g. a cell at
					// 640x360 receiving 640x360 is only logged, while 1280x720 resizes it and
					// sends the AV event.
					if (videoCell != null && videoCell.getRemotePlayer() != null
							&& ((width != videoCell.getWidth()) || (height != videoCell.getHeight()))) {
						videoCell.getRemotePlayer().stopView();
						videoCell.getRemotePlayer().setSurfaceSize(width, height);
						videoCell.getRemotePlayer().startView();
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("width", width);
						params.put("height", height);
						params.put("streamId", streamId);
						eventSender.sendAvEvent(context, 652, params);
					} else {
						AppLogger
								.fine("[STPEventMonitor] PLCM_MFW_STREAM_VIDEO_REMOTE_RESOLUTIONCHANGED "
										+ " can't find videoCell or the width and height are same.");
					}
				}
			}
		}
			break;

		case 26:
			AppLogger.fine("[STPEventMonitor] PLCM_MFW_NETWORK_CHANGED " + "ip=" + event.GetNetworkIpAddr());
			break;

		case 27:
			AppLogger.fine("[STPEventMonitor] PLCM_MFW_INTERNAL_TIME_OUT\n");
			break;

		case 28: {
			AppLogger.fine("[STPEventMonitor] PLCM_MFW_SVC_REFESH_ACTIVE_SPEAKER:" + event.GetStreamId() + ":"
					+ event.IsActiveSpeaker());

			// The active-speaker flag is set on the matching cell; the AV event is sent even when
			// no cell shows that stream.
			STPVideoCell videoCell = manager.getCellByStreamId(event.GetStreamId());
			if (videoCell != null) {
				videoCell.setIsActive(event.IsActiveSpeaker());
			} else {
				AppLogger.warning("No SPTVideoCell for active speaker " + event.GetStreamId());
			}
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("streamId", event.GetStreamId());
			params.put("isActiveSpeaker", event.IsActiveSpeaker());
			eventSender.sendAvEvent(context, 660, params);
		}
			break;

		case 29: {

			// This local shadows the field of the same name; the field is assigned from it below.
			int remoteVideoStreamNum = event.GetRemoteVideoStreamNum();
			int activeSpeakerStreamId = event.GetActiveSpeakerStreamId();

			AppLogger.fine("[STPEventMonitor] " + "PLCM_MFW_REMOTE_VIDEO_REFRESH: " + "remoteVideoStreamNum="
					+ remoteVideoStreamNum + ", " + "activeSpeakerStreamId=" + activeSpeakerStreamId);
			// Expires and pauses the bound cells and resets the count that the following
			// status-changed events build up.
			handleRemoteVideoRefresh(remoteVideoStreamNum, activeSpeakerStreamId);
			this.remoteVideoStreamNum = remoteVideoStreamNum;
			refreshCount = 0;
			
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("remoteVideoStreamNum", remoteVideoStreamNum);
			params.put("activeSpeakerStreamId", activeSpeakerStreamId);
			eventSender.sendAvEvent(context, 654, params);
			
			if(StpManager.getExistingInstance() != null) {
				// Media statistics are fetched and logged only at the DEBUG log level; only video
				// and audio entries are described, any other MediaStats type is skipped.
				if("DEBUG".equals(StpManager.getExistingInstance().getLogLevel())) {
					AppLogger.fine("[STPEventMonitor] " + "getMediaStatistics");
					ArrayList<MediaStats> mediaStats = StpManager.getExistingInstance().getMediaStatistics();
					for(MediaStats mediaStat : mediaStats) {
						if(mediaStat instanceof VideoStats) {
							AppLogger.fine("[STPEventMonitor] " + ((VideoStats)mediaStat).describe());
						} else if(mediaStat instanceof AudioStats) {
							AppLogger.fine("[STPEventMonitor] " + ((AudioStats)mediaStat).describe());
						}
					}
				}
			}
		}
			break;

		case 30:

			AppLogger.fine("[STPEventMonitor] PLCM_MFW_REMOTE_VIDEO_STATUSCHANGED " + "streamId="
					+ event.GetStreamId() + ", " + "displayName=" + event.GetRemoteDisplayName());

			// Status-changed events are where cells get claimed or kept; see
			// handleRemoteVideoStatusChanged.
			handleRemoteVideoStatusChanged(event.GetStreamId(), event.GetRemoteDisplayName());
			break;

		case 31: {
			AppLogger.fine("[STPEventMonitor] PLCM_MFW_REMOTE_VIDEO_DISPLAYNAME_UPDATE " + "streamId="
					+ event.GetStreamId() + " " + "displayName=" + event.GetRemoteDisplayName());

			int streamId = event.GetStreamId();
			String remoteDisplayName = event.GetRemoteDisplayName();
			// The label is changed only for a non-empty name, but the AV event carries the name
			// whatever its length.
			if (remoteDisplayName.length() > 0) {
				STPVideoCell videoCell = manager.getCellByStreamId(streamId);

				if (videoCell != null && videoCell.getRemotePlayer() != null) {
					videoCell.getRemotePlayer().setLabel(remoteDisplayName);
				}
			}
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("streamId", streamId);
			params.put("remoteDisplayName", remoteDisplayName);
			eventSender.sendAvEvent(context, 658, params);
		}
			break;

		case 32: {
			// Mode 0 is read as audio/video and any other value as audio.
			AppLogger.fine("[STPEventMonitor] "
					+ "PLCM_MFW_SIP_CALL_MODE_CHANGED. "
					+ "chgMode="
					+ (event.GetCallMode() == 0 ? "PLCM_MFW_AUDIOVIDEO_CALL"
							: "PLCM_MFW_AUDIO_CALL"));

			if (callSession != null) {
				AppLogger
						.fine(callSession.getRoomId()
								+ "AV-SIP-CALL-MODE-CHANGED-PLCM:\t"
								+ "callId=%s" + " && "
								+ "logKey=%s newCallMode=%s",
								event.GetPlaceId(),
								callSession.getRoomName(), event.GetCallMode());
			}

			PLCM_MFW_CallHandle callHandle = event.GetCallHandle();
			int callMode = event.GetCallMode();
			// Only a known call is updated; the new mode is stored and an AV event sent only when
			// it differs, e.g. stored 1 and event 0 gives videoMode true.
			if (StpCallManager.getInstance() != null
					&& StpCallManager.getInstance().getCall(callHandle) != null) {
				StpCall stpCall = StpCallManager.getInstance().getCall(
						callHandle);
				if (stpCall != null) {
					int oldCallMode = stpCall.getCallMode();
					AppLogger
							.fine("[STPEventMonitor] "
									+ "PLCM_MFW_SIP_CALL_MODE_CHANGED. "
									+ "currentCallMode="
									+ (oldCallMode != 0 ? "PLCM_MFW_AUDIO_CALL"
											: "PLCM_MFW_AUDIOVIDEO_CALL"));
					if (oldCallMode != callMode) {
						HashMap<String, Object> params = new HashMap<String, Object>();
						if (callMode == 0) {
							stpCall.setCallMode(callMode);
							params.put("videoMode", true);
						} else {
							stpCall.setCallMode(callMode);
							params.put("videoMode", false);
						}
						eventSender.sendAvEvent(context,
								630,
								params);
					}
				}
			}
		}
			break;

		case 33:

			AppLogger.fine("[STPEventMonitor] PLCM_MFW_SIP_CALL_MODE_UPGRADE_REQ. " + "upgradeModeTo="
							+ (event.GetCallMode() != 0 ? "PLCM_MFW_AUDIO_CALL"
											: "PLCM_MFW_AUDIOVIDEO_CALL"));

			if (callSession != null) {
				AppLogger.fine(callSession.getRoomId() + "AV-SIP-CALL-MODE-UPGRADE-PLCM:\t" + "callId=%s" + " && "
						+ "logKey=%s", event.GetPlaceId(), callSession.getRoomName());
			}

			PLCM_MFW_CallHandle callHandle = event.GetCallHandle();
			int callMode = event.GetCallMode();
			// An upgrade is accepted automatically only when it targets the active call handle and
			// asks for mode 0; the AV event is sent in every case.
			if (StpCallManager.getInstance() != null
					&& StpCallManager.getInstance().getActiveHandle() != null
					&& StpCallManager.getInstance().getActiveHandle().equals(callHandle)
					&& callMode == 0) {
				// Accept the upgrade of the active call to audio/video
				manager.answerCall(event.GetCallHandle(), "","", "", 0);
			}
			eventSender.sendAvEvent(context, 632, null);
			break;

		case 34:

			AppLogger.fine("[STPEventMonitor] PLCM_MFW_TALKING_STATUS_CHANGED " + "activeSpeakerId=%d, " + "callHandle=%s, " + "talkingStatus=%d",
					event.GetActiveSpeakerStreamId(), event.GetCallHandle(), event.GetTalkingStatus());

			break;

		case 35:
			AppLogger.fine("[STPEventMonitor] PLCM_MFW_CERTIFICATE_VERIFY");
			break;

		case 37:
			AppLogger.fine("[STPEventMonitor] PLCM_MFW_ICE_STATUS_CHANGED, status=" + event.GetIceStatus());

			if (callSession != null) {
				AppLogger.fine(callSession.getRoomId() + "AV-ICE-STATUS-CHANGED-PLCM:\t" + "callId=%s" + " && "
						+ "logKey=%s", event.GetPlaceId(), callSession.getRoomName());
			}

			// Statuses 1 to 6 get a warning line; any other value is only in the first log line,
			// and the AV event always carries the raw status.
			switch (event.GetIceStatus()) {
			case 1:
				AppLogger.warning("[STPEventMonitor] Connection to TURN Server failed.");
				break;

			case 2:
				AppLogger.warning("[STPEventMonitor] ICE Connectivity check failure.");
				break;

			case 3:
				AppLogger.warning("[STPEventMonitor] Token Authentication failed with TURN Server.");
				break;

			case 4:
				AppLogger.warning("[STPEventMonitor] ICE ALLOCATION time-out.");
				break;

			case 5:
				AppLogger.warning("[STPEventMonitor] Connect to TURN through Proxy failed.");
				break;

			case 6:
				AppLogger.warning("[STPEventMonitor] Active node goes down.");
				break;
			}
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("iceStatus", event.GetIceStatus());
			eventSender.sendAvEvent(context, 678, params);
			break;

		case 38:
			AppLogger.fine("[STPEventMonitor] PLCM_MFW_SUTLITE_INCOMING_CALL");
			break;

		case 39:
			AppLogger.fine("[STPEventMonitor] PLCM_MFW_SUTLITE_TERMINATE_CALL");
			break;

		case 40:
			AppLogger.fine("[STPEventMonitor] PLCM_MFW_NOT_SUPPORT_VIDEOCODEC");
			break;

		default:
			// Event types without a case, 36 among them, are only logged.
			AppLogger.fine("[STPEventMonitor] Unhandled event " + event.GetEventType());
		}

		// Free the event through the core handle
		if (manager.getCoreHandle() != null) {
			// Reached after every case, default included, so each event that passed the early
			// checks is freed here when a core handle exists; it must not be used afterwards.
			manager.getCoreHandle().FreeEvent(event);
		}

	}


	/**
	 * Handle when remote video status changed.
	 * 
	 * 
	 */
	public final void handleRemoteVideoStatusChanged(int streamId, String remoteDispalyName) {

		// Finds a cell for one remote stream in up to three passes: cells already showing the
		// stream id are kept and renamed; otherwise the first cell whose stream id is -99 is
		// claimed; otherwise the first expired cell is taken over. isMatched stays true while no
		// cell has been found. After the round's last status event, expired cells get stream id
		// -99 and the rest resume. Example: refresh announces 2 and A(5), B(7) are expired, C is
		// at -99; status 7 keeps B (count 1), status 9 claims C (count 2); A becomes -99, B and C
		// resume.
		AppLogger.fine(">> handleRemoteVideoStatusChanged");

		ArrayList<STPVideoCell> vCellList = StpManager.getExistingInstance().getVideoCells();
		if (vCellList != null && !vCellList.isEmpty()) {
			// Match existing call id
			boolean isMatched = true;

			// Mark every video cell showing this stream id as not expired.
			for (STPVideoCell vCell : vCellList) {
				if (vCell != null && vCell.getRemotePlayer() != null) {
					// All cells showing this stream id are kept, not just the first, and each gets
					// the new display name.
					if (vCell.getRemotePlayer().getStreamId() == streamId) {
						AppLogger.fine("Found " + vCell.getRemotePlayer().getStreamId() + ", set expired bit to false");
						vCell.setExpired(false);
						vCell.setDisplayName(remoteDispalyName);
						isMatched = false;
					}
				}
			}

			// No video cell has this stream id, this could be a new stream.
			// Put it into the first unused video cell.
			if (isMatched) {
				for (STPVideoCell vCell : vCellList) {
					if (vCell != null && vCell.getRemotePlayer() != null) {
						if (vCell.getRemotePlayer().getStreamId() == -99) {
							vCell.getRemotePlayer().setStreamId(streamId);
							vCell.getRemotePlayer().setLabel(remoteDispalyName);
							vCell.setExpired(false);
							AppLogger.fine("New stream, set videocell with streamid=" + streamId);
							// The same list object is written back to the manager after a cell is
							// claimed.
							StpManager.getExistingInstance().setVideoCells(vCellList);
							isMatched = false;
							break;
						}
					}
				}
			}

			// Not found video cell based on the remote stream id, this could be a new stream.
			// Look for old stream that has expired.
			if (isMatched) {
				for (STPVideoCell vCell : vCellList) {
					if (vCell != null && vCell.getRemotePlayer() != null) {
						// Only reached when no cell showed the stream and none had stream id -99;
						// the first expired cell is reused even though it still held an older
						// stream.
						if (vCell.isExpired()) {
							AppLogger.fine("Replacing old stream %s with new stream %s", vCell.getRemotePlayer()
									.getStreamId(), streamId);
							vCell.getRemotePlayer().setStreamId(streamId);
							vCell.getRemotePlayer().setLabel(remoteDispalyName);
							vCell.setExpired(false);
							StpManager.getExistingInstance().setVideoCells(vCellList);
							break;
						}
					}
				}
			}

			refreshCount++;
			// The final pass runs only when the count equals the announced number exactly; extra
			// status events beyond it do not run it again before the next refresh.
			if (refreshCount == remoteVideoStreamNum) {
				for (int i = 0; i < vCellList.size(); i++) {
					STPVideoCell vCell = vCellList.get(i);
					if (vCell != null && vCell.getRemotePlayer() != null
							&& vCell.getRemotePlayer().getStreamId() != -99) {
						// Expired here means no status event in this round claimed the cell, so
						// its stream id goes to -99 and it becomes free for later rounds.
						if (vCell.isExpired()) {
							// Set StreamId to -99 if expired
							vCell.getRemotePlayer().setStreamId(-99);
						} else {
							AppLogger.fine("handleRemoteVideoStatusChanged onResume.");
							vCell.resumePlayer();
						}
					}
				}
			}
		} else {
			AppLogger.fine("[STPEventMonitor] VideoCellList is empty.");
		}

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("streamId", streamId);
		params.put("remoteDisplayName", remoteDispalyName);
		// The AV event is sent even when there are no video cells.
		AvEventSender.getInstance().sendAvEvent(context, 656, params);

		AppLogger.fine("<< handleRemoteVideoStatusChanged");
	}

	/**
	 * Handle when remote video refresh.
	 * 
	 * 
	 */
	public final void handleRemoteVideoRefresh(int remoteVideoStreamNum, int activeSpeakerStreamId) {
		// Stores the announced stream count and restarts the count of status events that
		// handleRemoteVideoStatusChanged compares against it.
		this.remoteVideoStreamNum = remoteVideoStreamNum;
		refreshCount = 0;

		ArrayList<STPVideoCell> vCellList = StpManager.getExistingInstance().getVideoCells();
		if (vCellList != null && !vCellList.isEmpty()) {
			for (STPVideoCell vCell : vCellList) {
				// Cells with stream id -99 hold no stream and are left as they are; each bound
				// cell is expired and paused until a status event claims it again.
				if (vCell != null && vCell.getRemotePlayer() != null && vCell.getRemotePlayer().getStreamId()  != -99) {
					vCell.setExpired(true);
					AppLogger.fine("handleRemoteVideoRefresh onPause.");
					vCell.pausePlayer();

					// The cell showing the active speaker is flagged active; other cells are not
					// set inactive here.
					if (vCell.getRemotePlayer().getStreamId() == activeSpeakerStreamId) {
						vCell.setIsActive(true);
					}
				}
			}
		} else {
			AppLogger.fine("[STPEventMonitor] handleRemoteVideoRefresh vCellList is empty");
		}
	}

	/**
	 * Gives every remote player and the local player the same call handle; called when an inbound
	 * call connects so the video views follow that call.
	 */
	public final void bindCallHandle(PLCM_MFW_CallHandle callHandle) {
		AppLogger.fine("Set local and remote video cell call handle.");
		ArrayList<STPVideoCell> vCellList = StpManager.getExistingInstance().getVideoCells();
		for (STPVideoCell vCell : vCellList) {
			if (vCell != null && vCell.getRemotePlayer() != null) {
				vCell.getRemotePlayer().setCallHandle(callHandle);
			}
		}
		
		STPVideoCell localVCell = StpManager.getExistingInstance().getLocalCell();
		if (localVCell != null && localVCell.getLocalPlayer() != null) {
			localVCell.getLocalPlayer().setCallHandle(callHandle);
		}
	}

} /* EventMonitor */
