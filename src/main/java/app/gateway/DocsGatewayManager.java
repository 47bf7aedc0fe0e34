/*
 * Keeps the docs app's gateway bookkeeping. docsGateways holds configuration per usage identifier,
 * connections and gatewayStates hold info and state per gateway guid, and getGatewayGuid links the
 * two by picking a regional guid for the device's country or else the default one. Updates enter
 * through onConnectionInfoUpdated, which maps the reported state and, only when the guid was
 * already connecting or connected, either builds proxy configs in setupGateway or drops the
 * matching connections. The inner listeners turn proxy auth failures into a disconnect command and
 * credential failures into a prompt. The proxy is stopped once no connection info remains, and
 * disconnectAll always stops it.
 */
package app.gateway;

import android.text.TextUtils;
import android.util.Base64;

import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceNetworkState;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DocsGateway;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360GatewayConnectionInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360GatewayGuid;
import com.zalrenex.maas360sdk.exception.MaaS360SDKNotActivatedException;

import app.tunnel.state.ConnectionState;
import gateway.config.GatewayProxyApi;
import app.logging.AppLogger;
import app.maas.binding.GatewayDisconnectCommand;
import app.maas.binding.WebsiteAuthPrompt;
import sdk.core.SdkManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * This class manages connections to gateway for docs application
 *
 * Only needs to implement the docs specific functionality. Rest handled by superclass
 *
 */
public class DocsGatewayManager extends AppTypeResolver {

    public static final String LOG_TAG = "d";

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed manager.
     */
    public static volatile DocsGatewayManager instance;

    /** Connection info keyed by gateway guid */
    public Map<String, MaaS360GatewayConnectionInfo> connections = new HashMap<String, MaaS360GatewayConnectionInfo>();

    /** Connection state keyed by gateway guid */
    public Map<String, ConnectionState> gatewayStates = new HashMap<String, ConnectionState>();

    /** Docs gateway configuration keyed by usage identifier */
    public Map<String, MaaS360DocsGateway> docsGateways = new HashMap<String, MaaS360DocsGateway>();

    /** Authentication failure listener implementation */
    public AuthTokenListener authListener = new AuthTokenListener();

    /** Website credential prompt listener implementation */
    public CredentialPromptListener credentialListener = new CredentialPromptListener();

    /**
     * Get the shared instance
     */
    public static DocsGatewayManager getInstance() {
        if (instance == null) {
            synchronized (DocsGatewayManager.class) {
                // The outer check skips the lock once the instance exists, and this second check
                // stops two threads that both saw null from each creating a manager.
                if (instance == null) {
                    instance = new DocsGatewayManager();
                }
            }
        }
        return instance;
    }

    /**
     * Disconnects and asks for a reconnect when gateway authentication fails.
     */
    public class AuthTokenListener implements GatewayProxyApi.AuthFailureListener {
        /**
         * A 200 response means auth for the resource failed; any other code means the auth token expired.
         */
        @Override
        public void onAuthFailure(String usageIdentifier, int responseCode) {
            // The boolean becomes showNotification in the disconnect command, so only the 200 case
            // asks for a notification while reconnecting.
            if (responseCode == 200) {
                AppLogger.logInfo(LOG_TAG, "Auth for resource failed. Reconnecting to gateway: ", usageIdentifier);
                disconnectInMaaSApp(usageIdentifier, true);
            }
            else {
                AppLogger.logInfo(LOG_TAG, "Auth token expired. Reconnecting to gateway: ", usageIdentifier);
                disconnectInMaaSApp(usageIdentifier, false);
            }
        }
    }

    /**
     * Forwards website credential requests to the credential prompt.
     */
    public class CredentialPromptListener implements GatewayProxyApi.WebsiteAuthFailureListener {
        @Override
        public void onFailure(String siteUrl, int authType, String authRealm, String userName,
                String knoxId, int authSequence) {
            // All six arguments are passed through unchanged.
            promptForWebsiteCredentials(siteUrl, authType, authRealm, userName, knoxId, authSequence);
        }
    }

    /**
     * The guid is resolved from the current country at call time, so after a country change it can
     * differ from the guid that was connected. Only the connection info is removed and
     * gatewayStates keeps its entry.
     */
    public final void disconnectGateway(String usageIdentifier) {
        String connectionGuid = getGatewayGuid(usageIdentifier);
        AppLogger.logInfo(LOG_TAG, "Disconnecting gateway: ", connectionGuid, " for usage identifier: ", usageIdentifier);
        connections.remove(connectionGuid);
        if (connections.size() == 0) {
            getHelper().stopProxy();
        }
    }

    /**
     * Clears all connection state, reports the disconnected state and stops the proxy.
     */
    public void disconnectAll() {
        AppLogger.logInfo(LOG_TAG, "Disconnecting all gateways");
        // Both guid-keyed maps are emptied while docsGateways is kept, so usage identifiers still
        // resolve afterwards and getGatewayState reports disconnected for each.
        gatewayStates.clear();
        connections.clear();
        try {
            SdkManager sdkManager = SdkManager.getInstance(false);
            sdkManager.getAuthCallback().setEnterpriseGatewayState(ConnectionState.STATE_DISCONNECTED);
        } catch (MaaS360SDKNotActivatedException e) {
            AppLogger.logError(LOG_TAG, "MaaS360SDKNotActivatedException - disconnect");
        }
        // Runs even when the SDK is not activated, because that catch only logs.
        getHelper().stopProxy();
    }

    /**
     * Check if connection info is held for a gateway.
     *
     * @param urlId gateway guid
     */
    public boolean isConnected(String urlId) {
        // Keys are gateway guids, so callers pass a resolved guid. Info stored by an update that
        // onConnectionInfoUpdated otherwise ignored still counts here, since that method stores
        // info before checking state.
        if(connections.keySet().contains(urlId)) {
            return true;
        }
        return false;
    }

    /**
     * Marks the gateway of a usage identifier as disconnected
     */
    public void markDisconnected(String usageIdentifier) {
        String connectionGuid = getGatewayGuid(usageIdentifier);
        AppLogger.logInfo(LOG_TAG, "Disconnecting gateway: ", connectionGuid, " for usage identifier: ", usageIdentifier);
        // Storing STATE_DISCONNECTED makes onConnectionInfoUpdated ignore later updates for this
        // guid, apart from storing their info, because it acts only on a prior connecting or
        // connected state.
        gatewayStates.put(connectionGuid, ConnectionState.STATE_DISCONNECTED);
        connections.remove(connectionGuid);

        try {
            SdkManager sdkManager = SdkManager.getInstance(false);
            // The disconnected state is reported even if other guids still hold connection info.
            sdkManager.getAuthCallback().setEnterpriseGatewayState(ConnectionState.STATE_DISCONNECTED);
        } catch (MaaS360SDKNotActivatedException e) {
            AppLogger.logError(LOG_TAG, "MaaS360SDKNotActivatedException - disconnect");
        }

        // Outside the try, so the proxy check runs even when reporting failed.
        if (connections.size() == 0) {
            getHelper().stopProxy();
        }
    }

    public void onConnectionInfoUpdated(MaaS360GatewayConnectionInfo gatewayConnectionInfo) {
        // A null update changes nothing.
        if (gatewayConnectionInfo == null) {
            return;
        }
        try {
            ConnectionState state = null;
            String guid = gatewayConnectionInfo.getGatewayConnectionGuid();
            // Stored before the state check, so even an update that is otherwise ignored replaces
            // the info for its guid.
            connections.put(guid, gatewayConnectionInfo);
            // NOT_CONNECTED and FAILED both map to disconnected. A value with no case leaves state
            // null, which is then stored and reported, and a null getState() throws a
            // NullPointerException that the last catch logs.
            switch (gatewayConnectionInfo.getState()) {
                case CONNECTED:
                    state = ConnectionState.STATE_CONNECTED;
                    break;
                case NOT_CONNECTED:
                case FAILED:
                    state = ConnectionState.STATE_DISCONNECTED;
                    break;
                case FAILED_AUTH:
                    state = ConnectionState.STATE_FAILED_AUTH;
                    break;
                case FAILED_TIMED_OUT:
                    state = ConnectionState.STATE_REQUEST_TIMED_OUT;
                    break;
                case FAILED_NO_CONNECTION:
                    state = ConnectionState.STATE_FAILED_NO_CONNECTION;
                    break;
                case FAILED_BLOCKED:
                    state = ConnectionState.STATE_FAILED_BLOCKED;
                    break;
                case CANCELLED:
                    state = ConnectionState.STATE_CANCELLED;
                    break;
                case FAILED_TIMESTAMP:
                    state = ConnectionState.STATE_FAILED_TIMESTAMP;
                    break;
                case FAILED_CERT_DOWNLOAD:
                    state = ConnectionState.STATE_FAILED_CERT_DOWNLOAD;
                    break;
                case FAILED_CERT_AUTH:
                    state = ConnectionState.STATE_FAILED_CERT_AUTH;
                    break;
            }

            ConnectionState oldState = gatewayStates.get(guid);
            SdkManager sdkManager = SdkManager.getInstance(false);
            // Updates count only for a guid already connecting or connected. For example, a first
            // CONNECTED update for a guid with no stored state finds oldState null, so nothing is
            // stored, set up or reported.
            if (oldState == ConnectionState.STATE_CONNECTING || oldState == ConnectionState.STATE_CONNECTED) {
                gatewayStates.put(guid, state);
                // Any pending timer is cancelled as soon as such an update arrives, whatever its
                // state.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                if (state == ConnectionState.STATE_CONNECTED) {
                    setupGateway(gatewayConnectionInfo);
                }
                else {
                    // for failed states, clean up all active references
                    Set<String> usageIdentifiers = docsGateways.keySet();
                    for (String usageIdentifier : usageIdentifiers) {
                        if (guid.equals(getGatewayGuid(usageIdentifier))) {
                            disconnectGateway(usageIdentifier);
                        }
                    }
                }
                // Reported after setup or cleanup has run.
                sdkManager.getAuthCallback().setEnterpriseGatewayState(state);
            }
        } catch (MaaS360SDKNotActivatedException e) {
            AppLogger.logError(LOG_TAG, "MaaS360SDKNotActivatedException - updateMaaS360GatewayConnectionInfo");
        } catch (Exception e) {
            // Connection info, and possibly the new state, were stored before the failure and stay
            // in place.
            AppLogger.logError(LOG_TAG, e);
        }
    }

    /**
     * An unknown usage identifier or a guid with no stored state reads as disconnected.
     */
    public ConnectionState getGatewayState(String usageIdentifier) {
        String guid = getGatewayGuid(usageIdentifier);
        ConnectionState state = gatewayStates.get(guid);
        if (state != null) {
            return state;
        }
        // return default state
        return ConnectionState.STATE_DISCONNECTED;
    }

    /**
     * Returns null when no docs gateway is registered for the identifier. With country code "de"
     * and regional entries {"DE": "g2"}, the case-insensitive match returns "g2"; with no match,
     * no country code or no regional entries, the default guid is returned.
     */
    public String getGatewayGuid(String usageIdentifier) {
        MaaS360DocsGateway docsGateway = docsGateways.get(usageIdentifier);
        if (docsGateway == null) {
            AppLogger.logWarn(LOG_TAG, "Docs gateway not added to SDK for usage identifier: ", usageIdentifier);
            return null;
        }
        try {
            SdkManager sdkManager = SdkManager.getInstance(true);
            String currentCountryCode = null;
            // With no network state the country code stays null and the default gateway is used.
            if (sdkManager.getNetworkState() != null) {
                currentCountryCode = sdkManager.getNetworkState().getCurrentCountryCode();
            }
            if (!TextUtils.isEmpty(currentCountryCode) && docsGateway.getRegionalMaaS360EnterpriseGateways() != null && docsGateway.getRegionalMaaS360EnterpriseGateways().size() > 0) {
                Set<Map.Entry<String, String>> regionalGateways = docsGateway.getRegionalMaaS360EnterpriseGateways().entrySet();
                for (Map.Entry<String, String> regionalGateway : regionalGateways) {
                    if (currentCountryCode.equalsIgnoreCase(regionalGateway.getKey())) {
                        AppLogger.logInfo(LOG_TAG, "Using regional gateway for country: " + regionalGateway.getKey() + " for usage identifier: " + usageIdentifier);
                        return regionalGateway.getValue();
                    }
                }
            }
            AppLogger.logInfo(LOG_TAG, "Using default gateway for usage identifier: ", usageIdentifier);
            return docsGateway.getDefaultMaaS360EnterpriseGateway();
        } catch (MaaS360SDKNotActivatedException e) {
            AppLogger.logError(LOG_TAG, "MaaS360SDKNotActivatedException - getGatewayGuidForDocs");
            return null;
        }
    }

    /**
     * Marks the gateway as disconnected and sends a disconnect command for its guid.
     */
    public final void disconnectInMaaSApp(String urlId, boolean showNotification) {
        // The local state is marked disconnected before the service is asked to disconnect. urlId
        // is resolved through getGatewayGuid like a usage identifier.
        markDisconnected(urlId);
        String guid = getGatewayGuid(urlId);
        try {
            SdkManager sdkManager = SdkManager.getInstance(false);
            MaaS360GatewayGuid gatewayGuid = new MaaS360GatewayGuid(guid, showNotification);
            GatewayDisconnectCommand disconnectCmd = new GatewayDisconnectCommand(gatewayGuid);
            // Sent through the SDK manager; if the SDK is not activated the command is dropped
            // after logging.
            sdkManager.connectToMaasService(disconnectCmd);
        } catch (MaaS360SDKNotActivatedException e) {
            AppLogger.logError(LOG_TAG, "MaaS360SDKNotActivatedException - disconnectInMaaSApp");
        }
    }

    /**
     * newDeviceNetworkState must not be null, since it is read for every gateway that is
     * connecting or connected, while oldDeviceNetworkState may be null.
     */
    public void onNetworkStateChanged(MaaS360DeviceNetworkState newDeviceNetworkState, MaaS360DeviceNetworkState oldDeviceNetworkState) {
        AppLogger.logInfo(LOG_TAG, "Received device network state update");
        Set<Map.Entry<String, MaaS360DocsGateway>> entrySet = docsGateways.entrySet();
        for (Map.Entry<String, MaaS360DocsGateway> entry : entrySet) {
            String usageIdentifier = entry.getKey();
            ConnectionState state = getGatewayState(usageIdentifier);
            // Looked up by the guid resolved now, so after a move to a regional gateway this may
            // be null.
            MaaS360GatewayConnectionInfo gatewayConnectionInfo = connections.get(getGatewayGuid(usageIdentifier));
            if (state == ConnectionState.STATE_CONNECTING || state == ConnectionState.STATE_CONNECTED) {
                // Since && binds tighter than ||, the skip holds when the country code is
                // unchanged or the stored info already belongs to the newly resolved guid. For
                // example, moving from "us" to "de" with a "DE" regional guid g2, while info holds
                // g1, calls markDisconnected.
                if (oldDeviceNetworkState != null &&
                        newDeviceNetworkState.isInCorpNetwork() == oldDeviceNetworkState.isInCorpNetwork()) {
                    // same corp network state: only a country change can move the gateway
                    if (oldDeviceNetworkState != null
                            && TextUtils.equals(newDeviceNetworkState.getCurrentCountryCode(), oldDeviceNetworkState
                                    .getCurrentCountryCode())
                            || gatewayConnectionInfo != null && getGatewayGuid(usageIdentifier).equals(gatewayConnectionInfo.getGatewayConnectionGuid())) {
                        continue;
                    }
                    AppLogger.logInfo(LOG_TAG, "Gateway changed due to change in current country for usage identifier: " + usageIdentifier);
                    markDisconnected(usageIdentifier);
                    continue;
                }
                // With no old state or a changed corp-network flag, proxying to the gateway is
                // switched off inside the corp network and back on outside it, once for each
                // matching gateway.
                if (newDeviceNetworkState.isInCorpNetwork()) {
                    AppLogger.logInfo(LOG_TAG, "Device in corp network. Disabling requests proxy to gateway");
                    getHelper().disableProxyRequestsToGateway();
                    continue;
                }
                AppLogger.logInfo(LOG_TAG, "");
                AppLogger.logInfo(LOG_TAG, "Device not in corp network. Enabling requests proxy to gateway");
                getHelper().enableProxyRequestsToGateway();
            }
        }
    }

    /**
     * Configures and starts the proxy for every docs gateway that resolves to the given gateway guid.
     */
    public boolean setupGateway(MaaS360GatewayConnectionInfo gatewayInfo) {
        // One GatewayConfig is built for each usage identifier resolving to this info's guid. With
        // two identifiers on guid g1, both configs share the connection fields and differ only in
        // identifier, host patterns and file-share flag.
        try {
            AppLogger.logInfo(LOG_TAG, "Setting up gateway SDK");
            SdkManager sdkManager = SdkManager.getInstance(false);

            getHelper().setRequestorApp(GatewayProxyApi.RequestorApp.DOCSAPP);

            List<GatewayProxyApi.GatewayConfig> configs = new ArrayList<GatewayProxyApi.GatewayConfig>();
            String clientCertificate = null;
            String clientCertificatePwd = null;
            List<CharSequence> gatewayPinningCerts = new ArrayList<CharSequence>();
            List<CharSequence> proxyPinningCerts = new ArrayList<CharSequence>();
            boolean isGatewayPinningEnabled = false;
            Set<String> usageIdentifiers = docsGateways.keySet();
            for (String usageIdentifier : usageIdentifiers) {
                String currentConnectionGuid = getGatewayGuid(usageIdentifier);
                if (currentConnectionGuid == null) {
                    continue;
                }
                if (!currentConnectionGuid.equals(gatewayInfo.getGatewayConnectionGuid())) {
                    continue;
                }

                GatewayProxyApi.GatewayConfig config = new GatewayProxyApi.GatewayConfig();
                // Any mode other than DIRECT, null included, uses the relay.
                if (MaaS360GatewayConnectionInfo.GatewayConnectionMode.DIRECT == gatewayInfo.getGatewayConnectionMode()) {
                    config.accessMethod = GatewayProxyApi.GatewayConfig.AccessMethod.GATEWAY;
                }
                else {
                    config.accessMethod = GatewayProxyApi.GatewayConfig.AccessMethod.RELAY;
                }
                config.guid = gatewayInfo.getGatewayConnectionGuid();
                // A malformed URL or invalid Base64 input throws, which the outer catch logs
                // before returning false.
                config.uri = new URI(gatewayInfo.getGatewayConnectionUrl());
                config.encKey = Base64.decode(gatewayInfo.getSessionKey(), Base64.DEFAULT);
                config.initVector = Base64.decode(gatewayInfo.getInitVector(), Base64.DEFAULT);
                config.deviceId = sdkManager.getMaasContext().getCsn();
                config.rlAuthToken = gatewayInfo.getRelayAuthToken();
                // A null relay token becomes an empty string, while a null gateway token is kept.
                if (config.rlAuthToken == null) {
                    config.rlAuthToken = "";
                }
                config.gwAuthToken = gatewayInfo.getGatewayAuthToken();
                config.isGatewayAuthCert = gatewayInfo.isGatewayAuthCert();
                config.isDeviceCertUsedForAuth = gatewayInfo.isDeviceCertUsedForAuth();
                config.identifier = usageIdentifier;

                // pattern list
                MaaS360DocsGateway docsGateway = docsGateways.get(usageIdentifier);
                // compilePatterns trims each entry, escapes dots and turns * into .* and ? into .,
                // matching case-insensitively, so "*.corp.net" becomes ".*\.corp\.net". A null
                // list yields no patterns, and blocked patterns are always empty.
                config.allowedHostPatterns = compilePatterns(docsGateway.getMaaS360GatewayProxyList());
                config.blockedHostPatterns = new ArrayList<Pattern>();
                config.isGatewayFileShare = docsGateway.isGatewayFileShare();

                configs.add(config);

                // These come from the same gatewayInfo on every match, so the scalars keep one
                // value, while the certificate lists gain the same certificates once per matching
                // identifier.
                isGatewayPinningEnabled = gatewayInfo.isGatewayPinningEnabled();
                gatewayPinningCerts.addAll(gatewayInfo.getGatewayPinningCerts());
                proxyPinningCerts.addAll(gatewayInfo.getProxyPinningCerts());
                clientCertificate = gatewayInfo.getClientCertificate();
                clientCertificatePwd = gatewayInfo.getClientCertificatePwd();
            }

            // Only start proxy if there are actual configs available
            if (configs.size() > 0) {
                // Listeners, pinning settings and certificates are all set before startProxy is
                // called. Its return value is kept in proxyPort.
                getHelper().addGatewayConfigs(configs);
                getHelper().setGatewayPinningEnabled(isGatewayPinningEnabled);
                getHelper().setGatewayPinningCerts(gatewayPinningCerts);
                getHelper().setProxyPinningCerts(proxyPinningCerts);
                getHelper().setAuthFailureListener(authListener);
                getHelper().setWebsiteAuthFailureListener(credentialListener);
                getHelper().setClientCertificate(clientCertificate);
                getHelper().setClientCertificatePwd(clientCertificatePwd);
                proxyPort = getHelper().startProxy(-1);
            }

            // Checked even when no proxy was started. A null network state throws here and yields
            // false.
            MaaS360DeviceNetworkState deviceNetworkState = sdkManager.getNetworkState();
            if (deviceNetworkState.isInCorpNetwork()) {
                getHelper().disableProxyRequestsToGateway();
            }
            // True does not mean a proxy was started; no match leaves configs empty.
            return true;
        } catch (Exception e) {
            AppLogger.logError(LOG_TAG, e);
            return false;
        }
    }

    public final void promptForWebsiteCredentials(String siteUrl, int authType, String authRealm, String userName,
            String knoxId, int authSequence) {
        try {
            SdkManager sdkManager = SdkManager.getInstance(false);
            AppLogger.logInfo(LOG_TAG, "prompting for website credentials ", knoxId);
            WebsiteAuthPrompt authCmd = new WebsiteAuthPrompt(siteUrl, authType, authRealm, userName, knoxId,
                    authSequence);
            // If the SDK is not activated, the prompt is dropped after logging.
            sdkManager.connectToMaasService(authCmd);
        } catch (MaaS360SDKNotActivatedException e) {
            AppLogger.logError(LOG_TAG, "MaaS360SDKNotActivatedException - promptForWebsiteCred");
        }
    }

}
