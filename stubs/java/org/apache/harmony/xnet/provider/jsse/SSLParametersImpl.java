package org.apache.harmony.xnet.provider.jsse;

import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for a hidden platform class of old Android releases (the TLS parameters behind its
 * socket factory). Here it carries the socket factory the sockets are made with.
 */
public class SSLParametersImpl implements Cloneable {

    private final SSLSocketFactory socketFactory;

    public SSLParametersImpl(SSLSocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    SSLSocketFactory getSocketFactory() {
        return socketFactory;
    }

    @Override
    protected Object clone() {
        return new SSLParametersImpl(socketFactory);
    }
}
