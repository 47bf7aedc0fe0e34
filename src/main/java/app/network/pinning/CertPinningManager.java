/*
 * Collects the certificates that registered PinningCallback objects supply into one combined host
 * map, three host maps split by source, a list of SSL proxy certificates and a flat list of every
 * certificate in the combined map. The data is built lazily: a null hostToCertsMap means nothing
 * is built yet, ensureLoaded builds it once, and refreshPinningMap clears everything and builds
 * again. Each reader calls ensureLoaded first, so callbacks should be registered before the first
 * lookup. The getters return the live lists held here, not copies. The same callbacks receive pin
 * failure notices through notifyErrors.
 */
package app.network.pinning;

import app.logging.AppLogger;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton holding the pinned certificates supplied by the registered
 * {@link PinningCallback}s, grouped by {@link CertificateSource}.
 * Host keyed maps use the host name as key.
 */
public class CertPinningManager {

    public static final String LOG_TAG = "g";
    public static final Object CERT_HELPER_LOCK = new Object();
    /**
     * Volatile so the double-checked test in getInstance sees an instance only after it is fully
     * constructed; only one instance is ever created under CERT_HELPER_LOCK.
     */
    public static volatile CertPinningManager _instance;
    public Map<String, List<X509Certificate>> hostToCertsMap;
    public Map<String, List<X509Certificate>> hostToMaasServerCertsMap = new HashMap<>();
    public Map<String, List<X509Certificate>> hostToGatewayCertsMap = new HashMap<>();
    public Map<String, List<X509Certificate>> hostToWorkPlaceCertsMap = new HashMap<>();
    public List<X509Certificate> sslProxyCerts = new ArrayList<>();
    public List<X509Certificate> allServerCerts = new ArrayList<>();
    public List<PinningCallback> mPinningAppCallbacks = new ArrayList<>();

    public static CertPinningManager getInstance() {
        if (_instance == null) {
            synchronized (CERT_HELPER_LOCK) {
                if (_instance == null) {
                    AppLogger.logInfo(LOG_TAG, "CP : Initializing cert pinning helper");
                    _instance = new CertPinningManager();
                }
            }
        }

        return _instance;
    }

    /**
     * The contains check uses equals, so adding an equal callback twice leaves a single entry and
     * it is asked for certificates only once per build.
     */
    public synchronized void addCallback(PinningCallback pinningCallback) {
        if (!mPinningAppCallbacks.contains(pinningCallback)) {
            AppLogger.logInfo(LOG_TAG, "CP : Adding cert pinning helper callback: ", pinningCallback.toString());
            mPinningAppCallbacks.add(pinningCallback);
        }
    }

    public synchronized void removeCallback(PinningCallback pinningCallback) {
        if (mPinningAppCallbacks.contains(pinningCallback)) {
            AppLogger.logInfo(LOG_TAG, "CP : Removing cert pinning helper callback: ", pinningCallback.toString());
            mPinningAppCallbacks.remove(pinningCallback);
        }
    }

    /**
     * Each registered callback gets the same text, in the order the callbacks were added.
     */
    public synchronized void notifyErrors(String errorDetails) {
        for (PinningCallback pinningCallback : mPinningAppCallbacks) {
            pinningCallback.notifyErrorDetails(errorDetails);
        }
    }

    /**
     * Clears the cached certificates and rebuilds them from the callbacks.
     */
    public synchronized void refreshPinningMap() {
        AppLogger.logInfo(LOG_TAG, "CP : Refreshing cert pinning map");
        // Clearing comes first because it nulls hostToCertsMap; without that, ensureLoaded would
        // see a built map and skip the rebuild.
        clearMaps();
        ensureLoaded();
    }

    /**
     * A null hostToCertsMap means nothing is built yet. The build runs under this object's monitor,
     * the same lock that guards the callback list.
     */
    public final void ensureLoaded() {
        if (hostToCertsMap == null) {
            synchronized (this) {
                if (hostToCertsMap == null) {
                    buildHostCertsMap();
                }
            }
        }
    }

    public final void buildHostCertsMap() {
        // Built in a local map and published only at the end, so a non-null hostToCertsMap always
        // means a finished build.
        Map<String, List<X509Certificate>> hostCertsMap = new HashMap<>();
        for (PinningCallback pinningCallback : mPinningAppCallbacks) {
            List<CertificateGroup> certificateGroups = pinningCallback.getRemoteHostCertsDetails();
            for (CertificateGroup certificateGroup : certificateGroups) {
                // putAll replaces entries with the same host, so when two groups or callbacks list
                // the same host, the later list wins instead of being merged.
                hostCertsMap.putAll(certificateGroup.getHostCertificatesMap());
                switch (certificateGroup.getType()) {
                    case MAAS_SERVERS:
                        hostToMaasServerCertsMap.putAll(certificateGroup.getHostCertificatesMap());
                        break;
                    case GATEWAY:
                        hostToGatewayCertsMap.putAll(certificateGroup.getHostCertificatesMap());
                        break;
                    case WORKPLACE_APPS:
                        hostToWorkPlaceCertsMap.putAll(certificateGroup.getHostCertificatesMap());
                        break;
                    case SSL_PROXY:
                        // An SSL_PROXY group normally holds only proxy certificates; its host map
                        // is the empty default, so the putAll above adds nothing for it.
                        sslProxyCerts.addAll(certificateGroup.getProxyCerts());
                        break;
                    default:
                        break;
                }
            }
        }
        // Collect the server certs
        collectServerCerts(hostCertsMap);

        hostToCertsMap = hostCertsMap;
    }

    public List<X509Certificate> getSslProxyCerts() {
        ensureLoaded();
        return sslProxyCerts;
    }

    // Collect all server certs
    public final void collectServerCerts(Map<String, List<X509Certificate>> hosts) {
        // Reads the merged map, so a list replaced by a later duplicate host is left out, while a
        // certificate pinned for several hosts is added once per host.
        for (List<X509Certificate> certificates : hosts.values()) {
            allServerCerts.addAll(certificates);
        }
    }

    public List<X509Certificate> getAllServerCerts() {
        ensureLoaded();
        return allServerCerts;
    }

    public synchronized List<X509Certificate> getCertsForHost(String host) {
        // Returns the stored list itself when the host is known, otherwise an immutable empty
        // list; hasCertsForHost triggers the lazy build.
        return hasCertsForHost(host) ? hostToCertsMap.get(host) : Collections.<X509Certificate>emptyList();
    }

    public synchronized boolean hasCertsForHost(String host) {
        ensureLoaded();
        return hostToCertsMap.containsKey(host);
    }

    public final void clearMaps() {
        // Only a built state needs clearing; the per-source maps and lists must be emptied too,
        // because buildHostCertsMap adds to them rather than replacing them.
        if (hostToCertsMap != null) {
            hostToCertsMap.clear();
            allServerCerts.clear();
            hostToGatewayCertsMap.clear();
            hostToMaasServerCertsMap.clear();
            hostToWorkPlaceCertsMap.clear();
            sslProxyCerts.clear();
            // Back to the unbuilt state, so the next ensureLoaded rebuilds from the callbacks.
            hostToCertsMap = null;
        }
    }
}
