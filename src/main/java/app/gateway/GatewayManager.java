/*
 * Manages one enterprise gateway connection for the secure browser and workplace app types, and
 * hands disconnects, network changes, connection-info updates and usage checks to
 * DocsGatewayManager for the DOCS type. reconnect picks a gateway GUID from the regional or
 * default config, marks the state CONNECTING and asks the MaaS service for status. The reply
 * arrives in updateGatewayConnectionInfo, which either configures and starts the local proxy
 * through configureGatewaySdk or disconnects. connectionState and connectionInfo are shared by
 * every method and decide whether policy, browser-config and network updates reconfigure,
 * disconnect or are ignored. Three inner listeners turn proxy failures into reconnects or prompts
 * sent to the MaaS service.
 */
package app.gateway;

import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;

import com.zalrenex.maas360.android.dlpsdk.MaaS360SecureApplication;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360BrowserAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceNetworkState;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DocsAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360GatewayConnectionInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360GatewayGuid;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Policy;
import com.zalrenex.maas360sdk.exception.MaaS360SDKNotActivatedException;

import app.chooser.ProxyUtils;
import app.logging.AppLogger;
import app.maas.binding.GatewayDisconnectCommand;
import app.maas.binding.GatewayStatusCommand;
import app.maas.binding.PromptUserCommand;
import app.maas.binding.WebsiteAuthPrompt;
import app.tunnel.state.ConnectionState;
import gateway.config.GatewayProxyApi.AuthFailureListener;
import gateway.config.GatewayProxyApi.GatewayConfig;
import gateway.config.GatewayProxyApi.GatewayConfig.AccessMethod;
import gateway.config.GatewayProxyApi.RequestorApp;
import gateway.config.GatewayProxyApi.SslFailureListener;
import gateway.config.GatewayProxyApi.WebsiteAuthFailureListener;
import sdk.core.SdkManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Relies on the inherited cachedType, getHelper(), proxyPort, timer and compilePatterns.
 * cachedType is resolved once in the constructor, so the app type cannot change for the life of
 * the singleton.
 */
public class GatewayManager extends AppTypeResolver {

    public static final String TAG2 = "e";
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * half-built manager.
     */
    public static volatile GatewayManager instance;
    /**
     * Null while disconnected. reconnect sets it to an info object holding only the GUID, and
     * updateGatewayConnectionInfo replaces it with the full reply. Several methods read its GUID
     * without a null check while the state is CONNECTING or CONNECTED.
     */
    public MaaS360GatewayConnectionInfo connectionInfo;
    /**
     * Set by AuthTokenListener when a resource auth fails. The next non-connected reply consumes
     * it and starts a new connect.
     */
    public boolean reconnectPending;
    public boolean tokenExpired;
    /**
     * Drives most decisions here: CONNECTING blocks duplicate reconnects, and only CONNECTING or
     * CONNECTED lets replies and config updates take effect.
     */
    public ConnectionState connectionState = ConnectionState.STATE_DISCONNECTED;
    public AuthTokenListener authListener = new AuthTokenListener();
    public UntrustedSiteListener untrustedSiteListener = new UntrustedSiteListener();
    public CredentialPromptListener credentialListener = new CredentialPromptListener();
    /**
     * Sites already prompted for SSL trust. Nothing in this class removes entries, so a repeated
     * failure for the same site is not prompted again.
     */
    public List promptedSites = new ArrayList();

    public GatewayManager() {
        // Resolved before anything else so that every later branch on cachedType sees the final
        // value.
        cachedType = resolveAppType();
        AppLogger.logInfo(TAG2, "Current app: ", cachedType.name());
    }

    public static GatewayManager getInstance() {
        // The unsynchronized check keeps later calls lock-free. The second check inside the lock
        // stops two racing threads from each creating a manager.
        if (instance == null) {
            synchronized (GatewayManager.class) {
                if (instance == null) {
                    instance = new GatewayManager();
                }
            }
        }
        return instance;
    }

    public void disconnectGateway() {
        // DOCS connections are held by DocsGatewayManager, so connectionInfo here is never
        // consulted for that type.
        if (cachedType == AppType.DOCS) {
            DocsGatewayManager.getInstance().disconnectAll();
            return;
        } else if (connectionInfo == null) {
            return;
        }
        AppLogger.logInfo(TAG2, "Disconnecting gateway: ", connectionInfo.getGatewayConnectionGuid());
        // Cleared before the callback and stopProxy so that isUsingGateway reports false at once,
        // even if the SDK is not activated.
        connectionInfo = null;
        connectionState = ConnectionState.STATE_DISCONNECTED;
        try {
            SdkManager.getInstance(false).getAuthCallback().setEnterpriseGatewayState(ConnectionState.STATE_DISCONNECTED);
        } catch (MaaS360SDKNotActivatedException e) {
            AppLogger.logError(TAG2, "MaaS360SDKNotActivatedException - disconnect");
        }
        // Runs even when the callback step throws the not-activated exception, because that
        // exception is caught above.
        getHelper().stopProxy();
    }

    /**
     * Same teardown as disconnectGateway, but the callback receives the given state, such as
     * FAILED_AUTH, while the local state still becomes DISCONNECTED. updateGatewayConnectionInfo
     * uses it to pass failure reasons outward.
     */
    public void disconnectWithState(ConnectionState state) {
        if (cachedType == AppType.DOCS) {
            DocsGatewayManager.getInstance().disconnectAll();
            return;
        } else if (connectionInfo == null) {
            return;
        }
        AppLogger.logInfo(TAG2, "Disconnecting gateway: ", connectionInfo.getGatewayConnectionGuid());
        connectionInfo = null;
        connectionState = ConnectionState.STATE_DISCONNECTED;
        try {
            SdkManager.getInstance(false).getAuthCallback().setEnterpriseGatewayState(state);
        } catch (MaaS360SDKNotActivatedException e) {
            AppLogger.logError(TAG2, "MaaS360SDKNotActivatedException - disconnect");
        }
        getHelper().stopProxy();
    }

    public final void disconnectInMaaSApp() {
        try {
            SdkManager sdkManager = SdkManager.getInstance(false);
            // Builds the command from the GUID that would be chosen now, so it can differ from
            // connectionInfo if the country or config has changed since connecting.
            MaaS360GatewayGuid gatewayGuid = new MaaS360GatewayGuid(getGatewayGuid(), true);
            GatewayDisconnectCommand disconnectCommand = new GatewayDisconnectCommand(gatewayGuid);
            sdkManager.connectToMaasService(disconnectCommand);
        } catch (MaaS360SDKNotActivatedException e) {
            AppLogger.logError(TAG2, "MaaS360SDKNotActivatedException - disconnectInMaaSApp");
        }
    }

    /**
     * Returns null for DOCS and for any other type that is not browser or workplace.
     */
    public final String getGatewayGuid() {
        if (cachedType == AppType.SECURE_BROWSER) {
            return getBrowserGatewayGuid();
        } else if (cachedType == AppType.WORKPLACE_APP) {
            return getWorkplaceGatewayGuid();
        } else {
            return null;
        }
    }

    public final String getWorkplaceGatewayGuid() {
        try {
            // Country and regional map come from the current SDK state, so the same call can
            // return a different GUID after a network or policy update.
            SdkManager sdkManager = SdkManager.getInstance(true);
            MaaS360Policy policy = sdkManager.getPolicy();
            String country = sdkManager.getNetworkState() != null ? sdkManager.getNetworkState().getCurrentCountryCode() : null;
            // The country is matched case-insensitively against the keys of policy.getRegionalMaaS360EnterpriseGateways(), and the
            // first match wins. For example, key "AB" matches "ab". A missing or empty country, or
            // an empty map, falls back to policy.getDefaultMaaS360EnterpriseGateway().
            if (!TextUtils.isEmpty(country) && policy.getRegionalMaaS360EnterpriseGateways().size() > 0) {
                for (Map.Entry entry : (Set<Map.Entry>) policy.getRegionalMaaS360EnterpriseGateways().entrySet()) {
                    if (country.equalsIgnoreCase((String) entry.getKey())) {
                        AppLogger.logInfo(TAG2, "Using regional gateway for country: ", (String) entry.getKey());
                        return (String) entry.getValue();
                    }
                }
            }
            AppLogger.logInfo(TAG2, "Using default gateway");
            return policy.getDefaultMaaS360EnterpriseGateway();
        } catch (MaaS360SDKNotActivatedException e) {
            // Returning null here makes the equals checks in the update handlers throw, so callers
            // depend on the SDK being activated.
            AppLogger.logError(TAG2, "MaaS360SDKNotActivatedException - getGatewayGuidForAppSDK");
            return null;
        }
    }

    /**
     * Mirrors getWorkplaceGatewayGuid but reads the browser app config, which is the source for
     * the SECURE_BROWSER type.
     */
    public final String getBrowserGatewayGuid() {
        try {
            SdkManager sdkManager = SdkManager.getInstance(true);
            MaaS360BrowserAppConfig browserConfig = sdkManager.getBrowserConfig();
            String country = sdkManager.getNetworkState() != null ? sdkManager.getNetworkState().getCurrentCountryCode() : null;
            // Same lookup as the workplace variant, using browserConfig.getRegionalMaaS360EnterpriseGateways() and falling back to
            // browserConfig.getDefaultMaaS360EnterpriseGateway().
            if (!TextUtils.isEmpty(country) && browserConfig.getRegionalMaaS360EnterpriseGateways().size() > 0) {
                for (Map.Entry entry : (Set<Map.Entry>) browserConfig.getRegionalMaaS360EnterpriseGateways().entrySet()) {
                    if (country.equalsIgnoreCase((String) entry.getKey())) {
                        AppLogger.logInfo(TAG2, "Using regional gateway for country: ", (String) entry.getKey());
                        return (String) entry.getValue();
                    }
                }
            }
            AppLogger.logInfo(TAG2, "Using default gateway");
            return browserConfig.getDefaultMaaS360EnterpriseGateway();
        } catch (MaaS360SDKNotActivatedException e) {
            AppLogger.logError(TAG2, "MaaS360SDKNotActivatedException - getGatewayGuidForBrowser");
            return null;
        }
    }

    /**
     * True only when the config for the current app type enables the gateway. For DOCS any one of
     * the four service flags is enough. A missing config or an inactive SDK gives false.
     */
    public boolean isEnabled() {
        try {
            SdkManager sdkManager = SdkManager.getInstance(true);
            if (cachedType == AppType.SECURE_BROWSER) {
                MaaS360BrowserAppConfig browserAppConfig = sdkManager.getBrowserConfig();
                if (browserAppConfig != null && browserAppConfig.getMaaS360GatewayForIntranetAccessEnabled()) {
                    return true;
                }
            } else {
                MaaS360DocsAppConfig docsAppConfig;
                if (cachedType == AppType.DOCS) {
                    docsAppConfig = sdkManager.getDocsConfig();
                    if (docsAppConfig != null && (docsAppConfig.isMaaS360GatewayForCMISEnabled()
                            || docsAppConfig.isMaaS360GatewayForIBMConnEnabled()
                            || docsAppConfig.isMaaS360GatewayForISPEnabled()
                            || docsAppConfig.isMaaS360GatewayForWFSEnabled())) {
                        return true;
                    }
                } else if (cachedType == AppType.WORKPLACE_APP) {
                    MaaS360Policy policy = sdkManager.getPolicy();
                    if (policy != null && policy.isMaaS360GatewayForAppSdkEnabled()) {
                        return true;
                    }
                }
            }
        } catch (MaaS360SDKNotActivatedException e) {
            AppLogger.logError(TAG2, "MaaS360SDKNotActivatedException - isEnabled");
        }
        return false;
    }

    public void reconnect() {
        // DOCS connections are started through DocsGatewayManager, so this entry point is refused
        // for that type.
        if (cachedType == AppType.DOCS) {
            throw new RuntimeException("Method not valid");
        }

        try {
            SdkManager sdkManager = SdkManager.getInstance(false);
            // A request is already in flight. Sending another would cause a second reply that
            // updateGatewayConnectionInfo would also accept.
            if (connectionState == ConnectionState.STATE_CONNECTING) {
                return;
            }
            if (connectionState == ConnectionState.STATE_CONNECTED) {
                // Already connected, so only the current state is re-reported to the callback and
                // no new request is sent.
                sdkManager.getAuthCallback().setEnterpriseGatewayState(connectionState);
            } else {
                // The placeholder info holds just the GUID. The update handlers and isUsingGateway
                // can then compare GUIDs while the request is pending.
                MaaS360GatewayConnectionInfo info = new MaaS360GatewayConnectionInfo();
                String guid = getGatewayGuid();
                info.setGatewayConnectionGuid(guid);
                connectionInfo = info;
                // Set before the command is sent so that the reply, which may come back at any
                // time, passes the CONNECTING check in updateGatewayConnectionInfo.
                connectionState = ConnectionState.STATE_CONNECTING;
                sdkManager.getAuthCallback().setEnterpriseGatewayState(connectionState);
                AppLogger.logInfo(TAG2, "Reconnecting to gateway: ", guid);
                sdkManager.connectToMaasService(new GatewayStatusCommand(guid));
            }
        } catch (MaaS360SDKNotActivatedException e) {
            AppLogger.logError(TAG2, "MaaS360SDKNotActivatedException - reconnect");
        }
    }

    /**
     * Needs a full connectionInfo from a CONNECTED reply. A null connectionInfo, an invalid URL or
     * a bad Base64 key throws, is caught below and gives false. Helper calls made before the
     * failure stay applied.
     */
    public final boolean configureGatewaySdk() {
        try {
            AppLogger.logInfo(TAG2, "Setting up gateway SDK");

            SdkManager sdkManager = SdkManager.getInstance(false);
            if (cachedType == AppType.SECURE_BROWSER) {
                getHelper().setRequestorApp(RequestorApp.BROWSER);
            } else {
                getHelper().setRequestorApp(RequestorApp.APPSDK);
            }

            GatewayConfig gatewayConfig = new GatewayConfig();
            // Any mode other than DIRECT, including a null mode, selects RELAY.
            if (MaaS360GatewayConnectionInfo.GatewayConnectionMode.DIRECT == connectionInfo.getGatewayConnectionMode()) {
                gatewayConfig.accessMethod = AccessMethod.GATEWAY;
            } else {
                gatewayConfig.accessMethod = AccessMethod.RELAY;
            }
            gatewayConfig.guid = connectionInfo.getGatewayConnectionGuid();
            gatewayConfig.uri = new URI(connectionInfo.getGatewayConnectionUrl());
            // The session key and init vector arrive Base64-encoded and are decoded to raw bytes
            // for the proxy.
            gatewayConfig.encKey = Base64.decode(connectionInfo.getSessionKey(), Base64.DEFAULT);
            gatewayConfig.initVector = Base64.decode(connectionInfo.getInitVector(), Base64.DEFAULT);
            gatewayConfig.deviceId = sdkManager.getMaasContext().getCsn();
            gatewayConfig.rlAuthToken = connectionInfo.getRelayAuthToken();
            // A missing relay token becomes an empty string, so the config never carries null for
            // it.
            if (gatewayConfig.rlAuthToken == null) {
                gatewayConfig.rlAuthToken = "";
            }
            gatewayConfig.gwAuthToken = connectionInfo.getGatewayAuthToken();
            // Host allow and block lists come from the same config object that isEnabled checked
            // for this app type, compiled by the inherited compilePatterns.
            if (cachedType == AppType.SECURE_BROWSER) {
                gatewayConfig.identifier = "BROWSER_IDENTIFIER";
                MaaS360BrowserAppConfig browserAppConfig = sdkManager.getBrowserConfig();
                gatewayConfig.allowedHostPatterns = compilePatterns(browserAppConfig.getProxyAllowedList());
                gatewayConfig.blockedHostPatterns = compilePatterns(browserAppConfig.getProxyBlockedList());
            } else {
                gatewayConfig.identifier = "APP_SDK_IDENTIFIER";
                MaaS360Policy policy = sdkManager.getPolicy();
                gatewayConfig.allowedHostPatterns = compilePatterns(policy.getProxyAllowedList());
                gatewayConfig.blockedHostPatterns = compilePatterns(policy.getProxyBlockedList());
            }
            gatewayConfig.sslTrustedSites = connectionInfo.getSSLTrustedSites();
            gatewayConfig.isGatewayAuthCert = connectionInfo.isGatewayAuthCert();
            gatewayConfig.isDeviceCertUsedForAuth = connectionInfo.isDeviceCertUsedForAuth();

            List configs = new ArrayList();
            configs.add(gatewayConfig);
            // The config is passed inside a one-element list, so only this gateway is registered
            // in this call.
            getHelper().addGatewayConfigs(configs);
            getHelper().setGatewayPinningEnabled(connectionInfo.isGatewayPinningEnabled());
            getHelper().setGatewayPinningCerts(connectionInfo.getGatewayPinningCerts());
            getHelper().setProxyPinningCerts(connectionInfo.getProxyPinningCerts());
            getHelper().setClientCertificate(connectionInfo.getClientCertificate());
            getHelper().setClientCertificatePwd(connectionInfo.getClientCertificatePwd());
            // Listeners are registered before startProxy, so failures on the first proxied
            // requests already reach them.
            getHelper().setAuthFailureListener(authListener);
            getHelper().setSslFailureListener(untrustedSiteListener);
            getHelper().setWebsiteAuthFailureListener(credentialListener);
            // -1 is passed when MaaS360SecureApplication.sharedInstance is null.
            int requestedPort = -1;
            if (MaaS360SecureApplication.sharedInstance != null) {
                requestedPort = MaaS360SecureApplication.sharedInstance.getPreferredProxyPort();
            }
            // The port the helper actually bound is stored, not the requested one.
            // setProxyOnWebView later points WebViews at it.
            proxyPort = getHelper().startProxy(requestedPort);
            // Inside the corporate network the proxy runs but stops routing to the gateway.
            // onDeviceNetworkStateUpdated switches this when the network changes.
            if (sdkManager.getNetworkState() != null && sdkManager.getNetworkState().isInCorpNetwork()) {
                getHelper().disableProxyRequestsToGateway();
            }
            return true;
        } catch (Exception e) {
            AppLogger.logError(TAG2, e);
            return false;
        }
    }

    /**
     * Called from UntrustedSiteListener, where the SSL error flags are passed as the request code.
     */
    public final void promptUntrustedSite(String domainName, int requestCode) {
        try {
            SdkManager sdkManager = SdkManager.getInstance(false);
            AppLogger.logInfo(TAG2, "prompting user for untrusted site with domain name ", domainName);
            PromptUserCommand promptCommand = new PromptUserCommand(domainName, requestCode);
            sdkManager.connectToMaasService(promptCommand);
        } catch (MaaS360SDKNotActivatedException e) {
            AppLogger.logError(TAG2, "MaaS360SDKNotActivatedException - promptInMaaSApp");
        }
    }

    public void setProxyOnWebView(WebView webView) {
        // Refused for DOCS, which does not use this proxy.
        if (cachedType == AppType.DOCS) {
            throw new RuntimeException("Method not valid");
        }

        try {
            // Only a CONNECTED state applies a proxy. While connecting or disconnected the WebView
            // is left unchanged, so callers must call again after connecting.
            if (connectionState == ConnectionState.STATE_CONNECTED) {
                AppLogger.logInfo(TAG2, "Setting proxy on webview: " + webView.toString() +
                        " for gateway: " + connectionInfo.getGatewayConnectionGuid());
                ProxyUtils.setProxy(SdkManager.getInstance(false).getApplicationContext(),
                        webView, "localhost", proxyPort);
            }
        } catch (MaaS360SDKNotActivatedException e) {
            AppLogger.logError(TAG2, "MaaS360SDKNotActivatedException - proxy");
        }
    }

    public void onPolicyUpdated(MaaS360Policy newPolicy, MaaS360Policy oldPolicy) {
        AppLogger.logInfo(TAG2, "Received policy update");

        // Only the workplace type reads the gateway from MaaS360Policy. Other types ignore the
        // update, as does a null new policy.
        if (cachedType != AppType.WORKPLACE_APP || newPolicy == null) {
            AppLogger.logInfo(TAG2, "Policy null or not relevant");
            return;
        }

        if (connectionState == ConnectionState.STATE_CONNECTING ||
                connectionState == ConnectionState.STATE_CONNECTED) {
            AppLogger.logInfo(TAG2, "Policy update relevant for MaaS360 Gateway");
            String gatewayGuid = getWorkplaceGatewayGuid();
            // A disable flag or a different regional or default GUID tears the connection down
            // instead of reconfiguring. For example, a country entry now mapped to another gateway
            // disconnects.
            if (!newPolicy.isMaaS360GatewayForAppSdkEnabled() ||
                    !gatewayGuid.equals(connectionInfo.getGatewayConnectionGuid())) {
                AppLogger.logInfo(TAG2, "Gateway disabled/changed after policy update");
                disconnectGateway();
            } else if (oldPolicy == null) {
                AppLogger.logInfo(TAG2, "Old policy not present");
                configureGatewaySdk();
            } else {
                List allowedList = newPolicy.getProxyAllowedList();
                List oldAllowedList = oldPolicy.getProxyAllowedList();

                List blockedList = newPolicy.getProxyBlockedList();
                List oldBlockedList = oldPolicy.getProxyBlockedList();

                // The else-if gives at most one configureGatewaySdk call, even when both lists
                // changed, since that call reloads both lists.
                if (!oldAllowedList.equals(allowedList)) {
                    AppLogger.logInfo(TAG2, "Proxy allowed list changed after policy update");
                    configureGatewaySdk();
                } else if (!oldBlockedList.equals(blockedList)) {
                    AppLogger.logInfo(TAG2, "Proxy blocked list changed after policy update");
                    configureGatewaySdk();
                }
            }
        } else {
            AppLogger.logInfo(TAG2, "Policy not relevant");
        }
    }

    /**
     * Browser counterpart of onPolicyUpdated. It uses the intranet-access flag and the browser
     * GUID, with the same disconnect, rebuild or list-diff choices.
     */
    public void onBrowserAppConfigUpdated(MaaS360BrowserAppConfig newBrowserAppConfig,
                                          MaaS360BrowserAppConfig oldBrowserAppConfig) {
        AppLogger.logInfo(TAG2, "Received browser app config update");

        if (cachedType != AppType.SECURE_BROWSER || newBrowserAppConfig == null) {
            AppLogger.logInfo(TAG2, "Browser app config null or not relevant");
            return;
        }

        if (connectionState == ConnectionState.STATE_CONNECTING ||
                connectionState == ConnectionState.STATE_CONNECTED) {
            AppLogger.logInfo(TAG2, "Browser app config update relevant for MaaS360 Gateway");
            String gatewayGuid = getBrowserGatewayGuid();
            if (!newBrowserAppConfig.getMaaS360GatewayForIntranetAccessEnabled() ||
                    !gatewayGuid.equals(connectionInfo.getGatewayConnectionGuid())) {
                AppLogger.logInfo(TAG2, "Gateway disabled/changed after browser app config update");
                disconnectGateway();
            } else if (oldBrowserAppConfig == null) {
                AppLogger.logInfo(TAG2, "Old browser app config not present");
                configureGatewaySdk();
            } else {
                List allowedList = newBrowserAppConfig.getProxyAllowedList();
                List oldAllowedList = oldBrowserAppConfig.getProxyAllowedList();

                List blockedList = newBrowserAppConfig.getProxyBlockedList();
                List oldBlockedList = oldBrowserAppConfig.getProxyBlockedList();

                // As in onPolicyUpdated, both lists are reloaded by one configureGatewaySdk call,
                // so checking the blocked list only when the allowed list is unchanged loses
                // nothing.
                if (!oldAllowedList.equals(allowedList)) {
                    AppLogger.logInfo(TAG2, "Proxy allowed list changed after policy update");
                    configureGatewaySdk();
                } else if (!oldBlockedList.equals(blockedList)) {
                    AppLogger.logInfo(TAG2, "Proxy blocked list changed after policy update");
                    configureGatewaySdk();
                }
            }
        } else {
            AppLogger.logInfo(TAG2, "Browser app config not relevant");
        }
    }

    public void onDeviceNetworkStateUpdated(MaaS360DeviceNetworkState networkState, MaaS360DeviceNetworkState oldNetworkState) {
        AppLogger.logInfo(TAG2, "Received device network state update");

        if (networkState == null) {
            AppLogger.logInfo(TAG2, "Device network state update null");
            return;
        } else if (cachedType == AppType.DOCS) {
            DocsGatewayManager.getInstance().onNetworkStateChanged(networkState, oldNetworkState);
            return;
        }

        if (connectionState == ConnectionState.STATE_CONNECTING ||
                connectionState == ConnectionState.STATE_CONNECTED) {
            AppLogger.logInfo(TAG2, "Device network state update relevant for MaaS360 Gateway");

            // A change in corporate-network status takes priority. If the status and the country
            // change together, only the proxy routing is switched and the GUID is not rechecked in
            // this call.
            if (oldNetworkState == null ||
                    networkState.isInCorpNetwork() != oldNetworkState.isInCorpNetwork()) {
                if (networkState.isInCorpNetwork()) {
                    AppLogger.logInfo(TAG2, "Device in corp network. Disabling requests proxy to gateway");
                    getHelper().disableProxyRequestsToGateway();
                } else {
                    AppLogger.logInfo(TAG2, "Device not in corp network. Enabling requests proxy to gateway");
                    getHelper().enableProxyRequestsToGateway();
                }
            } else if (oldNetworkState == null ||
                    !TextUtils.equals(networkState.getCurrentCountryCode(), oldNetworkState.getCurrentCountryCode())) {
                // Only a change in the chosen GUID, for example a new country that maps to a
                // different regional gateway, forces a disconnect. A country change that keeps the
                // same GUID leaves the connection alone.
                if (!getGatewayGuid().equals(connectionInfo.getGatewayConnectionGuid())) {
                    AppLogger.logInfo(TAG2, "Gateway changed due to change in current country");
                    disconnectGateway();
                }
            }
        } else {
            AppLogger.logInfo(TAG2, "Device network state update not relevant");
        }
    }

    /**
     * The parameter shadows the field, so connectionInfo means the incoming reply and
     * this.connectionInfo means the stored one.
     */
    public void updateGatewayConnectionInfo(MaaS360GatewayConnectionInfo connectionInfo) {
        if (cachedType == AppType.DOCS) {
            DocsGatewayManager.getInstance().onConnectionInfoUpdated(connectionInfo);
            return;
        } else if (connectionInfo == null) {
            return;
        }

        try {
            // The incoming info is stored only after the state check, so it is ignored while
            // disconnected.
            ConnectionState newState = null;
            // Maps the MaaS reply state to the local enum. NOT_CONNECTED and FAILED both map to
            // DISCONNECTED. Any unlisted state leaves newState null, which takes the disconnect
            // path below.
            switch (connectionInfo.getState()) {
                case CONNECTED:
                    newState = ConnectionState.STATE_CONNECTED;
                    break;
                case NOT_CONNECTED:
                case FAILED:
                    newState = ConnectionState.STATE_DISCONNECTED;
                    break;
                case FAILED_AUTH:
                    newState = ConnectionState.STATE_FAILED_AUTH;
                    break;
                case FAILED_TIMED_OUT:
                    newState = ConnectionState.STATE_REQUEST_TIMED_OUT;
                    break;
                case FAILED_NO_CONNECTION:
                    newState = ConnectionState.STATE_FAILED_NO_CONNECTION;
                    break;
                case FAILED_BLOCKED:
                    newState = ConnectionState.STATE_FAILED_BLOCKED;
                    break;
                case CANCELLED:
                    newState = ConnectionState.STATE_CANCELLED;
                    break;
                case FAILED_TIMESTAMP:
                    newState = ConnectionState.STATE_FAILED_TIMESTAMP;
                    break;
                case FAILED_CERT_DOWNLOAD:
                    newState = ConnectionState.STATE_FAILED_CERT_DOWNLOAD;
                    break;
                case FAILED_CERT_AUTH:
                    newState = ConnectionState.STATE_FAILED_CERT_AUTH;
                    break;
                default:
                    break;
            }

            SdkManager sdkManager = SdkManager.getInstance(false);
            // Only a connect that reconnect() started, or a live connection, reacts to the reply.
            // In any other state this update changes nothing.
            if (this.connectionState == ConnectionState.STATE_CONNECTING ||
                    this.connectionState == ConnectionState.STATE_CONNECTED) {
                // Stored before configureGatewaySdk runs, because that method reads the session
                // key, URL and tokens from the field.
                this.connectionInfo = connectionInfo;

                // Cancels the inherited timer once a reply arrives, whatever its outcome.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                if (newState == ConnectionState.STATE_CONNECTED) {
                    // The state becomes CONNECTED before configuring. The callback is told
                    // CONNECTED even if configureGatewaySdk returns false.
                    this.connectionState = newState;
                    configureGatewaySdk();
                    sdkManager.getAuthCallback().setEnterpriseGatewayState(newState);
                } else {
                    // The stored info was just set non-null, so the disconnect always runs its
                    // full teardown here and reports the mapped failure state.
                    disconnectWithState(newState);
                    if (reconnectPending) {
                        reconnectPending = false;
                        // Runs after the disconnect has reset the state to DISCONNECTED, so
                        // reconnect sends a fresh status request instead of returning early.
                        reconnect();
                    }
                }
            }
        } catch (MaaS360SDKNotActivatedException e) {
            AppLogger.logError(TAG2, "MaaS360SDKNotActivatedException - updateMaaS360GatewayConnectionInfo");
        } catch (Exception e) {
            AppLogger.logError(TAG2, e);
        }
    }

    public boolean isUsingGateway(String connectionGuid) {
        if (cachedType == AppType.DOCS) {
            return DocsGatewayManager.getInstance().isConnected(connectionGuid);
        }
        // A pending connect also counts, since reconnect stores the GUID in connectionInfo before
        // the reply arrives.
        return connectionInfo != null && connectionInfo.getGatewayConnectionGuid().equals(connectionGuid);
    }

    /**
     * Forwards credential failures from the proxy to the MaaS service as a WebsiteAuthPrompt
     * carrying the same six values.
     */
    public class CredentialPromptListener implements WebsiteAuthFailureListener {

        @Override
        public void onFailure(String url, int statusCode, String realm, String authType, String testSite, int endpointId) {
            forwardPromptForWebsiteCredentials(GatewayManager.this, url, statusCode, realm, authType, testSite, endpointId);
        }
    }

    public final void promptForWebsiteCredentials(String url, int statusCode, String realm, String authType, String testSite, int endpointId) {
        try {
            SdkManager sdkManager = SdkManager.getInstance(false);
            AppLogger.logInfo(TAG2, "prompting for website credentials ", testSite);
            WebsiteAuthPrompt authPrompt = new WebsiteAuthPrompt(url, statusCode, realm, authType, testSite, endpointId);
            sdkManager.connectToMaasService(authPrompt);
        } catch (MaaS360SDKNotActivatedException e) {
            AppLogger.logError(TAG2, "MaaS360SDKNotActivatedException - promptForWebsiteCred");
        }
    }

    /**
     * A status of 200 asks the MaaS app to drop its connection and marks reconnectPending. The
     * resulting non-connected reply in updateGatewayConnectionInfo then reconnects. Any other
     * status tears down locally and reconnects at once.
     */
    public class AuthTokenListener implements AuthFailureListener {
        @Override
        public void onAuthFailure(String token, int statusCode) {
            if (statusCode == 200) {
                AppLogger.logInfo(TAG2, "Auth for resource failed. Reconnecting to gateway: ", token);
                forwardDisconnectInMaaSApp(GatewayManager.this);
                reconnectPending = true;
            } else {
                AppLogger.logInfo(TAG2, "Auth token expired. Reconnecting to gateway: ", token);
                tokenExpired = true;
                // Disconnecting first resets the state to DISCONNECTED. Otherwise reconnect would
                // see CONNECTED and only re-report the state without requesting new tokens.
                disconnectGateway();
                reconnect();
            }
        }
    }

    public class UntrustedSiteListener implements SslFailureListener {

        @Override
        public void onSslFailure(String site, int sslErrors) {
            // Null or empty sites are ignored, and a site is added before prompting so that
            // failures from concurrent requests to it do not prompt twice.
            if (!TextUtils.isEmpty(site) && !promptedSites.contains(site)) {
                promptedSites.add(site);
                forwardPromptForUntrustedSite(GatewayManager.this, site, sslErrors);
            }
        }
    }

    /**
     * Static forwarders used by the inner listeners to reach the outer instance's methods.
     */
    public static void forwardDisconnectInMaaSApp(GatewayManager instance) {
        instance.disconnectInMaaSApp();
    }

    public static void forwardPromptForUntrustedSite(GatewayManager instance, String domainName, int requestCode) {
        instance.promptUntrustedSite(domainName, requestCode);
    }

    public static void forwardPromptForWebsiteCredentials(GatewayManager instance, String url, int statusCode, String realm, String authType, String testSite, int endpointId) {
        instance.promptForWebsiteCredentials(url, statusCode, realm, authType, testSite, endpointId);
    }
}
