/*
 * Pools idle keep-alive GatewayResponders by route, meaning host:port plus the SSL flag.
 * returnConnection appends to the tail of a route's list and evicts the oldest past six, and
 * takeConnection scans from the head for the first connected, reusable one. A daemon thread
 * started by start() runs cleanupIdle about every two seconds and waits on myLock while the pool
 * is empty, and returnConnection wakes it when the pool gains its first entry. Every access to
 * connPool shown here holds myLock, responders are closed only after the lock is released, and
 * stop ends the thread and closes all pooled connections.
 */
package app.gateway.http.connection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.logging.AppLogger;
import app.gateway.http.responder.impl.GatewayResponder;

public class ProxyConnectionManager  {

    public static final String LOG_TAG = "ProxyConnectionManager";

    public static final int MAX_CONN_PER_ROUTE = 6;

    /**
     * Created eagerly as the shared instance returned by getInstance; the field is public and not
     * final.
     */
    public static ProxyConnectionManager INSTANCE = new ProxyConnectionManager();

    public static ProxyConnectionManager getInstance() {
        return INSTANCE;
    }

    public Object myLock = new Object();
    public Thread thread = null;
    public volatile boolean started = false;
    public volatile boolean shouldContinue = false;

    /**
     * Scratch lists reused by each cleanupIdle call and emptied before it returns.
     */
    public final List routesToRemove = new ArrayList(10);
    public final List channelsToRemove = new ArrayList(10);

    /**
     * Maps RouteKey to a LinkedList of responders, oldest first; lists are removed once empty, so
     * an empty map means no idle connections.
     */
    public Map connPool = new HashMap();


    /**
     * Returns null when the route has no entry or no suitable responder; unsuitable responders are
     * left in the list for cleanupIdle to close.
     */
    public GatewayResponder takeConnection(RouteKey pRouteKey) {
        final long now = System.currentTimeMillis();
        synchronized (myLock) {
            LinkedList<GatewayResponder> list = (LinkedList<GatewayResponder>) connPool.get(pRouteKey);
            if (list == null)
                return null;

            GatewayResponder responder = null;

            for (Iterator<GatewayResponder> it = list.iterator(); it.hasNext();) {
                GatewayResponder currResponder = (GatewayResponder)it.next();

                if (currResponder.getChannel().isConnected() && isReusable(currResponder, now)){
                    responder = currResponder;
                    it.remove();
                    break;
                }
            }

            if (list.isEmpty()) {
                connPool.remove(pRouteKey);
            }

            return responder;
        }
    }

    public void start() {
        if (started) {
            return;
        }

        shouldContinue = true;
        started = true;

        thread = new Thread() {
            @Override
            public void run() {
                while (shouldContinue) {
                    // Set when the thread has waited on myLock, so it skips the two-second sleep
                    // and cleans up right after waking.
                    boolean isSomeTimePassed = false;

                    try {
                        cleanupIdle();

                        synchronized (myLock) {
                            if (connPool.isEmpty()) {
                                AppLogger.logInfo(LOG_TAG, "ProxyConnectionManager:I see no work. Sleeping.");
                                isSomeTimePassed = true;
                                // wait releases myLock, so returnConnection can add entries and
                                // notify, and stop can wake the thread.
                                myLock.wait();
                                AppLogger.logInfo(LOG_TAG, "ProxyConnectionManager:Woken up.");
                            }
                        }

                        if (!isSomeTimePassed) {
                            Thread.sleep(2000);
                        }
                    } catch (InterruptedException e) {
                        // interrupted by stop(); the loop condition decides whether to go on
                    } catch (Exception e1) {
                        AppLogger.logError(LOG_TAG, e1, "ProxyConnectionManager:Received exception in background thread.");
                    }
                }
            }
        };

        // As a daemon the thread does not keep the JVM alive, so the shutdown hook below calls
        // stop to close pooled connections.
        thread.setDaemon(true);
        thread.setName(ProxyConnectionManager.class.getSimpleName() + " thread");
        thread.start();

        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                stop();
            }
        }));
    }

    public void stop() {
        started = false;
        shouldContinue = false;

        if (thread != null) {
            // notify ends a wait on the lock, and interrupt ends the sleep; join then waits at
            // most one second.
            synchronized (myLock) {
                myLock.notify();
            }

            thread.interrupt();
            try {
                thread.join(1000L);
            } catch (InterruptedException ignore) {
            }

            thread = null;
        }

        List toClose = new ArrayList();
        // The pool is copied and cleared under the lock, then closed outside it, so slow closes
        // never block takeConnection or returnConnection.
        synchronized (myLock) {
            for (Iterator it = connPool.values().iterator(); it.hasNext();) {
                toClose.addAll((LinkedList) it.next());
            }
            connPool.clear();
        }
        for (Iterator it = toClose.iterator(); it.hasNext();) {
            closeChannel((GatewayResponder) it.next());
        }
    }


    /**
     * Being connected is not checked here; takeConnection checks it separately.
     */
    public final boolean isReusable(GatewayResponder pResponder, long now) {
        return pResponder.isKeepAlive() && !pResponder.isExpired(now);
    }

    /**
     * Null is ignored, and close failures are logged rather than propagated.
     */
    public final void closeChannel(GatewayResponder pResponder) {
        if (pResponder != null) {
            try {
                pResponder.close();
            } catch (Exception e) {
                AppLogger.logError(LOG_TAG, e,
                    "Exception in closing channel in ProxyConnectionManager");
            }
        }
    }

    /**
     * Example: with six idle responders on a route, returning a seventh evicts the oldest, which
     * is closed after the lock is released. empty is read before inserting, so notify fires only
     * when the pool goes from empty to non-empty.
     */
    public void returnConnection(RouteKey pRouteKey, GatewayResponder pResponder) {
        GatewayResponder cpChannel = null;
        synchronized (myLock) {
            final boolean empty = connPool.isEmpty();
            LinkedList list = (LinkedList) connPool.get(pRouteKey);
            if (list == null) {
                list = new LinkedList();
                connPool.put(pRouteKey, list);
            }
            list.addLast(pResponder);

            if (list.size() > MAX_CONN_PER_ROUTE){
                cpChannel = (GatewayResponder) list.removeFirst();
            }

            if (empty)
                myLock.notify();
        }

        closeChannel(cpChannel);
    }

    public final void cleanupIdle() {

        final long now = System.currentTimeMillis();
        synchronized (myLock) {
            // Emptied routes are collected and removed after the loop, because calling
            // connPool.remove while iterating entrySet would throw
            // ConcurrentModificationException.
            for (Iterator it = connPool.entrySet().iterator(); it.hasNext();) {
                final Map.Entry entry = (Map.Entry) it.next();
                LinkedList list = (LinkedList) entry.getValue();
                for (Iterator it2 = list.iterator(); it2.hasNext();) {
                    GatewayResponder channel = (GatewayResponder) it2.next();
                    if (!isReusable(channel, now)) {
                        it2.remove();
                        channelsToRemove.add(channel);
                    }
                }

                if (list.isEmpty()) {
                    routesToRemove.add(entry.getKey());
                }
            }
            for (Iterator it3 = routesToRemove.iterator(); it3.hasNext();) {
                final RouteKey rk = (RouteKey) it3.next();
                connPool.remove(rk);
            }
            routesToRemove.clear();
        }
        for (Iterator it4 = channelsToRemove.iterator(); it4.hasNext();) {
            final GatewayResponder ch = (GatewayResponder) it4.next();
            closeChannel(ch);
        }
        channelsToRemove.clear();

    }

    /**
     * Equality needs both the host:port string and the SSL flag, so one host with and without SSL
     * gets two pools. hashCode uses only hostAndPort, which stays consistent with equals, and
     * hostAndPort must be non-null.
     */
    public static final class RouteKey {
        public final String hostAndPort;
        public final boolean isSsl;

        public RouteKey(String pHostAndPort, boolean pSsl) {
            this.hostAndPort = pHostAndPort;
            this.isSsl = pSsl;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj instanceof RouteKey) {
                RouteKey rk = (RouteKey) obj;
                return ((this.isSsl == rk.isSsl) && this.hostAndPort.equals(rk.hostAndPort));
            }
            return false;
        }

        @Override
        public int hashCode() {
            return hostAndPort.hashCode();
        }

    }

}
