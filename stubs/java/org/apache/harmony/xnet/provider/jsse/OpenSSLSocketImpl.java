/*
 * Unlike the platform class, which runs TLS itself through native OpenSSL, each socket here is
 * made by the parameters' socket factory, and every overridden call below goes straight to that
 * socket.
 */
package org.apache.harmony.xnet.provider.jsse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the hidden TLS socket class of old Android releases: a TLS socket that hands every
 * call to a socket made by the parameters' socket factory.
 */
public class OpenSSLSocketImpl extends SSLSocket {

    /**
     * Socket methods not overridden here, such as setTcpNoDelay or getLocalPort, act on this
     * object's own never-connected base socket rather than on the delegate, unlike the platform
     * class, where they reach the live connection.
     */
    protected SSLSocket delegate;

    protected OpenSSLSocketImpl(SSLSocket delegate) {
        this.delegate = delegate;
    }

    protected OpenSSLSocketImpl(SSLParametersImpl params) throws IOException {
        this((SSLSocket) params.getSocketFactory().createSocket());
    }

    protected OpenSSLSocketImpl(String host, int port, SSLParametersImpl params) throws IOException {
        this((SSLSocket) params.getSocketFactory().createSocket(host, port));
    }

    protected OpenSSLSocketImpl(InetAddress address, int port, SSLParametersImpl params) throws IOException {
        this((SSLSocket) params.getSocketFactory().createSocket(address, port));
    }

    protected OpenSSLSocketImpl(String host, int port, InetAddress clientAddress, int clientPort,
            SSLParametersImpl params) throws IOException {
        this((SSLSocket) params.getSocketFactory().createSocket(host, port, clientAddress, clientPort));
    }

    protected OpenSSLSocketImpl(InetAddress address, int port, InetAddress clientAddress, int clientPort,
            SSLParametersImpl params) throws IOException {
        this((SSLSocket) params.getSocketFactory().createSocket(address, port, clientAddress, clientPort));
    }

    @Override public void connect(SocketAddress endpoint, int timeout) throws IOException { delegate.connect(endpoint, timeout); }
    @Override public InputStream getInputStream() throws IOException { return delegate.getInputStream(); }
    @Override public OutputStream getOutputStream() throws IOException { return delegate.getOutputStream(); }
    @Override public synchronized void close() throws IOException { delegate.close(); }
    @Override public boolean isConnected() { return delegate.isConnected(); }
    @Override public boolean isClosed() { return delegate.isClosed(); }
    @Override public InetAddress getInetAddress() { return delegate.getInetAddress(); }
    @Override public int getPort() { return delegate.getPort(); }
    @Override public synchronized void setSoTimeout(int timeout) throws SocketException { delegate.setSoTimeout(timeout); }
    @Override public synchronized int getSoTimeout() throws SocketException { return delegate.getSoTimeout(); }
    @Override public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }
    @Override public String[] getEnabledCipherSuites() { return delegate.getEnabledCipherSuites(); }
    @Override public void setEnabledCipherSuites(String[] suites) { delegate.setEnabledCipherSuites(suites); }
    @Override public String[] getSupportedProtocols() { return delegate.getSupportedProtocols(); }
    @Override public String[] getEnabledProtocols() { return delegate.getEnabledProtocols(); }
    @Override public void setEnabledProtocols(String[] protocols) { delegate.setEnabledProtocols(protocols); }
    @Override public SSLSession getSession() { return delegate.getSession(); }
    @Override public void addHandshakeCompletedListener(HandshakeCompletedListener l) { delegate.addHandshakeCompletedListener(l); }
    @Override public void removeHandshakeCompletedListener(HandshakeCompletedListener l) { delegate.removeHandshakeCompletedListener(l); }
    @Override public void startHandshake() throws IOException { delegate.startHandshake(); }
    @Override public void setUseClientMode(boolean mode) { delegate.setUseClientMode(mode); }
    @Override public boolean getUseClientMode() { return delegate.getUseClientMode(); }
    @Override public void setNeedClientAuth(boolean need) { delegate.setNeedClientAuth(need); }
    @Override public boolean getNeedClientAuth() { return delegate.getNeedClientAuth(); }
    @Override public void setWantClientAuth(boolean want) { delegate.setWantClientAuth(want); }
    @Override public boolean getWantClientAuth() { return delegate.getWantClientAuth(); }
    @Override public void setEnableSessionCreation(boolean flag) { delegate.setEnableSessionCreation(flag); }
    @Override public boolean getEnableSessionCreation() { return delegate.getEnableSessionCreation(); }
}
