/*
 * Extends Apache HttpClient's thread-safe connection manager so that lifecycle calls are traced at
 * finer level and then delegated unchanged to the parent. These include requesting and releasing
 * connections, pool sizing, idle and expired cleanup, and shutdown. describeSchemes and
 * describeRoute turn registries and routes into short, null-tolerant log text. Requesting and
 * releasing a connection also call getConnectionsInPool, whose override logs the current pool
 * size, so each of these events is traced together with the pool count.
 */
package app.net;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.ClientConnectionRequest;
import org.apache.http.impl.conn.ConnectionShutdownException;
import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.tsccm.AbstractConnPool;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

import app.log.AppLogger;

public class LoggingConnManager extends ThreadSafeClientConnManager {

	public LoggingConnManager(HttpParams params, SchemeRegistry schreg) {
		super(params, schreg);
	}

	/**
	 * Joins the registered scheme names into text such as "[http, https]". A null registry gives
	 * an empty string, and an empty registry gives "[]".
	 */
	public final String describeSchemes(SchemeRegistry schreg) {
		if (schreg == null)
			return "";
		else {
			String ret = "[";
			Object[] schemes = schreg.getSchemeNames().toArray();

			// The separator is added only between names, so two schemes yield "[a, b]" with no
			// trailing comma.
			for (int i=0; i<schemes.length; i++) {
				ret += schemes[i].toString();

				if (i+1 < schemes.length)
					ret += ", ";
			}

			ret += "]";
			return ret;
		}
	}

	public final String describeRoute(HttpRoute route) {
		if (route == null)
			return "null";
		else {
			HttpHost target = route.getTargetHost();
			String targettxt = (target != null) ? target.toString() : "null";

			InetAddress local = route.getLocalAddress();
			// A route without a bound local address is shown as "localhost", giving text such as
			// "Route from 'localhost' to '<target>'".
			String localtxt = (local != null) ? local.toString() : "localhost";

			return String.format("Route from '%s' to '%s'", localtxt, targettxt);
		}
	}


	@Override public void closeExpiredConnections() {
		AppLogger.finer("ENTRY", null);
		super.closeExpiredConnections();
	}


	@Override public void closeIdleConnections(long idletime, TimeUnit tunit) {
		// A null time unit is logged as the text "null" instead of being dereferenced.
		String tunittxt = (tunit != null) ? tunit.toString() : "null";
    	AppLogger.finer("closeIdleConnections(%s, %s)", Long.toString(idletime), tunittxt);
		super.closeIdleConnections(idletime, tunit);
	}


	@Override public ClientConnectionOperator createConnectionOperator(SchemeRegistry schreg) {
		AppLogger.finer("createConnectionOperator(%s)", describeSchemes(schreg));
		return super.createConnectionOperator(schreg);
	}


	@Override public AbstractConnPool createConnectionPool(HttpParams params) {
		AppLogger.finer("ENTRY", null);
		return super.createConnectionPool(params);
	}


	@Override public void finalize() throws Throwable {
		AppLogger.finer("ENTRY", null);
	    super.finalize();
	  }


	@Override public int getConnectionsInPool() {
		int ret = super.getConnectionsInPool();
		AppLogger.finer("returning %d", ret);
		return ret;
	}


	@Override public int getConnectionsInPool(HttpRoute r) {
		int ret = super.getConnectionsInPool(r);
		AppLogger.finer("getConnectionsInPool(%s) returning %d", describeRoute(r), ret);
		return ret;
	}


	@Override public SchemeRegistry getSchemeRegistry() {
		SchemeRegistry ret = super.getSchemeRegistry();
		AppLogger.finer("returning %s", describeSchemes(ret));
		return ret;
	}


	@Override public void releaseConnection(ManagedClientConnection conn, long validDuration, TimeUnit timeUnit) {
		String conntxt;
		String timeunittxt;

		if (conn == null)
			conntxt = "null";
		else {
			String remote;
			String local;
			try {
				// Each address getter is called inside the try, because on an already released
				// connection either call can throw ConnectionShutdownException.
				remote = (conn.getRemoteAddress() == null) ? "No Remote Address" : conn.getRemoteAddress().toString();
				local = (conn.getLocalAddress() == null) ? "No Local Address" : conn.getLocalAddress().toString();
			} catch (ConnectionShutdownException e) {
				// httpclient 4.5 marks the connection released before handing it here, and then
				// refuses its addresses
				remote = local = "released";
			}
			// On a refused lookup this produces "ManagedClientConnection from 'released' to
			// 'released'".
			conntxt = String.format("ManagedClientConnection from '%s' to '%s'", local, remote);
		}

		timeunittxt = (timeUnit != null) ? timeUnit.toString() : "null";

	    AppLogger.finer("RELEASE Connection(%s, %s, %s)", conntxt, validDuration, timeunittxt);
		super.releaseConnection(conn, validDuration, timeUnit);
		// Called after the parent has taken the connection back, only for its logging side effect,
		// so the logged count reflects the pool after the release; the result is discarded.
		getConnectionsInPool();
	}


	@Override public ClientConnectionRequest requestConnection(HttpRoute r, Object state) {
		String statetxt = (state != null) ? state.toString() : "null";
		AppLogger.finer("requestConnection(%s, %s)", describeRoute(r), statetxt);
		// Logs the pool size before the parent handles the new request; the returned count is not
		// used here.
		getConnectionsInPool();
		return super.requestConnection(r, state);
	}


	@Override public void shutdown() {
		AppLogger.finer("ENTRY", null);
		super.shutdown();
	}
}
