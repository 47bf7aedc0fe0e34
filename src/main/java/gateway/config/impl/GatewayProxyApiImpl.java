/*
 * Keeps the state of the gateway proxy in one shared INSTANCE. Gateway configs live in a map keyed
 * by identifier, and a list copied from that map is what every lookup iterates. startProxy builds
 * an NIO service from a server SSL context, made from a stored PKCS12 bundle, and a client SSL
 * context, which is either pinned or carries a client certificate, or is the platform default. It
 * then binds a port and turns on proxying to the gateway. A later start while running only swaps
 * the service's SSL contexts, and stopProxy shuts the service down. The pinning setters also tell
 * the cert pinning manager to refresh.
 */
package gateway.config.impl;

import android.text.TextUtils;
import android.util.Base64;

import app.logging.AppLogger;
import app.network.pinning.CertPinningManager;
import app.network.pinning.SslContextFactory;

import com.zalrenex.maas360.android.utilities.MaaS360AppUtils;

import app.nio.NioService;

import gateway.config.GatewayProxyApi;
import gateway.config.PinningCertProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GatewayProxyApiImpl implements GatewayProxyApi {

    public static final String LOG_TAG = "MaaS360GatewaySDK";
    public static final String PKCS_12 = "PKCS12";
    /**
     * Each context is built once and cached in a static field; nothing in this class clears them,
     * so later calls hand back the same objects.
     */
    public static SSLContext clientSslContext;
    public static SSLContext serverSslContext;
    public static SSLContext defaultSslContext;
    public static X509Certificate certificate;
    public String mClientCertificate;
    public String mClientCertificatePwd;
    public boolean mProxyRequestsToGateway;
    public boolean mGatewayPinningEnabled;
    /**
     * -1 means no port is bound; together with a non-null mService, any other value marks the
     * proxy as running.
     */
    public int mPort = -1;
    public static GatewayProxyApi INSTANCE = new GatewayProxyApiImpl();
    public NioService mService = null;
    public RequestorApp requestorApp;
    public AuthFailureListener mAuthFailureListener = null;

    public WebsiteAuthFailureListener mWebsiteAuthFailureListener = null;

    /**
     * Guards the config map and the rebuilding of the config list.
     */
    public final Object myLock = new Object();

    // object storage
    public List<GatewayConfig> mGatewayConfigsList = new ArrayList<>(0);;
    /**
     * The map is the record of registered configs; mGatewayConfigsList is a copy of its values,
     * rebuilt after every add.
     */
    public Map<String, GatewayConfig> mGatewayConfigsMap = new HashMap<>(10);

    // pinning
    public List<CharSequence> mGatewayPinningCerts = new ArrayList<>();
    public List<CharSequence> mProxyPinningCerts = new ArrayList<>();

    public SslFailureListener mSSLFailureListener = null;







    @Override
    public List<CharSequence> getProxyPinningCerts() {
        return mProxyPinningCerts;
    }

    @Override
    public List<GatewayConfig> getGatewayConfigs() {
        return mGatewayConfigsList;
    }

    @Override
    public void stopProxy() {
        AppLogger.logInfo(LOG_TAG, "Stopping Gateway SDK proxy");
        // Shuts down only a bound, existing service; both fields are reset even if shutdown
        // throws, so the next startProxy builds a new service.
        if (-1 != mPort && null != mService) {
            try {
                mService.shutdown();
            } catch (Exception e) {
                AppLogger.logWarn("MaaS360GatewaySDKImpl", e, "Error during NIOService shutdown");
            }
            mPort = -1;
            mService = null;
        }
    }

    @Override
    public WebsiteAuthFailureListener getWebsiteAuthFailureListener() {
        return mWebsiteAuthFailureListener;
    }

    @Override
    public boolean isGatewayPinningEnabled() {
        return mGatewayPinningEnabled;
    }

    @Override
    public boolean isProxyRequestsToGateway() {
        return mProxyRequestsToGateway;
    }

    @Override
    public void enableProxyRequestsToGateway() {
        mProxyRequestsToGateway = true;
    }

    @Override
    public void disableProxyRequestsToGateway() {
        mProxyRequestsToGateway = false;
    }

    @Override
    public List getGatewayPinningCerts() {
        return mGatewayPinningCerts;
    }

    @Override
    public AuthFailureListener getAuthFailureListener() {
        return mAuthFailureListener;
    }

    @Override
    public SslFailureListener getSslFailureListener() {
        return mSSLFailureListener;
    }

    @Override
    public RequestorApp getRequestorApp() {
        return requestorApp;
    }



    public final void refreshGatewayConfigsList() {
        // Replaces the list reference instead of changing the old list, so a caller still
        // iterating the previous list is unaffected. The order follows HashMap iteration, not
        // insertion, and that order decides which config getConfigForHost finds first.
        mGatewayConfigsList = new ArrayList<>(mGatewayConfigsMap.values());
    }

    public final SSLContext getClientSslContext() throws Exception {
        boolean clientCreds = hasClientCredentials();
        // The branch is chosen on every call. For example, turning pinning off without client
        // credentials returns the default context, and turning it back on returns the cached
        // custom one.
        if (mGatewayPinningEnabled || clientCreds) {
            if (null == clientSslContext) {
                clientSslContext = SslContextFactory.createSslContextFromEncoded(PKCS_12, mClientCertificate, mClientCertificatePwd, mGatewayPinningEnabled, mGatewayPinningEnabled);
            }
            return clientSslContext;
        } else {
            if (null == defaultSslContext) {
                defaultSslContext = SSLContext.getDefault();
            }
            return defaultSslContext;
        }
    }

    /**
     * Returns a snapshot of all registered {@link GatewayConfig}s.
     *
     * <h1>NOTE:</h1>
     * <b>WARNING:</b> <b>This method must be called to get the latest registered gateway configs from SDK as they can
     * be added/removed/updated (replaced with newer ones) any time.</b>
     *
     * @return All registered gateway configs.
     */
    public Collection<GatewayConfig> getGatewayConfigsSnapshot() {
        Collection<GatewayConfig> collection;
        // The lock only covers reading the reference; adds replace the list instead of changing
        // it, so what is returned does not change afterwards.
        synchronized (myLock) {
            collection = getGatewayConfigs();
        }
        return collection;
    }
    public final SSLContext getServerSslContext() throws Exception {
        // Built once as a TLS context from a Base64 PKCS12 bundle and a password, both taken from
        // the app utilities. Only key managers are given; the null trust managers and random
        // source leave the JSSE defaults in place.
        if (null == serverSslContext) {
            serverSslContext = SSLContext.getInstance("TLS");

            // Load the server key store
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            KeyStore server = KeyStore.getInstance(PKCS_12);

            char[] serverPwd = MaaS360AppUtils.getMEGPwd().toCharArray();
            byte[] decodedCert = Base64.decode(MaaS360AppUtils.getMEGCert(), Base64.DEFAULT);
            InputStream serverCertIs = new ByteArrayInputStream(decodedCert);

            // The same password unlocks both the keystore and its private keys.
            server.load(serverCertIs, serverPwd);
            keyManagerFactory.init(server, serverPwd);

            serverSslContext.init(keyManagerFactory.getKeyManagers(), null, null);
        }
        return serverSslContext;
    }
    public final boolean hasClientCredentials() {
        // Both values must be non-empty; a certificate without a password counts as no client
        // credentials.
        boolean hasCert = !TextUtils.isEmpty(mClientCertificate);
        boolean hasPwd = !TextUtils.isEmpty(mClientCertificatePwd);
        return hasCert && hasPwd;
    }

    @Override
    public void setWebsiteAuthFailureListener(WebsiteAuthFailureListener websiteAuthFailureListener) {
        mWebsiteAuthFailureListener = websiteAuthFailureListener;
    }


    public final boolean bindPort(int port) throws Exception {
        // -1 becomes a null address, the "any port" case. mPort is read back from the bound
        // socket's local address rather than copied from port.
        InetSocketAddress socketAddress = (-1 == port) ? null : new InetSocketAddress(port);
        try {
            mPort = mService.bind(socketAddress).getLocalAddress().getPort();
            return true;
        } catch (Exception e) {
            AppLogger.logError("MaaS360GatewaySDKImpl", e, "Error in starting server on port" + port);
            // If unable to bind to ANY port (-1 is just delaying the exception)
            if (-1 == port) {
                throw e;
            }
            return false;
        }
    }

    @Override
    public void setClientCertificatePwd(String clientCertificatePwd) {
        mClientCertificatePwd = clientCertificatePwd;
    }

    @Override
    public void setClientCertificate(String clientCertificate) {
        mClientCertificate = clientCertificate;
    }

    @Override
    public int startProxy(int preferredPort) throws Exception {
        AppLogger.logInfo(LOG_TAG, "Starting Gateway SDK proxy");
        // While running, only the SSL contexts are refreshed and the port stays the same.
        if (-1 != mPort && null != mService) {
            AppLogger.logInfo(LOG_TAG, "Refreshing Gateway SDK SSL context");
            mService.updateSslContexts(getServerSslContext(), getClientSslContext());
        } else {
            // A service kept from an earlier call whose bind threw is reused rather than rebuilt.
            if (null == mService) {
                mService = new NioService(getServerSslContext(), getClientSslContext());
                mService.start();
            }
            // For example, if preferredPort 8080 is taken, bindPort returns false and bindPort(-1)
            // binds a free port, which becomes mPort and is returned.
            if (!bindPort(preferredPort)) {
                // try any
                if (preferredPort != -1) bindPort(-1);
            }
            // If no port was recorded, the service is dropped so the next call starts from
            // scratch.
            if (-1 == mPort) {
                // remove the service
                mService.shutdown();
                mService = null;
            }
            // enable proxy
            enableProxyRequestsToGateway();
        }
        // Returns the port actually bound, which can differ from preferredPort.
        return mPort;
    }

    @Override
    public void addGatewayConfigs(List<GatewayConfig> newConfigs) {
        synchronized (myLock) {
            // A repeated identifier overwrites the earlier entry, so re-adding a config updates it
            // in place.
            for (GatewayConfig gwc : newConfigs) {
                mGatewayConfigsMap.put(gwc.identifier, gwc);
                AppLogger.logInfo(LOG_TAG, "Setting proxy connection params for identifier: ", gwc.identifier);
            }
            // The list is rebuilt while the lock is still held, so readers taking a snapshot never
            // see a list that is behind the map.
            refreshGatewayConfigsList();
        }
    }

    @Override
    public GatewayConfig getConfigByIdentifier(String identifier) {
        Collection<GatewayConfig> gwConfigs = getGatewayConfigsSnapshot();
        for (GatewayConfig gwc : gwConfigs) {
            // The match is exact and case-sensitive; a null identifier argument matches nothing
            // and yields null.
            if (gwc.identifier.equals(identifier)) {
                return gwc;
            }
        }
        return null;
    }

    @Override
    public void setGatewayPinningCerts(List<CharSequence> pinningCerts) {
        mGatewayPinningCerts = pinningCerts;
        // Asks the pinning manager to refresh after the list is replaced; PinningCertProvider
        // reads this list when it builds its groups.
        CertPinningManager.getInstance().refreshPinningMap();
    }

    @Override
    public GatewayConfig getConfigForHost(String host) {
        // A null host returns null, which means no gateway handles it.
        if (null == host) return null;
        GatewayConfig returnConfig = null;
        Collection<GatewayConfig> gwConfigs = getGatewayConfigsSnapshot();
        for (GatewayConfig gatewayConfig : gwConfigs) {
            // check allowed
            for (Pattern pattern : gatewayConfig.allowedHostPatterns) {
                if (pattern.matcher(host).matches()) {
                    returnConfig = gatewayConfig;
                    break;
                }
            }
            // check blocked
            if (null != returnConfig) {
                for (Pattern pattern : gatewayConfig.blockedHostPatterns) {
                    if (pattern.matcher(host).matches()) {
                        // reset, this is blocked and we must keep looking for a
                        // gateway config that allows access to this host
                        AppLogger.logDebug(LOG_TAG,"Request blocked by proxy list: ", host);
                        returnConfig = null;
                        break;
                    }
                }
            }
            // Stops at the first config that allows the host and does not block it.
            if (null != returnConfig) break;
        }
        return returnConfig;
    }

    @Override
    public void setAuthFailureListener(AuthFailureListener authFailureListener) {
        // A null listener is ignored, so once set, this listener cannot be cleared by passing
        // null, unlike the other setters.
        if (null != authFailureListener) mAuthFailureListener = authFailureListener;
    }

    @Override
    public void setSslFailureListener(SslFailureListener sslFailureListener) {
        mSSLFailureListener = sslFailureListener;
    }

    @Override
    public List<GatewayConfig> getConfigsForHost(String host) {
        // An empty list, not null, is returned for a null host or when no config passes.
        List<GatewayConfig> list = new ArrayList<>();
        if (null == host) return list;
        Collection<GatewayConfig> gwConfigsList = getGatewayConfigsSnapshot();
        for (GatewayConfig gatewayConfig : gwConfigsList) {
            GatewayConfig returnConfig = null;
            // check allowed
            for (Pattern pattern : gatewayConfig.allowedHostPatterns) {
                if (pattern.matcher(host).matches()) {
                    returnConfig = gatewayConfig;
                    break;
                }
            }
            // check blocked
            if (null != returnConfig) {
                for (Pattern pattern : gatewayConfig.blockedHostPatterns) {
                    if (pattern.matcher(host).matches()) {
                        // reset, this is blocked
                        AppLogger.logDebug(LOG_TAG,"Request blocked by proxy list: ", host);
                        returnConfig = null;
                        break;
                    }
                }
            }
            if (null != returnConfig) list.add(returnConfig);
        }
        return list;
    }

    @Override
    public void setGatewayPinningEnabled(boolean enable) {
        mGatewayPinningEnabled = enable;
        // The flag also decides whether getClientSslContext builds the pinned context and whether
        // the provider fills its gateway group.
        if (mGatewayPinningEnabled) {
            CertPinningManager.getInstance().addCallback(PinningCertProvider.getInstance());
        } else {
            CertPinningManager.getInstance().removeCallback(PinningCertProvider.getInstance());
        }
    }

    @Override
    public void setProxyPinningCerts(List<CharSequence> proxyPinningCerts) {
        mProxyPinningCerts = proxyPinningCerts;
        // Asks the pinning manager to refresh so the new proxy pin list, read by
        // PinningCertProvider, comes into use.
        CertPinningManager.getInstance().refreshPinningMap();
    }

    @Override
    public void setRequestorApp(RequestorApp app) {
        this.requestorApp = app;
    }

}
