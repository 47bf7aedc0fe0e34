/*
 * Decides whether a server chain is trusted during the TLS handshake. It reads the host set on
 * this thread in RemoteHostHolder and asks CertPinningManager whether that host is pinned, or
 * treats every host as pinned when pinAllHosts is set. A pinned chain passes only if its leaf is
 * among the pinned certificates, or its last certificate is an SSL proxy certificate and each link
 * is signed by the next. Unpinned hosts pass when the leaf equals alwaysTrustCert or otherwise
 * when the system trust managers accept the chain. Client checks and accepted issuers always go to
 * the system trust managers.
 */
package app.network.pinning;

import android.text.TextUtils;

import app.logging.AppLogger;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * {@link X509TrustManager} that checks server certificates against the certificates
 * pinned in {@link CertPinningManager}, an optional always-trusted certificate,
 * or else the system trust managers.
 */
public class PinningTrustManager implements X509TrustManager {

    public static final String LOG_TAG = PinningTrustManager.class.getSimpleName();
    public final X509Certificate alwaysTrustCert;
    /**
     * When true, every host is checked against all pinned server certificates instead of just its
     * own list.
     */
    public final boolean pinAllHosts;

    public PinningTrustManager(
        X509Certificate alwaysTrustCert,
        final boolean pinAllHosts) throws KeyStoreException {
        this.alwaysTrustCert = alwaysTrustCert;
        this.pinAllHosts = pinAllHosts;
    }

    /**
     * Checks whether the last certificate of the chain is one of the SSL proxy certificates
     * and every certificate of the chain is signed by the certificate that follows it.
     */
    public final boolean isPinnedByRoot(X509Certificate[] certChain,
                                   CertPinningManager certPinningManager) {
        // checkServerTrusted rejects null and empty chains first, so lastIndex is at least 0 here.
        int lastIndex = certChain.length - 1;
        X509Certificate rootCert = certChain[lastIndex];
        if (!certPinningManager.getSslProxyCerts().contains(rootCert)) {
            return false;
        }
        return isChainSigned(certChain);
    }

    private boolean isChainSigned(X509Certificate[] certChain) {
        // Example: a chain of three checks certificate 0 against 1 and 1 against 2; the last
        // certificate is matched to the proxy list, not verified. A one-element chain skips the
        // loop and passes.
        for (int i = 0; i < certChain.length - 1; i++) {
            X509Certificate cert = certChain[i];
            X509Certificate issuer = certChain[i + 1];
            // Issuer and subject names must match before the signature is tested, so a mismatch
            // fails without a verify call.
            if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
                AppLogger.logError(LOG_TAG, "CP : X509Certificate chain issuer does not match subject");
                return false;
            }
            try {
                // verify throws when the signature was not made with the next certificate's key;
                // that is treated as an unsigned link.
                cert.verify(issuer.getPublicKey());
            } catch (GeneralSecurityException e) {
                AppLogger.logError(LOG_TAG, e, "CP : X509Certificate chain signature verification failed");
                return false;
            }
        }
        return true;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            // Every trust manager from the system factory must accept the chain, since any one of
            // them can throw.
            TrustManagerFactory tmf = createSystemTrustManagerFactory();
            for (TrustManager tm : tmf.getTrustManagers()) {
                ((X509TrustManager) tm).checkClientTrusted(chain, authType);
            }
        } catch (CertificateException e) {
            AppLogger.logError(LOG_TAG, "CP : checkClientTrusted failed");
            throw e;
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            String remoteHostUri = RemoteHostHolder.getRemoteHost();
            boolean hasHost = !TextUtils.isEmpty(remoteHostUri);
            String host = remoteHostUri;
            if (hasHost) {
                // Lower-cased before lookup, so only lower-case host keys in CertPinningManager
                // can match.
                host = remoteHostUri.toLowerCase();
                AppLogger.logDebug(LOG_TAG, "CP : Checking server certificate for request host: ", host);
            }

            // These checks come before any chain[0] access, which also makes the lastIndex in
            // isPinnedByRoot safe.
            if (chain == null) {
                AppLogger.logError(LOG_TAG, "CP : X509Certificate array is null");
                throw new IllegalArgumentException("X509Certificate array is null");
            }

            if (!(chain.length > 0)) {
                AppLogger.logError(LOG_TAG, "CP : X509Certificate is empty");
                throw new IllegalArgumentException(
                    "X509Certificate is empty");
            }

            CertPinningManager certPinningManager = CertPinningManager.getInstance();
            boolean hasCertsFortHost;
            if (pinAllHosts) {
                hasCertsFortHost = true;
            } else {
                hasCertsFortHost = certPinningManager.hasCertsForHost(host);
            }
            if (hasCertsFortHost) {
                // First do certificate pinning manually
                List<X509Certificate> pinnedCerts;
                boolean isPinningSuccess = false;

                if (pinAllHosts) {
                    pinnedCerts = certPinningManager.getAllServerCerts();

                    // With pinAllHosts the leaf may match any pinned server certificate, whatever
                    // host it was pinned for.
                    if (pinnedCerts.contains(chain[0]) || isPinnedByRoot(chain, certPinningManager)) {
                        isPinningSuccess = true;
                    }
                } else {
                    pinnedCerts = certPinningManager.getCertsForHost(host);
                    // A host that is pinned gets no fallback to the always-trust certificate or
                    // the system checks; it either matches here or fails.
                    if (pinnedCerts.contains(chain[0]) || isPinnedByRoot(chain, certPinningManager)) {
                        isPinningSuccess = true;
                    }
                }

                if (isPinningSuccess) {
                    AppLogger.logDebug(LOG_TAG, "CP : X509Certificate matching with pinned certificate");
                    return;
                } else {
                    AppLogger.logError(LOG_TAG, "CP : X509Certificate is not matching with pinned certificate for ", host);
                    AppLogger.logError(LOG_TAG, "CP : X509Certificate: ", describeCertificate(chain[0]));
                    // Log the pinned certificates and notify the pin failure
                    for (X509Certificate pinningCert : pinnedCerts) {
                        AppLogger.logError(LOG_TAG, "CP : Pinning Certificate: ", describeCertificate(pinningCert));
                    }
                    // Callbacks receive the host, not the certificate details, as the error text.
                    certPinningManager.notifyErrors(host);
                    throw new CertificateException("X509Certificate is not matching with pinned certificate");
                }
            } else {
                // Checking if X509Certificate is always trusted manually
                if (alwaysTrustCert != null && alwaysTrustCert.equals(chain[0])) {
                    AppLogger.logDebug(LOG_TAG, "CP : X509Certificate matching with always-trust certificate");
                    return;
                }


                // Use usual SSL/TLS checks internally
                try {
                    // Reached only for unpinned hosts whose leaf is not the always-trust
                    // certificate.
                    TrustManagerFactory tmf = createSystemTrustManagerFactory();
                    for (TrustManager tm : tmf.getTrustManagers()) {
                        ((X509TrustManager) tm).checkServerTrusted(chain, authType);
                    }
                    AppLogger.logDebug(LOG_TAG, "CP : X509Certificate matching with usual SSL/TLS checks");
                } catch (CertificateException e) {
                    AppLogger.logError(LOG_TAG, "CP : X509Certificate is not matching with with usual SSL/TLS checks");
                    throw e;
                }
            }
        } finally {
            // Cleared whether the check passes or throws, so a later handshake on the same thread
            // does not reuse this host.
            RemoteHostHolder.clearRemoteHost();
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        List<X509Certificate> acceptedIssuers = new ArrayList<X509Certificate>();
        try {
            TrustManagerFactory tmf = createSystemTrustManagerFactory();
            for (TrustManager tm : tmf.getTrustManagers()) {
                // Issuers from every system trust manager are combined; if the factory cannot be
                // created the error is logged and an empty array is returned.
                acceptedIssuers.addAll(Arrays.asList(((X509TrustManager) tm).getAcceptedIssuers()));
            }
        } catch (CertificateException e) {
            AppLogger.logError(LOG_TAG, e, "CP : getAcceptedIssuers failed");
        }

        return acceptedIssuers.toArray(new X509Certificate[acceptedIssuers.size()]);
    }

    public final TrustManagerFactory createSystemTrustManagerFactory() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            tmf.init((KeyStore) null);
            return tmf;
        } catch (Exception e) {
            AppLogger.logError(LOG_TAG, e, "CP : Error initializing Trust Manager factory.");
            throw new CertificateException(e);
        }
    }

    public final String describeCertificate(X509Certificate certificate) {
        final StringBuilder sb = new StringBuilder();
        sb.append("Serial Number: ");
        // Serial number in hexadecimal, so a serial of 255 is shown as ff.
        String serialNumberStr = certificate.getSerialNumber().toString(16);
        sb.append(serialNumberStr);
        sb.append(" Not Before: ");
        Date notBefore = certificate.getNotBefore();
        sb.append(notBefore);
        sb.append(" Not After: ");
        Date notAfter = certificate.getNotAfter();
        sb.append(notAfter);
        sb.append(" Subject: ");
        Principal subjectDN = certificate.getSubjectDN();
        sb.append(subjectDN);
        return sb.toString();
    }
}
