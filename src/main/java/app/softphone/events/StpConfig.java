package app.softphone.events;

import app.log.AppLogger;

import com.rallavex.mfw.sdk.PLCM_MFW_KVList;
import com.rallavex.mfw.sdk.PLCM_MFW_Key;

/**
 * The StpConfig holds the core configuration values and writes them into a key/value list.
 */
public class StpConfig extends StpBase {

    /**
     * Null until loadConfig runs; setValue dereferences it, so loadConfig must come first.
     */
    public PLCM_MFW_KVList kvList = null;
    public StpDefaults defaults = null;

    public StpConfig() {
        defaults = new StpDefaults();
    }

    /**
     * Handles loading the default configuration into the call for stp manager.
     *
     * @param kvList keyValue list
     */
    public void loadConfig(PLCM_MFW_KVList kvList) {
        // Each call rewrites every key from the current defaults. The setters below only change
        // defaults, so a new value reaches the SDK list only on the next loadConfig.
        this.kvList = kvList;
        AppLogger.fine("Setup STP with log level " + defaults.logLevel);
        setValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_CallSettings_MaxCallNum, defaults.maxCallNum);
        setValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_CallSettings_SIPClientListeningPort, defaults.sipPort);
        setValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_CallSettings_SIPClientListeningTLSPort, defaults.sipTlsPort);
        setValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_EnableSVC, defaults.enableSvc);
        setValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_LogLevel, defaults.logLevel);
        setValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_User_Agent, defaults.userAgent);
        setValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_QOS_ServiceType, defaults.qosServiceType);
        setValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_QOS_Audio, defaults.qosAudio);
        setValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_QOS_Video, defaults.qosVideo);
        setValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_QOS_Fecc, defaults.qosFecc);
        setValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_QOS_Enable, defaults.qosEnable);
        setValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_DBA_Enable, defaults.dbaEnable);
        setValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_SUPPORT_PORTRAIT_MODE, defaults.supportPortraitMode);
    }

    /**
     * Changes the stored default only; nothing is written to the key/value list until loadConfig
     * runs again.
     */
    public void setQosAudio(String qosAudio) {
        defaults.qosAudio = qosAudio;
    }

    public void setQosFecc(String qosFecc) {
        defaults.qosFecc = qosFecc;
    }

    public void setQosServiceType(String qosServiceType) {
        defaults.qosServiceType = qosServiceType;
    }

    public void setQosVideo(String qosVideo) {
        defaults.qosVideo = qosVideo;
    }

    /**
     * Writes straight into the list given to the last loadConfig call.
     */
    public void setValue(int id, String val) {
        kvList.SetValue(id, val);
    }

    /**
     * Set the log level for the SDK.
     *
     * @param logLevel the new log level
     */
    public void setLogLevel(String logLevel) {
        defaults.logLevel = logLevel;
    }

    /**
     * Set QoS services.
     *
     * @param qosEnabled set if qos service is enabled
     */
    public void setQosEnabled(Boolean qosEnabled) {
        // A null argument becomes the string "null".
        defaults.qosEnable = String.valueOf(qosEnabled);
    }
}
