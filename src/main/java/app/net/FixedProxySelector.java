/*
 * Routes every URI through one fixed HTTP proxy given by host and port. The host is looked up
 * again on each select call, and connection failures are only logged.
 */
package app.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import app.log.AppLogger;

public class FixedProxySelector extends ProxySelector
{
    public String proxyHost;
    public int proxyPort;

    public FixedProxySelector(final String proxyHost, final int proxyPort) {
        super();
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    /**
     * Only logs; no other proxy is offered, so the next select returns the same one.
     */
    @Override
    public void connectFailed(final URI uri, final SocketAddress socketAddress, final IOException ex) {
        AppLogger.fine("Proxy connection failed for URI %s", uri.toString());
        AppLogger.fine("Proxy SocketAddress is instanceof %s", socketAddress.getClass().getCanonicalName());
        AppLogger.fine(ex);
    }

    /**
     * The URI is ignored and the list always holds one HTTP proxy. A failed lookup falls back to
     * an unresolved address that keeps the host name and port, so the route still names the proxy.
     */
    @Override
    public List select(final URI uri) {
        final ArrayList<Proxy> list = new ArrayList<Proxy>(1);
        try {
            final InetSocketAddress socketAddress = new InetSocketAddress(InetAddress.getByName(this.proxyHost), this.proxyPort);
            list.add(new Proxy(Proxy.Type.HTTP, socketAddress));
        }
        catch (UnknownHostException ex) {
            ex.printStackTrace();
            list.add(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(this.proxyHost, this.proxyPort)));
        }
        return list;
    }
}
