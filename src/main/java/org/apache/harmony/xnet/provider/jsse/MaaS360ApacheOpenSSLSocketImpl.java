/*
 * Builds a TLS socket that reports its own creation to a listener and hands out wrapped streams.
 * Every constructor first lets the parent build the socket from the given SSL parameters and
 * addresses, then stores the listener and creation time, then calls the listener once. If the
 * parent constructor throws, nothing is stored and no callback happens. Both stream getters wrap
 * the parent's stream and pass along the listener and creation time given at construction.
 */
package org.apache.harmony.xnet.provider.jsse;

import app.network.pinning.CountingInputStream;
import app.network.pinning.CountingOutputStream;
import app.network.pinning.SocketListener;
import app.network.pinning.ByteCountable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

public class MaaS360ApacheOpenSSLSocketImpl extends OpenSSLSocketImpl implements ByteCountable {
    /**
     * Set only after the parent constructor returns. When null, the creation callback is skipped,
     * but the null is still passed to each stream wrapper.
     */
    public SocketListener socketListener = null;
    /**
     * Creation timestamp supplied by the caller and passed unchanged to the listener and to every
     * stream wrapper; it stays 0 until populateValues runs.
     */
    public long socketCreateEpochTime = 0;

    /**
     * Shared by every constructor so each stores the pair the same way; the creation callback
     * reads these fields, so this must run before it.
     */
    private void populateValues(SocketListener socketListener,
            long socketCreateEpochTime) {
        this.socketListener = socketListener;
        this.socketCreateEpochTime = socketCreateEpochTime;
    }

    public MaaS360ApacheOpenSSLSocketImpl(
            SSLParametersImpl sslNativeParameters,
            SocketListener socketListener, long socketCreateEpochTime)
            throws IOException {
        super(sslNativeParameters);
        this.populateValues(socketListener, socketCreateEpochTime);
        // Notification comes last, after the parent socket exists and the timestamp is stored, so
        // the listener receives the caller's value rather than 0.
        this.onNewSocketNotifySocketListener();
    }
    

    @Override
    public InputStream getInputStream() throws IOException {
        // Each call builds a new wrapper around the parent's stream, so two calls give two
        // separate wrapper objects carrying the same listener and timestamp.
        return new CountingInputStream(super.getInputStream(),
                socketListener, socketCreateEpochTime);
    }

    @Override
    public final OutputStream getOutputStream() throws IOException {
        return new CountingOutputStream(super.getOutputStream(), socketListener,
                socketCreateEpochTime);
    }

    public void onNewSocketNotifySocketListener() {
        // With no listener the socket still works; only the creation callback is skipped.
        if (this.socketListener != null)
            this.socketListener.onSocketCreated(this.socketCreateEpochTime);
    }


    public MaaS360ApacheOpenSSLSocketImpl(String host, int port,
            SSLParametersImpl sslNativeParameters,
            SocketListener socketListener, long socketCreateEpochTime)
            throws IOException {
        // An IOException from the parent propagates and leaves the listener uncalled, as in every
        // constructor here.
        super(host, port, sslNativeParameters);
        this.populateValues(socketListener, socketCreateEpochTime);
        this.onNewSocketNotifySocketListener();
    }



    public MaaS360ApacheOpenSSLSocketImpl(InetAddress address, int port,
            SSLParametersImpl sslNativeParameters,
            SocketListener socketListener, long socketCreateEpochTime)
            throws IOException {
        super(address, port, sslNativeParameters);
        this.populateValues(socketListener, socketCreateEpochTime);
        this.onNewSocketNotifySocketListener();
    }

    public MaaS360ApacheOpenSSLSocketImpl(String host, int port,
            InetAddress clientAddress, int clientPort,
            SSLParametersImpl sslNativeParameters,
            SocketListener socketListener, long socketCreateEpochTime)
            throws IOException {
        super(host, port, clientAddress, clientPort, sslNativeParameters);
        this.populateValues(socketListener, socketCreateEpochTime);
        this.onNewSocketNotifySocketListener();
    }

    public MaaS360ApacheOpenSSLSocketImpl(InetAddress address, int port,
            InetAddress clientAddress, int clientPort,
            SSLParametersImpl sslNativeParameters,
            SocketListener socketListener, long socketCreateEpochTime)
            throws IOException {
        super(address, port, clientAddress, clientPort, sslNativeParameters);
        this.populateValues(socketListener, socketCreateEpochTime);
        this.onNewSocketNotifySocketListener();
    }

}
