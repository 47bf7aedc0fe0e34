package app.softphone.events;

import android.annotation.SuppressLint;
import android.content.Context;

import app.log.AppLogger;
import app.av.callback.CallSession;
import app.av.callback.ConferenceController;
import app.av.callback.STAvApi;
import app.video.player.stats.MediaStats;

import com.ibm.android.sametime.av.layer.STPLogService;
import com.ibm.android.sametime.av.layer.STPVideoCell;
import com.rallavex.mfw.sdk.PLCM_MFW_AnswerParam;
import com.rallavex.mfw.sdk.PLCM_MFW_CallHandle;
import com.rallavex.mfw.sdk.PLCM_MFW_Capability;
import com.rallavex.mfw.sdk.PLCM_MFW_CoreHandle;
import com.rallavex.mfw.sdk.PLCM_MFW_KVList;
import com.rallavex.mfw.sdk.PLCM_MFW_Key;
import com.rallavex.mfw.sdk.PLCM_MFW_MediaStatistics;
import com.rallavex.mfw.sdk.mfwsdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The StpManager class handles all Rallavex SDK calls.
 */
public class StpManager {
    // Our singleton object.
    public volatile static StpManager instance = null;
    /**
     * Static, so shared by every instance; destroy sets it to null.
     */
    public static Context context;
    // The config class.
    public StpConfig config = null;
    // The Sip Config class.
    public SipConfig callSettings = null;
    // The Media Helper class
    public VideoDeviceManager mediaHelper = null;
    // Device Info class.
    public EventMonitor deviceInfo = null;
    // The current call manager object.
    public StpCallManager callManager = null;
    // Our STP Core handle
    public PLCM_MFW_CoreHandle coreHandle = null;
    // Call settings configuration list.
    public PLCM_MFW_KVList kvList = null;
    //neon support.
    public boolean neonSupported = true;
    // The SDK initialized flag.
    public boolean sdkInitialized = false;
    // The local video mute state.
    public boolean localVideoMuted = false;
    // The local mic mute state.
    public boolean micMuted = false;
    // The lists of supported audio codecs.
    public final List audioCodecs = Arrays.asList("SAC", "Siren-LPR", "G722.1C", "ISAC", "iLBC", "G7221-32000", "G7221-24000", "G7221-16000",
        "G.711");
    // The lists of supported video codecs.
    public final List videoCodecs = Arrays.asList("H264-SVC", "H264", "H263");
    // The audio codecs set in the video server.
    public List serverAudioCodecs = new ArrayList();
    // The video codecs set in the video server.
    public List serverVideoCodecs = new ArrayList();
    // The list of video cells
    public ArrayList videoCells = new ArrayList();

    public STPVideoCell localCell = null;

    /**
     * Keeps the raw one-letter code, not the mapped level name.
     */
    public String logLevelCode = "";

    /**
     * Registers itself as the singleton first, so constructing it directly replaces the current
     * instance. logLevel must not be null, since it is dereferenced by equals.
     */
    public StpManager(Context _context, String logLevel) {
        instance = this;
        mediaHelper = VideoDeviceManager.getInstance();
        callManager = StpCallManager.getInstance();
        context = _context;
        logLevelCode = logLevel;
        config = new StpConfig();
        // Configure the log level from its one-letter code.
        // Valid values are FATAL, WARNING, INFO & DEBUG. Default is FATAL.
        if (logLevel.equals("D")) {
            config.setLogLevel("DEBUG");
        } else if (logLevel.equals("I")) {
            config.setLogLevel("INFO");
        } else if (logLevel.equals("W")) {
            config.setLogLevel("WARNING");
        } else {
            // Default value.
            config.setLogLevel("FATAL");
        }
        callSettings = new SipConfig();
        deviceInfo = new EventMonitor(context);
    }

    // Use this method to get or create the instance of the STPManager.
    public static StpManager getInstance(Context _context, String logLevel) {
        // Double-checked locking on the volatile field. Once an instance exists, later arguments
        // are ignored.
        if (instance == null) {
            synchronized (StpManager.class) {
                if (instance == null) {
                    instance = new StpManager(_context, logLevel);
                }
            }
        }
        return instance;
    }

    // For internal use to check if the StpManager was created.
    public static StpManager getExistingInstance() {
        // Null before creation and after destroy; callers must check.
        return instance;
    }

    // Loads the config options for the STP into the given key/value list.
    public void applyKvList(PLCM_MFW_KVList kvList) {
        config.loadConfig(kvList);
    }

    /**
     * Determines the service has video call or not.
     *
     * @return video call state
     */

    public boolean isActiveCallVideo() {
        if (callManager != null) {
            // True only when the active call is a video call.
            return callManager.isActiveCallVideo();
        } else {
            AppLogger.fine("[STPManager] call manager is null");
            return false;
        }
    }

    public STPVideoCell getLocalCell() {
        return localCell;
    }

    // Sets the authorization name on the call settings object.
    public void setAuthName(String credentialName) {
        callSettings.setAuthorizationName(credentialName);
    }

    // Sets the display name on the call settings object.
    public void setDisplayName(String displayName) {
        callSettings.setDisplayName(displayName);
    }

    public PLCM_MFW_CoreHandle getCoreHandle() {
        return coreHandle;
    }

    // Sets the proxy server on the call settings object.
    public void setProxyAddress(String proxyServerName) {
        callSettings.setProxyServer(proxyServerName);

    }

    // Sets up the Rallavex SDK.
    @SuppressLint("UseValueOf")
    public boolean initialize() {
        AppLogger.fine("@AVS_AV-INIT-PLCM");
        STPLogService.startLogging(context);
        AppLogger.fine("[STPManager] About to init STPManager");
        AppLogger.fine("[STPManager] Rallavex GetVersion " + mfwsdk.GetVersion());
        // Order matters: server settings go into config first so loadConfig writes them, then the
        // SIP settings go into the same list, which is kept for registerClient and destroy.
        applyMediaSettings();
        kvList = mfwsdk.CreateKVList();
        applyKvList(kvList);
        applySipConfig(kvList);
        Integer errorNum = new java.lang.Integer(0);
        AppLogger.fine("[STPManager] initialize SDK");
        coreHandle = PLCM_MFW_CoreHandle.Initialize(deviceInfo.getDispatcher(), kvList, errorNum);
        // A null handle is the only failure; errorNum is just logged.
        if (coreHandle == null) {
            AppLogger.warning("[STPManager] Initialize failed with error number " + errorNum);
            return false;
        } else {
            // A non-null handle with error -16 still counts as success. The NEON flag is cleared,
            // and the log records the remote video count as 2.
            if (errorNum.intValue() == -16) {
                this.neonSupported = false;
                AppLogger.fine("[STPManager] Device does not support NEON");
                int result = coreHandle.SetRemoteVideoStreamNumber(1, null, 2);
                AppLogger.fine("[STPManager] Set number of remote videos to 2, result=" + result);
            }
            sdkInitialized = true;
            mediaHelper.refreshCameras();
            // A SetAppPath failure is only logged; initialization still returns true.
            if(coreHandle.SetAppPath(STPLogService.getLogDirPath()) != 0) {
            	AppLogger.fine("[STPManager: SetAppPath failed. path= "+ STPLogService.getLogDirPath());
            }
        }
        return true;
    }

    public boolean isInitialized() {
        return sdkInitialized;
    }

    public boolean isVideoMuted() {
        return localVideoMuted;
    }

    public boolean isMicMuted() {
        return micMuted;
    }

    // Sets the user name on the call settings object.
    public void setSipUser(String credentialId) {
        callSettings.setUsername(credentialId);

    }

    // Register a SIP client account.
    public boolean registerClient() {

        // Update the MFW settings in case any settings have changed.
        applyMediaSettings();
        // Reapplies every setting before registering so values changed since initialize are sent.
        // Needs a successful initialize, since kvList and coreHandle are dereferenced.
        applyKvList(kvList);
        applySipConfig(kvList);
        applyCapabilities();

        int errorCode = coreHandle.UpdateConfig(kvList);
        if (errorCode != 0) {
            AppLogger.warning("[STPManager] registerClient, Failed UpdateConfig with error " + errorCode);
        } else {
            // RegisterClient runs only if UpdateConfig returned 0; the result is true only when
            // both did.
            errorCode = coreHandle.RegisterClient(kvList);
            if (errorCode != 0) {
                AppLogger.warning("[STPManager] Failed registerClient with error " + errorCode);
            } else {
                AppLogger.fine("[STPManager] registerClient " + callSettings.getUsername());
            }
        }
        return (errorCode == 0);
    }

    // Sets the Base Credentials option on the call settings object..
    public void setBasicAuthToken(String id) {
        callSettings.setBaseCred(id);

    }

    // Tears down the Rallavex manager and releases its resources.
    public void destroy() {
        AppLogger.fine("@AVS_AV-DESTROY-SDK-PLCM");
        // The flag is cleared first and the video cells are terminated before the core handle is
        // destroyed. The instance is cleared last, so a later getInstance builds a new manager.
        sdkInitialized = false;
        clearVideoCells();
        if (kvList != null) {
            kvList.Destroy();
        }
        if (coreHandle != null) {
            coreHandle.Destroy();
            AppLogger.fine("[STPManager]shutdown CoreHandle Destroy");
        }
        coreHandle = null;
        mediaHelper = null;
        callManager = null;
        STPLogService.stopLogging(context);
        context = null;
        config = null;
        callSettings = null;

        if (deviceInfo != null) {
            deviceInfo.release();
            deviceInfo = null;
        }
        instance = null;
    }

    // Switches the camera under the self view.
    public void switchCamera() {
        // Stops the self view, switches camera, then restarts the view on the new camera.
        if (localCell != null && localCell.getLocalPlayer() != null) {
            localCell.getLocalPlayer().stopView();
            if (VideoDeviceManager.getInstance() != null) {
                VideoDeviceManager.getInstance().switchCamera();
            }
            localCell.getLocalPlayer().startView();
        }
    }

    // Sets the Supported Transport option on the call settings object..
    public void setTransport(String transportList) {
        callSettings.setTransport(transportList);
    }

    public void terminateCall(final String callId) {
        AppLogger.fine("[STPManager] terminateCall");
        // Mute state is reset before ending the call so the next call starts unmuted. Cells are
        // cleared even without a call manager.
        if (localVideoMuted) {
            muteLocalVideo(false);
            localVideoMuted = false;
        }
        micMuted = false;
        if (callManager != null) {
            callManager.terminateCall(callId);
        }
        clearVideoCells();
    }

    public void unregisterSipClient(String regId) {
        AppLogger.fine("@AVS_AV-UNREGISTER-SIP-CLIENT");

        // Does nothing unless all three are present. The regId stays in the shared list
        // afterwards.
        if (kvList != null && coreHandle != null && regId != null) {
            kvList.SetValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_REG_ID, regId);
            coreHandle.UnRegisterClient(kvList);
            AppLogger.fine("[STPManager] unregisterClient " + regId);
        }
    }

    // Mutes or unmutes the local video depending on muteDir argument.
    public boolean muteLocalVideo(boolean muteDir) {
        // With no core handle it returns true and leaves the state alone. The state changes only
        // on a 0 result.
        if (coreHandle != null) {
            int errorCode = coreHandle.MuteLocalVideo(muteDir);
            AppLogger.fine("[STPManager] muteLocalVideo: " + muteDir);
            if (errorCode != 0) {
                AppLogger.warning("[STPManager] muteLocalVideo error %d" + errorCode);
                return false;
            } else {
                localVideoMuted = muteDir;
            }
        }
        return true;
    }

    // Sets the anonymous token credential on the call settings object.
    public void setAnonymousToken(String token) {
        callSettings.setAnonymousTokenCred(token);
    }

    // Returns the log level code this manager was created with.
    public String getLogLevel() {
        return logLevelCode;
    }

    public ArrayList getMediaStatistics() {
        ArrayList medialStatsList = new ArrayList();
        try {
            int num = 0;
            PLCM_MFW_MediaStatistics[] medialStats;
            // Array size grows by 20 while the call returns -2: 20, then 40, then 60. Null slots
            // are skipped. Any exception, including no active handle, returns what was gathered so
            // far, possibly empty.
            do {
                num = num + 20;
                medialStats = new PLCM_MFW_MediaStatistics[num];
            } while (callManager.getActiveHandle().GetMediaStatistics(medialStats) == -2);
            for (int statIndex = 0; statIndex < medialStats.length; statIndex++) {
                PLCM_MFW_MediaStatistics stats = medialStats[statIndex];
                if (stats != null) {
                    medialStatsList.add(MediaStats.create(stats));
                }
            }
        } catch (Exception e) {
            AppLogger.warning("[STPManager] getMediaStatistics failed");
        }
        return medialStatsList;
    }

    // Sets the domain on the call settings object.
    public void setDomain(String domain) {
        callSettings.setDomain(domain);
    }

    public ArrayList getVideoCells() {
        return this.videoCells;
    }

    public void setSamlToken(String cookie) {
        callSettings.setCookieHead(cookie);

    }

    // Sets the register expiry on the call settings object.
    public void setRegistrationExpirationInterval(String settingName) {
        callSettings.setRegisterExpires(settingName);
    }

    // Sets the SIP Authorization Password on the call settings object.
    public void setPassword(String pass) {
        callSettings.setPassword(pass);
    }

    // Returns whether the device supports NEON.
    public boolean isNeonSupported() {
        return neonSupported;
    }

    /**
     * Sets the preferred audio and video codecs on the core handle.
     *
     */
    public void applyCapabilities() {
        AppLogger.fine("[STPManager] setCapability");
        PLCM_MFW_Capability selfCaps = new PLCM_MFW_Capability();
        // Server codec lists win when non-empty; otherwise the built-in lists are used in their
        // stated order. Needs a non-null core handle.
        List finalAudioCodecs = audioCodecs;
        if (serverAudioCodecs != null && !serverAudioCodecs.isEmpty()) {
            AppLogger.fine("[STPManager] setCapability, use audio codec set the server");
            finalAudioCodecs = serverAudioCodecs;
        }
        for (int index = 0; index < finalAudioCodecs.size(); index++) {
            AppLogger.fine("[STPManager] audioCodec: " + ((String) finalAudioCodecs.get(index)));
            selfCaps.getAudioCodecList().add(finalAudioCodecs.get(index));
        }
        List finalVideoCodecs = videoCodecs;
        if (serverVideoCodecs != null && !serverVideoCodecs.isEmpty()) {
            AppLogger.fine("[STPManager] setCapability, use video codec set by the server");
            finalVideoCodecs = serverVideoCodecs;
        }
        for (int index = 0; index < finalVideoCodecs.size(); index++) {
            AppLogger.fine("[STPManager] videoCodec: " + ((String) finalVideoCodecs.get(index)));
            selfCaps.getVideoCodecList().add(finalVideoCodecs.get(index));
        }
        coreHandle.SetPreferencesCapabilities(callSettings.getRegId(), selfCaps);
    }

    // Sets the TLS Port Offload option on the call settings object.
    public void setTlsOffloadPort(String portOffload) {
        callSettings.setTlsOffloadPort(portOffload);

    }

    /**
     * Passes the rotation angle to the video device manager.
     *
     * @param rotationAngle the rotation angle
     */
    public void setRotationAngle(int rotationAngle) {
        // No effect when no video device manager exists.
        VideoDeviceManager deviceManager = VideoDeviceManager.getInstance();
        if (deviceManager != null) {
            deviceManager.setRotationAngle(rotationAngle);
        }
    }

    public boolean isPlaceSupported(String conversationId) {
        // True only when the conference call exists and has started.
        if (STAvApi.getInstance() != null) {
            CallSession call = STAvApi.getInstance().getConferenceCall(conversationId);
            if (call != null) {
                return call.isStarted();
            }
        }
        return false;
    }

    // Sets the TLS Offload Host option on the call settings object.
    public void setTlsOffloadHost(String host) {
        callSettings.setTlsOffloadHost(host);
    }

    public void applySipConfig(PLCM_MFW_KVList kvList) {
        callSettings.applyKvList(kvList);
    }

    public void clearVideoCells() {
        // The local cell is terminated and released first; null entries are skipped. The same list
        // object is emptied, so references from getVideoCells see it empty.
        if (localCell != null) {
            localCell.terminate();
            localCell = null;
        }
        for (int i = 0; i < videoCells.size(); i++) {
            STPVideoCell cell = (STPVideoCell) (videoCells.get(i));
            if (cell != null) {
                cell.terminate();
            }
        }
        videoCells.clear();
    }

    /**
     * Answers a call for an accepted video call invitation.
     *
     * @param callHandle the call handle
     * @return Returns 0 if success, otherwise non-zero error codes
     */
    public int answerCall(PLCM_MFW_CallHandle callHandle, String authToken, String authType, String authTokenVal, int answerCallMode) {
        // Returns 100 without calling the SDK when there is no handle.
        if (callHandle == null) {
            AppLogger.warning("[STPManager] answerCall call handle is null");
            return 100;
        }

        PLCM_MFW_AnswerParam param = new PLCM_MFW_AnswerParam();
        param.setAuthToken(authToken);
        param.setCryptoSuiteType(authType);
        param.setSRTPKey(authTokenVal);

        // The mode is passed through unchanged; the log labels 0 as audio-video and anything else
        // as audio-only.
        AppLogger.fine("[STPManager] answerCall answerCallMode=" + (answerCallMode == 0 ? "PLCM_MFW_AUDIOVIDEO_CALL" : "PLCM_MFW_AUDIO_CALL"));

        int ret = callHandle.AnswerCall(answerCallMode, param);
        if (ret != 0) {
            AppLogger.warning("[STPManager] answerCall error= " + ret);
        }

        return ret;
    }

    // Sets the SAML Enabled option on the call settings object.
    public void setSamlEnabled(String save) {
        callSettings.setSamlEnabled(save);
    }

    /**
     * Send DTMF key.
     *
     * @param dtmfKey the dtmf key
     * @return the result code 0 - success.
     */
    public int sendDtmf(int dtmfKey) {
        // Stays 100 when there is no active handle or the call throws.
        int ret = 100;
        try {
            if (callManager.getActiveHandle() != null) {
                ret = callManager.getActiveHandle().SendDTMFKey(dtmfKey);
            }
        } catch (Exception e) {
            AppLogger.warning("[STPManager] sendDTMFKey failed");
        }

        return ret;
    }

    /**
     * Mutes or unmutes microphone.
     *
     * @param doMute mute/unmute the mic
     * @return true/false
     */
    public boolean muteMic(boolean doMute) {
        boolean result = false;
        if (callManager != null && (callManager == null || callManager.getActiveHandle() != null)) {
            int ret = callManager.getActiveHandle().MuteMic(doMute);
            // The mute flag changes only when the SDK returns 0.
            if (ret == 0) {
                micMuted = doMute;
            }
            AppLogger.fine("[STPManager] muteCall (" + doMute + ") result=" + ret);
            result = (ret == 0);
        } else {
            AppLogger.fine("[STPManager] muteCall, no active call.");
        }
        return result;
    }

    // Sets the video codecs provided by the server.
    public void setServerVideoCodecs(List _serverVideoCodecs) {

        // Null or empty makes applyCapabilities fall back to the built-in video list.
        this.serverVideoCodecs = _serverVideoCodecs;
    }

    // Returns true if a conference call exists for the given ID.
    public boolean hasPlace(String id) {
        return (STAvApi.getInstance() != null && STAvApi.getInstance().getConferenceCall(id) != null);
    }

    // Sets the TLS Offload Enable Offload option on the call settings object.
    public void setTlsOffloadEnabled(String enable) {
        callSettings.setTlsOffloadEnable(enable);
    }

    /**
     * Holds the active call if holdCall is 'true' or un-holds it in case it is 'false'.
     *
     * @param callId   the call ID
     * @param holdCall true or false
     * @return return code
     */
    public int holdCall(String callId, boolean holdCall) {
        // Returns 100 when there is no call manager.
        if (callManager == null) {
            return 100;
        }

        int ret = callManager.holdCall(callId, holdCall);

        if (ret != 0) {
            AppLogger.warning("[STPManager] holdCall error " + ret);

        } else {
            if (holdCall) {
                // After a successful hold the self view stops unless video is already muted.
                // Unhold does not restart it.
                if (!localVideoMuted && localCell != null && localCell.getLocalPlayer() != null) {
                    localCell.getLocalPlayer().stopView();
                }
            }
        }

        return ret;
    }

    // Sets the registration ID on the call settings object.
    public void setRegistrationUser(String newTag) {
        callSettings.setRegId(newTag);
    }

    public void setVideoCells(ArrayList videoCells) {
        // Replaces the list object itself; getCellByStreamId handles null.
        this.videoCells = videoCells;
    }

    /**
     * Finds the video cell whose remote player has the given stream ID.
     *
     * @param streamId the stream ID
     * @return STPVideoCell the cell corresponding to the view
     */
    public STPVideoCell getCellByStreamId(int streamId) {
        if (this.videoCells == null) {
            return null;
        }
        // Returns the first cell whose remote player has the stream ID; cells without a remote
        // player are skipped.
        Iterator cellIterator = this.videoCells.iterator();
        while (cellIterator.hasNext()) {
            STPVideoCell cell = (STPVideoCell) cellIterator.next();
            RemoteVideoPlayer remotePlayer = cell.getRemotePlayer();
            if (remotePlayer != null && remotePlayer.getStreamId() == streamId) {
                return cell;
            }
        }
        return null;
    }

    public void setLocalCell(STPVideoCell cell) {
        // Only the first cell is kept; clearVideoCells must run before another can be set.
        if (this.localCell == null) {
            this.localCell = cell;
        }
    }

    /**
     * Applies the media settings provided by the server to the call settings and the config.
     */
    public final void applyMediaSettings() {
        HashMap<String, String> params = ConferenceController.getPolicies();
        // Runs only when policies exist; otherwise config and call settings keep their
        // values.
        if (params != null && !params.isEmpty()) {
            // Set the AES encryption setting. Default is auto.
            String value = "auto";
            if (params.containsKey("av.enableClientEncryption")) {
                // A non-numeric value throws NumberFormatException. 0 gives "off", 1 gives "on",
                // and any other number keeps "auto".
                int enableEncrypt = Integer.valueOf(params.get("av.enableClientEncryption"));
                switch (enableEncrypt) {
                    case 0:
                        value = "off";
                        break;
                    case 1:
                        value = "on";
                        break;
                    default:
                        break;
                }
            }
            AppLogger.fine("[STPManager] setAESEncryption = " + value);
            callSettings.setAesEncryption(value);

            // Set the maximum call rate setting for chat/call avs.mobileLineRate.
            if (params.containsKey("av.mobileLineRate")) {
                AppLogger.fine("[STPManager] setCallRate = " + params.get("av.mobileLineRate"));
                // Each remaining key overrides only when present, and its value is passed on
                // unchanged.
                callSettings.setNetworkCallRate(params.get("av.mobileLineRate"));
            }

            // Set the QOS ServicType. Default value is diffserve.
            if (params.containsKey("im.mobile.avMobileQosServiceType")) {
                AppLogger.fine("[STPManager] setQOSServiceType = " + params.get("im.mobile.avMobileQosServiceType"));
                config.setQosServiceType(params.get("im.mobile.avMobileQosServiceType"));
            }

            // Set the DSCP for audio.
            if (params.containsKey("im.mobile.avMobileQoS_Audio")) {
                AppLogger.fine("[STPManager] setQOSAudio = " + params.get("im.mobile.avMobileQoS_Audio"));
                config.setQosAudio(params.get("im.mobile.avMobileQoS_Audio"));
            }

            // Set the DSCP for video.
            if (params.containsKey("im.mobile.avMobileQoS_Video")) {
                AppLogger.fine("[STPManager] setQOSVideo = " + params.get("im.mobile.avMobileQoS_Video"));
                config.setQosVideo(params.get("im.mobile.avMobileQoS_Video"));
            }

            // Set the DSCP for FECC.
            if (params.containsKey("im.mobile.avMobileQoS_FECC")) {
                AppLogger.fine("[STPManager] setQOSFECC = " + params.get("im.mobile.avMobileQoS_FECC"));
                config.setQosFecc(params.get("im.mobile.avMobileQoS_FECC"));
            }

            // Set the QOS Enabled setting. Default value is false.
            if (params.containsKey("im.mobile.avMobileQoSEnable")) {
                AppLogger.fine("[STPManager] setQOSEnabled = " + params.get("im.mobile.avMobileQoSEnable"));
                // Only a case-insensitive "true" enables QoS; any other value gives "false".
                config.setQosEnabled(Boolean.valueOf(params.get("im.mobile.avMobileQoSEnable")));
            }
        }
    }

    // Sets the TURN server on the call settings object.
    public void setTurnServerProperties(HashMap turnConfig) {
        AppLogger.fine("[STPManager] setupTURNServer");
        callSettings.applyIceSettings(turnConfig);

    }

    // Sets the audio codecs provided by the server.
    public void setServerAudioCodecs(List _serverAudioCodecs) {
        // Null or empty makes applyCapabilities fall back to the built-in audio list.
        this.serverAudioCodecs = _serverAudioCodecs;
    }

    /**
     * Returns the media mode of the conference call with the given call ID.
     *
     * @param id the call ID
     * @return the mode, or -1 if unknown
     */
    public int getConferenceMediaMode(String id) {
        int mode = -1;
        if (STAvApi.getInstance() != null) {
            CallSession call = STAvApi.getInstance().getConferenceCall(id);
            if (call != null) {
                String type = call.getMediaType();
                // "3" maps to 0 and "1" to 1, the modes answerCall logs as audio-video and
                // audio-only; anything else, or no call, gives -1.
                if ("3".equals(type)) {
                    mode = 0;
                } else if ("1".equals(type)) {
                    mode = 1;
                }
            }
        }
        AppLogger.fine("[STPManager] getConferenceMediaModebyPlaceId " + mode);
        return mode;
    }

}
