/*
 * Builds TLS sockets that report creation to a listener, falling back to the wrapped default
 * factory when that is not possible. At construction it reads, by reflection, the SSL parameters
 * object held inside the given factory and keeps a clone of it. Every createSocket variant then
 * applies the same test: if both the cloned parameters and the listener are present, it builds a
 * monitoring socket with its own fresh clone and the current time in milliseconds. Otherwise it
 * delegates to the default factory. Every result passes through the inherited disableTLS1Dot0
 * before it is returned.
 */
package org.apache.harmony.xnet.provider.jsse;

import app.logging.AppLogger;
import app.network.pinning.BaseTlsSocketFactory;
import app.network.pinning.SocketListener;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

public class MaaS360ApacheSSLSocketFactory extends BaseTlsSocketFactory {

    public static final String LOG_TAG = MaaS360ApacheSSLSocketFactory.class.getSimpleName();

    /**
     * Template parameters cloned from the wrapped factory. It is null when the class is missing or
     * reflection failed, and then every createSocket delegates to the default factory.
     */
    public SSLParametersImpl sslParametersImpl;
    public static final String APACHE_SSL_PARAMETERS_IMPL_CLASS_PACKAGE = "org.apache.harmony.xnet.provider.jsse.SSLParametersImpl";

    private SSLParametersImpl getSslParametersImpl(SSLSocketFactory sslSocketFactory) {
        SSLParametersImpl sslParamImpl = null;
        try {
            // The field is looked up only if the parameters class can be found by this name;
            // otherwise null is returned without logging.
            if (isSSLParametersImplClassAvailable(APACHE_SSL_PARAMETERS_IMPL_CLASS_PACKAGE)) {
                // Finds a field of type SSLParametersImpl on the factory's runtime class, then
                // reads its value from the given factory instance.
                Field field = getClassField(sslSocketFactory.getClass(), SSLParametersImpl.class,
                        false);
                Object object = getActualAccessibleField(field, sslSocketFactory);
                sslParamImpl = (SSLParametersImpl) object;
                // A clone is kept, a separate object from the one the wrapped factory holds.
                sslParamImpl = this.cloneSSLParametersImpl(sslParamImpl);
            }
        } catch (Exception ex) {
            AppLogger.logError(LOG_TAG, ex, "Exception while getting ", APACHE_SSL_PARAMETERS_IMPL_CLASS_PACKAGE);
        } catch (Error error) {
            AppLogger.logError(LOG_TAG, error, "Error while getting ", APACHE_SSL_PARAMETERS_IMPL_CLASS_PACKAGE);
        }
        return sslParamImpl;
    }

    /**
     * Invokes the parameters' clone method by reflection, after making it accessible; any
     * exception or error is logged and null is returned.
     */
    private SSLParametersImpl cloneSSLParametersImpl(SSLParametersImpl sslOld) {
        SSLParametersImpl sslNew = null;
        try {
            // Reflect the clone method
            Method method = SSLParametersImpl.class.getDeclaredMethod("clone");
            method.setAccessible(true);
            sslNew = (SSLParametersImpl) method.invoke(sslOld);
        } catch (Exception ex) {
            AppLogger.logError(LOG_TAG, ex, "Exception while cloning ", APACHE_SSL_PARAMETERS_IMPL_CLASS_PACKAGE);
        } catch (Error error) {
            AppLogger.logError(LOG_TAG, error, "Error while cloning ", APACHE_SSL_PARAMETERS_IMPL_CLASS_PACKAGE);
        }
        return sslNew;
    }

    public MaaS360ApacheSSLSocketFactory(SSLSocketFactory sslSocketFactory, SocketListener socketListener) {
        super(sslSocketFactory, socketListener);
        this.sslParametersImpl = getSslParametersImpl(sslSocketFactory);
        // Monitoring needs both values; each createSocket makes this same test.
        if (this.sslParametersImpl != null && super.socketListener != null) {
            AppLogger.logInfo(LOG_TAG, "Can monitor network");
        }
    }

    @Override
    public final Socket createSocket() throws IOException {
        AppLogger.logInfo(LOG_TAG, "create socket");
        Socket socket;
        // Each monitoring socket gets its own clone, so sockets do not share one parameters
        // object. The timestamp is taken here, just before the socket is built.
        if (this.sslParametersImpl != null && super.socketListener != null)
            socket = new MaaS360ApacheOpenSSLSocketImpl(
                    cloneSSLParametersImpl(this.sslParametersImpl), super.socketListener,
                    System.currentTimeMillis());
        else
            socket = super.mDefaultSSLSocketFactory.createSocket();

        // Both branches, monitored or default, go through disableTLS1Dot0.
        return disableTLS1Dot0(socket);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Cipher suites always come from the default factory, even when monitoring sockets are
        // produced.
        return super.mDefaultSSLSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return super.mDefaultSSLSocketFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(final Socket socket, final String host, final int port,
            final boolean autoClose) throws IOException {
        AppLogger.logInfo(LOG_TAG, "create socket, socket, host, port, autoClose");
        Socket socket2;
        // Layering over an existing socket uses the wrapper class rather than the standalone
        // socket class.
        if (this.sslParametersImpl != null && super.socketListener != null)
            socket2 =
                    new MaaS360ApacheOpenSSLSocketImplWrapper(socket, host, port,
                            autoClose, cloneSSLParametersImpl(this.sslParametersImpl),
                            super.socketListener, System.currentTimeMillis());
        else
            socket2 = super.mDefaultSSLSocketFactory.createSocket(socket, host, port, autoClose);

        return disableTLS1Dot0(socket2);
    }

    @Override
    public Socket createSocket(final String host, final int port) throws IOException,
            UnknownHostException {
        AppLogger.logInfo(LOG_TAG, "create socket, host, port");
        Socket socket2;
        // Same choice as the other variants. An UnknownHostException or IOException from either
        // branch propagates to the caller.
        if (this.sslParametersImpl != null && super.socketListener != null)
            socket2 =
                    new MaaS360ApacheOpenSSLSocketImpl(host, port,
                            cloneSSLParametersImpl(this.sslParametersImpl), super.socketListener,
                            System.currentTimeMillis());
        else
            socket2 = super.mDefaultSSLSocketFactory.createSocket(host, port);

        return disableTLS1Dot0(socket2);
    }

    @Override
    public Socket createSocket(final String host, final int port,
            final InetAddress localHost, final int localPort) throws IOException,
            UnknownHostException {
        AppLogger.logInfo(LOG_TAG, "create socket, host, port, localHost, localPort");
        Socket socket;
        if (this.sslParametersImpl != null && super.socketListener != null)
            socket =
                    new MaaS360ApacheOpenSSLSocketImpl(host, port, localHost, localPort,
                            cloneSSLParametersImpl(this.sslParametersImpl), super.socketListener,
                            System.currentTimeMillis());
        else
            socket = super.mDefaultSSLSocketFactory.createSocket(host, port, localHost, localPort);

        return disableTLS1Dot0(socket);
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port)
            throws IOException {
        AppLogger.logInfo(LOG_TAG, "create socket, host, port");
        Socket socket;
        if (this.sslParametersImpl != null && super.socketListener != null)
            socket =
                    new MaaS360ApacheOpenSSLSocketImpl(address, port,
                            cloneSSLParametersImpl(this.sslParametersImpl), super.socketListener,
                            System.currentTimeMillis());
        else
            socket = super.mDefaultSSLSocketFactory.createSocket(address, port);

        return disableTLS1Dot0(socket);
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port,
            final InetAddress localAddress, final int localPort) throws IOException {
        AppLogger.logInfo(LOG_TAG, "create socket, address, port, localAddress, localPort");
        Socket socket;
        // For example, with parameters present but a null listener, this falls through to the
        // default factory's four-argument createSocket.
        if (this.sslParametersImpl != null && super.socketListener != null)
            socket =
                    new MaaS360ApacheOpenSSLSocketImpl(address, port, localAddress, localPort,
                            cloneSSLParametersImpl(this.sslParametersImpl), super.socketListener,
                            System.currentTimeMillis());
        else
            socket =
                    super.mDefaultSSLSocketFactory.createSocket(address, port, localAddress,
                            localPort);

        return disableTLS1Dot0(socket);
    }

}
