/*
 * Adapts Android's SSLCertificateSocketFactory to the Apache HttpClient socket factory API. The
 * constructor builds a key manager from ClientKeyManager and a PinningTrustManager, both driven by
 * the caller's SslCallbacks, and installs them into the Android factory. That factory makes each
 * socket the overrides return. Each of those sockets has its SSL-prefixed protocols dropped from
 * the enabled set, and layered sockets also get SNI and a browser-compatible hostname check.
 */
package app.net;

import android.content.Context;
import android.net.SSLCertificateSocketFactory;

import app.log.AppLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class CertificateSocketFactory extends SSLSocketFactory
{
    /**
     * Holds the configured Android factory; both createSocket overrides delegate to it.
     */
    public SSLCertificateSocketFactory socketFactory;

    public CertificateSocketFactory(final SslCallbacks sslCallbacks) throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
        // The parent gets a null truststore; the sockets returned by the overrides below come from
        // socketFactory instead.
        super((KeyStore)null);
        try {
            final X509KeyManager[] keyManagers = { ClientKeyManager.create(sslCallbacks) };
            // The factory built next is given 0 as its handshake timeout, meaning none, and
            // receives these single-element manager arrays.
            final X509TrustManager[] trustManagers = { new PinningTrustManager(sslCallbacks) };
            (this.socketFactory = (SSLCertificateSocketFactory)SSLCertificateSocketFactory.getDefault(0)).setKeyManagers(keyManagers);
            this.socketFactory.setTrustManagers(trustManagers);
            this.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        }
        catch (Exception ex) {
            // Any exception from this setup is logged and swallowed, so the constructor returns
            // normally even if a step above did not run.
            AppLogger.finer(ex);
        }
    }

    public final void enableSupportedProtocols(final SSLSocket sslSocket) {
        try {
            // Enables every TLS protocol the socket supports, not only the default set, leaving out
            // obsolete SSL versions. If that is rejected, the defaults stay and are logged.
            final List<String> protocols = new ArrayList<String>();
            for (final String protocol : sslSocket.getSupportedProtocols()) {
                // Example: supported [SSLv3, TLSv1, TLSv1.2] becomes enabled [TLSv1, TLSv1.2].
                if (!protocol.startsWith("SSL")) {
                    protocols.add(protocol);
                }
            }
            sslSocket.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
        }
        catch (IllegalArgumentException ex) {
            AppLogger.fine(ex, "Unable to enable the supported SSL protocols: ", new Object[] { Arrays.toString(sslSocket.getSupportedProtocols()) });
        }
        AppLogger.fine("Enabled SSL protocols: %s", Arrays.toString(sslSocket.getEnabledProtocols()));
    }

    /**
     * Calls setHostname reflectively because it is not part of the SSLSocket API; on a socket
     * class without that method, the exception is logged and the handshake goes ahead without SNI.
     */
    public final void enableSni(final SSLSocket sslSocket, final String s) {
        try {
            sslSocket.getClass().getMethod("setHostname", String.class).invoke(sslSocket, s);
        }
        catch (Exception ex) {
            AppLogger.fine(ex, "Unable to enable Server Name Indication (SNI)", new Object[0]);
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket; SNI and hostname verification are applied only in the
        // layered overload below.
        final SSLSocket sslSocket = (SSLSocket)this.socketFactory.createSocket();
        this.enableSupportedProtocols(sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket(final Socket socket, final String s, final int n, final boolean b) throws IOException, UnknownHostException {
        // TLS is layered over the given socket (a tunnel through a proxy); autoClose closes it with
        // the TLS socket.
        final SSLSocket sslSocket = (SSLSocket)this.socketFactory.createSocket(socket, s, n, b);
        this.enableSupportedProtocols(sslSocket);
        this.enableSni(sslSocket, s);
        // verify throws an SSLException when the certificate does not match host s, so the call
        // fails before the socket is handed back; browser-compatible rules let a wildcard cover
        // any subdomain depth.
        this.getHostnameVerifier().verify(s, sslSocket);
        return sslSocket;
    }

    /**
     * Supplies the context and the client-certificate decisions that the key and trust managers
     * need. SettingsHttpClient's implementation forwards to its alias chooser and authorizer, and
     * returns null or false when those are unset.
     */
    public interface SslCallbacks
    {
        String chooseClientAlias(String[] p0, Principal[] p1, Socket p2);

        Context getContext();

        boolean isAliasAllowed(AuthRequest p0);
    }
}
