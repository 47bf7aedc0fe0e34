/*
 * Layers a TLS socket over an already existing socket, reports its creation to a listener, and
 * wraps its streams with ones carrying the listener and creation time.
 */
package org.apache.harmony.xnet.provider.jsse;

import app.network.pinning.CountingInputStream;
import app.network.pinning.CountingOutputStream;
import app.network.pinning.SocketListener;
import app.network.pinning.ByteCountable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class MaaS360ApacheOpenSSLSocketImplWrapper extends
        OpenSSLSocketImplWrapper implements ByteCountable {
    public SocketListener socketListener = null;
    public long socketCreateEpochTime = 0;
    public MaaS360ApacheOpenSSLSocketImplWrapper(Socket socket, String host,
            int port, boolean autoClose, SSLParametersImpl sslNativeParameters,
            SocketListener socketListener, long socketCreateEpochTime)
            throws IOException {
        // The parent receives the existing socket, host, port and autoClose flag. The listener and
        // timestamp are stored only after it returns, and if it throws, no callback is made.
        super(socket, host, port, autoClose, sslNativeParameters);
        this.socketListener = socketListener;
        this.socketCreateEpochTime = socketCreateEpochTime;
        this.onNewSocketNotifySocketListener();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // A fresh wrapper is built on every call around the parent's stream, carrying the stored
        // listener and timestamp.
        return new CountingInputStream(super.getInputStream(), socketListener, socketCreateEpochTime);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return new CountingOutputStream(super.getOutputStream(), socketListener, socketCreateEpochTime);
    }

    public void onNewSocketNotifySocketListener() {
        // A null listener skips only the creation callback; streams are still wrapped.
        if (this.socketListener != null) {
            this.socketListener.onSocketCreated(this.socketCreateEpochTime);
        }
    }
}
