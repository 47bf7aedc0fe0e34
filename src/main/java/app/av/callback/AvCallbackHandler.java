/*
 * Routes conference traffic between the STAvApi singleton, ConferenceController and AvEventSender,
 * and keeps no state of its own. processHttpCmd re-issues a numbered command through
 * ConferenceController using arguments held in ConferenceController's static fields, and
 * handleHttpCmdCallback reacts once such a command completes, mostly by logging. Server callbacks
 * enter through handleCallback, which maps service and operation names to ids, then
 * dispatchCallback, which reads the call state once and passes service 0 to handleAvEvent and
 * service 4 to handleDeviceCallback. handleAvEvent updates the calls and participants kept in
 * STAvApi and reports each outcome to the application as a numbered event with an optional
 * property map. The shared call state that STAvApi holds, such as 1604 or 1618, decides which
 * branch several operations take, and some branches set the next state that a later callback
 * reads.
 */
package app.av.callback;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.av.callback.CallSession.CallPhase;
import app.av.callback.STAvApi.ListAction;
import app.av.callback.STAvApi.ParticipantAction;
import app.av.callback.STAvApi.SoftphoneType;
import app.av.event.AvEventSender;
import app.belsalor.BelsaLor;
import app.log.AppLogger;

/**
 * Holds only static methods and declares no fields. Every value it reads or writes between calls
 * lives in STAvApi or in ConferenceController's static fields, so the methods can run in any order
 * without setup here.
 */
public final class AvCallbackHandler {

    /**
     * Returns true only for the command numbers it re-issues. 1410 counts as handled although it
     * only logs, and every other number, including 1406, 1408, 1416, 1448, 1468 and 1476, returns
     * false. Arguments are not passed in but read from ConferenceController's static fields, so
     * those fields must still hold the values of the original request when this runs. For example,
     * 1434 calls setCallMuted(mutedCallId, true) with whatever mutedCallId holds at that moment.
     */
    public static boolean processHttpCmd(int cmd) {
        boolean result = false;
        AppLogger.fine("Process AV Callback -- retryHttpCMD", new Object[0]);
        // With no STAvApi instance nothing is re-issued and false comes back, the same result a
        // caller gets for an unknown command.
        if (STAvApi.getInstance() == null) {
            AppLogger.fine("STAvApi instance is null", new Object[0]);
            return result;
        }
        switch (cmd) {
            case 1400: // AV_GET_PROVIDER_PROPERTIES_CMD
                result = true;
                ConferenceController.getProviderProperties();
                break;
            case 1402: // AV_GET_PROVIDERS_CMD
                result = true;
                ConferenceController.getProviders();
                break;
            case 1404: // AV_PARTICIPANT_START_MONITOR_CMD
                result = true;
                // Monitoring restarts on the last monitored meeting, with the manager flag stored
                // next to it.
                ConferenceController.startMonitoring(ConferenceController.monitoredMeetingId, ConferenceController.isManager);
                break;
            case 1410: // AV_MODERATOR_END_CONFERENCE_CMD
                result = true;
                AppLogger.fine("AV Meeting response AV_MODERATOR_END_CONFERENCE_CMD " + cmd, new Object[0]);
                break;
            case 1412: // AV_LEAVE_CONFERENCE_CMD
                result = true;
                // The leave is repeated with the stored conference name and the stored unload
                // flag, both read at retry time.
                ConferenceController.leaveConference(ConferenceController.conferenceName, ConferenceController.unload);
                break;
            // Three command numbers share one retry: each one joins the place stored in
            // joinPlaceId again.
            case 1414: // AV_JOIN_PLACE_CMD
            case 1422: // AV_CLICK2CALL_SUTLITE_JOINPLACE_CMD
            case 1424: // AV_CLICK2CALL_RECEIVER_CMD
                result = true;
                ConferenceController.joinPlace(ConferenceController.joinPlaceId);
                break;
            case 1418: // AV_HANGUP_USER_CMD
                result = true;
                // The hangup and its cleanup command 1484 both read the same callId and userList
                // fields, so the two stay in step only while those fields are unchanged.
                ConferenceController.hangUpUser(ConferenceController.callId, ConferenceController.userList, ConferenceController.dialOut);
                break;
            case 1420: // AV_CLICK2CALL_START_CONFERENCE_CMD
                result = true;
                ConferenceController.startConference(ConferenceController.startMeetingId);
                break;
            // Mute-all and unmute-all differ only in the boolean they pass; both act on
            // mutedAllCallId.
            case 1430: // AV_MODERATOR_MUTE_ALL_CMD
                result = true;
                ConferenceController.muteAll(ConferenceController.mutedAllCallId, true);
                break;
            case 1432: // AV_MODERATOR_UNMUTE_ALL_CMD
                result = true;
                ConferenceController.muteAll(ConferenceController.mutedAllCallId, false);
                break;
            // The self audio and video mute and unmute commands all read mutedCallId, so one
            // stored id serves all four of them.
            case 1434: // AV_SELF_MUTE_AUDIO_CMD
                result = true;
                ConferenceController.setCallMuted(ConferenceController.mutedCallId, true);
                break;
            case 1436: // AV_SELF_UNMUTE_AUDIO_CMD
                result = true;
                ConferenceController.setCallMuted(ConferenceController.mutedCallId, false);
                break;
            case 1438: // AV_SELF_MUTE_VIDEO_CMD
                result = true;
                ConferenceController.setVideoSilenced(ConferenceController.mutedCallId, true);
                break;
            case 1440: // AV_SELF_UNMUTE_VIDEO_CMD
                result = true;
                ConferenceController.setVideoSilenced(ConferenceController.mutedCallId, false);
                break;
            // Invite responses pass a response code: 1585 to accept, 1580 to reject and 1590 for
            // no response (1452). Case 7 of handleAvEvent answers a call on a busy line with the
            // same 1590.
            case 1442: // AV_INVITE_RESPONSE_ACCEPT_CMD
                result = true;
                ConferenceController.inviteResponse(ConferenceController.meetingId, 1585);
                break;
            case 1444: // AV_INVITE_RESPONSE_REJECT_CMD
                result = true;
                ConferenceController.inviteResponse(ConferenceController.meetingId, 1580);
                break;
            case 1446: // AV_GET_ROOM_PROVISION_INFO_CMD
                result = true;
                // Room provisioning is asked for with the template value stored in
                // ConferenceController.templates.
                ConferenceController.getRoomProvisioningInfo(ConferenceController.templates);
                break;
            case 1452: // AV_INVITE_RESPONSE_NORESPONSE_CMD
                result = true;
                ConferenceController.inviteResponse(ConferenceController.meetingId, 1590);
                break;
            case 1474:
                result = true;
                // 1474 has no name comment; it sends the stored avCapability value again.
                ConferenceController.setAvCapability(ConferenceController.avCapability);
                break;
            case 1478: // AV_LEAVE_CONFERENCE_CLEANUP_CMD
                result = true;
                ConferenceController.leaveConferenceCleanup(ConferenceController.cleanupConferenceId);
                break;
            case 1480:
                result = true;
                // 1480 dials out with three stored values: meeting id, destination and user id.
                ConferenceController.dialOut(ConferenceController.dialOutMeetingId, ConferenceController.destinationCall, ConferenceController.dialOutUserId);
                break;
            case 1482:
                result = true;
                // 1482 dials a call with the stored meeting and user ids. Case 8 of handleAvEvent
                // calls the same dialCall directly in state 1610.
                ConferenceController.dialCall(ConferenceController.dialCallMeetingId, ConferenceController.dialCallUserId);
                break;
            case 1484: // AV_HANGUP_USER_CLEANUP_CMD
                result = true;
                ConferenceController.hangUpCleanUp(ConferenceController.callId, ConferenceController.userList);
                break;
            // Unknown numbers fall through with result still false.
            default:
                break;
        }
        return result;
    }

    /**
     * Runs after a command completes. rc is read only for 1468, and all other cases ignore it.
     * Most cases only log; 1412, 1438, 1440, 1468 and 1478 also send events, and 1412 also
     * reshapes the call list, clears the participant list and resets the call state. Without an
     * STAvApi instance it returns at once.
     */
    public static void handleHttpCmdCallback(int cmd, int rc) {
        STAvApi api = STAvApi.getInstance();
        if (api == null) {
            AppLogger.fine("STAvApi instance is null", new Object[0]);
            return;
        }
        CallSession call;
        Map<String, Object> map;
        switch (cmd) {
            case 1400:
                AppLogger.fine("handleHttpCMDCallback AV_GET_PROVIDER_PROPERTIES_CMD " + cmd, new Object[0]);
                return;
            case 1402:
                AppLogger.fine("handleHttpCMDCallback AV_GET_PROVIDERS_CMD " + cmd, new Object[0]);
                return;
            case 1404:
                AppLogger.fine("handleHttpCMDCallback AV_PARTICIPANT_START_MONITOR_CMD " + cmd, new Object[0]);
                return;
            case 1406:
                AppLogger.fine("handleHttpCMDCallback AV_PARTICIPANT_JOIN_CONFERENCE_CMD " + cmd, new Object[0]);
                return;
            case 1408:
                AppLogger.fine("handleHttpCMDCallback AV_MODERATOR_START_CONFERENCE_CMD " + cmd, new Object[0]);
                return;
            case 1410:
                AppLogger.fine("handleHttpCMDCallback AV_MODERATOR_END_CONFERENCE_CMD " + cmd, new Object[0]);
                return;
            case 1412:
                AppLogger.fine("handleHttpCMDCallback AV_LEAVE_CONFERENCE_CMD " + cmd, new Object[0]);
                // Event 160 goes out before the state check, so it is sent even when the state is
                // 1640 and no cleanup follows.
                AvEventSender.getInstance().sendAvEvent(api.getAppContext(), 160, null);
                // In call state 1640 the call list, the participant list and the call state are
                // all left as they are.
                if (api.getCallState() != 1640) {
                    HashMap callList = api.getConferenceCallMap();
                    try {
                        // Iteration holds the map's lock and walks a copy, so removing a call
                        // does not end the pass. Any exception raised in the loop ends the pass
                        // and is logged, and the participant clear and call type reset below
                        // still run.
                        synchronized (callList) {
                            for (Map.Entry entry : (Set<Map.Entry>) new HashMap(callList).entrySet()) {
                                if (!(entry == null || entry.getValue() == null)) {
                                    call = (CallSession) entry.getValue();
                                    if (call != null) {
                                        // Held calls are taken off hold and kept with a cleared
                                        // phase. Calls in LEAVING_CONFERENCE are kept with a
                                        // cleared phase if monitored and removed otherwise. All
                                        // other calls are left untouched.
                                        if (call.isOnHold()) {
                                            call.setOnHold(false);
                                            call.setState(null);
                                        } else if (call.getState() == CallPhase.LEAVING_CONFERENCE) {
                                            if (call.isMonitorStarted()) {
                                                call.setState(null);
                                            } else {
                                                api.setConferenceCallList(call, ListAction.REMOVE);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        AppLogger.warning("AV_LEAVE_CONFERENCE_CMD call cleanup exception: " + Log.getStackTraceString(e));
                    }
                    api.setParticipantList((BelsaLor) null, ListAction.CLEAR);
                    // Later dispatchCallback calls read 9999 as the current state. None of the
                    // state checks in handleAvEvent match it, so no state-specific branch runs
                    // until something sets another state.
                    api.setCallState(9999);
                }
                return;
            case 1414:
                AppLogger.fine("handleHttpCMDCallback AV_JOIN_PLACE_CMD " + cmd, new Object[0]);
                return;
            case 1416:
                AppLogger.fine("handleHttpCMDCallback AV_INVITE_USERS_CMD " + cmd, new Object[0]);
                return;
            case 1418:
                AppLogger.fine("handleHttpCMDCallback AV_HANGUP_USER_CMD " + cmd, new Object[0]);
                return;
            case 1420:
                AppLogger.fine("handleHttpCMDCallback AV_CLICK2CALL_START_CONFERENCE_CMD " + cmd, new Object[0]);
                return;
            case 1422:
                AppLogger.fine("handleHttpCMDCallback AV_CLICK2CALL_SUTLITE_JOINPLACE_CMD " + cmd, new Object[0]);
                return;
            case 1424:
                AppLogger.fine("handleHttpCMDCallback AV_CLICK2CALL_RECEIVER_CMD " + cmd, new Object[0]);
                return;
            case 1430:
                AppLogger.fine("handleHttpCMDCallback AV_MODERATOR_MUTE_ALL_CMD " + cmd, new Object[0]);
                return;
            case 1432:
                AppLogger.fine("handleHttpCMDCallback AV_MODERATOR_UNMUTE_ALL_CMD " + cmd, new Object[0]);
                return;
            case 1434:
                AppLogger.fine("handleHttpCMDCallback AV_SELF_MUTE_AUDIO_CMD " + cmd, new Object[0]);
                return;
            case 1436:
                AppLogger.fine("handleHttpCMDCallback AV_SELF_UNMUTE_AUDIO_CMD " + cmd, new Object[0]);
                return;
            case 1438:
                // Video mute and unmute both send event 110, with mute given as the text true or
                // false rather than a Boolean.
                map = new HashMap();
                map.put("mute", "true");
                AvEventSender.getInstance().sendAvEvent(api.getAppContext(), 110, map);
                AppLogger.fine("handleHttpCMDCallback AV_SELF_MUTE_VIDEO_CMD " + cmd, new Object[0]);
                return;
            case 1440:
                AppLogger.fine("handleHttpCMDCallback AV_SELF_UNMUTE_VIDEO_CMD " + cmd, new Object[0]);
                map = new HashMap();
                map.put("mute", "false");
                AvEventSender.getInstance().sendAvEvent(api.getAppContext(), 110, map);
                return;
            case 1442:
                AppLogger.fine("handleHttpCMDCallback AV_INVITE_RESPONSE_ACCEPT_CMD " + cmd, new Object[0]);
                return;
            case 1444:
                AppLogger.fine("handleHttpCMDCallback AV_INVITE_RESPONSE_REJECT_CMD " + cmd, new Object[0]);
                return;
            case 1446:
                AppLogger.fine("handleHttpCMDCallback AV_GET_ROOM_PROVISION_INFO_CMD " + cmd, new Object[0]);
                return;
            case 1448:
                AppLogger.fine("handleHttpCMDCallback AV_HOLDCALL_CMD", new Object[0]);
                return;
            case 1452:
                AppLogger.fine("handleHttpCMDCallback AV_INVITE_RESPONSE_NORESPONSE_CMD " + cmd, new Object[0]);
                return;
            case 1468:
                AppLogger.fine("handleHttpCMDCallback AV_SUT_CALL", new Object[0]);
                // rc 0 means the call was placed, and event 156 goes out with no properties. Any
                // other rc is sent as the error inside the map; for example rc 5 gives {error=5},
                // still under event 156.
                if (rc == 0) {
                    AvEventSender.getInstance().sendAvEvent(api.getAppContext(), 156, null);
                    AppLogger.fine("avSUTCall: placed", new Object[0]);
                    return;
                }
                HashMap<String, Object> props = new HashMap();
                props.put("error", Integer.valueOf(rc));
                AvEventSender.getInstance().sendAvEvent(api.getAppContext(), 156, props);
                AppLogger.fine("avSUTCall: fail", new Object[0]);
                return;
            case 1476:
                AppLogger.fine("handleHttpCMDCallback AV_SUTLITE_START_CONFERENCE_CMD " + cmd, new Object[0]);
                return;
            case 1478:
                AppLogger.fine("handleHttpCMDCallback AV_LEAVE_CONFERENCE_CLEANUP_CMD " + cmd, new Object[0]);
                map = new HashMap();
                // The callId comes from the static cleanupConferenceId that the 1478 retry in
                // processHttpCmd also reads. It names the finished conference only while that
                // field is unchanged since the command was sent.
                map.put("callId", ConferenceController.cleanupConferenceId);
                AvEventSender.getInstance().sendAvEvent(api.getAppContext(), 170, map);
                return;
            case 1484:
                AppLogger.fine("handleHttpCMDCallback AV_HANGUP_USER_CLEANUP_CMD " + cmd, new Object[0]);
                return;
            default:
                return;
        }
    }

    /**
     * A name that ConferenceUtils does not map gives a null id, and the callback is then dropped
     * without logging.
     */
    public static void handleCallback(String serviceName, String operationName, JSONObject parameters) {
        Integer serviceType = ConferenceUtils.getServiceId(serviceName);
        Integer operation = ConferenceUtils.getOperationId(operationName);
        if (serviceType != null && operation != null) {
            dispatchCallback(serviceType, parameters, operation);
        }
    }

    /**
     * The call state is read once, before dispatch. handleAvEvent therefore branches on the state
     * at entry, even when a branch sets a new state with setCallState. Any exception from a
     * handler, runtime ones included, is caught and logged at fine level, so a bad callback never
     * reaches the caller. Service ids other than 0 and 4 are ignored.
     */
    public static void dispatchCallback(Integer serviceType, JSONObject parameters, Integer operation) {
        if (STAvApi.getInstance() == null) {
            AppLogger.fine("STAvApi instance is null", new Object[0]);
            return;
        }
        int state = STAvApi.getInstance().getCallState();
        try {
            if (serviceType.intValue() == 0) {
                handleAvEvent(parameters, state, operation.intValue());
            } else if (serviceType.intValue() == 4) {
                handleDeviceCallback(operation);
            }
        } catch (Exception ex) {
            AppLogger.fine("handleAvCallback exception: " + ex, new Object[0]);
        }
    }

    /**
     * Each case handles one operation id and returns. Fields read with getString throw
     * JSONException when absent, and the case's catch then ends it silently; fields read with
     * optString give an empty string instead. STAvApi.getInstance() is used without a null check,
     * which relies on the check in dispatchCallback. Every outcome the application hears is an
     * AvEventSender event id with a map or null.
     */
    public static void handleAvEvent(JSONObject parameters, int state, int operationId) {
        switch (operationId) {
            case 5: {
                String audId = parameters.optString("callId");
                // The call is looked up by the callId from the event; an empty id normally finds
                // no call and leads to the log below.
                CallSession call = STAvApi.getInstance().getConferenceCall(audId);
                if (call != null) {
                    AppLogger.fine(call.getRoomId() + "AV-CALL-STARTED: callId=%s\t\t&&\t\tlogKey=%s", audId, call.getRoomName());
                    CallPhase callPhase = call.getState();
                    // A call already in CALL_STARTED or CALL_ACTIVE ignores a repeated start. The
                    // invite or dial below therefore runs at most once for each start.
                    if (callPhase == CallPhase.CALL_STARTED || callPhase == CallPhase.CALL_ACTIVE) {
                        AppLogger.fine("skipped a duplicate callStarted callback. callState=" + callPhase, new Object[0]);
                        return;
                    }
                    // The phase is set before the follow-up call, so a later duplicate callback
                    // for this call is caught by the check above.
                    call.setState(CallPhase.CALL_STARTED);
                    // The state read at dispatch picks the follow-up. 1606 invites the call's
                    // stored destination, 1626 dials it, and 1618 invites with a null user list.
                    // Any other state only records the new phase. Case 8 is what sets 1606, 1626
                    // and 1618 before a conference starts.
                    if (state == 1606) {
                        ConferenceController.inviteUsers(audId, call.getDestination());
                        return;
                    } else if (state == 1626) {
                        ConferenceController.dialCall(audId, call.getDestination());
                        return;
                    } else if (state == 1618) {
                        ConferenceController.inviteUsers(audId, null);
                        return;
                    } else {
                        return;
                    }
                }
                // An unknown call id is only logged; no call, list or state changes.
                AppLogger.fine("Received callStarted, the conferenceObject does not exist.", new Object[0]);
                return;
            }
            // Errors fall into three groups by code. Two numeric codes and the ServiceUnavailable
            // code send 162, shut down the environment and report callEnded. The dial and
            // bandwidth codes report callEnded and then send 400 with the code and the message as
            // bwmError. GeneralException sends 174 and ends nothing. An empty or unlisted code is
            // only logged.
            case 6: {
                String errCode = parameters.optString("errcode");
                String errSev = parameters.optString("errsev");
                String errMsg = parameters.optString("errmsg");
                AppLogger.fine("participantServiceError errorCode=" + errCode + ", errorSev=" + errSev + ", errorMsg=" + errMsg, new Object[0]);
                if (!TextUtils.isEmpty(errCode)) {
                    if ("80000224".equals(errCode) || "80000221".equals(errCode) || "com.ibm.telephony.conferencing.error.ServiceUnavailable".equals(errCode)) {
                        Map<String, Object> errorProp = new HashMap();
                        errorProp.put("errorCode", errCode);
                        AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), 162, errorProp);
                        // The environment is shut down before callEnded is reported, so listeners
                        // of that change find it already torn down.
                        STAvApi.getInstance().shutdownEnvironment();
                        AvEventSender.getInstance().sendCallStateChange(STAvApi.getInstance().getAppContext(), "callEnded");
                        return;
                    } else if ("com.ibm.telephony.conferencing.error.DialBandwidthAdminEndCall".equals(errCode)
                            || "com.ibm.telephony.conferencing.error.DialBandwidthLimit".equals(errCode)
                            || "com.ibm.telephony.conferencing.error.DialBandwidthLimitOther".equals(errCode)
                            || "com.ibm.telephony.conferencing.error.DialBandwidthNoRoute".equals(errCode)
                            || "com.ibm.telephony.conferencing.error.DialFailure".equals(errCode)
                            || "com.ibm.telephony.conferencing.error.DialBandwidthNoVideo".equals(errCode)
                            || "com.ibm.telephony.conferencing.error.DialBandwidthUnavailable".equals(errCode)
                            || "com.ibm.telephony.conferencing.error.DialBandwidthAdminServerStopEndCall".equals(errCode)
                            || "com.ibm.telephony.conferencing.error.DialBandwidthServerEndCall".equals(errCode)
                            || "com.ibm.telephony.conferencing.error.DialBandwidthServerTimeout".equals(errCode)) {
                        // In this group callEnded is reported before event 400, the reverse of the
                        // order used for the first group's event 162.
                        Map<String, Object> callBWMErrorProp = new HashMap();
                        callBWMErrorProp.put("errcode", errCode);
                        callBWMErrorProp.put("bwmError", errMsg);
                        AvEventSender.getInstance().sendCallStateChange(STAvApi.getInstance().getAppContext(), "callEnded");
                        AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), 400, callBWMErrorProp);
                        return;
                    } else if ("com.ibm.telephony.conferencing.error.GeneralException".equals(errCode)) {
                        Map<String, Object> generalErrorProp = new HashMap();
                        generalErrorProp.put("errcode", errCode);
                        generalErrorProp.put("errmsg", errMsg);
                        AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), 174, generalErrorProp);
                        return;
                    } else {
                        return;
                    }
                }
                return;
            }
            // Uses getString for callId and modId, so a missing key ends the case through the
            // JSONException catch. The outer branch takes new calls and known calls that are not
            // monitored; the lines after it take known monitored calls.
            case 7:
                String incomingCallAcceptedCallId;
                try {
                    incomingCallAcceptedCallId = parameters.getString("callId");
                    CallSession incomingCall = STAvApi.getInstance().getConferenceCall(incomingCallAcceptedCallId);
                    // Only an unknown call id gets past the duplicate check at the next level. A
                    // known call that is not monitored reaches the getConferenceCall check below
                    // and returns as a duplicate. A known monitored call skips this block and
                    // goes to the locked/joining checks further down.
                    if (incomingCall == null || !incomingCall.isMonitorStarted()) {
                        // A modId that reads as the text null means there is no caller, and the
                        // event is dropped.
                        if (!parameters.getString("modId").equals("null")) {
                            String callerIdAccepted = parameters.getString("modId");
                            String display_name_accepted = parameters.optString("partName");
                            if (STAvApi.getInstance().getConferenceCall(incomingCallAcceptedCallId) != null) {
                                AppLogger.fine("A duplicate incomingCallAccepted event, skip...incomingCallId=" + incomingCallAcceptedCallId, new Object[0]);
                                return;
                            }
                            // mediaFlag defaults to 3 when absent, and only 3 marks the call as
                            // video. For example mediaFlag 1 gives a session built with isVideo
                            // false, and the event and timeout both carry false.
                            int media = 3;
                            if (parameters.has("mediaFlag")) {
                                media = parameters.optInt("mediaFlag");
                            }
                            boolean isVideo = media == 3;
                            CallSession incomingcallObject = new CallSession(incomingCallAcceptedCallId, isVideo);
                            // Each incoming call gets a fresh random room name, which the log
                            // lines print as its log key.
                            incomingcallObject.setRoomName(ConferenceUtils.randomUuid());
                            incomingcallObject.setRoomId("@AVC_");
                            // The call is added before the busy check, so a call refused below
                            // still stays in the call list.
                            STAvApi.getInstance().setConferenceCallList(incomingcallObject, ListAction.ADD);
                            AppLogger.fine(incomingcallObject.getRoomId() + "AV-INCOMING-CALL-ACCEPTED: callId=%s && logKey=%s", incomingCallAcceptedCallId, incomingcallObject.getRoomName());
                            // If another call is being placed, the new one is answered with 1590,
                            // the code processHttpCmd uses for no response. The application gets
                            // no event for it.
                            if (STAvApi.getInstance().hasInitiatingCall()) {
                                AppLogger.fine("inComingCall on busy line, send noResponse.  incomingCallId=" + incomingCallAcceptedCallId, new Object[0]);
                                STAvApi.getInstance().acceptCall(1590, incomingCallAcceptedCallId, false);
                                return;
                            }
                            AppLogger.fine("Receive an incomingCallAccepted for click2Call. caller:" + callerIdAccepted + " incomingCallId:" + incomingCallAcceptedCallId + " mediaFlag:" + media, new Object[0]);
                            Map<String, Object> incomingCallProps = new HashMap();
                            incomingCallProps.put("videoMode", Boolean.valueOf(isVideo));
                            incomingCallProps.put("callerId", callerIdAccepted);
                            incomingCallProps.put("callerDisplayName", display_name_accepted);
                            incomingCallProps.put("callId", incomingCallAcceptedCallId);
                            // The timestamp is added only when the event carries one, and getLong
                            // reads it as a long.
                            if (parameters.has("timestamp")) {
                                incomingCallProps.put("timestamp", Long.valueOf(parameters.getLong("timestamp")));
                            }
                            AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), 128, incomingCallProps);
                            // The phase moves to CALL_INITIATED after event 128 is sent. The
                            // timeout is then scheduled with the same caller id, name and video
                            // flag.
                            incomingcallObject.setState(CallPhase.CALL_INITIATED);
                            AppLogger.fine("Starting an Incoming Call Timer with callId: " + incomingCallAcceptedCallId, new Object[0]);
                            STAvApi.getInstance().scheduleIncomingCallTimeout(incomingCallAcceptedCallId, callerIdAccepted, display_name_accepted, media == 3);
                            return;
                        } else {
                            return;
                        }
                    }
                    AppLogger.fine(incomingCall.getRoomId() + "AV-INCOMING-CALL-ACCEPTED: callId=%s && logKey=%s", incomingCallAcceptedCallId, incomingCall.getRoomName());
                    // For a known monitored call, state 1616 or a join already in progress drops
                    // the event.
                    if (state == 1616 || incomingCall.getState() == CallPhase.JOIN_MEETING_INITIATED) {
                        AppLogger.fine("Already joining a call, skip...incomingCallAcceptedCallId=" + incomingCallAcceptedCallId + ", " + state + ", " + incomingCall.getState(), new Object[0]);
                        return;
                    } else if (!incomingCall.isModerator() && incomingCall.isLocked() || state == 1618) {
                        AppLogger.fine("incomingCallAccepted: the call is locked. Not forwarding the event to application. isLocaked=" + incomingCall.isLocked() + " isManager=" + incomingCall.isModerator(), new Object[0]);
                        return;
                    } else {
                        // For a known call, event 128 carries only callId and modId, not the
                        // caller details sent for a new call.
                        Map<String, Object> callAcceptedProps = new HashMap();
                        callAcceptedProps.put("callId", incomingCallAcceptedCallId);
                        callAcceptedProps.put("modId", parameters.optString("modId"));
                        AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), 128, callAcceptedProps);
                        return;
                    }
                } catch (JSONException e) {
                    return;
                }
            // Branches on the state at dispatch. States 1624, 1610, 1630 and 1604 each finish a
            // pending start: with a usable softphone and call id the state advances and the
            // conference starts or the call is dialed; otherwise the meeting is left and an error
            // event goes out. Other states do nothing beyond the self cleanup check.
            case 8: {
                String callId = parameters.optString("callId");
                String partName = parameters.optString("partName");
                String partId = parameters.optString("partId");
                AppLogger.fine("participantAdded, partName=" + partName + " partId=" + partId + " callId=" + callId, new Object[0]);
                // From protocol version 6 on, an added participant whose id equals the proxy login
                // name runs cleanUpEnvironment before the state branches are checked.
                if (ConferenceController.getProtocolVersion() >= 6 && STAvApi.getInstance() != null && partId != null && partId.equals(STAvApi.getInstance().getProxyLoginName())) {
                    AppLogger.fine("participantAdded self, check cleanup", new Object[0]);
                    STAvApi.getInstance().cleanUpEnvironment();
                }
                CallSession call;
                // In state 1624 a missing callId falls back to the call in CALL_INITIATED. The
                // result can still be empty if no call is in that phase.
                if (state == 1624) {
                    if (TextUtils.isEmpty(callId)) {
                        callId = STAvApi.getInstance().getCallIdByState(CallPhase.CALL_INITIATED);
                    }
                    call = STAvApi.getInstance().getConferenceCall(callId);
                    if (call != null) {
                        AppLogger.fine(call.getRoomId() + "AV-PART-ADDED:  callId=%s && logKey=%s && partName= %s && partId=%s", callId, call.getRoomName(), parameters.optString("partName"), parameters.optString("partId"));
                    }
                    // Needs the SUTLITE softphone and a call id. The state becomes 1626 before the
                    // conference starts, and case 5 reads 1626 to dial the call's destination.
                    if (STAvApi.getInstance().isSoftphoneRegistered(SoftphoneType.SOFTPHONE_SUTLITE_ID) && !TextUtils.isEmpty(callId)) {
                        STAvApi.getInstance().setCallState(1626);
                        ConferenceController.startConference(callId);
                        return;
                    }
                    // The error is 320 when no call id could be found, and then every meeting is
                    // left. It is 328 when only the softphone is missing, and then just that
                    // meeting is left. Either way it goes out in event 158.
                    int ec = 328;
                    if (TextUtils.isEmpty(callId)) {
                        AppLogger.fine("avSUTLiteCall abort, participantAddedCallId is missing", new Object[0]);
                        ec = 320;
                        STAvApi.getInstance().leaveAllMeetings();
                    } else {
                        AppLogger.fine("avSUTLiteCall abort, softphone is not available", new Object[0]);
                        STAvApi.getInstance().leaveMeeting(callId);
                    }
                    Map<String, Object> sutliteErrorProp = new HashMap();
                    sutliteErrorProp.put("error", Integer.valueOf(ec));
                    AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), 158, sutliteErrorProp);
                    return;
                } else if (state == 1610) {
                    // In state 1610 only the add of this user matters; an empty partId or another
                    // user's id returns without change.
                    if (TextUtils.isEmpty(partId) || !partId.equals(STAvApi.getInstance().getProxyLoginName())) {
                        AppLogger.fine("participantAdded click2call receiver partId is not self, skip", new Object[0]);
                        return;
                    } else if (TextUtils.isEmpty(callId)) {
                        // A missing callId falls back to the call in ACCEPT_CALL_INITIATED.
                        incomingCallAcceptedCallId = STAvApi.getInstance().getCallIdByState(CallPhase.ACCEPT_CALL_INITIATED);
                    } else {
                        incomingCallAcceptedCallId = callId;
                    }
                    call = STAvApi.getInstance().getConferenceCall(incomingCallAcceptedCallId);
                    if (call != null) {
                        AppLogger.fine(call.getRoomId() + "AV-PART-ADDED:  callId=%s && logKey=%s && partName= %s && partId=%s", incomingCallAcceptedCallId, call.getRoomName(), parameters.optString("partName"), parameters.optString("partId"));
                    }
                    // With the AVCLIENT softphone the state becomes 1612 and the call is dialed
                    // with partId as the user. Without it the call is hung up and event 136
                    // carries error 328.
                    if (STAvApi.getInstance().isSoftphoneRegistered(SoftphoneType.SOFTPHONE_AVCLIENT_ID)) {
                        STAvApi.getInstance().setCallState(1612);
                        ConferenceController.dialCall(incomingCallAcceptedCallId, partId);
                        return;
                    }
                    AppLogger.fine("avAcceptCall abort, softphone is not available.", new Object[0]);
                    STAvApi.getInstance().hangup(incomingCallAcceptedCallId);
                    Map<String, Object> clickErrorProps = new HashMap();
                    clickErrorProps.put("error", Integer.valueOf(328));
                    AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), 136, clickErrorProps);
                    return;
                } else if (state == 1630) {
                    // In state 1630 a missing callId falls back to getCallIdByState(null).
                    if (TextUtils.isEmpty(callId)) {
                        callId = STAvApi.getInstance().getCallIdByState(null);
                    }
                    call = STAvApi.getInstance().getConferenceCall(callId);
                    if (call != null) {
                        AppLogger.fine(call.getRoomId() + "AV-PART-ADDED:  callId=%s && logKey=%s && partName= %s && partId=%s", callId, call.getRoomName(), parameters.optString("partName"), parameters.optString("partId"));
                    }
                    // On success the state becomes 1618 before the conference starts, and case 5
                    // then invites with a null user list.
                    if (STAvApi.getInstance().isSoftphoneRegistered(SoftphoneType.SOFTPHONE_AVCLIENT_ID) && !TextUtils.isEmpty(callId)) {
                        STAvApi.getInstance().setCallState(1618);
                        ConferenceController.startConference(callId);
                        return;
                    }
                    // The error choice matches the 1624 branch, 320 with no id and 328 with no
                    // softphone, but the event is 116.
                    int errorNoSoftphone = 328;
                    if (TextUtils.isEmpty(callId)) {
                        AppLogger.fine("avModeratorStartMeeting abort, participantAddedCallId is missing", new Object[0]);
                        errorNoSoftphone = 320;
                        STAvApi.getInstance().leaveAllMeetings();
                    } else {
                        AppLogger.fine("avModeratorStartMeeting abort, softphone is not available", new Object[0]);
                        STAvApi.getInstance().leaveMeeting(callId);
                    }
                    Map<String, Object> moderatorErrprProp = new HashMap();
                    moderatorErrprProp.put("error", Integer.valueOf(errorNoSoftphone));
                    AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), 116, moderatorErrprProp);
                    return;
                } else if (state == 1604) {
                    // In state 1604 a missing callId falls back to the call in CALL_INITIATED.
                    if (TextUtils.isEmpty(callId)) {
                        incomingCallAcceptedCallId = STAvApi.getInstance().getCallIdByState(CallPhase.CALL_INITIATED);
                    } else {
                        incomingCallAcceptedCallId = callId;
                    }
                    call = STAvApi.getInstance().getConferenceCall(incomingCallAcceptedCallId);
                    if (call != null) {
                        AppLogger.fine(call.getRoomId() + "AV-PART-ADDED:  callId=%s && logKey=%s && partName= %s && partId=%s", incomingCallAcceptedCallId, call.getRoomName(), parameters.optString("partName"), parameters.optString("partId"));
                    }
                    // On success the state becomes 1606, which case 5 reads to invite the call's
                    // stored destination.
                    if (STAvApi.getInstance().isSoftphoneRegistered(SoftphoneType.SOFTPHONE_AVCLIENT_ID) && !TextUtils.isEmpty(incomingCallAcceptedCallId)) {
                        STAvApi.getInstance().setCallState(1606);
                        ConferenceController.startConference(incomingCallAcceptedCallId);
                        return;
                    }
                    // The error choice matches the other start branches, 320 or 328, and goes out
                    // in event 134.
                    int convenerError = 328;
                    if (TextUtils.isEmpty(incomingCallAcceptedCallId)) {
                        AppLogger.fine("avClick2Call abort, participantAddedCallId is missing", new Object[0]);
                        convenerError = 320;
                        STAvApi.getInstance().leaveAllMeetings();
                    } else {
                        AppLogger.fine("avClick2Call abort, softphone is not available", new Object[0]);
                        STAvApi.getInstance().leaveMeeting(incomingCallAcceptedCallId);
                    }
                    Map<String, Object> convenerErrorProp = new HashMap();
                    convenerErrorProp.put("error", Integer.valueOf(convenerError));
                    AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), 134, convenerErrorProp);
                    return;
                } else {
                    return;
                }
            }
            // Only logs the participant; a missing name or id ends the case quietly.
            case 9:
                try {
                    AppLogger.fine("partName=" + parameters.getString("partName") + " partId=" + parameters.getString("partId"), new Object[0]);
                    return;
                } catch (JSONException e) {
                    return;
                }
            case 10:
                try {
                    // partId is trimmed before any use; partName is taken as sent.
                    String partId = parameters.getString("partId").trim();
                    String partName = parameters.getString("partName");
                    String callId = parameters.optString("callId");
                    boolean isExternal = parameters.optBoolean("isExternal");
                    AppLogger.fine("participantConnected: partName=" + partName + " partId=" + partId, new Object[0]);
                    if (!TextUtils.isEmpty(partId)) {
                        // The participant is added only when not already listed, so a repeated
                        // connect does not create a second entry.
                        if (ConferenceUtils.findEntry(STAvApi.getInstance().getParticipantList(), partId) == null) {
                            BelsaLor newPart = new BelsaLor(partId, partName, false);
                            STAvApi.getInstance().setParticipantList(newPart, ListAction.ADD);
                        }
                        // Only external ids that do not start with guest are marked for external
                        // dial-out.
                        if (isExternal && !partId.startsWith("guest")) {
                            STAvApi.getInstance().updateParticipantState(partId, ParticipantAction.EXTERNAL_DIALOUT);
                        }
                    }
                    // Event 114 is sent even when partId is empty, in which case the list is left
                    // unchanged.
                    Map<String, Object> connectedProp = new HashMap();
                    connectedProp.put("partId", partId);
                    connectedProp.put("partName", partName);
                    connectedProp.put("callId", callId);
                    connectedProp.put("isExternal", Boolean.valueOf(isExternal));
                    AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), 114, connectedProp);
                    return;
                } catch (JSONException e) {
                    return;
                }
            // A missing partName ends the case through getString. A named property builds the map,
            // but only VoiceLevel is sent, as event 150; every other property sends nothing.
            case 11:
                try {
                    AppLogger.fine("partName=" + parameters.getString("partName") + "  propName=" + parameters.optString("propName") + " propVal=" + parameters.optString("propVal"), new Object[0]);
                    Map<String, Object> propetyProp = new HashMap();
                    String propertyName = parameters.optString("propName");
                    if (propertyName != null && propertyName.length() > 0) {
                        propetyProp.put("partName", parameters.optString("partName"));
                        propetyProp.put("partId", parameters.optString("partId"));
                        propetyProp.put("propName", propertyName);
                        propetyProp.put("propValue", parameters.optString("propVal"));
                        if (propertyName.equals("com.ibm.telephony.conferencing.property.VoiceLevel")) {
                            AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), 150, propetyProp);
                            return;
                        }
                        return;
                    }
                    return;
                } catch (JSONException e) {
                    return;
                }
            case 12:
                try {
                    String callId = parameters.optString("callId");
                    String partId = parameters.getString("partId").trim();
                    String partName = parameters.getString("partName");
                    AppLogger.fine("partName=" + partName + " partId=" + partId + " callId=" + callId, new Object[0]);
                    // A missing callId falls back to the call in CALL_ACTIVE, and that fallback id
                    // is what the event map carries.
                    if (TextUtils.isEmpty(callId)) {
                        callId = STAvApi.getInstance().getCallIdByState(CallPhase.CALL_ACTIVE);
                    }
                    CallSession call = STAvApi.getInstance().getConferenceCall(callId);
                    if (call != null) {
                        AppLogger.fine(call.getRoomId() + "AV-PARTICIPANT-DISCONNECTED: callId=%s && logKey=%s\t&&\tpartName=%s\t&&\tpartId=%s", callId, call.getRoomName(), partName, partId);
                    }
                    // Removal is requested with a fresh BelsaLor built from the id and name in the
                    // event, not with the stored entry.
                    BelsaLor disconnectedPart = new BelsaLor(partId, partName, false);
                    STAvApi.getInstance().setParticipantList(disconnectedPart, ListAction.REMOVE);
                    AppLogger.fine(partId + " left the conference room", new Object[0]);
                    Map<String, Object> disconnectProp = new HashMap();
                    disconnectProp.put("partId", partId);
                    disconnectProp.put("callId", callId);
                    // Error handling runs only when the event has errsev and the departing
                    // participant is this user. errmsg is checked in order, and the first match
                    // wins: "was declined" 316, "SIP MESSAGE 404" 308, empty 306, "AVKCS2201E"
                    // 140, the bandwidth codes 400 with message and code, otherwise 318. For
                    // example a message containing both "was declined" and "AVKCS2201E" gets 316.
                    if (parameters.has("errsev") && !TextUtils.isEmpty(partId) && partId.equals(STAvApi.getInstance().getProxyLoginName())) {
                        // errmsg is read with getString, so an event with errsev but no errmsg
                        // ends the case here, and event 112 is not sent.
                        if (parameters.getString("errmsg").contains("was declined")) {
                            disconnectProp.put("error", Integer.valueOf(316));
                        } else if (parameters.getString("errmsg").contains("SIP MESSAGE 404")) {
                            disconnectProp.put("error", Integer.valueOf(308));
                        } else if (parameters.getString("errmsg").equals("")) {
                            disconnectProp.put("error", Integer.valueOf(306));
                        } else if (parameters.getString("errmsg").contains("AVKCS2201E")) {
                            disconnectProp.put("error", Integer.valueOf(140));
                        } else if (parameters.has("errcode") && parameters.has("errmsg") && (parameters.get("errmsg") instanceof String) && (parameters.get("errcode") instanceof String) && parameters.getString("errmsg") != null
                                && (parameters.getString("errmsg").contains("AVKCS2200E") || parameters.getString("errmsg").contains("AVKCS2003I"))) {
                            String errormessage = (String) parameters.get("errmsg");
                            String errorcode = (String) parameters.get("errcode");
                            disconnectProp.put("error", Integer.valueOf(400));
                            disconnectProp.put("bwmError", errormessage);
                            disconnectProp.put("errcode", errorcode);
                            AppLogger.fine("inside participantServiceError>>>......errmsg......" + errormessage, new Object[0]);
                            AppLogger.fine("inside participantServiceError>>>......errcode......" + errorcode, new Object[0]);
                        } else {
                            disconnectProp.put("error", Integer.valueOf(318));
                        }
                        // callEnded is reported for every error outcome, before the state-specific
                        // steps below.
                        AvEventSender.getInstance().sendCallStateChange(STAvApi.getInstance().getAppContext(), "callEnded");
                        AppLogger.warning("participantDisconnected  errmsg= " + parameters.getString("errmsg"));
                        // In the call-placing states, 1626 gets event 158 and the others 134; then
                        // the call is hung up, or all calls when no id is known. The meeting
                        // states 1616 and 1618 get event 100 and leave. Any other state only
                        // reports callEnded and event 112.
                        if (state == 1604 || state == 1606 || state == 1610 || state == 1612 || state == 1626) {
                            AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), state == 1626 ? 158 : 134, disconnectProp);
                            if (TextUtils.isEmpty(callId)) {
                                STAvApi.getInstance().hangupAllCalls();
                            } else {
                                STAvApi.getInstance().hangup(callId);
                            }
                        } else if (state == 1616 || state == 1618) {
                            AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), 100, disconnectProp);
                            if (TextUtils.isEmpty(callId)) {
                                STAvApi.getInstance().leaveAllMeetings();
                            } else {
                                STAvApi.getInstance().leaveMeeting(callId);
                            }
                        }
                    }
                    // Event 112 goes out on every path that reaches this line, with the error
                    // entry when one was set.
                    AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), 112, disconnectProp);
                    return;
                } catch (JSONException e) {
                    return;
                }
            case 13: {
                String callIdError = parameters.optString("callId");
                String errorCode = parameters.optString("errcode");
                Map<String, Object> msgProps = new HashMap();
                // The error and callId are each added only when non-empty. With neither one, event
                // 140 is sent with null rather than an empty map.
                if (!TextUtils.isEmpty(errorCode)) {
                    msgProps.put("error", Integer.valueOf(100));
                    msgProps.put("errorCode", errorCode);
                }
                if (!TextUtils.isEmpty(callIdError)) {
                    msgProps.put("callId", callIdError);
                }
                AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), 140, msgProps.isEmpty() ? null : msgProps);
                // The call lookup uses the event's callId as received; an empty id normally finds
                // no call, and monitoring is not restarted.
                CallSession call = STAvApi.getInstance().getConferenceCall(callIdError);
                // Monitoring restarts only for a monitored call. isModerator is passed in
                // the position processHttpCmd fills from isManager.
                if (call != null && call.isMonitorStarted()) {
                    ConferenceController.startMonitoring(callIdError, call.isModerator());
                    return;
                }
                return;
            }
            // Builds a map from svcId to svcName; a repeated svcId keeps the last name. An empty
            // or missing list sends error 304, as event 166 in state 1622 and as 102 otherwise. A
            // malformed entry ends the case through the JSONException catch with no event.
            case 14:
                try {
                    AppLogger.fine("@AVS_AV-PROVIDERLIST", new Object[0]);
                    HashMap<String, String> providerIdMap = new HashMap();
                    if (parameters.has("providerIDs")) {
                        for (int j = 0; j < parameters.getJSONArray("providerIDs").length(); j++) {
                            JSONObject theProvider = (JSONObject) parameters.getJSONArray("providerIDs").get(j);
                            providerIdMap.put(theProvider.getString("svcId"), theProvider.getString("svcName"));
                            AppLogger.fine("Retrieve providerList= " + theProvider.getString("svcId"), new Object[0]);
                        }
                    }
                    if (providerIdMap.isEmpty()) {
                        Map<String, Object> providerListEmpty = new HashMap();
                        providerListEmpty.put("error", Integer.valueOf(304));
                        AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), state == 1622 ? 166 : 102, providerListEmpty);
                        return;
                    }
                    // The map is stored through setCallInfoMap, and case 15 later reads its keys
                    // back with getCallInfoMap to find each service's properties.
                    STAvApi.getInstance().setCallInfoMap(providerIdMap);
                    AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), 132, null);
                    // Provider properties are requested right after event 132, so they are asked
                    // for only when at least one provider was found.
                    ConferenceController.getProviderProperties();
                    return;
                } catch (JSONException e) {
                    return;
                }
            // Only the first element of providerProperties is read, and it must hold an array for
            // every stored service id. A missing id makes getJSONArray throw, which ends the whole
            // case through the catch, so no event 166 is sent.
            case 15:
                try {
                    AppLogger.fine("@AVS_AV-PROVIDER-PROPS", new Object[0]);
                    HashMap<String, Object> providerMap = new HashMap();
                    HashMap<String, String> localProviders = STAvApi.getInstance().getCallInfoMap();
                    ArrayList<String> serviceIdList = new ArrayList();
                    // With no stored providers the id list stays empty, nothing is parsed, and the
                    // empty result leads to error 326 below.
                    if (!(localProviders == null || localProviders.isEmpty())) {
                        for (String key : localProviders.keySet()) {
                            serviceIdList.add(key);
                        }
                    }
                    if (parameters.has("providerProperties") && !serviceIdList.isEmpty()) {
                        JSONObject theProvider = (JSONObject) parameters.getJSONArray("providerProperties").get(0);
                        if (theProvider != null) {
                            for (int k = 0; k < serviceIdList.size(); k++) {
                                JSONArray propsJSON = theProvider.getJSONArray((String) serviceIdList.get(k));
                                Map<String, String> props = new HashMap();
                                if (propsJSON != null) {
                                    for (int l = 0; l < propsJSON.length(); l++) {
                                        JSONObject aPropJSON = propsJSON.getJSONObject(l);
                                        String propName = aPropJSON.getString("propId");
                                        String propValue = aPropJSON.getString("propVal");
                                        // Named properties are copied only for the
                                        // ConferenceService id. Most names match
                                        // case-insensitively, but the auth type, both codec lists
                                        // and the three client SIP entries need the exact name.
                                        // Unlisted names are dropped.
                                        if ("com.ibm.mediaserver.telephony.conferencing.service.ConferenceService".equals(serviceIdList.get(k))) {
                                            if (propName.equalsIgnoreCase("av.sipPRServerPort")) {
                                                AppLogger.fine("av.sipPRServerPort= " + propValue, new Object[0]);
                                                props.put("av.sipPRServerPort", propValue);
                                            } else if (propName.equalsIgnoreCase("av.sipPRServerHost")) {
                                                AppLogger.fine("av.sipPRServerHost= " + propValue, new Object[0]);
                                                props.put("av.sipPRServerHost", propValue);
                                            } else if (propName.equalsIgnoreCase("av.sipPRServerTransportProtocol")) {
                                                AppLogger.fine("av.sipPRServerTransportProtocol= " + propValue, new Object[0]);
                                                props.put("av.sipPRServerTransportProtocol", propValue);
                                            } else if (propName.equals("av.sip.auth.type")) {
                                                AppLogger.fine("av.sip.auth.type= " + propValue, new Object[0]);
                                                props.put("av.sip.auth.type", propValue);
                                            } else if (propName.equalsIgnoreCase("MediaServerBuildVersion")) {
                                                AppLogger.fine("MediaServerBuildVersion= " + propValue, new Object[0]);
                                                props.put("MediaServerBuildVersion", propValue);
                                            } else if (propName.equalsIgnoreCase("av.SUTLiteClientPrefix")) {
                                                AppLogger.fine("av.SUTLiteClientPrefix= " + propValue, new Object[0]);
                                                props.put("av.SUTLiteClientPrefix", propValue);
                                            } else if (propName.equalsIgnoreCase("av.SIPRegistrationExpirationInterval")) {
                                                AppLogger.fine("av.SIPRegistrationExpirationInterval= " + propValue, new Object[0]);
                                                props.put("av.SIPRegistrationExpirationInterval", propValue);
                                            } else if (propName.equalsIgnoreCase("TelephoneConferenceEnabled")) {
                                                AppLogger.fine("TelephoneConferenceEnabled= " + propValue, new Object[0]);
                                                props.put("TelephoneConferenceEnabled", propValue);
                                            } else if (propName.equalsIgnoreCase("av.enableNATTraversal")) {
                                                AppLogger.fine("av.enableNATTraversal= " + propValue, new Object[0]);
                                                props.put("av.enableNATTraversal", propValue);
                                            } else if (propName.equalsIgnoreCase("av.TurnServerUdpHost")) {
                                                AppLogger.fine("av.TurnServerUdpHost= " + propValue, new Object[0]);
                                                props.put("av.TurnServerUdpHost", propValue);
                                            } else if (propName.equalsIgnoreCase("av.TurnServerUdpPort")) {
                                                AppLogger.fine("av.TurnServerUdpPort= " + propValue, new Object[0]);
                                                props.put("av.TurnServerUdpPort", propValue);
                                            } else if (propName.equalsIgnoreCase("av.TurnServerTcpHost")) {
                                                AppLogger.fine("av.TurnServerTcpHost= " + propValue, new Object[0]);
                                                props.put("av.TurnServerTcpHost", propValue);
                                            } else if (propName.equalsIgnoreCase("av.TurnServerTcpPort")) {
                                                AppLogger.fine("av.TurnServerTcpPort= " + propValue, new Object[0]);
                                                props.put("av.TurnServerTcpPort", propValue);
                                            } else if (propName.equalsIgnoreCase("av.TurnServerTlsHost")) {
                                                AppLogger.fine("av.TurnServerTlsHost= " + propValue, new Object[0]);
                                                props.put("av.TurnServerTlsHost", propValue);
                                            } else if (propName.equalsIgnoreCase("av.TurnServerTlsPort")) {
                                                AppLogger.fine("av.TurnServerTlsPort= " + propValue, new Object[0]);
                                                props.put("av.TurnServerTlsPort", propValue);
                                            } else if (propName.equalsIgnoreCase("av.enableTURNTokenAuth")) {
                                                AppLogger.fine("av.enableTURNTokenAuth= " + propValue, new Object[0]);
                                                props.put("av.enableTURNTokenAuth", propValue);
                                            } else if (propName.equalsIgnoreCase("TURN_AUTH_TOKEN")) {
                                                // the token itself is a secret and is never logged
                                                AppLogger.fine("TURN_AUTH_TOKEN= " + (propValue != null ? "<redacted>" : null), new Object[0]);
                                                props.put("TURN_AUTH_TOKEN", propValue);
                                            } else if (propName.equalsIgnoreCase("av.IceRto")) {
                                                AppLogger.fine("av.IceRto= " + propValue, new Object[0]);
                                                props.put("av.IceRto", propValue);
                                            } else if (propName.equalsIgnoreCase("av.IceRm")) {
                                                AppLogger.fine("av.IceRm= " + propValue, new Object[0]);
                                                props.put("av.IceRm", propValue);
                                            } else if (propName.equalsIgnoreCase("av.IceRc")) {
                                                AppLogger.fine("av.IceRc= " + propValue, new Object[0]);
                                                props.put("av.IceRc", propValue);
                                            } else if (propName.equalsIgnoreCase("av.MediaTURNNATTraversalEnabled")) {
                                                AppLogger.fine("av.MediaTURNNATTraversalEnabled= " + propValue, new Object[0]);
                                                props.put("av.MediaTURNNATTraversalEnabled", propValue);
                                            } else if (propName.equalsIgnoreCase("av.MediaTURNTokenAuthEnabled")) {
                                                AppLogger.fine("av.MediaTURNTokenAuthEnabled= " + propValue, new Object[0]);
                                                props.put("av.MediaTURNTokenAuthEnabled", propValue);
                                            } else if (propName.equalsIgnoreCase("av.MediaTURNNATKeepAliveRequestInterval")) {
                                                AppLogger.fine("av.MediaTURNNATKeepAliveRequestInterval= " + propValue, new Object[0]);
                                                props.put("av.MediaTURNNATKeepAliveRequestInterval", propValue);
                                            } else if (propName.equalsIgnoreCase("av.MediaTURNServerUdpHost")) {
                                                AppLogger.fine("av.MediaTURNServerUdpHost= " + propValue, new Object[0]);
                                                props.put("av.MediaTURNServerUdpHost", propValue);
                                            } else if (propName.equalsIgnoreCase("av.MediaTURNServerUdpPort")) {
                                                AppLogger.fine("av.MediaTURNServerUdpPort= " + propValue, new Object[0]);
                                                props.put("av.MediaTURNServerUdpPort", propValue);
                                            } else if (propName.equalsIgnoreCase("av.MediaTURNServerAcceptTcp")) {
                                                AppLogger.fine("av.MediaTURNServerAcceptTcp= " + propValue, new Object[0]);
                                                props.put("av.MediaTURNServerAcceptTcp", propValue);
                                            } else if (propName.equalsIgnoreCase("av.MediaTURNServerTcpHost")) {
                                                AppLogger.fine("av.MediaTURNServerTcpHost= " + propValue, new Object[0]);
                                                props.put("av.MediaTURNServerTcpHost", propValue);
                                            } else if (propName.equalsIgnoreCase("av.MediaTURNServerTcpPort")) {
                                                AppLogger.fine("av.MediaTURNServerTcpPort= " + propValue, new Object[0]);
                                                props.put("av.MediaTURNServerTcpPort", propValue);
                                            } else if (propName.equalsIgnoreCase("av.MediaTURNServerTlsHost")) {
                                                AppLogger.fine("av.MediaTURNServerTlsHost= " + propValue, new Object[0]);
                                                props.put("av.MediaTURNServerTlsHost", propValue);
                                            } else if (propName.equalsIgnoreCase("av.MediaTURNServerTlsPort")) {
                                                AppLogger.fine("av.MediaTURNServerTlsPort= " + propValue, new Object[0]);
                                                props.put("av.MediaTURNServerTlsPort", propValue);
                                            } else if (propName.equalsIgnoreCase("av.MediaTURNIceRto")) {
                                                AppLogger.fine("av.MediaTURNIceRto= " + propValue, new Object[0]);
                                                props.put("av.MediaTURNIceRto", propValue);
                                            } else if (propName.equalsIgnoreCase("av.MediaTURNIceRc")) {
                                                AppLogger.fine("av.MediaTURNIceRc= " + propValue, new Object[0]);
                                                props.put("av.MediaTURNIceRc", propValue);
                                            } else if (propName.equalsIgnoreCase("av.MediaTURNIceRm")) {
                                                AppLogger.fine("av.MediaTURNIceRm= " + propValue, new Object[0]);
                                                props.put("av.MediaTURNIceRm", propValue);
                                            } else if (propName.equalsIgnoreCase("av.MediaTURNServerTransportSSLEnabled")) {
                                                AppLogger.fine("av.MediaTURNServerTransportSSLEnabled= " + propValue, new Object[0]);
                                                props.put("av.MediaTURNServerTransportSSLEnabled", propValue);
                                            } else if (propName.equals("av.videoCodecPreferenceList")) {
                                                AppLogger.fine("av.videoCodecPreferenceList= " + propValue, new Object[0]);
                                                props.put("av.videoCodecPreferenceList", propValue);
                                            } else if (propName.equals("av.audioCodecPreferenceList")) {
                                                AppLogger.fine("av.audioCodecPreferenceList= " + propValue, new Object[0]);
                                                props.put("av.audioCodecPreferenceList", propValue);
                                            } else if (propName.equals("av.clientsipPRServerHost")) {
                                                AppLogger.fine("av.clientsipPRServerHost= " + propValue, new Object[0]);
                                                props.put("av.clientsipPRServerHost", propValue);
                                            } else if (propName.equals("av.clientsipPRServerPort")) {
                                                AppLogger.fine("av.clientsipPRServerPort= " + propValue, new Object[0]);
                                                props.put("av.clientsipPRServerPort", propValue);
                                            } else if (propName.equals("av.clientsipPRServerTransportProtocol")) {
                                                AppLogger.fine("av.clientsipPRServerTransportProtocol= " + propValue, new Object[0]);
                                                props.put("av.clientsipPRServerTransportProtocol", propValue);
                                            }
                                        }
                                        // ConferenceServiceName is checked for every service, not
                                        // only ConferenceService, and is stored under the key
                                        // serviceName.
                                        if (propName.equalsIgnoreCase("ConferenceServiceName")) {
                                            AppLogger.fine("ConferenceServiceName= " + propValue, new Object[0]);
                                            props.put("serviceName", propValue);
                                        }
                                    }
                                }
                                // Each stored service gets an entry even when it has no
                                // properties, so the map is empty only when there are no service
                                // ids or no providerProperties.
                                providerMap.put(serviceIdList.get(k), props);
                            }
                        }
                    }
                    // An empty map sends error 326 as event 166. Success stores the map in STAvApi
                    // and sends it in the same event 166, so listeners tell the outcomes apart by
                    // the error or providerProperties key.
                    if (providerMap.isEmpty() || STAvApi.getInstance() == null) {
                        Map<String, Object> ppe = new HashMap();
                        ppe.put("error", Integer.valueOf(326));
                        AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), 166, ppe);
                        AppLogger.warning("Failed to retrieve provider properties");
                        return;
                    }
                    STAvApi.getInstance().setProviderProperties(providerMap);
                    Map<String, Object> ppMap = new HashMap();
                    ppMap.put("providerProperties", providerMap);
                    AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), 166, ppMap);
                    return;
                } catch (JSONException e) {
                    return;
                }
            // Self mute: a known call gets ignoreFlag(true), then event 144 carries mute as the
            // text true. An unknown call still gets the event.
            case 16:
                try {
                    String mutedCallIdMe = parameters.getString("callId");
                    CallSession callMe = STAvApi.getInstance().getConferenceCall(mutedCallIdMe);
                    if (callMe != null) {
                        callMe.ignoreFlag(true);
                    }
                    Map<String, Object> callMutedProps = new HashMap();
                    callMutedProps.put("callId", mutedCallIdMe);
                    callMutedProps.put("mute", "true");
                    AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), 144, callMutedProps);
                    AppLogger.fine("callMuted  callId=" + parameters.getString("callId"), new Object[0]);
                    return;
                } catch (JSONException e) {
                    return;
                }
            // Self unmute mirrors case 16 with ignoreFlag(false), and mute is sent as the text
            // false in the same event 144.
            case 17:
                try {
                    String mutedCallIdMe = parameters.getString("callId");
                    CallSession callMe = STAvApi.getInstance().getConferenceCall(mutedCallIdMe);
                    if (callMe != null) {
                        callMe.ignoreFlag(false);
                    }
                    Map<String, Object> callUnMutedProps = new HashMap();
                    callUnMutedProps.put("callId", parameters.getString("callId").trim());
                    callUnMutedProps.put("mute", "false");
                    AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), 144, callUnMutedProps);
                    AppLogger.fine("callMuted  callId=" + parameters.getString("callId"), new Object[0]);
                    return;
                } catch (JSONException e) {
                    return;
                }
            // Moderator mute. A missing partId or a participant not on the list is only logged and
            // nothing is sent.
            case 18:
                try {
                    boolean sendEvent;
                    String partId = parameters.getString("partId").trim();
                    AppLogger.fine("participantMutedByModerator  partName=" + parameters.getString("partName") + " partId=" + parameters.getString("partId"), new Object[0]);
                    BelsaLor partByModId = ConferenceUtils.findEntry(STAvApi.getInstance().getParticipantList(), partId);
                    if (TextUtils.isEmpty(partId) || partByModId == null) {
                        AppLogger.fine("participantMutedByModerator, missing partId. " + (partByModId == null ? " partByModId=null" : ""), new Object[0]);
                        return;
                    }
                    // The condition is (not moderator-muted and state not 1638) or (state 1638 and
                    // not this user). In 1638 others are updated even when already
                    // moderator-muted, and this user never is; for example state 1638 with this
                    // user's id leaves sendEvent false and only logs that it was ignored.
                    if (partByModId != null && !partByModId.mutedByModerator && state != 1638 || state == 1638 && !partId.equals(STAvApi.getInstance().getProxyLoginName())) {
                        STAvApi.getInstance().updateParticipantState(partId, ParticipantAction.MUTE_BY_MODERATOR);
                        sendEvent = true;
                    } else {
                        sendEvent = false;
                    }
                    if (sendEvent) {
                        Map<String, Object> moderatorMutedProps = new HashMap();
                        moderatorMutedProps.put("partId", partId);
                        moderatorMutedProps.put("partName", parameters.getString("partName"));
                        moderatorMutedProps.put("mute", Boolean.valueOf(true));
                        AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), 124, moderatorMutedProps);
                        AppLogger.fine("participantMutedByModerator  partName=" + parameters.getString("partName") + " partId=" + parameters.getString("partId"), new Object[0]);
                        return;
                    }
                    AppLogger.fine("participantMutedByModerator ignored.  partId=" + parameters.getString("partId"), new Object[0]);
                    return;
                } catch (JSONException e) {
                    return;
                }
            // Moderator unmute. A participant not on the list, or with an empty id, is only
            // logged.
            case 19:
                try {
                    String partId = parameters.getString("partId").trim();
                    AppLogger.fine("participantUnMutedByModerator  partName=" + parameters.getString("partName") + " partId=" + parameters.getString("partId"), new Object[0]);
                    BelsaLor partByModId = ConferenceUtils.findEntry(STAvApi.getInstance().getParticipantList(), partId);
                    if (TextUtils.isEmpty(partId) || partByModId == null) {
                        AppLogger.fine("participantUnmutedByModerator, missing partId or participant is not on the list.", new Object[0]);
                        return;
                    }
                    AppLogger.fine("participantUnmutedByModerator: isSelfMuted=" + partByModId.selfMuted + ", isMutedByModerator=" + partByModId.mutedByModerator, new Object[0]);
                    // Only a participant flagged mutedByModerator is unmuted. In state 1638 this
                    // user's unmute is dropped without the ignored log line.
                    if (partByModId.mutedByModerator) {
                        if (state == 1638 && partId.equals(STAvApi.getInstance().getProxyLoginName())) {
                            return;
                        }
                        STAvApi.getInstance().updateParticipantState(partId, ParticipantAction.UNMUTE_BY_MODERATOR);
                        Map<String, Object> moderatorUnMutedProps = new HashMap();
                        moderatorUnMutedProps.put("partId", partId);
                        moderatorUnMutedProps.put("partName", parameters.getString("partName"));
                        moderatorUnMutedProps.put("mute", Boolean.valueOf(false));
                        AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), 124, moderatorUnMutedProps);
                        return;
                    }
                    AppLogger.fine("participantUnMutedByModerator ignored.  partId=" + parameters.getString("partId"), new Object[0]);
                    return;
                } catch (JSONException e) {
                    return;
                }
            // A self-mute is reported only for a listed participant who is not moderator-muted. A
            // moderator-muted participant gets neither MUTE_SELF nor event 108.
            case 20:
                try {
                    String partId = parameters.getString("partId").trim();
                    if (!ConferenceUtils.findEntry(STAvApi.getInstance().getParticipantList(), partId).mutedByModerator) {
                        partId = parameters.getString("partId").trim();
                        AppLogger.fine("participantMuted: " + partId, new Object[0]);
                        Map<String, Object> props = new HashMap();
                        props.put("partId", partId);
                        props.put("partName", parameters.getString("partName"));
                        props.put("mute", Boolean.valueOf(true));
                        STAvApi.getInstance().updateParticipantState(partId, ParticipantAction.MUTE_SELF);
                        AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), 108, props);
                        return;
                    }
                    return;
                } catch (JSONException e) {
                    return;
                }
            // Self unmute follows the same rule as case 20, with UNMUTE_SELF and mute false in
            // event 108.
            case 21:
                try {
                    String partId = parameters.getString("partId").trim();
                    if (!ConferenceUtils.findEntry(STAvApi.getInstance().getParticipantList(), partId).mutedByModerator) {
                        partId = parameters.getString("partId").trim();
                        AppLogger.fine("participantUnMuted: " + partId, new Object[0]);
                        Map<String, Object> props = new HashMap();
                        props.put("partId", partId);
                        props.put("partName", parameters.getString("partName"));
                        props.put("mute", Boolean.valueOf(false));
                        STAvApi.getInstance().updateParticipantState(partId, ParticipantAction.UNMUTE_SELF);
                        AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), 108, props);
                        return;
                    }
                    return;
                } catch (JSONException e) {
                    return;
                }
            // Boolean.valueOf treats any casing of true as a request and any other text as a
            // cancel. The event carries the original propVal text, not the parsed boolean.
            case 22:
                try {
                    String partId = parameters.getString("partId").trim();
                    String isRequest = parameters.getString("propVal");
                    AppLogger.fine("participantRequestUnMute: " + partId, new Object[0]);
                    Map<String, Object> props = new HashMap();
                    props.put("partId", partId);
                    props.put("partName", parameters.getString("partName"));
                    props.put("request", isRequest);
                    if (Boolean.valueOf(isRequest).booleanValue()) {
                        STAvApi.getInstance().updateParticipantState(partId, ParticipantAction.REQUEST_UNMUTE);
                    } else {
                        STAvApi.getInstance().updateParticipantState(partId, ParticipantAction.CANCEL_REQUEST_UNMUTE);
                    }
                    AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), 152, props);
                    return;
                } catch (JSONException e) {
                    return;
                }
            // Mute lock and unlock both send event 154, with muteLocked as the text true or false,
            // and update the listed participant.
            case 23:
                try {
                    String partId = parameters.getString("partId").trim();
                    AppLogger.fine("participantMuteLocked: " + partId, new Object[0]);
                    Map<String, Object> props = new HashMap();
                    props.put("partId", partId);
                    props.put("partName", parameters.getString("partName"));
                    props.put("muteLocked", "true");
                    STAvApi.getInstance().updateParticipantState(partId, ParticipantAction.MUTE_LOCK);
                    AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), 154, props);
                    return;
                } catch (JSONException e) {
                    return;
                }
            case 24:
                try {
                    String partId = parameters.getString("partId").trim();
                    AppLogger.fine("participantMuteUnlocked: " + partId, new Object[0]);
                    Map<String, Object> props = new HashMap();
                    props.put("partId", partId);
                    props.put("partName", parameters.getString("partName"));
                    props.put("muteLocked", "false");
                    STAvApi.getInstance().updateParticipantState(partId, ParticipantAction.MUTE_UNLOCK);
                    AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), 154, props);
                    return;
                } catch (JSONException e) {
                    return;
                }
            case 25: {
                // An unknown callId changes nothing and sends no event.
                String conferenceLockedCallId = parameters.optString("callId");
                CallSession callConfLockCheck = STAvApi.getInstance().getConferenceCall(conferenceLockedCallId);
                if (callConfLockCheck != null) {
                    // A lock sets the call's locked flag, which the incoming-call-accepted
                    // handling reads as the call being locked.
                    callConfLockCheck.setLocked(true);
                    Map<String, Object> confLockedProps = new HashMap();
                    confLockedProps.put("callId", conferenceLockedCallId);
                    confLockedProps.put("lock", "true");
                    AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), 122, confLockedProps);
                    return;
                }
                return;
            }
            // Unlock clears the flag that case 7 checks, so incoming-call-accepted events for this
            // call are forwarded again in states other than 1618.
            case 26: {
                String conferenceLockedCallId = parameters.optString("callId");
                CallSession callConfUnLockCheck = STAvApi.getInstance().getConferenceCall(conferenceLockedCallId);
                if (callConfUnLockCheck != null) {
                    callConfUnLockCheck.setLocked(false);
                    Map<String, Object> confLockedProps = new HashMap();
                    confLockedProps.put("callId", conferenceLockedCallId);
                    confLockedProps.put("lock", "false");
                    AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), 122, confLockedProps);
                    return;
                }
                return;
            }
            // Begin and end talking both send event 146 with talking as the text true or false.
            // partId is not trimmed here, unlike in the mute cases.
            case 27:
                try {
                    String startTalkingPartId = parameters.getString("partId");
                    AppLogger.fine("Begin talking partId:" + startTalkingPartId, new Object[0]);
                    Map<String, Object> startTalkingProps = new HashMap();
                    startTalkingProps.put("partId", startTalkingPartId);
                    startTalkingProps.put("partName", parameters.getString("partName"));
                    startTalkingProps.put("talking", "true");
                    STAvApi.getInstance().updateParticipantState(startTalkingPartId, ParticipantAction.BEGIN_TALKING);
                    AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), 146, startTalkingProps);
                    return;
                } catch (JSONException e) {
                    return;
                }
            case 28:
                try {
                    String endTalkingPartId = parameters.getString("partId");
                    AppLogger.fine("End talking partId:" + endTalkingPartId, new Object[0]);
                    Map<String, Object> endTalkingProps = new HashMap();
                    endTalkingProps.put("partId", endTalkingPartId);
                    endTalkingProps.put("partName", parameters.getString("partName"));
                    endTalkingProps.put("talking", "false");
                    STAvApi.getInstance().updateParticipantState(endTalkingPartId, ParticipantAction.END_TALKING);
                    AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), 146, endTalkingProps);
                    return;
                } catch (JSONException e) {
                    return;
                }
            // This user's own hold is not recorded in the participant list, but it is still
            // reported as event 138 with hold true.
            case 29:
                try {
                    String pausedPartId = parameters.getString("partId");
                    AppLogger.fine("Hold Call partId:" + pausedPartId, new Object[0]);
                    if (!STAvApi.getInstance().getProxyLoginName().equals(pausedPartId)) {
                        STAvApi.getInstance().updateParticipantState(pausedPartId, ParticipantAction.PAUSE);
                    }
                    Map<String, Object> pausedProps = new HashMap();
                    pausedProps.put("partId", pausedPartId);
                    pausedProps.put("partName", parameters.getString("partName"));
                    pausedProps.put("hold", "true");
                    AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), 138, pausedProps);
                    return;
                } catch (JSONException e) {
                    return;
                }
            // Resume follows the hold rule: this user's own resume skips the list update, and
            // event 138 carries hold false.
            case 30:
                try {
                    String resumePartId = parameters.getString("partId");
                    AppLogger.fine("Resume Call partId:" + resumePartId, new Object[0]);
                    if (!STAvApi.getInstance().getProxyLoginName().equals(resumePartId)) {
                        STAvApi.getInstance().updateParticipantState(resumePartId, ParticipantAction.RESUME);
                    }
                    Map<String, Object> resumeProps = new HashMap();
                    resumeProps.put("partId", resumePartId);
                    resumeProps.put("partName", parameters.getString("partName"));
                    resumeProps.put("hold", "false");
                    AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), 138, resumeProps);
                    return;
                } catch (JSONException e) {
                    return;
                }
            // Event 136 is always sent first. Responses 0, 2 and 3 then hang up the call named in
            // the event; any other value, such as 1, keeps it.
            case 31:
                try {
                    int iResponse = parameters.getInt("inviteResponse");
                    AppLogger.fine("Call invite response: response=" + iResponse + ", partId=" + parameters.getString("partId"), new Object[0]);
                    Map<String, Object> inviteResponeProps = new HashMap();
                    inviteResponeProps.put("partId", parameters.getString("partId"));
                    inviteResponeProps.put("callId", parameters.optString("callId"));
                    inviteResponeProps.put("inviteResponse", Integer.valueOf(iResponse));
                    CallSession callStatus = STAvApi.getInstance().getConferenceCall(parameters.optString("callId"));
                    if (callStatus != null) {
                        AppLogger.fine(callStatus.getRoomId() + "AV-CALL-INVITE-RESP:\tcallId=%s && logKey=%s && response=%d", parameters.getString("callId"), callStatus.getRoomName(), Integer.valueOf(iResponse));
                    }
                    AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), 136, inviteResponeProps);
                    if (iResponse == 0 || iResponse == 2 || iResponse == 3) {
                        STAvApi.getInstance().hangup(parameters.optString("callId"));
                        return;
                    }
                    return;
                } catch (JSONException e) {
                    return;
                }
            case 32:
                try {
                    // Without videoRoomIDs nothing is sent and the pending list keeps its old
                    // contents.
                    if (!parameters.has("videoRoomIDs")) {
                        return;
                    }
                    Map<String, Object> videoRoomMap = new HashMap();
                    ArrayList<VideoRoom> videoRooms = new ArrayList();
                    // videoRoomIDs is read as a string and parsed again as a JSON array, so the
                    // field arrives as JSON text.
                    JSONArray videoRomsJSONa = new JSONArray(parameters.getString("videoRoomIDs"));
                    for (int i = 0; i < videoRomsJSONa.length(); i++) {
                        JSONObject videoRoomJson = (JSONObject) videoRomsJSONa.get(i);
                        try {
                            videoRooms.add(VideoRoom.fromJson(videoRoomJson));
                        } catch (Exception ex) {
                            // a room that cannot be parsed is skipped
                            AppLogger.fine("Parsing video room exception: " + Log.getStackTraceString(ex));
                        }
                    }
                    // The parsed rooms replace the pending list and go out in event 148, even when
                    // every room was skipped and the list is empty.
                    STAvApi.getInstance().setPendingList(videoRooms);
                    videoRoomMap.put("videoRooms", videoRooms);
                    AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), 148, videoRoomMap);
                    return;
                } catch (JSONException e) {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Only operation 3 is handled, and it needs both a softphone device and sipPrServerHost. The SUT
     * softphone is registered only when none exists, so repeated device callbacks do not register
     * it twice.
     */
    public static void handleDeviceCallback(Integer operationId) {
        if (operationId.intValue() == 3) {
            AppLogger.fine("ProcessCallback: GETdevices", new Object[0]);
            // Returns without registering when the softphone device is empty, STAvApi has no
            // instance, or sipPrServerHost is empty.
            if (TextUtils.isEmpty(ConferenceController.getSoftphoneDevice()) || STAvApi.getInstance() == null || TextUtils.isEmpty(STAvApi.getInstance().sipPrServerHost)) {
                return;
            }
            if (STAvApi.getInstance().getSipSoftphoneByType(SoftphoneType.SOFTPHONE_SUT_ID) == null) {
                AppLogger.fine("ProcessCallback: call avRegisterSUTSoftphone", new Object[0]);
                STAvApi.getInstance().registerSutDefault();
            }
        }
    }
}
