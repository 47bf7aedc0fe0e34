/*
 * Builds REST requests for a conference web API rooted at STAvApi's proxy address, and hands each
 * one to the static ConferenceCallback in proxy along with an HTTP method and an integer command
 * id; no response is read here. setProxy must run before anything is sent, since every sender and
 * every getter checks proxy and otherwise logs, skips the send or returns a default. Most senders
 * first copy their arguments into public static fields, so the values of the latest request of
 * each kind stay readable elsewhere. Many methods pick the URL shape and command id by comparing
 * STAvApi's current call state with fixed integers, and the join and start paths take their
 * provider property arrays from buildJoinProperties or build them inline. setCallMuted,
 * setVideoSilenced and setCallPaused each pass through setUserProperty into updateUserProperty.
 */
package app.av.callback;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.log.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the callback and the recorded request fields are one shared state for
 * the whole process.
 */
public class ConferenceController {
    /**
     * Call id of the latest setCallMuted or setVideoSilenced call; setCallPaused leaves it
     * unchanged.
     */
    public static String mutedCallId = null;
    /**
     * Callback that actually sends requests and answers the token and policy getters; while it is
     * null, senders build their URL but send nothing.
     */
    public static ConferenceCallback proxy = null;
    /**
     * Latest dialOut flag given to hangUpUser, stored only once the instance and user-list checks
     * pass.
     */
    public static boolean dialOut;
    /**
     * Conference id from the latest leaveConference that got past its instance and empty-id
     * checks, stored even when the leave itself is then skipped.
     */
    public static String conferenceName;
    /**
     * Meeting id of the latest dialCall, stored before the call-state check, so it changes even
     * when no request is sent.
     */
    public static String dialCallMeetingId;
    /**
     * Call id of the latest hangUpUser or hangUpCleanUp that got past its early checks.
     */
    public static String callId;
    /**
     * Templates argument of the latest getRoomProvisioningInfo, stored before the STAvApi instance
     * check.
     */
    public static String templates;
    /**
     * User list of the latest hangUpUser or hangUpCleanUp, stored before any check, so an empty
     * list or absent instance still overwrites it.
     */
    public static String userList;
    /**
     * Call id from inviteResponse or meeting id from inviteUsers, whichever ran last past its
     * instance check.
     */
    public static String meetingId;
    /**
     * Conference id of the latest startMonitoring past its instance check, stored even when confId
     * is null.
     */
    public static String monitoredMeetingId;
    /**
     * Set only by leaveConferenceCleanup, and only for a non-empty id.
     */
    public static String cleanupConferenceId;
    /**
     * unload flag of the latest leaveConference past its checks.
     */
    public static boolean unload;
    /**
     * This field and the next two hold dialOut's meeting id, destination and user id, all stored
     * before its empty-string checks.
     */
    public static String dialOutMeetingId;
    public static String destinationCall;
    public static String dialOutUserId;
    /**
     * User id of the latest dialCall, stored together with dialCallMeetingId before the call-state
     * check.
     */
    public static String dialCallUserId;
    /**
     * Conference id of the latest startConference past its instance check, kept even when no
     * session exists for it.
     */
    public static String startMeetingId;
    /**
     * Set by setAvCapability before its instance check and returned as is by getAvCapability; null
     * until the first call.
     */
    public static STAvApi.CapabilityMode avCapability;
    /**
     * Call id of the latest muteAll past its instance check.
     */
    public static String mutedAllCallId;
    /**
     * Moderator flag of the latest startMonitoring past its instance check.
     */
    public static boolean isManager;
    /**
     * Place id of the latest joinPlace; it is also the confname that is sent and the key for the
     * session lookup.
     */
    public static String joinPlaceId;

    /**
     * Builds the user-property URL with Uri.Builder, so each query value is percent-encoded,
     * unlike the URLs that most other methods concatenate by hand. The URL is returned whether or
     * not it was sent, so a caller cannot tell from the result alone that proxy was null. Requires
     * STAvApi.getInstance() to be non-null; setUserProperty checks that before calling.
     */
    public static String updateUserProperty(String callId, String userId, String userProp,
                                            String propVal, boolean dialOut, int cmd) {
        Uri baseUri = Uri.parse(STAvApi.getInstance().getProxyAddress());
        Uri.Builder builder = baseUri.buildUpon();
        // appendEncodedPath adds the segments as written, so the slashes stay path separators
        // instead of being escaped.
        builder.appendEncodedPath("stwebapi/conference/user");
        builder.appendQueryParameter("userids", userId);
        builder.appendQueryParameter("propid", userProp);
        builder.appendQueryParameter("propval", propVal);
        builder.appendQueryParameter("proptype", "com.ibm.telephony.conferencing.property.ApplicationPublicPropertyType");
        builder.appendQueryParameter("dialout", String.valueOf(dialOut));
        builder.appendQueryParameter("prop", "setprop");
        builder.appendQueryParameter("callid", callId);
        builder.appendQueryParameter("noResolve", "true");
        // A fresh millisecond timestamp makes each URL unique, the same noCache pattern that every
        // request here uses.
        builder.appendQueryParameter("noCache", Long.toString(System.currentTimeMillis()));

        Uri uri = builder.build();
        String url = uri.toString();

        if (proxy != null) {
            // The session lookup only feeds the log line; the request goes out even when no
            // session matches callId.
            CallSession callSession = STAvApi.getInstance().getConferenceCall(callId);
            if (callSession != null) {
                String logId = callSession.getRoomId();
                String logKey = callSession.getRoomName();
                AppLogger.fine(logId + "AV-UPDATE-PROP-REST: callId=%s && logKey=%s", callId, logKey);
            }

            // No body parameters are passed; the whole request lives in the query string, and cmd
            // tells the callback which operation this is.
            proxy.sendRequest("POST", url, cmd, null);
            AppLogger.fine("STProxy, set user property, CMD = " + cmd + ", url = " + url);
        } else {
            AppLogger.warning("Unable to set user property because proxy callback was null");
        }
        return url;
    }

    /**
     * Builds the "props" array for join and start requests as a list of single-key JSON objects.
     * The session details decide the shape: without a "serviceProviderList" key a flat property
     * list is returned, with it the list is wrapped per provider. Returns null for a null session,
     * null details or a JSONException, and joinConference and startConference stop without sending
     * when they get null.
     */
    public static JSONArray buildJoinProperties(CallSession callSession){
        if(callSession == null) {
            return null;
        }

        JSONObject meetingInfo = callSession.getDetails();
        if (meetingInfo == null) {
            AppLogger.fine("buildStartJoinConferenceProperties: meeting conferencing info is null");
            return null;
        }

        if (!meetingInfo.has("serviceProviderList")) {
            // Not a super adapter
            JSONArray svcProv3Obj = new JSONArray();
            try {
                svcProv3Obj.put(new JSONObject().put(new String("svcloc"), ""));
                svcProv3Obj.put(new JSONObject().put("passcode", ""));
                // option1 carries the video room id taken from the details; the remaining options
                // are filled with empty strings below.
                svcProv3Obj.put(new JSONObject().put("option1",
                        ConferenceUtils.getVideoRoomId(meetingInfo)));

                // The increment sits in the body, so with i starting at 1 the keys added are
                // option2, option3 and option4, after which i is 4 and the loop ends; with option1
                // that makes four option entries.
                for (int i = 1; i < 4; ) {
                    i++;
                    svcProv3Obj.put(new JSONObject().put("option"+String.valueOf(i), ""));
                }

                svcProv3Obj.put(new JSONObject().put("clientid", ""));
                svcProv3Obj.put(new JSONObject().put("clientpwd", ""));
                // The media type comes from the session, while the user counts below are fixed
                // strings.
                svcProv3Obj.put(new JSONObject().put("mediaflag", callSession.getMediaType()));
                svcProv3Obj.put(new JSONObject().put("expuser", "5"));
                svcProv3Obj.put(new JSONObject().put("maxuser", "200"));
                // svcpid is the provider id held by STAvApi, not a value from the session details.
                svcProv3Obj.put(new JSONObject().put("svcpid", STAvApi.getInstance().providerId));
                svcProv3Obj.put(new JSONObject().put("dialtype", "sip"));
                svcProv3Obj.put(new JSONObject().put("modpasscode", ""));

                AppLogger.fine("buildStartJoinConferenceProperties: " + svcProv3Obj.toString());
                // Returning inside the try means only a JSONException reaches the final return
                // null.
                return svcProv3Obj;
            } catch (JSONException e) { AppLogger.fine(e); }
        }
        else { // Super adapter
            // svcProvListObj collects one object per provider, keyed by that provider's service
            // class name, and is itself wrapped in a one-element array under
            // "SuperAdapterSvcProvList".
            JSONArray svcProvListObj = new JSONArray();
            JSONArray superAdapter = new JSONArray();

            try {
                JSONArray svcProvObj = new JSONArray();
                // The default provider entry has the same keys as the flat list plus a leading
                // "svctype", and is always added in this branch.
                svcProvObj.put(new JSONObject().put(new String("svctype"),
                        "DefaultServiceProvider"));
                svcProvObj.put(new JSONObject().put(new String("svcloc"), ""));
                svcProvObj.put(new JSONObject().put("passcode", ""));
                svcProvObj.put(new JSONObject().put("option1",
                        ConferenceUtils.getVideoRoomId(callSession.getDetails())));

                for (int i = 1; i < 4; ) {
                    i++;
                    svcProvObj.put(new JSONObject().put("option"+String.valueOf(i), ""));
                }

                svcProvObj.put(new JSONObject().put("clientid", ""));
                svcProvObj.put(new JSONObject().put("clientpwd", ""));
                svcProvObj.put(new JSONObject().put("mediaflag", callSession.getMediaType()));
                svcProvObj.put(new JSONObject().put("expuser", "5"));
                svcProvObj.put(new JSONObject().put("maxuser", "200"));
                svcProvObj.put(new JSONObject().put("svcpid", STAvApi.getInstance().providerId));
                svcProvObj.put(new JSONObject().put("dialtype", "sip"));
                svcProvObj.put(new JSONObject().put("modpasscode", ""));

                svcProvListObj.put(new JSONObject().put("com.ibm.mediaserver.telephony.conferencing.service." +
                        "ConferenceService", svcProvObj));

                // A second provider entry is added only when the serviceProviderList object holds
                // this exact key; getJSONObject throws JSONException if the value is not an
                // object, which ends in a null return.
                if (meetingInfo.getJSONObject("serviceProviderList").has(
                        "com.arkadin.tcspi.conferencing.audio.ArkadinConferencingService")) {
                    JSONArray arkadinObj = new JSONArray();
                    arkadinObj.put(new JSONObject().put(new String("svcloc"), ""));
                    arkadinObj.put(new JSONObject().put("passcode", ""));
                    // The provider's stored option values become the option entries of its own
                    // property list.
                    JSONArray confiance = (JSONArray)ConferenceUtils.getConferenceData(meetingInfo,
                            "com.arkadin.tcspi.conferencing.audio.ArkadinConferencingService", "optionValues");

                    // i is pre-incremented in the key and then used minus one as the index, so
                    // three values give option1 = element 0, option2 = element 1, option3 =
                    // element 2; the option count follows the array length instead of the fixed
                    // four of the default entry.
                    for (int i = 0; i < confiance.length();) {
                        arkadinObj.put(new JSONObject().put("option"+String.valueOf(++i),
                                confiance.get(i - 1)));
                    }

                    arkadinObj.put(new JSONObject().put("clientid", ""));
                    arkadinObj.put(new JSONObject().put("clientpwd", ""));
                    // Unlike the default entry, the media flag and svcpid are fixed here, and the
                    // user counts and dial type are empty.
                    arkadinObj.put(new JSONObject().put("mediaflag", "1"));
                    arkadinObj.put(new JSONObject().put("expuser", ""));
                    arkadinObj.put(new JSONObject().put("maxuser", ""));
                    arkadinObj.put(new JSONObject().put("svcpid", "com.arkadin.tcspi.conferencing.audio" +
                            ".ArkadinConferencingService"));
                    arkadinObj.put(new JSONObject().put("dialtype", ""));
                    arkadinObj.put(new JSONObject().put("modpasscode", ""));

                    svcProvListObj.put(new JSONObject().put("com.arkadin.tcspi.conferencing.audio.ArkadinConferencingService",
                            arkadinObj));
                }

                // The result looks like [{"SuperAdapterSvcProvList": [{defaultKey: [...]}, and
                // optionally {providerKey: [...]}]}].
                superAdapter.put(new JSONObject().put("SuperAdapterSvcProvList", svcProvListObj));

                AppLogger.fine("buildStartJoinConferenceProperties: " + superAdapter.toString());
                return superAdapter;
            } catch (JSONException e) {
                AppLogger.fine(e);
            }
        }
        return null;
    }

    /**
     * Installs the callback used by every sender and getter; passing null makes the senders send
     * nothing and the getters return their defaults.
     */
    public static void setProxy(ConferenceCallback proxy) {
        ConferenceController.proxy = proxy;
    }

    /**
     * This getter and those below forward to the callback and return a fixed default when none is
     * set: 0 here, null for the string and map getters, false for the boolean ones.
     */
    public static int getProtocolVersion() {
        int ret = 0;
        if (proxy != null) {
            ret = proxy.getProtocolVersion();
        }
        return ret;
    }

    public static String getAnonymousToken() {
        String ret = null;
        if (proxy != null) {
            ret = proxy.getToken();
        }
        return ret;
    }

    public static String getSamlToken() {
        String ret = null;
        if (proxy != null) {
            ret = proxy.getSamlResponse();
        }
        return ret;
    }


    public static String getLoginEndpoint() {
        String ret = null;
        if (proxy != null) {
            ret = proxy.getEndpointForLogin();
        }
        return ret;
    }


    public static String getSessionUser() {
        String ret = null;
        if (proxy != null) {
            ret = proxy.getSessionUser();
        }
        return ret;
    }


    public static String getSoftphoneDevice() {
        String ret = null;
        if (proxy != null) {
            ret = proxy.getSoftphoneDevice();
        }
        return ret;
    }


    /**
     * Raw HashMap straight from the callback's getOptions; null when no callback is set.
     */
    public static HashMap getPolicies() {
        HashMap ret = null;
        if (proxy != null) {
            ret = proxy.getOptions();
        }
        return ret;
    }

    public static boolean isSutEnabled() {
        boolean ret = false;
        if (proxy != null) {
            ret = proxy.isSutEnabled();
        }
        return ret;
    }

    public static boolean isSipTrunkingAllowed() {
        boolean ret = false;
        if (proxy != null) {
            ret = proxy.isSipTrunkingAllowed();
        }
        return ret;
    }

    public static boolean isSmartCloud() {
        boolean ret = false;
        if (proxy != null) {
            ret = proxy.isSmartCloud();
        }
        return ret;
    }


    /**
     * Only asks the callback to refresh the SAML response; the reference stays set afterwards.
     */
    public static void refreshSamlResponse() {
        if (proxy != null) {
            proxy.refreshSAMLResponse();
        }
    }

    /**
     * Records callId in mutedCallId, then maps the flag to a Muted property value and a command
     * id: true gives the SelfMuted value with 1434, false gives the UnMuted value with 1436.
     * Returns the URL built by updateUserProperty, or "" when STAvApi has no instance.
     */
    public static String setCallMuted(String callId, boolean audioMuted) {
        AppLogger.traceEntry();

        mutedCallId = callId;

        final String propertyId = "com.ibm.telephony.conferencing.property.Muted";
        final String propertyVal = (audioMuted ? "com.ibm.telephony.conferencing.property.Muted.SelfMuted" :
                "com.ibm.telephony.conferencing.property.Muted.UnMuted");
        // Each direction has its own command id, passed unchanged through to sendRequest.
        final int cmd = audioMuted ? 1434 : 1436;

        return setUserProperty(callId, propertyId, propertyVal, cmd);
    }

    /**
     * Same pattern as setCallMuted for the SilencedVideo property: true sends the Silenced value
     * with 1438, false sends the Unsilenced value with 1440, and callId is also recorded in
     * mutedCallId.
     */
    public static String setVideoSilenced(String callId, boolean silenceVideo) {
        AppLogger.traceEntry();

        mutedCallId = callId;

        final String propertyId = "com.ibm.telephony.conferencing.property.SilencedVideo";
        final String propertyVal = (silenceVideo ? "com.ibm.telephony.conferencing.property.Muted.Silenced" :
                "com.ibm.telephony.conferencing.property.Muted.Unsilenced");
        final int cmd = silenceVideo ? 1438 : 1440;

        return setUserProperty(callId, propertyId, propertyVal, cmd);
    }

    /**
     * Same pattern for the Pause property, with 1448 for paused and 1450 for resumed, but it
     * leaves mutedCallId unchanged and logs the room info of a matching session before sending.
     */
    public static String setCallPaused(String callId, boolean paused) {
        AppLogger.traceEntry();
        CallSession callSession = STAvApi.getInstance().getConferenceCall(callId);
        if (callSession != null) {
            String logId = callSession.getRoomId();
            String logKey = callSession.getRoomName();
            AppLogger.fine(logId + "AV-HOLD-CALL-REST: callId=%s && logKey=%s", callId, logKey);
        }

        final String propertyId = "com.ibm.telephony.conferencing.property.Pause";
        final String propertyVal = (paused ? "com.ibm.telephony.conferencing.property.Pause.Paused" :
                "com.ibm.telephony.conferencing.property.Pause.Resumed");
        final int cmd = paused ? 1448 : 1450;

        return setUserProperty(callId, propertyId, propertyVal, cmd);
    }

    /*
    Description: Proxy method used for setting user properties of the logged in user.
    @param
            callId - AV Service call ID
            propId - user property ID value
            propVal - user property value
            cmd - proxy command id
    */
    public static String setUserProperty(String callId, String propId, String propVal, int cmd) {
        // Returns an empty string rather than null when there is no instance, so the result is
        // never null on this path.
        if (STAvApi.getInstance() == null) {
            AppLogger.fine("STAvApi instance is null");
            return "";
        }
        // The property is set for the logged-in proxy user, and dialout is always false on this
        // path.
        String userId = STAvApi.getInstance().getProxyLoginName();
        return updateUserProperty(callId, userId, propId, propVal, false, cmd);
    }

    /**
     * Asks the server to hang up the listed users of a call, using command 1418. userList is
     * recorded before any check, while callId and dialOut are recorded only once the instance
     * exists and the list is non-empty; nothing is sent when proxy is null.
     */
    public static void hangUpUser(String callId, String userList, boolean dialOut) {
        AppLogger.fine(">> hangUpUser");

        ConferenceController.userList = userList;
        if(STAvApi.getInstance() == null) {
            AppLogger.fine("STAvApi instance is null");
            return;
        }

        // TextUtils.isEmpty treats null and "" alike, so either one ends the call without a
        // request.
        if(TextUtils.isEmpty(userList)) {
            AppLogger.fine("hangupUser list of users is empty");
            return;
        }

        ConferenceController.callId = callId;
        ConferenceController.dialOut = dialOut;

        // Only userList goes through urlEncode; callId and the dialOut flag are inserted as they
        // are.
        String url = STAvApi.getInstance().getProxyAddress() + "/stwebapi/conference/user?userids=" +
                ConferenceUtils.urlEncode(userList) + "&dialout=" + dialOut +
                "&prop=hangup&callid=" + callId + "&noResolve=true&noCache=" + System.currentTimeMillis();

        if (proxy != null) {
            // The session lookup is for the log line only.
            CallSession callSession = STAvApi.getInstance().getConferenceCall(callId);
            if (callSession != null) {
                String logId = callSession.getRoomId();
                String logKey = callSession.getRoomName();
                AppLogger.fine(logId + "AV-HANGUP-REST: callId=%s && logKey=%s", callId, logKey);
            }
            proxy.sendRequest("POST", url, 1418, null);
            AppLogger.fine("STProxy, hangUpUser " + "AV_HANGUP_USER_CMD" + " url = " + url);
        }

        AppLogger.fine("<< hangUpUser");
    }

    /**
     * Answers a conference invitation. The response code picks both the command id and the text
     * sent: 1585 gives 1442 and "accept", 1580 gives 1444 and "reject", and any other value gives
     * 1452 and "noanswer". Parameters go as a name-value list instead of a query string, with
     * userids fixed to "none".
     */
    public static void inviteResponse(String callId, int response) {
        final String USERIDS = "userids";
        final String PROP = "prop";
        final String CALLID = "callid";
        final String RESPONSE = "response";
        final String NORESOLVE = "noResolve";
        final String NOCACHE = "noCache";
        final String INVITE = "invite";
        final String NONE = "none";
        final String REST_API = "/stwebapi/conference/user";

        AppLogger.fine(">> inviteResponse");
        if(STAvApi.getInstance() == null) {
            AppLogger.fine("STAvApi instance is null");
            return;
        }

        // Stored after the instance check, so without an instance meetingId keeps its previous
        // value.
        meetingId = callId;

        int action = 0;
        String responseStr = "";
        switch(response) {
            case 1585:
                action = 1442;
                responseStr = "accept";
                break;

            case 1580:
                action = 1444;
                responseStr = "reject";
                break;

            // Any unrecognized code, including 0, is treated as no answer.
            default:
                action = 1452;
                responseStr = "noanswer";
                break;
        }

        String url = STAvApi.getInstance().getProxyAddress() + REST_API;
        List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
        nvps.add(new BasicNameValuePair(USERIDS, NONE));
        nvps.add(new BasicNameValuePair(PROP, INVITE));
        nvps.add(new BasicNameValuePair(CALLID, callId));
        nvps.add(new BasicNameValuePair(RESPONSE, responseStr));
        nvps.add(new BasicNameValuePair(NORESOLVE, "true"));
        nvps.add(new BasicNameValuePair(NOCACHE, String.valueOf(System.currentTimeMillis())));

        if (proxy != null) {

            CallSession callSession = STAvApi.getInstance().getConferenceCall(callId);
            if (callSession != null) {
                String logId = callSession.getRoomId();
                String logKey = callSession.getRoomName();
                AppLogger.fine(logId + "AV-INVITE-RESPONSE-REST: callId=%s && logKey=%s && response=%s",
                         callId, logKey, responseStr);
            }

            // The list is passed as the fourth argument, so the URL carries only the path.
            proxy.sendRequest("POST", url, action, nvps);

            AppLogger.fine("STProxy, inviteResponse url=%s, nvps=%s", url, nvps );
        }

        AppLogger.fine("<< inviteResponse");
    }

    /**
     * Joins a conference with command 1406, building the request by call state. State 1616 with a
     * non-empty meetingId uses buildJoinProperties and sends meetingid, anonymous mode and locale;
     * state 1610 builds a fixed property list inline and sends an empty meetingid with external
     * false. Any other state sends nothing and skips the closing log, and when no session matches
     * in either branch nothing is sent.
     */
    public static void joinConference(String meetingId) {
        AppLogger.fine(">> joinConference meetingId=" + meetingId);

        STAvApi instance = STAvApi.getInstance();
        if (instance == null) {
            AppLogger.fine("STAvApi instance is null");
            AppLogger.fine("<< joinConference");
            return;
        }

        JSONArray svcProv3Obj = new JSONArray();
        String userId = STAvApi.getInstance().getProxyLoginName();

        String sipUriType = "sip";
        // A TLS SIP transport, in any letter case, switches the URI scheme from sip to sips; the
        // choice applies to both branches below.
        if (STAvApi.getInstance() != null && "TLS".equalsIgnoreCase(STAvApi.getInstance().getSipPrTransportProtocol())) {
            sipUriType = "sips";
            AppLogger.fine("sipUriType=" + sipUriType);
        }

        if(STAvApi.getInstance().getCallState() == 1616 && !TextUtils.isEmpty(meetingId)) {
            CallSession callSession = STAvApi.getInstance().getConferenceCall(meetingId);
            if( callSession != null) {
                // A null result means the session details were absent or could not be turned into
                // JSON; the method returns without a request.
                svcProv3Obj = buildJoinProperties(callSession);
                if (svcProv3Obj == null) {
                    AppLogger.fine("<< joinConference");
                    return;
                }

                String url = instance.getProxyAddress() + "/stwebapi/conference";
                List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
                nvps.add(new BasicNameValuePair("confname", meetingId));
                nvps.add(new BasicNameValuePair("userid", userId));
                nvps.add(new BasicNameValuePair("meetingid", meetingId));
                // The sipuri is the scheme prefix plus the client's own SIP URI, for example
                // "sips:" followed by that URI when the transport is TLS.
                nvps.add(new BasicNameValuePair("sipuri", sipUriType + ":" + STAvApi.getInstance().getAvClientSipUri()));
                nvps.add(new BasicNameValuePair("props", svcProv3Obj.toString()));
                // external reports whether STAvApi is in anonymous mode, as "true" or "false".
                nvps.add(new BasicNameValuePair("external", String.valueOf(STAvApi.getInstance().isAnonymousMode()) ));
                nvps.add(new BasicNameValuePair("autostart", "false"));
                nvps.add(new BasicNameValuePair("start", "false"));
                nvps.add(new BasicNameValuePair("webclientlocale", "en"));
                nvps.add(new BasicNameValuePair("noResolve", "true"));
                nvps.add(new BasicNameValuePair("noCache", String.valueOf(System.currentTimeMillis())));

                if (proxy != null) {
                    String logId =  callSession.getRoomId();
                    String logKey  =  callSession.getRoomName();
                    AppLogger.fine(logId + "AV-JOIN-CONF-REST" + " callId=%s && logKey=%s", meetingId, logKey);

                    proxy.sendRequest("POST", url, 1406, nvps);
                    AppLogger.fine("STProxy, " + "participant joinConference" + " url=%s, nvps=%s ", url, nvps.toString());
                }
            }

            AppLogger.fine("<< joinConference");
        }
        else if(STAvApi.getInstance().getCallState() == 1610){
            CallSession callSession = STAvApi.getInstance().getConferenceCall(meetingId);
            if(callSession != null) {
                // Inline properties for this state: the options are the literal text "null" rather
                // than empty, and the user counts are "2" and "5".
                svcProv3Obj = new JSONArray();
                try {
                    svcProv3Obj.put(new JSONObject().put(new String("svcloc"), ""));
                    svcProv3Obj.put(new JSONObject().put("passcode", ""));
                    svcProv3Obj.put(new JSONObject().put("option1", "null"));
                    svcProv3Obj.put(new JSONObject().put("option2", "null"));
                    svcProv3Obj.put(new JSONObject().put("option3", "null"));
                    svcProv3Obj.put(new JSONObject().put("option4", "null"));
                    svcProv3Obj.put(new JSONObject().put("clientid", ""));
                    svcProv3Obj.put(new JSONObject().put("clientpwd", ""));
                    svcProv3Obj.put(new JSONObject().put("mediaflag", callSession.getMediaType()));
                    svcProv3Obj.put(new JSONObject().put("expuser", "2"));
                    svcProv3Obj.put(new JSONObject().put("maxuser", "5"));
                    svcProv3Obj.put(new JSONObject().put("svcpid", STAvApi.getInstance().providerId));
                    svcProv3Obj.put(new JSONObject().put("dialtype", "sip"));
                    svcProv3Obj.put(new JSONObject().put("modpasscode", ""));
                } catch (JSONException e) {
                    AppLogger.fine(e);
                    AppLogger.fine("<< joinConference");
                    return;
                }

                String url = instance.getProxyAddress() + "/stwebapi/conference";
                List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
                nvps.add(new BasicNameValuePair("confname", meetingId));
                // meetingid is sent empty here, while confname still carries meetingId.
                nvps.add(new BasicNameValuePair("meetingid", ""));
                nvps.add(new BasicNameValuePair("sipuri", sipUriType + ":" + STAvApi.getInstance().getAvClientSipUri()));
                nvps.add(new BasicNameValuePair("props", svcProv3Obj.toString()));
                nvps.add(new BasicNameValuePair("userid", userId));
                nvps.add(new BasicNameValuePair("external", "false"));
                nvps.add(new BasicNameValuePair("start", "false"));
                nvps.add(new BasicNameValuePair("autostart", "false"));
                nvps.add(new BasicNameValuePair("noResolve", "true"));
                nvps.add(new BasicNameValuePair("noCache", String.valueOf(System.currentTimeMillis())));

                if (proxy != null) {
                    String logId =  callSession.getRoomId();
                    String logKey  =  callSession.getRoomName();
                    AppLogger.fine(logId + "AV-JOIN-CONF-REST" + ": callId=%s && logKey=%s", meetingId, logKey);

                    proxy.sendRequest("POST", url, 1406, nvps);
                    AppLogger.fine("STProxy, " + "click2call receiver joinConference" + " url=%s, nvps=%s", url, nvps.toString());
                }
            }

            AppLogger.fine("<< joinConference");
        }
    }

    /**
     * Sends an invite with command 1416, and the call state decides the user list. State 1618
     * sends an empty userids value whatever userIds holds; state 1606 needs both arguments
     * non-empty and sends the encoded userIds; in any other case url stays null and nothing is
     * sent. meetingId is recorded before the state check.
     */
    public static void inviteUsers(String meetingId, String userIds) {
        AppLogger.fine(">> inviteUsers meetingId=" + meetingId + " userList=" + userIds);

        STAvApi instance = STAvApi.getInstance();
        if (instance == null) {
            AppLogger.fine("STAvApi instance is null");
            return;
        }

        ConferenceController.meetingId = meetingId;

        String url = null;
        if (instance.getCallState() == 1618) {
            url = instance.getProxyAddress() + "/stwebapi/conference/user?userids=&prop=invite&response=null&callid=" +
                    meetingId + "&noResolve=true&noCache=" + System.currentTimeMillis();
        }
        else if (instance.getCallState() == 1606 && !TextUtils.isEmpty(userIds) && !TextUtils.isEmpty(meetingId)) {
            url = instance.getProxyAddress() + "/stwebapi/conference/user?userids=" + ConferenceUtils.urlEncode(userIds) +
                    "&prop=invite&response=null&callid=" + meetingId + "&noResolve=true&noCache=" +
                    System.currentTimeMillis();
        }

        // A request goes out only when both a callback and a URL exist.
        if (proxy != null && url != null) {
            CallSession callSession = STAvApi.getInstance().getConferenceCall(meetingId);
            if (callSession != null) {
                String logId = callSession.getRoomId();
                String logKey = callSession.getRoomName();
                AppLogger.fine(logId + "AV-INVITE-USERS-REST: callId=%s     &&    logKey=%s", meetingId, logKey);
            }

            proxy.sendRequest("POST", url, 1416, null);
            AppLogger.fine("STProxy, inviteUsers AV_INVITE_USERS_CMD url = " + url);
        }

        AppLogger.fine("<< inviteUsers");
    }

    /**
     * Places a call toward destination with a GET and command 1468, passing the stripped ring-back
     * number as myNumber. It needs an instance and a non-empty destination and ringBackNumber;
     * otherwise only "Invalid parameter" is logged.
     */
    public static void placeSUTCall(String destination, String ringBackNumber) {
        AppLogger.fine(">> placeSUTCall destination=" + destination + " , SUTRingBackNumber= " + ringBackNumber);

        if (STAvApi.getInstance() != null && !TextUtils.isEmpty(destination) && !TextUtils.isEmpty(ringBackNumber)) {
            String myNumber = ConferenceUtils.stripPhoneNumber(ringBackNumber);
            String url = STAvApi.getInstance().getProxyAddress() + "/stwebapi/call?userId=" +
                    ConferenceUtils.urlEncode(destination);
            // myNumber is appended only when stripping leaves visible characters, so a number that
            // strips to blank or null sends userId alone.
            if (myNumber != null && myNumber.trim().length() > 0) {
                url = url + "&myNumber=" + ConferenceUtils.urlEncode(myNumber);
            }

            if (proxy != null) {
                // The session is looked up by the ring-back number, not by destination; a match is
                // marked CALL_INITIATED before the request, and only when a callback exists.
                CallSession callSession = STAvApi.getInstance().getConferenceCall(ringBackNumber);
                if (callSession != null) {
                    String logId = callSession.getRoomId();
                    String logKey = callSession.getRoomName();
                    AppLogger.fine(logId + "AV-PLACE-SUT-CALL-REST: callId=%s && logKey=%s", ringBackNumber, logKey);
                    callSession.setState(CallSession.CallPhase.CALL_INITIATED);
                }

                proxy.sendRequest("GET", url, 1468, null);
                AppLogger.fine("STProxy, placeSUTCall url = " + url);
            }

            AppLogger.fine("<< placeSUTCall");
            return;
        }

        AppLogger.fine("placeSUTCall: Invalid parameter");
    }

    /**
     * Sets the conference-wide Muted property, Muted.Muted when mute is true and Muted.UnMuted
     * otherwise, with a PUT to the conference path rather than the per-user path. mutedAllCallId
     * is recorded after the instance check.
     */
    public static void muteAll(String callId, boolean mute) {
        AppLogger.fine(">> muteAll");

        STAvApi instance = STAvApi.getInstance();
        if (instance == null) {
            AppLogger.fine("STAvApi instance is null");
            return;
        }

        mutedAllCallId = callId;

        String url;
        if(mute) {
            url = instance.getProxyAddress() + "/stwebapi/conference?propid=com.ibm.telephony.conferencing" +
                    ".property.Muted&propval=com.ibm.telephony.conferencing.property.Muted.Muted&proptype=com.ibm" +
                    ".telephony.conferencing.property.ApplicationPublicPropertyType&callid=" + callId +
                    "&noResolve=true&noCache=" + System.currentTimeMillis();
        }
        else {
            url = instance.getProxyAddress() + "/stwebapi/conference?propid=com.ibm.telephony.conferencing" +
                    ".property.Muted&propval=com.ibm.telephony.conferencing.property.Muted.UnMuted&proptype=com.ibm" +
                    ".telephony.conferencing.property.ApplicationPublicPropertyType&callid=" + callId +
                    "&noResolve=true&noCache=" + System.currentTimeMillis();
        }

        // Reading proxy once into a local means a setProxy(null) between the check and the call
        // cannot make sendRequest run on null.
        ConferenceCallback callback = proxy;
        if (callback != null) {
            // 1430 for mute and 1432 for unmute.
            int cmd = mute ? 1430 : 1432;
            callback.sendRequest("PUT", url, cmd, null);
            AppLogger.fine("STProxy, " + "muteAll" + " url = " + url);
        }

        AppLogger.fine("<< muteAll");
    }

    /**
     * Announces the client's audio/video capability with command 1474. The props array always
     * starts with voip "true" and a fixed product version, then the mode adds four flags:
     * AUDIO_VIDEO sets all four to "true", AUDIO_ONLY sets audioVideo and capVideoChat to "false"
     * and the other two to "true", and DISABLE_AUDIO_VIDEO sets all four to "false". avCapability
     * is recorded before the instance check.
     */
    public static void setAvCapability(STAvApi.CapabilityMode avCapability) {
        AppLogger.fine(">> setAVCapability");

        ConferenceController.avCapability = avCapability;

        STAvApi instance = STAvApi.getInstance();
        if (instance == null) {
            AppLogger.fine("STAvApi instance is null");
            return;
        }

        try {
            JSONArray props = new JSONArray();
            props.put(new JSONObject().put(new String("voip"), "true"));
            props.put(new JSONObject().put("com.ibm.st.cap.prodVersion", "9.0.0"));

            switch(avCapability) {
                case AUDIO_VIDEO:
                    AppLogger.fine("setAVCapability - AUDIO_VIDEO");
                    props.put(new JSONObject().put("audioVideo", "true"));
                    props.put(new JSONObject().put("voiceChat", "true"));
                    props.put(new JSONObject().put("com.ibm.st.capSoftphone", "true"));
                    props.put(new JSONObject().put("com.ibm.st.capVideoChat", "true"));
                    break;

                case AUDIO_ONLY:
                    AppLogger.fine("setAVCapability - AUDIO_ONLY");
                    props.put(new JSONObject().put("audioVideo", "false"));
                    props.put(new JSONObject().put("voiceChat", "true"));
                    props.put(new JSONObject().put("com.ibm.st.capSoftphone", "true"));
                    props.put(new JSONObject().put("com.ibm.st.capVideoChat", "false"));
                    break;

                case DISABLE_AUDIO_VIDEO:
                    AppLogger.fine("setAVCapability - DISABLE_AUDIO_VIDEO");
                    props.put(new JSONObject().put("audioVideo", "false"));
                    props.put(new JSONObject().put("voiceChat", "false"));
                    props.put(new JSONObject().put("com.ibm.st.capSoftphone", "false"));
                    props.put(new JSONObject().put("com.ibm.st.capVideoChat", "false"));
                    break;

                // Any other mode adds no flags, so only the two leading entries are sent.
                default:
                    break;

            }
            // The JSON text is URL-encoded because it travels in the query string as props.
            String encodedStr = ConferenceUtils.urlEncode(props.toString());
            String url = instance.getProxyAddress() + "/stwebapi/user/capability?props=" + encodedStr +
                    "&webclientlocale=en&noResolve=true&noCache=" + System.currentTimeMillis();

            if(proxy != null) {
                proxy.sendRequest("POST", url, 1474, null);
                AppLogger.fine("STProxy, " + "setAVCapability" + " url = " + url);
            }
        }
        catch (JSONException ex) {
            // A JSONException stops the method before the URL is built, so nothing is sent.
            AppLogger.fine("setAVCapability failed. " + Log.getStackTraceString(ex));
        }

        AppLogger.fine("<< setAVCapability");
    }

    /**
     * Requests the provider list with a GET and command 1402; request, templates and communityid
     * are sent as the literal text "null".
     */
    public static void getProviders(){
        AppLogger.fine("@AVS_AV-GETPROVIDERS-REST");

        AppLogger.fine(">> getProviders");

        STAvApi instance = STAvApi.getInstance();
        if (instance == null) {
            AppLogger.fine("STAvApi instance is null");
            return;
        }

        String url = instance.getProxyAddress() + "/stwebapi/conference?webclientlocale=en&request=null&templates" +
                "=null&communityid=null&noResolve=true&noCache=" + System.currentTimeMillis();

        ConferenceCallback callback = proxy;
        if (callback != null) {
            callback.sendRequest("GET", url, 1402, null);
            AppLogger.fine("STProxy, " + "getProviders" + " url = " + url);
        }

        AppLogger.fine("<< getProviders");
    }

    /**
     * Requests provider properties with a GET and command 1400, using svcpid=getProperties instead
     * of a provider id.
     */
    public static void getProviderProperties() {
        AppLogger.fine("@AVS_AV-GET-PROVIDER-PROPS-REST");
        AppLogger.fine(">> getProviderProperties");

        STAvApi instance = STAvApi.getInstance();
        if (instance == null) {
            AppLogger.fine("STAvApi instance is null");
            return;
        }

        String url = instance.getProxyAddress() + "/stwebapi/conference?svcpid=getProperties&webclientlocale=en&noResolve=true&noCache=" +
                System.currentTimeMillis();
        ConferenceCallback callback = proxy;
        if (callback != null) {
            callback.sendRequest("GET", url, 1400, null);
            AppLogger.fine("STProxy, " + "getProviderProperties" + " url = " + url);
        }

        AppLogger.fine("<< getProviderProperties");
    }

    /**
     * Sends a DELETE for the conference with unload=false and command 1478. An empty or null
     * conferenceId stops the method before cleanupConferenceId is set; unlike leaveConference, the
     * session state is neither checked nor changed.
     */
    public static void leaveConferenceCleanup(String conferenceId){
        AppLogger.fine(">> leaveConferenceCleanup");

        if (STAvApi.getInstance() == null) {
            AppLogger.fine("STAvApi instance is null");
            return;
        }

        if(TextUtils.isEmpty(conferenceId)) {
            AppLogger.fine("leaveConferenceCleanup: invalid conference id, exit the call.");
            return;
        }

        cleanupConferenceId = conferenceId;

        String url = STAvApi.getInstance().getProxyAddress() + "/stwebapi/conference?confname="+ conferenceId+
                "&unload=false&noResolve=true&noCache=" + System.currentTimeMillis();

        ConferenceCallback callback = proxy;
        if (callback != null) {
            callback.sendRequest("DELETE", url, 1478, null);
            AppLogger.fine("STProxy, " + "leaveConferenceCleanup AV_LEAVE_CONFERENCE_CLEANUP_CMD" + " url = " + url);
        }

        AppLogger.fine("<< leaveConferenceCleanup");
    }

    /**
     * Leaves a conference with a DELETE and command 1412, marking its session LEAVING_CONFERENCE
     * just before sending. When unload is true and the session is already LEAVING_CONFERENCE the
     * request is skipped, so a repeated unload for the same session is sent once, while with
     * unload false it is sent again. conferenceName and unload are stored even when the request is
     * skipped.
     */
    public static void  leaveConference(String callId, boolean unload) {
        AppLogger.fine(">> leaveConference");

        STAvApi instance = STAvApi.getInstance();
        if (instance == null) {
            AppLogger.fine("STAvApi instance is null");
            return;
        }

        if(TextUtils.isEmpty(callId)) {
            AppLogger.fine("leaveConference: invalid conference id, exit the call.");
            return;
        }

        conferenceName = callId;
        ConferenceController.unload = unload;
        CallSession callSession = instance.getConferenceCall(callId);
        // Example with a callback set: a first leaveConference(id, true) marks the session and
        // sends; a second call with true only logs "Ignored", while leaveConference(id, false)
        // would still send.
        if(unload && callSession != null && callSession.getState() == CallSession.CallPhase.LEAVING_CONFERENCE) {
            AppLogger.fine("leaveConference: Ignored");
        }
        else {
            String url = instance.getProxyAddress() + "/stwebapi/conference?confname=" + callId +
                    "&unload=" + unload + "&noResolve=true" +
                    "&noCache=" + System.currentTimeMillis();

            ConferenceCallback callback = proxy;
            if (callback != null) {
                // The state changes only when a callback exists, so without one a later unload
                // call is not blocked.
                if(callSession != null) {
                    callSession.setState(CallSession.CallPhase.LEAVING_CONFERENCE);
                    String logId =  callSession.getRoomId();
                    String logKey  =  callSession.getRoomName();
                    AppLogger.fine(logId + "AV-LEAVE-CONF-REST" + ": callId=%s && logKey=%s", callId, logKey);
                }

                callback.sendRequest("DELETE", url, 1412, null);
                AppLogger.fine("STProxy, " + "leaveConference AV_LEAVE_CONFERENCE_CMD" + " url = " + url);
            }
        }

        AppLogger.fine("<< leaveConference");
    }

    /**
     * Same hang-up request as hangUpUser, but with command 1484, dialout always false and no
     * empty-list check. userList is recorded before the instance check and callId after it.
     */
    public static void hangUpCleanUp(String callId, String userList) {
        AppLogger.fine(">> hangUpCleanUp");

        final String USERIDS = "userids";
        final String PROP = "prop";
        final String CALLID = "callid";
        final String DIALOUT = "dialout";
        final String NORESOLVE = "noResolve";
        final String NOCACHE = "noCache";
        final String HANGUP = "hangup";
        final String REST_API = "/stwebapi/conference/user";
        ConferenceController.userList = userList;


        STAvApi instance = STAvApi.getInstance();
        if (instance == null) {
            AppLogger.fine("hangUpCleanUp: STAvApi instance is null");
            return;
        }

        ConferenceController.callId = callId;

        // Only userList is URL-encoded; callId goes in as given.
        String url = instance.getProxyAddress() + REST_API + "?" + USERIDS + "=" + ConferenceUtils.urlEncode(userList) + "&" +
                DIALOUT + "=false" + "&" +
                PROP + "=" + HANGUP + "&" +
                CALLID + "=" + callId + "&" +
                NORESOLVE + "=true&" +
                NOCACHE + "=" + String.valueOf(System.currentTimeMillis());

        ConferenceCallback callback = proxy;
        if (callback != null) {
            CallSession callSession = instance.getConferenceCall(callId);
            if(callSession != null) {
                String logId =  callSession.getRoomId();
                String logKey  =  callSession.getRoomName();
                AppLogger.fine(logId + "AV-HANGUP-CLEANUP_REST" + ": callId=%s && logKey=%s", callId, logKey);
            }

            callback.sendRequest("POST", url, 1484, null);
            AppLogger.fine("STProxy, " + "hangUpUser AV_HANGUP_USER_CLEANUP_CMD" + " url = " + url);
        }

        AppLogger.fine("<< hangUpCleanUp");
    }

    /**
     * Dials into a conference with command 1482, building one of two URLs by call state. In state
     * 1626 with non-empty userId and meetingId, the user id is "$xn$_" plus the login name and
     * sutlite is 1. In state 1612 the userId argument is sent unencoded, the sipuri is the
     * client's own URI with sip or sips, and sutlite is "undefined". Any other state leaves url
     * null and nothing is sent.
     */
    public static void dialCall(String meetingId, String userId) {
        AppLogger.fine(">> dialCall meetingId=" + meetingId + " userId=" + userId);

        STAvApi instance = STAvApi.getInstance();
        if (instance == null) {
            AppLogger.fine("STAvApi instance is null");
            return;
        }

        dialCallMeetingId = meetingId;
        String sipUriType = "sip";
        dialCallUserId = userId;

        String url = null;

        if(instance.getCallState() == 1626 && !TextUtils.isEmpty(userId) &&
                !TextUtils.isEmpty(meetingId)) {

            String sutUserId = "$xn$_" + STAvApi.getInstance().getProxyLoginName();
            // This URI always uses the "sip" scheme, because only the other branch checks for TLS;
            // userId " u1 " with host H, port P and transport TLS gives
            // "sip:u1@H:P;transport=TLS".
            String sipuri = "sip:" + userId.trim() + "@" + STAvApi.getInstance().sipPrServerHost + ":" +
                    STAvApi.getInstance().sipPrServerPort + ";transport=" + STAvApi.getInstance().sipPrTransportProtocol;
            url = instance.getProxyAddress() + "/stwebapi/conference/user?userid="+ConferenceUtils.urlEncode(sutUserId) +
                    "&prop=dial&sipuri=" + ConferenceUtils.urlEncode(sipuri) + "&confname="+ meetingId + "&sutlite=1" +
                    "&noResolve=true&noCache=" + System.currentTimeMillis() ;
        }
        else if(instance.getCallState() == 1612 ) {

            if (STAvApi.getInstance() != null && "TLS".equalsIgnoreCase(STAvApi.getInstance().getSipPrTransportProtocol())) {
                sipUriType = "sips";
                AppLogger.fine("dialCall sipUriType=" + sipUriType);
            }

            // The sipuri here is the client's own address, not the userId argument, which goes
            // separately into userid.
            String sipuri = sipUriType + ":" + STAvApi.getInstance().getAvClientSipUri();
            url = instance.getProxyAddress() + "/stwebapi/conference/user?confname=" + meetingId + "&userid=" + userId+
                    "&sipuri=" + ConferenceUtils.urlEncode(sipuri) + "&prop=dial&sutlite=undefined&noResolve=true&noCache=" +
                    System.currentTimeMillis();
        }

        ConferenceCallback callback = proxy;
        if (callback != null && url != null) {
            CallSession callSession = instance.getConferenceCall(meetingId);
            if(callSession != null) {
                String logId =  callSession.getRoomId();
                String logKey  =  callSession.getRoomName();
                AppLogger.fine(logId + "AV-DIAL-CALL-REST" + ": callId=%s     &&    logKey=%s", meetingId, logKey);
            }

            callback.sendRequest("POST", url, 1482, null);
            AppLogger.fine("STProxy, dialCall AV_DIAL_CALL_CMD" + " url = " + url);
        }

        AppLogger.fine("<< dialCall");
    }

    /**
     * Dials an outside destination into a conference with command 1480, independent of call state.
     * It needs a non-empty destinationCall and meetingId; userId is not checked but is
     * URL-encoded, and sutlite is "null". All three arguments are recorded before the check.
     */
    public static void dialOut(String meetingId, String destinationCall, String userId) {
        AppLogger.fine(">> dialOut meetingId=" + meetingId + " destinationCall=" + destinationCall);

        STAvApi instance = STAvApi.getInstance();
        if (instance == null) {
            AppLogger.fine("STAvApi instance is null");
            return;
        }

        dialOutMeetingId = meetingId;
        ConferenceController.destinationCall = destinationCall;
        dialOutUserId = userId;

        String url = null;

        if(!TextUtils.isEmpty(destinationCall) && !TextUtils.isEmpty(meetingId)) {
            url = instance.getProxyAddress() + "/stwebapi/conference/user?userid=" + ConferenceUtils.urlEncode(userId) +
                    "&prop=dial&sipuri=" + ConferenceUtils.urlEncode(destinationCall) + "&confname=" +
                     meetingId + "&sutlite=null&noResolve=true&noCache=" + System.currentTimeMillis();
        }

        ConferenceCallback callback = proxy;
        if (callback != null && url != null) {
            CallSession callSession = instance.getConferenceCall(meetingId);
            if(callSession != null) {
                String logId =  callSession.getRoomId();
                String logKey  =  callSession.getRoomName();
                AppLogger.fine(logId + "AV-DIALOUT-REST" + ": callId=%s     &&    logKey=%s", meetingId, logKey);
            }

            callback.sendRequest("POST", url, 1480, null);
            AppLogger.fine("STProxy, " + "dialOut AV_DIALOUT_CMD" + " url = " + url);
        }

        AppLogger.fine("<< dialOut");
    }

    /**
     * Asks for room provisioning data with a GET and command 1446. templates is inserted unencoded
     * and recorded before the instance check.
     */
    public static void getRoomProvisioningInfo(String templates) {
        AppLogger.fine(">> getRoomProvisioningInfo");

        ConferenceController.templates = templates;
        STAvApi instance = STAvApi.getInstance();
        if (instance == null) {
            AppLogger.fine("STAvApi instance is null");
            return;
        }

        // Concatenating null yields the text "null", so communityid=null is sent; this request
        // adds no noResolve parameter.
        String url = instance.getProxyAddress() +
                "/stwebapi/conference?webclientlocale=en&request=prov&templates="+ templates +
                "&communityid=" + null + "&noCache=" + System.currentTimeMillis();

        ConferenceCallback callback = proxy;
        if (callback != null) {
            callback.sendRequest("GET", url, 1446, null);
            AppLogger.fine("STProxy, " + "getRoomProvisioningInfo" + " url = " + url);
        }

        AppLogger.fine("<< getRoomProvisioningInfo");
    }

    /**
     * Starts monitoring a conference with a POST and command 1404. The request is sent only when
     * the encoded login name and confId are non-null; monitoredMeetingId and isManager are
     * recorded before that test.
     */
    public static void startMonitoring(String confId, boolean isModerator) {
        AppLogger.fine(">> startMonitoring");

        STAvApi instance = STAvApi.getInstance();
        if (instance == null) {
            AppLogger.fine("STAvApi instance is null");
            AppLogger.fine("<< startMonitoring");
            return;
        }

        String MEETING = "?meetingid=";
        String USERID = "&userid=";
        String EXTERNAL = "&external=";
        // ISMANAGER has no "=", which is added where the URL is built; the result looks like
        // "?meetingid=M&userid=U&external=false&isManager=true&webclientlocale=en&monitor=true&noResolve=true&noCache=T".
        String ISMANAGER = "&isManager";
        String WEBCLIENT = "&webclientlocale=en";
        String MONITOR = "&monitor=true";
        String NORESOLVE = "&noResolve=true";
        String NOCACHE = "&noCache=";

        monitoredMeetingId = confId;
        ConferenceController.isManager = isModerator;

        String userName = STAvApi.getInstance().getProxyLoginName();
        userName = ConferenceUtils.urlEncode(userName);

        if (userName != null && confId != null) {
            String url = instance.getProxyAddress() + "/stwebapi/conference" + MEETING + confId + USERID + userName + EXTERNAL +
                    STAvApi.getInstance().isAnonymousMode() + ISMANAGER + "=" + isModerator + WEBCLIENT +
                    MONITOR + NORESOLVE + NOCACHE + System.currentTimeMillis();

            ConferenceCallback callback = proxy;
            if (callback != null) {

                CallSession callSession = instance.getConferenceCall(confId);
                if (callSession != null) {
                    String logId =  callSession.getRoomId();
                    String logKey  =  callSession.getRoomName();
                    AppLogger.fine(logId +  "AV-START-MONITOR-REST" + ": callId=%s  & logKey=%s", confId,logKey);
                }
                callback.sendRequest("POST", url, 1404, null);
                AppLogger.fine("STProxy, " + "startMonitoring" + " url=%s", url);
            }
        }

        AppLogger.fine("<< startMonitoring");
    }

    /**
     * Starts a conference and requires a session for confId. States 1606 and 1626 send a
     * query-string request with fixed properties and start=true; state 1618 sends a name-value
     * list with properties from buildJoinProperties and command 1408. Any other state sends
     * nothing.
     */
    public static void startConference(String confId) {
        AppLogger.fine(">> startConference meetingId=" + confId);

        STAvApi instance = STAvApi.getInstance();
        if (instance == null) {
            AppLogger.warning("STAvApi instance is null");
            return;
        }

        String url = null;
        startMeetingId = confId;
        JSONArray svcProv3Obj = new JSONArray();

        String userId = STAvApi.getInstance().getProxyLoginName();
        String sipUriType = "sip";

        if (STAvApi.getInstance() != null && "TLS".equalsIgnoreCase(STAvApi.getInstance().getSipPrTransportProtocol())) {
            sipUriType = "sips";
            AppLogger.fine("startConference: sipUriType=" + sipUriType);
        }

        CallSession conferenceObject = instance.getConferenceCall(confId);
        if(conferenceObject == null) {
            AppLogger.fine("startConference error, conferenceObject is null. meetingId=" + confId);
            return;
        }

        if(instance.getCallState() == 1606 ||
                instance.getCallState() == 1626) {
            try {
                svcProv3Obj.put(new JSONObject().put(new String("svcloc"), ""));
                svcProv3Obj.put(new JSONObject().put("passcode", ""));
                svcProv3Obj.put(new JSONObject().put("option1", "null"));
                svcProv3Obj.put(new JSONObject().put("option2", "null"));
                svcProv3Obj.put(new JSONObject().put("option3", "null"));
                svcProv3Obj.put(new JSONObject().put("option4", "null"));
                svcProv3Obj.put(new JSONObject().put("clientid", ""));
                svcProv3Obj.put(new JSONObject().put("clientpwd", ""));
                svcProv3Obj.put(new JSONObject().put("mediaflag", conferenceObject.getMediaType()));
                // The fixed user counts for these states are "2" and "200".
                svcProv3Obj.put(new JSONObject().put("expuser", "2"));
                svcProv3Obj.put(new JSONObject().put("maxuser", "200"));
                svcProv3Obj.put(new JSONObject().put("svcpid", STAvApi.getInstance().providerId));
                svcProv3Obj.put(new JSONObject().put("dialtype", "sip"));
                svcProv3Obj.put(new JSONObject().put("modpasscode", ""));
            } catch (JSONException e) {
                AppLogger.fine(e);
                return;
            }


            // The property JSON travels URL-encoded in the query, unlike the 1618 branch, where it
            // goes as a plain list value.
            String encodedStringValue = ConferenceUtils.urlEncode(svcProv3Obj.toString());
            String sipUri = "";
            // -1 and an empty sipUri remain only if the state read again below is neither 1606 nor
            // 1626.
            int cmd = -1;
            // State 1606 uses the client's own SIP URI with command 1420; state 1626 uses the
            // SutLite SIP URI with command 1476.
            if(STAvApi.getInstance().getCallState() == 1606) {
                sipUri = sipUriType + ":" + STAvApi.getInstance().getAvClientSipUri();
                sipUri = ConferenceUtils.urlEncode(sipUri);
                cmd = 1420;
            }
            else if(instance.getCallState() == 1626) {
                sipUri = sipUriType + ":" + STAvApi.getInstance().getSutLiteSipUri();
                sipUri = ConferenceUtils.urlEncode(sipUri);
                cmd = 1476;
            }

            url = instance.getProxyAddress() + "/stwebapi/conference?autoStart=false&confname=" + confId +
                    "&userid=" + ConferenceUtils.urlEncode(userId) +
                    "&meetingid=&start=true&props=" + encodedStringValue +
                    "&sipuri=" + sipUri  + "&external=false" +
                    "&noResolve=true&noCache=" + System.currentTimeMillis();

            ConferenceCallback callback = proxy;
            if (callback != null) {
                String logId =  conferenceObject.getRoomId();
                String logKey  =  conferenceObject.getRoomName();
                AppLogger.fine(logId + "AV-START-CONF-REST" + ": callId=%s && logKey=%s", confId, logKey);

                callback.sendRequest("POST", url, cmd, null);
            }
            // This log runs even when no callback is set and nothing was sent.
            AppLogger.fine("STProxy, " + "startConference AV_CLICK2CALL_START_CONFERENCE_CMD/AV_SUTLITE_START_CONFERENCE_CMD" +
                    " url = " + url);

        }
        else if(instance.getCallState() == 1618) {
            svcProv3Obj = buildJoinProperties(conferenceObject);
            if (svcProv3Obj == null) {
                AppLogger.fine("<< startConference");
                return;
            }

            url = instance.getProxyAddress() + "/stwebapi/conference";
            List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
            nvps.add(new BasicNameValuePair("confname", confId));
            nvps.add(new BasicNameValuePair("userid", userId));
            nvps.add(new BasicNameValuePair("meetingid", confId));
            nvps.add(new BasicNameValuePair("sipuri", sipUriType + ":" + STAvApi.getInstance().getAvClientSipUri()));
            nvps.add(new BasicNameValuePair("props", svcProv3Obj.toString()));
            nvps.add(new BasicNameValuePair("start", "true"));
            nvps.add(new BasicNameValuePair("external", "false"));
            nvps.add(new BasicNameValuePair("webclientlocale", "en"));
            nvps.add(new BasicNameValuePair("noResolve", "true"));
            nvps.add(new BasicNameValuePair("noCache", String.valueOf(System.currentTimeMillis())));

            if (proxy != null) {
                String logId =  conferenceObject.getRoomId();
                String logKey  =  conferenceObject.getRoomName();
                AppLogger.fine(logId + "AV-START-CONF-REST" + ": callId=%s && logKey=%s", confId, logKey);

                proxy.sendRequest("POST", url, 1408, nvps);
                AppLogger.fine("STProxy, startConference AV_MODERATOR_START_CONFERENCE_CMD" + " url = %s, nvps=%s", url, nvps.toString());
            }
        }

        AppLogger.fine("<< startConference");
    }

    /**
     * Joins a place with a POST. The URL is the same in every accepted state and only the command
     * id differs: 1422 for states 1604 and 1624, 1424 for 1610, and 1414 for 1630. Other states
     * send nothing. joinPlaceId is recorded after the instance check and goes unencoded into
     * confname.
     */
    public static void joinPlace(String placeId) {
        AppLogger.fine(">> joinPlace");

        final String CONFERENCE = "/stwebapi/conference/user";
        final String CONF_NAME ="confname";
        final String PROPERTY ="prop";
        final String EXTERNAL = "external";
        final String USER_ID = "userid";
        // Despite its name, this holds the "&" separator placed between query parameters, not a
        // list.
        final String nvps = "&";
        // The locale here is "en-us", while the other requests send "en".
        final String LOCALE = "webclientlocale=";
        final String NORESOLVE = "noResolve=true";
        final String NO_CACHE = "noCache=";

        STAvApi instance = STAvApi.getInstance();
        if (instance == null) {
            AppLogger.fine("STAvApi instance is null");
            return;
        }

        joinPlaceId = placeId;

        String userName = STAvApi.getInstance().getProxyLoginName();
        userName = ConferenceUtils.urlEncode(userName);
        // The session is fetched once before the state checks and is used only for logging.
        CallSession callSession = STAvApi.getInstance().getConferenceCall(joinPlaceId);

        if(instance.getCallState() == 1604 ||
                instance.getCallState() == 1624) {
            // Place P and user U give
            // ".../stwebapi/conference/user?confname=P&userid=U&prop=join&external=false&webclientlocale=en-us&noResolve=true&noCache=T".
            String url = instance.getProxyAddress() + CONFERENCE + "?" + CONF_NAME + "=" + joinPlaceId +
                    nvps + USER_ID + "=" + userName +
                    nvps + PROPERTY + "=" + "join" +
                    nvps + EXTERNAL + "=" + "false" +
                    nvps + LOCALE + "en-us" +
                    nvps + NORESOLVE +
                    nvps + NO_CACHE + System.currentTimeMillis();

            int cmd = 1422;

            ConferenceCallback callback = proxy;
            if (callback != null) {

                if (callSession != null) {
                    String logId = callSession.getRoomId();
                    String logKey = callSession.getRoomName();
                    AppLogger.fine(logId + "AV-JOIN-PLACE-REST" + ": " + "callId=%s && logKey=%s", joinPlaceId, logKey);
                }

                callback.sendRequest("POST", url, cmd, null);
                AppLogger.fine("STProxy, " + "joinPlace" + " " + "AV_CLICK2CALL_SUTLITE_JOINPLACE_CMD url = " + url);
            }

        }
        else if(instance.getCallState() == 1610) {
            String url = instance.getProxyAddress() + CONFERENCE + "?" + CONF_NAME + "=" + joinPlaceId +
                    nvps + USER_ID + "=" + userName +
                    nvps + PROPERTY + "=" + "join" +
                    nvps + EXTERNAL + "=" + "false" +
                    nvps + LOCALE + "en-us" +
                    nvps + NORESOLVE +
                    nvps + NO_CACHE + System.currentTimeMillis();

            int cmd = 1424;
            ConferenceCallback callback = proxy;
            if (callback != null) {

                if (callSession != null) {
                    String logId = callSession.getRoomId();
                    String logKey = callSession.getRoomName();
                    AppLogger.fine(logId + "AV-JOIN-PLACE-REST" + ": " + "callId=%s && logKey=%s", joinPlaceId, logKey);
                }

                callback.sendRequest("POST", url, cmd, null);
                AppLogger.fine("STProxy, " + "joinPlace" + " " + "AV_CLICK2CALL_RECEIVER_CMD url = " + url);
            }
        }
        else if(instance.getCallState() == 1630) {
            String url = instance.getProxyAddress() + CONFERENCE + "?" + CONF_NAME + "=" + joinPlaceId +
                    nvps + USER_ID + "=" + userName +
                    nvps + PROPERTY + "=" + "join" +
                    nvps + EXTERNAL + "=" + "false" +
                    nvps + LOCALE + "en-us" +
                    nvps + NORESOLVE +
                    nvps + NO_CACHE + System.currentTimeMillis();

            int cmd = 1414;
            ConferenceCallback callback = proxy;
            if (callback != null) {

                if (callSession != null) {
                    String logId = callSession.getRoomId();
                    String logKey = callSession.getRoomName();
                    AppLogger.fine(logId + "AV-JOIN-PLACE-REST" + ": " + "callId=%s && logKey=%s", joinPlaceId, logKey);
                }

                callback.sendRequest("POST", url, cmd, null);
                AppLogger.fine("STProxy, " + "joinPlace" + " " + "AV_JOIN_PLACE_CMD url = " + url);
            }
        }

        AppLogger.fine("<< joinPlace");
    }

    /**
     * Returns the last mode passed to setAvCapability, even if that call stopped at the instance
     * check; null before the first call.
     */
    public static STAvApi.CapabilityMode getAvCapability(){
        return avCapability;
    }
}
