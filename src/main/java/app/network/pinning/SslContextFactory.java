/*
 * Builds TLS SSLContext objects from a client key store and a chosen set of trust managers. The
 * pinning path puts a PinningTrustManager, with an optional always-trust certificate, into the
 * context; the store path uses the platform trust managers for a given KeyStore. In both paths
 * wrapTrustManagers can place each X509 trust manager behind a StrategyTrustManager, so a
 * ServerCertValidator is asked first. createSslContextFromEncoded joins these: it decodes a Base64
 * key store with loadKeyStore and then picks the pinning or store path by its flag. Setup errors
 * in the context builders come out as the unchecked SSLInitializationException.
 */
package app.network.pinning;

import android.text.TextUtils;
import android.util.Base64;

import cert.trust.ServerCertValidator;

import org.apache.http.ssl.SSLInitializationException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Factory for creating {@link SSLContext} instances. It creates
 * SSL context with following features:
 * <ul>
 * <li>TLS</li>
 * <li>{@link KeyStore} for client certificate verification</li>
 * <li>{@link PinningTrustManager} for pinning various certificates
 * (see {@link PinningTrustManager} for details)</li>
 * <li>optional {@link ServerCertValidator} consulted before the trust managers</li>
 * </ul>
 */
public class SslContextFactory {

    public static final String LOG_TAG = "k";
    public static final String SYSTEM_PROPERTY_PROXY_HOST = "http.proxyHost";
    public static final String SYSTEM_PROPERTY_PROXY_PORT = "http.proxyPort";

    /**
     * 300000 equals 5 * 60 * 1000, the same value as the two timeouts below.
     */
    public static final int DEF_CONN_MGR_TIMEOUT = 300000;
    public static final int DEF_SOCKET_TIMEOUT = 5 * 60 * 1000; //5 minutes
    public static final int DEF_CONNECTION_TIMEOUT = 5 * 60 * 1000; //5 minutes
    public static final int DEF_MAX_CONN_PER_ROUTE_BEAN = 5;
    public static final int DEF_SOCKET_BUFFER_SIZE = 8 * 1024;

    public static final String IOEXCEPTION_MESSAGE_NO_AUTHENTICATION_CHALLENGES =
        "No authentication challenges found";

    /**
     * Passing null for cert disables the always-trust shortcut inside PinningTrustManager.
     */
    public static SSLContext createSslContextWithCert(
        KeyStore clientStore,
        String clientKeyStorePassword,
        ServerCertValidator certValidator,
        X509Certificate cert,
        boolean isPinningAllHosts) {
        try {
            // With a non-null validator the PinningTrustManager ends up inside a
            // StrategyTrustManager; with null it is used directly.
            TrustManager[] trustManagers = wrapTrustManagers(
                new TrustManager[] {new PinningTrustManager(cert, isPinningAllHosts)}, certValidator);

            SSLContext res = SSLContext.getInstance("TLS");
            // A null SecureRandom makes SSLContext use its default source of randomness.
            res.init(createKeyManagers(clientStore, clientKeyStorePassword), trustManagers, null);
            return res;
        } catch (Exception e) {
            // Any checked failure, such as an unknown algorithm or a bad key store password, is
            // rethrown wrapped and unchecked.
            throw new SSLInitializationException("Failure initializing default SSL context", e);
        }
    }

    public static SSLContext createSslContext(
        KeyStore clientStore,
        String clientKeyStorePassword,
        ServerCertValidator certValidator,
        boolean isPinningAllHosts) {

        // Same as createSslContextWithCert with no always-trust certificate.
        return createSslContextWithCert(
            clientStore, clientKeyStorePassword, certValidator, null, isPinningAllHosts);
    }

    /**
     * Creates SSLContext using trustManagerStore KeyStore to init TrustManager
     *
     * @return SSLContext instance
     */
    public static SSLContext createSslContextWithStore(
        KeyStore clientStore,
        String clientKeyStorePassword,
        KeyStore trustManagerStore,
        ServerCertValidator certValidator) {

        try {
            TrustManagerFactory tmf =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null trustManagerStore makes the factory use the platform's default trust store,
            // which is how the non-pinning path of createSslContextFromEncoded gets system trust.
            tmf.init(trustManagerStore);
            final TrustManager[] tms = tmf.getTrustManagers();
            final TrustManager[] convertedTms =
                SslContextFactory.wrapTrustManagers(tms, certValidator);

            SSLContext res = SSLContext.getInstance("TLS");
            res.init(createKeyManagers(clientStore, clientKeyStorePassword), convertedTms, null);
            return res;
        } catch (Exception e) {
            throw new SSLInitializationException("Failure initializing default SSL context", e);
        }
    }

    /**
     * Creates key managers supposing {@link KeyManagerFactory#getDefaultAlgorithm()} algorithm
     *
     * @return array of key managers
     */
    public static KeyManager[] createKeyManagers(KeyStore clientStore, String clientKeyStorePassword) throws NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
        KeyManagerFactory keyFact = KeyManagerFactory
            .getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // A null password is passed on as a null char array instead of failing on toCharArray.
        keyFact.init(clientStore, clientKeyStorePassword == null ? null : clientKeyStorePassword.toCharArray());
        return keyFact.getKeyManagers();
    }

    /**
     * Wraps original X509 trust managers in place in
     * {@link StrategyTrustManager} using {@code validator}.
     *
     * @return the same array with wrapped trust managers
     */
    public static TrustManager[] wrapTrustManagers(TrustManager[] trustManagers, ServerCertValidator validator) throws KeyStoreException, NoSuchAlgorithmException {
        // A null validator or null array returns the input untouched.
        if (trustManagers != null && validator != null) {
            for (int i = 0; i < trustManagers.length; ++i) {
                final TrustManager tm = trustManagers[i];
                // Entries are replaced in the caller's array itself; trust managers that are not
                // X509 stay as they are.
                if (tm instanceof X509TrustManager) {
                    trustManagers[i] = new StrategyTrustManager(
                        (X509TrustManager) tm, validator);
                }
            }
        }
        // The returned array is the same object that was passed in.
        return trustManagers;
    }

    public static SSLContext createSslContextFromEncoded(
        String clientStoreType,
        String clientKeyStoreBase64Encoded,
        String clientKeyStorePassword,
        boolean enablePinning,
        boolean isPinningAllHosts) throws NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException, UnrecoverableKeyException, KeyManagementException {
        SSLContext sslContext = null;
        KeyStore clientStore = null;
        clientStore =
            loadKeyStore(clientStoreType, clientKeyStoreBase64Encoded, clientKeyStorePassword);
        // Pinning uses no validator and no always-trust certificate; the other branch trusts the
        // platform default store.
        if (enablePinning) {
            sslContext = SslContextFactory
                .createSslContext(
                    clientStore, clientKeyStorePassword, null/*server cert validator*/, isPinningAllHosts);
        } else {
            // clientStore may be null here when the encoded store or its password was empty.
            sslContext = SslContextFactory
                .createSslContextWithStore(clientStore, clientKeyStorePassword, null/*trust manager store*/, null/*server cert validator*/);
        }

        return sslContext;
    }

    public static KeyStore loadKeyStore(
        final String credStoreType, final String keystoreB64, final String keystorePassword) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        // Either value empty means no client key store, signalled by returning null instead of
        // throwing.
        if (TextUtils.isEmpty(keystoreB64) || TextUtils.isEmpty(keystorePassword)) {
            return null;
        }
        final KeyStore res = KeyStore.getInstance(credStoreType);
        // Flag 0 is Base64.DEFAULT; the password both checks the store's integrity and unlocks it,
        // so a wrong one throws IOException.
        res.load(new ByteArrayInputStream(Base64.decode(keystoreB64, 0)),
            keystorePassword.toCharArray());
        return res;
    }
}
