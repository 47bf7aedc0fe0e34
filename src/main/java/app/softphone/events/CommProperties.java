/*
 * Holds every SIP, call, ICE, TLS-offload, proxy and certificate setting as a string, including
 * ports, rates and on/off flags, so that SipConfig can pass each one as a string value to its
 * key-value list. The defaults below stay in effect until SipConfig's setters or its ICE merge
 * overwrite them.
 */
package app.softphone.events;

/**
 * Parameters used by the SipCallKit to manage application configuration.
 */
public class CommProperties {
	/**
	 * These four defaults are label text, not account values, and they reach the key-value list
	 * unchanged unless the matching SipConfig setters run before applyKvList.
	 */
	public String domain = "Domain";
	public String proxyServer = "SIP Proxy Server";
	public String userName = "Username";
	public String password = "Password";
	public String authorizationName = "Authorization Name";
	public String transport = "TLS";
	public String product = "PLCM_MFW_IBM";
	public String aesEncryption = "auto";
	public String baseCred = "";
	public String regId = "Sametime";
	public String networkCallRate = "512";
	public String iceEnable = "false";
	public String iceInitAuthToken = "false";
	public String iceAuthTokenEnable = "false";
	public String iceRc = "";
	public String iceRm = "";
	public String iceRto = "";
	public String iceUserName = "";
	public String icePassword = "";
	public String iceTcpServer = "";
	public String iceUdpServer = "";
	public String iceTlsServer = "";
	public String tlsOffloadEnable = "false";
	public String tlsOffloadHost = "";
	public String tlsOffloadPort = "";
	public String samlEnable = "false";
	public String cookieHead = "";
	public String anonymousTokenCred = "";
	public String anonymousCred = "anonymous";
	public String serverType = "ibm";
	/**
	 * Video and audio share the same default port range, 3230 to 3550.
	 */
	public String videoStartPort = "3230";
	public String videoEndPort = "3550";
	public String audioStartPort = "3230";
	public String audioEndPort = "3550";
	public String registerExpiresInterval = "300";
	public String lprEnable = "false";
	public String certPath = "";
	public String certCheckFqdn = "false";
	public String autoZoomEnable = "false";
	public String httpConnectEnable = "false";
	public String iceHttpProxyServer = "";
	public String iceHttpProxyPort = "";
	public String httpProxyUserName = "";
	public String httpProxyPassword = "";
}
