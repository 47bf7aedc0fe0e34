/*
 * Collects SIP account, call and ICE settings in a CommProperties object and copies them into a
 * native key-value list. Callers fill the settings through the setters and applyIceSettings, then
 * call applyKvList, which stores the list and writes each property under its key. setDisplayName
 * and setKvValue write straight into the stored list, so they need applyKvList to have run first.
 * The setters change only props, so anything set after applyKvList reaches the list only on a
 * later applyKvList call.
 */
package app.softphone.events;

import android.text.TextUtils;

import com.rallavex.mfw.sdk.PLCM_MFW_KVList;
import com.rallavex.mfw.sdk.PLCM_MFW_Key;

import app.log.AppLogger;

import java.util.HashMap;

/**
 * Set parameters for the Sip Configuration.
 */
public class SipConfig extends StpBase {
	/**
	 * Key-Value pair list containing values to send to the 
	 * PLCM_MFW_KVList.
	 */
	public PLCM_MFW_KVList kvList = null;
			
	/**
	 * Parameters used by the SipCallKit to manage application configuration.
	 */
	public CommProperties props = null;
	
	/**
	 * Create a hander for SipConfig.
	 */
	public SipConfig() {
		// Each instance starts from the CommProperties defaults, and getUsername and every setter
		// read or write this object.
		props = new CommProperties();
	}

	/**
	 * Get the username.
	 * 
	 * @return
	 */
	public String getUsername() {
		// Returns the props value, which differs from the list's value if setUsername ran after
		// the last applyKvList.
		return props.userName;
	}

	/**
	 * Apply the Key-Value list containing configuration options 
	 * to the Sip protocol.
	 * 
	 * @param kvList
	 */
	public void applyKvList(PLCM_MFW_KVList kvList) {
		// The list must be stored first because every setKvValue below writes through this field;
		// with a null list the first write would throw.
		this.kvList = kvList;
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_Domain, props.domain);
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_ProxyServer, props.proxyServer);
		// The HTTP proxy user name and password go out with the SIP account keys, while the ICE
		// HTTP proxy host and port are written further down.
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_SIP_HttpProxyUserName, props.httpProxyUserName);
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_SIP_HttpPassword, props.httpProxyPassword);
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_UserName, props.userName);
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_Password, props.password);
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_AuthorizationName, 
				props.authorizationName);
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_Transport, props.transport);
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_ServerType, props.serverType);
		// The rate and the AES mode are sent as text, for example the default rate 512 and the
		// default mode auto.
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_CallSettings_NetworkCallRate, 
				props.networkCallRate);
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_CallSettings_AesEcription, 
				props.aesEncryption);

		// No setter in this class changes the ports, so both ranges go out as 3230 to 3550 unless
		// props is edited directly.
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_CallSettings_DefaultVideoStartPort, props.videoStartPort);
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_CallSettings_DefaultVideoEndPort, props.videoEndPort);
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_CallSettings_DefaultAudioStartPort, props.audioStartPort);
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_CallSettings_DefaultAudioEndPort, props.audioEndPort);
		
		// The ICE values come from applyIceSettings, which therefore has to run before this
		// method. If it did not run, ICE is sent as false with empty servers.
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_ICE_Enable, props.iceEnable);
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_ICE_UserName, props.iceUserName);
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_ICE_Password, props.icePassword);
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_ICE_TCPServer, props.iceTcpServer);
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_ICE_UDPServer, props.iceUdpServer);
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_ICE_TLSServer, props.iceTlsServer);
		// The initial token can be null when the settings map turned token auth on but held no
		// token entry, and it is passed on as it is.
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_ICE_INIT_AUTHTOKEN, props.iceInitAuthToken);
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_ICE_AUTHTOKEN_Enable, props.iceAuthTokenEnable);		
		
		// These three stay empty strings unless applyIceSettings found non-empty entries for them.
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_ICE_RC, props.iceRc);		
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_ICE_RM, props.iceRm);		
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_ICE_RTO, props.iceRto);
		
		// The host and port stay empty by default even when the offload flag is set to true,
		// unless setTlsOffloadHost and setTlsOffloadPort ran.
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_TLSOffLoad_Enable, props.tlsOffloadEnable);
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_TLSOffLoad_Host, props.tlsOffloadHost);
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_TLSOffLoad_Port, props.tlsOffloadPort);
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_SAML_Enable, props.samlEnable);
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_CookieHead, props.cookieHead);
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_AnonymousToken_Cred, props.anonymousTokenCred);
		// The anonymous credential defaults to the text anonymous and has no setter here.
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_Anonymous_Cred, props.anonymousCred);

		// No setter in this class fills these, so they go out empty unless props is edited
		// directly.
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_ICE_HttpProxyServer, props.iceHttpProxyServer);
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_ICE_HttpProxyPort, props.iceHttpProxyPort);
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_Base_Cred, props.baseCred);
		
		// Registration id and product name go out with their current props values; getRegId reads
		// the same props field.
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_REG_ID, props.regId);
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_PRODUCT, props.product);
		
		// Sent as text, 300 by default, or whatever setRegisterExpires stored.
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_KEY_SIP_Register_Expires_Interval, props.registerExpiresInterval);
		// This flag, the certificate settings and the two flags below have no setters in this
		// class and go out with their defaults: flags false, path empty.
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_LPR_Enable, props.lprEnable);		
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_CERT_PATH, props.certPath);
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_CERT_CHECKFQDN, props.certCheckFqdn);
		
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_AutoZoom_Enable, props.autoZoomEnable);
		
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_HttpConnect_Enable, props.httpConnectEnable);
	}
	
	/**
	 * Set the Authorization Name.
	 * 
	 * @param authname
	 */
	public void setAuthorizationName(String authname) {
		props.authorizationName = authname;
	}
	
	/**
	 * Set the Network Call Rate.
	 * 
	 * @param rate
	 */
	public void setNetworkCallRate(String rate) {
		// Only props changes here; the new rate reaches the list on the next applyKvList.
		props.networkCallRate = rate;
	}
		
	/**
	 * Set the display name preference
	 * 
	 * @param displayName
	 */
	public void setDisplayName(String displayName) {
		// Unlike the other setters this writes straight to the stored list, so it throws if
		// applyKvList has not run yet, and a later applyKvList does not resend it because props
		// has no display name.
		setKvValue(PLCM_MFW_Key.PLCM_MFW_KVLIST_DISPLAY_NAME, displayName);
	}
	
	/**
	 * Set the softphone's domain.
	 * 
	 * @param domain
	 */
	public void setDomain(String domain) {
		this.props.domain = domain;
	}
	
	/**
	 * Set the softphone's proxy server.
	 * 
	 * @param proxyserver
	 */
	public void setProxyServer(String proxyserver) {
		this.props.proxyServer = proxyserver;
	}
	
	/**
	 * Set the softphone's registration Id.
	 * 
	 * @param regid
	 */
	public void setRegId(String regid) {
		this.props.regId = regid;
	}
	
	/**
	 * Set SAML enabled or not.
	 * 
	 * @param saml_enabled
	 */
	public void setSamlEnabled(String saml_enabled) {
		// The flag is kept as text, such as true or false, because the key-value list takes string
		// values.
		this.props.samlEnable = saml_enabled;
	}
	
	/**
	 * Set the SIP cookie head.
	 * 
	 * @param token
	 */
	public void setCookieHead(String token) {
		this.props.cookieHead = token;
	}
	
	/**
	 * The registration interval.
	 * 
	 * @param interval
	 */
	public void setRegisterExpires(String interval) {
		// Stored as text with no number check; applyKvList sends whatever string is here.
		this.props.registerExpiresInterval = interval;
	}
		
	/**
	 * Set the softphone's account password.
	 * 
	 * @param password
	 */
	public void setPassword(String password) {
		this.props.password = password;
	}
	
	/**
	 * Set the softphone's account username.
	 * 
	 * @param username
	 */
	public void setUsername(String username) {
		this.props.userName = username;
	}

	/**
	 * Set token auth credentials.
	 * 
	 * @param baseCred
	 */
	public void setBaseCred(String baseCred) {
		this.props.baseCred = baseCred;
	}

	/**
	 * Set TLS offloader enable.
	 * 
	 * @param enable
	 */
	public void setTlsOffloadEnable(String enable) {
		this.props.tlsOffloadEnable = enable;
	}
	
	/**
	 * Set TLS offloader host.
	 * 
	 * @param host
	 */
	public void setTlsOffloadHost(String host) {
		this.props.tlsOffloadHost = host;
	}
	
	/**
	 * Set TLS offloader port.
	 * 
	 * @param port
	 */
	public void setTlsOffloadPort(String port) {
		this.props.tlsOffloadPort = port;		
	}
	
	/**
	 * TLS transport type.
	 * 
	 * @param transportType
	 */
	public void setTransport(String transportType) {
		this.props.transport = transportType;		
	}
	
	/**
	 * Set the anonymous token credential of the softphone.
	 * 
	 * @param tokenID
	 */
	public void setAnonymousTokenCred(String tokenID) {
		this.props.anonymousTokenCred = tokenID;		
	}
	
	/**
	 * Set and update a key-value pair list.
	 * 
	 * @param key
	 * @param value
	 */
	public void setKvValue(int key, String value) {
		// Single write path into the native list; kvList starts null and is set only by
		// applyKvList.
		this.kvList.SetValue(key, value);
	}
			
	/**
	 * Get the softphone's registration Id.
	 * 
	 * @return
	 */
	public String getRegId() {
		return this.props.regId;
	}
	
	/**
	 * Set AES encryption on.
	 * 
	 * @param aesenc
	 */
	public void setAesEncryption(String aesenc) {
		props.aesEncryption = aesenc;
	}
	
	/**
	 * Apply ICE settings from the given server settings.
	 * 
	 * @param iceSettings
	 */
	public void applyIceSettings(HashMap iceSettings) {
		// A null or empty map changes nothing, but the current ICE values are still logged below.
		if(iceSettings != null) {
            if(!iceSettings.isEmpty()) {
            	// Both flags start as false, so a missing entry counts as disabled.
            	String mpasEnabled = "false";
            	String meetingEnabled = "false";
                if (iceSettings.get("av.MediaTURNNATTraversalEnabled") != null) {
                    // Values are cast to String, so a non-String entry under any key read here
                    // throws ClassCastException.
                    meetingEnabled = (String) iceSettings
                            .get("av.MediaTURNNATTraversalEnabled");
                }
                if (iceSettings.get("av.enableNATTraversal") != null) {
                	mpasEnabled = (String) iceSettings
                            .get("av.enableNATTraversal");
                }
                // The meeting keys take priority: when this flag is the exact text true, the
                // second branch is skipped even if that flag is also true. The comparison is
                // case-sensitive, so True does not match.
                if ("true".equals(meetingEnabled)) {
                    // ICE is turned on as soon as this branch is chosen, even if none of the
                    // servers below passes its checks.
                    props.iceEnable = "true";
                    String udpServer = "";
                    String udpPort = "";
                    if (iceSettings.get("av.MediaTURNServerUdpHost") != null) {
                        udpServer = (String) iceSettings
                                .get("av.MediaTURNServerUdpHost");
                        // The port has no null check of its own; a missing port leaves null, which
                        // TextUtils.isEmpty treats as empty, so the server is skipped.
                        udpPort = (String) iceSettings
                        .get("av.MediaTURNServerUdpPort");
                        // When a check fails the field keeps its earlier value instead of being
                        // cleared, so a server set by an earlier call or left at the empty default
                        // stays.
                        if(!TextUtils.isEmpty(udpServer) && 
                        		!udpServer.equals("0.0.0.0") && 
                        		!TextUtils.isEmpty(udpPort)) {
                        	// Host and port are joined with a colon, for example host h and port
                        	// 3478 give h:3478.
                        	props.iceUdpServer = udpServer + ":" + udpPort;
                        }
                    }
                    String tcpServer = "";
                    String tcpPort = "";
                    if (iceSettings.get("av.MediaTURNServerTcpHost") != null) {
                        tcpServer = (String) iceSettings
                                .get("av.MediaTURNServerTcpHost");
                        tcpPort = (String) iceSettings
                        .get("av.MediaTURNServerTcpPort");
                        if(!TextUtils.isEmpty(tcpServer) && 
                        		!tcpServer.equals("0.0.0.0") && 
                        		!TextUtils.isEmpty(tcpPort)) {
                        	props.iceTcpServer = tcpServer + ":" + tcpPort;
                        }
                    }
                    String tlsServer = "";
                    String tlsPort = "";
                    if (iceSettings.get("av.MediaTURNServerTlsHost") != null) {
                        tlsServer = (String) iceSettings
                                .get("av.MediaTURNServerTlsHost");
                        tlsPort = (String) iceSettings
                        .get("av.MediaTURNServerTlsPort");
                        if(!TextUtils.isEmpty(tlsServer) && 
                        		!tlsServer.equals("0.0.0.0") && 
                        		!TextUtils.isEmpty(tlsPort)) {
                        	props.iceTlsServer = tlsServer + ":" + tlsPort;
                        }
                    }
                    if (iceSettings.get("av.MediaTURNTokenAuthEnabled") != null) {
                        String tokenEnabled = (String) iceSettings
                                .get("av.MediaTURNTokenAuthEnabled");
                        // Any letter case of true turns token auth on, and the stored flag keeps
                        // the original casing, for example TRUE.
                        if(!TextUtils.isEmpty(tokenEnabled) && 
                        		tokenEnabled.equalsIgnoreCase("true")) {
	                        props.iceAuthTokenEnable = tokenEnabled;
	                        // The token is read from a fixed key shared by both branches; if that
	                        // key is absent, iceInitAuthToken becomes null.
	                        String initAuthToken = (String) iceSettings.get("TURN_AUTH_TOKEN");
	                        props.iceInitAuthToken = initAuthToken;
                        }
                    }
                    // Empty values are ignored, so the earlier or default value stays for each of
                    // these three settings.
                    if (iceSettings.get("av.MediaTURNIceRto") != null) {
                        String value = (String) iceSettings
                                .get("av.MediaTURNIceRto");
                        if(!TextUtils.isEmpty(value)) {
                        	props.iceRto = value;
                        }
                    }
                    if (iceSettings.get("av.MediaTURNIceRm") != null) {
                        String value = (String) iceSettings
                                .get("av.MediaTURNIceRm");
                        if(!TextUtils.isEmpty(value)) {
                        	props.iceRm = value;
                        }
                    }
                    if (iceSettings.get("av.MediaTURNIceRc") != null) {
	                    String value = (String) iceSettings
	                            .get("av.MediaTURNIceRc");
	                    if(!TextUtils.isEmpty(value)) {
	                    	props.iceRc = value;
	                    }
                    }
                } else if("true".equals(mpasEnabled)) {
                	// Same steps as the first branch, but the server, token-auth and timing values
                	// come from the general TURN keys; ICE is again turned on before any server is
                	// checked.
                	props.iceEnable = "true";
                    String udpServer = "";
                    String udpPort = "";
                    if (iceSettings.get("av.TurnServerUdpHost") != null) {
                        udpServer = (String) iceSettings
                                .get("av.TurnServerUdpHost");
                        udpPort = (String) iceSettings
                        .get("av.TurnServerUdpPort");
                        if(!TextUtils.isEmpty(udpServer) && 
                        		!udpServer.equals("0.0.0.0") && 
                        		!TextUtils.isEmpty(udpPort)) {
                        	props.iceUdpServer = udpServer + ":" + udpPort;
                        }

                    }
                    String tcpServer = "";
                    String tcpPort = "";
                    if (iceSettings.get("av.TurnServerTcpHost") != null) {
                        tcpServer = (String) iceSettings
                                .get("av.TurnServerTcpHost");
                        tcpPort = (String) iceSettings
                        .get("av.TurnServerTcpPort");
                        if(!TextUtils.isEmpty(tcpServer) && 
                        		!tcpServer.equals("0.0.0.0") && 
                        		!TextUtils.isEmpty(tcpPort)) {
                        	props.iceTcpServer = tcpServer + ":" + tcpPort;
                        }
                    }
                    String tlsServer = "";
                    String tlsPort = "";
                    if (iceSettings.get("av.TurnServerTlsHost") != null) {
                        tlsServer = (String) iceSettings
                                .get("av.TurnServerTlsHost");
                        tlsPort = (String) iceSettings
                        .get("av.TurnServerTlsPort");
                        if(!TextUtils.isEmpty(tlsServer) && 
                        		!tlsServer.equals("0.0.0.0") && 
                        		!TextUtils.isEmpty(tlsPort)) {
                        	props.iceTlsServer = tlsServer + ":" + tlsPort;
                        }
                    }
                    if (iceSettings.get("av.enableTURNTokenAuth") != null) {
                        String tokenEnabled = (String) iceSettings
                                .get("av.enableTURNTokenAuth");
                        if(!TextUtils.isEmpty(tokenEnabled) && 
                        		tokenEnabled.equalsIgnoreCase("true")) {
	                        // As in the first branch, any letter case of true turns token auth on
	                        // and the token comes from the shared key.
	                        props.iceAuthTokenEnable = tokenEnabled;
	                        String initAuthToken = (String) iceSettings.get("TURN_AUTH_TOKEN");
	                        props.iceInitAuthToken = initAuthToken;
                        }
                    }
                    // Empty values are ignored here too, so earlier values survive.
                    if (iceSettings.get("av.IceRto") != null) {
                        String value = (String) iceSettings
                                .get("av.IceRto");
                        if(!TextUtils.isEmpty(value)) {
                        	props.iceRto = value;
                        }

                    }
                    if (iceSettings.get("av.IceRm") != null) {
                        String value = (String) iceSettings
                                .get("av.IceRm");
                        if(!TextUtils.isEmpty(value)) {
                        	props.iceRm = value;
                        }

                    }
                    if (iceSettings.get("av.IceRc") != null) {
	                    String value = (String) iceSettings
	                            .get("av.IceRc");
	                    if(!TextUtils.isEmpty(value)) {
	                    	props.iceRc = value;
	                    }
                    }                	
                }
            }
		}
		// the auth token itself is not written to the log
		AppLogger.fine("ICE Settings complete: \n" +
			"stpCommPropConstants.ICE_ENABLED=" + props.iceEnable + "\n" +
			"stpCommPropConstants.ICE_UDPServer=" + props.iceUdpServer + "\n" +
			"stpCommPropConstants.ICE_TCPServer=" + props.iceTcpServer + "\n" +
			"stpCommPropConstants.ICE_TLSServer=" + props.iceTlsServer + "\n" +
			"stpCommPropConstants.ICE_AUTHTOKEN_Enable=" + props.iceAuthTokenEnable + "\n" +
			"stpCommPropConstants.ICE_INIT_AUTHTOKEN=" + (TextUtils.isEmpty(props.iceInitAuthToken) ? props.iceInitAuthToken : "***") + "\n" +
			"stpCommPropConstants.ICE_RTO=" + props.iceRto + "\n" +
			"stpCommPropConstants.ICE_RM=" + props.iceRm + "\n" +	
			"stpCommPropConstants.ICE_RC=" + props.iceRc);	
	}
}
