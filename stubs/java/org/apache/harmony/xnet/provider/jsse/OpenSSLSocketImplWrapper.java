package org.apache.harmony.xnet.provider.jsse;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the hidden platform class that layers TLS over an already connected socket.
 */
public class OpenSSLSocketImplWrapper extends OpenSSLSocketImpl {

    protected OpenSSLSocketImplWrapper(Socket socket, String host, int port, boolean autoClose,
            SSLParametersImpl params) throws IOException {
        super((SSLSocket) params.getSocketFactory().createSocket(socket, host, port, autoClose));
    }
}
