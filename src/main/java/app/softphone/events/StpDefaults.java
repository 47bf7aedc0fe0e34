package app.softphone.events;

/**
 * The StpDefaults class defines default configuration settings used by the Rallavex manager.
 */
public class StpDefaults {
    // The default max number of calls allowed by Rallavex SDK.
    public String maxCallNum = "2";
    // The default port the SIP client will listen for SIP messages on.
    public String sipPort = "5060";
    // The default TLS port.
    public String sipTlsPort = "5061";
    // Enable support for SVC
    public String enableSvc = "true";
    // Default logging level for STP.
    public String logLevel = "DEBUG";
    // User agent string used for user agent header in SIP messages.
    public String userAgent = "MFW_SDK";
    // The QoS service type, diffServ (DSCP) by default.
    public String qosServiceType = "DIFFSERV";
    // Set the dscp for audio stream.
    public String qosAudio = "0";
    // Set the dscp for video stream.
    public String qosVideo = "0";
    // Set the dscp for fecc stream;
    public String qosFecc = "0";
    // Indicates whether QoS values will be send in the SIP message.
    public String qosEnable = "false";

    /**
     * Like the other defaults, kept as a string because StpConfig.loadConfig passes each value
     * unchanged to SetValue; this one is written under the PLCM_MFW_KVLIST_DBA_Enable key and no
     * setter here changes it.
     */
    public String dbaEnable = "true";

    // Enable device screen orientation feature, e.g. portrait mode, landscape mode, etc.
    public String supportPortraitMode = "false";
}
