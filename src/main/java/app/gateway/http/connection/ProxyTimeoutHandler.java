/*
 * Closes proxy connections whose responders report themselves idle, using one background daemon
 * thread. scheduleAdd and scheduleRemove only touch two pending maps under myLock. The thread
 * moves those entries into clientRequests, keyed by connection id, then scans it, closing idle
 * responders and dropping entries that have no responder. Scheduled channels are checked only
 * after start runs; stop ends the thread and empties all three maps.
 */
package app.gateway.http.connection;

import app.gateway.http.responder.impl.GatewayResponder;
import app.logging.AppLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ProxyTimeoutHandler {

    public static final String LOG_TAG = "ProxyTimeoutHandler";
    public static ProxyTimeoutHandler INSTANCE = new ProxyTimeoutHandler();
    /**
     * Guards both pending maps and is the monitor the thread waits on when it has nothing to
     * watch.
     */
    public Object myLock = new Object();
    public Thread thread = null;
    public volatile boolean started = false;
    public volatile boolean shouldContinue = false;
    public Map clientRequests = new HashMap(100);
    public Map pendingAddClientRequests = new HashMap(100);
    public Map pendingRemoveClientRequests = new HashMap(100);

    public static ProxyTimeoutHandler getInstance() {
        return INSTANCE;
    }

    public void start() {
        if (!this.started) {
            this.shouldContinue = true;
            this.started = true;
            this.thread = new Thread() {
                @Override
                public void run() {
                    GatewayResponder responder;

                    while (ProxyTimeoutHandler.this.shouldContinue) {
                        try {
                            // apply pending additions and removals
                            synchronized (ProxyTimeoutHandler.this.myLock) {
                                // Adds are merged before removes. Scheduling one kind drops any
                                // pending entry of the other kind for that id, so a channel is
                                // never in both maps.
                                for (Map.Entry entry : (Set<Map.Entry>) ProxyTimeoutHandler.this.pendingAddClientRequests.entrySet()) {
                                    ProxyChannel proxyChannel = (ProxyChannel) entry.getValue();
                                    ProxyTimeoutHandler.this.clientRequests.put(proxyChannel.getConnectionId(), proxyChannel);
                                }

                                ProxyTimeoutHandler.this.pendingAddClientRequests.clear();


                                for (Map.Entry entry : (Set<Map.Entry>) ProxyTimeoutHandler.this.pendingRemoveClientRequests.entrySet()) {
                                    ProxyTimeoutHandler.this.clientRequests.remove(((ProxyChannel) entry.getValue()).getConnectionId());
                                }

                                ProxyTimeoutHandler.this.pendingRemoveClientRequests.clear();
                            }

                            boolean noWork = true;
                            long now = System.currentTimeMillis();

                            int closed = 0;
                            Iterator clientRequestsRes = ProxyTimeoutHandler.this.clientRequests.entrySet().iterator();
                            while (clientRequestsRes.hasNext()) {
                                ProxyChannel clientRequest = (ProxyChannel) ((Map.Entry) clientRequestsRes.next()).getValue();

                                responder = clientRequest.getResponder();
                                // A channel without a responder has nothing to time out, so it is
                                // dropped without a close call.
                                if (responder == null) {
                                    clientRequestsRes.remove();
                                    continue;
                                }

                                if (responder.isIdle(now)) {
                                    closed++;
                                    // The entry is removed before close runs, so a close that
                                    // throws still leaves the channel unwatched; the exception is
                                    // only logged.
                                    clientRequestsRes.remove();
                                    try {
                                        responder.close();
                                    } catch (Exception exc) {
                                        AppLogger.logError(app.gateway.http.connection.ProxyTimeoutHandler.LOG_TAG, exc);
                                    }
                                }
                            }

                            if (closed > 0) {
                                AppLogger.logInfo(ProxyTimeoutHandler.LOG_TAG, "Closed connections due to idle timeout: " + closed);
                            }
                            // wait until new work is scheduled, otherwise poll again after a pause
                            synchronized (ProxyTimeoutHandler.this.myLock) {
                                // With nothing watched or pending, the thread waits until a
                                // schedule call or stop sends notify. The check and the wait
                                // happen in one synchronized block, so a notify sent after the
                                // check is not missed.
                                if (ProxyTimeoutHandler.this.clientRequests.isEmpty() && ProxyTimeoutHandler.this.pendingAddClientRequests.isEmpty() && ProxyTimeoutHandler.this.pendingRemoveClientRequests.isEmpty()) {
                                    AppLogger.logInfo(app.gateway.http.connection.ProxyTimeoutHandler.LOG_TAG, "I see no work. Sleeping.");
                                    ProxyTimeoutHandler.this.myLock.wait();
                                    AppLogger.logInfo(app.gateway.http.connection.ProxyTimeoutHandler.LOG_TAG, "Woken up.");
                                } else {
                                    noWork = false;
                                }
                            }

                            if (!noWork) {
                                // While anything is watched, idle checks repeat about every 3
                                // seconds.
                                Thread.sleep(3000);
                            }
                        } catch (InterruptedException ex) {
                            // An interrupt only ends the current wait or sleep; the loop stops
                            // only once shouldContinue is false.
                            AppLogger.logError(app.gateway.http.connection.ProxyTimeoutHandler.LOG_TAG, ex, "Received InterruptedException in background thread.");
                        } catch (Exception ex) {
                            AppLogger.logError(app.gateway.http.connection.ProxyTimeoutHandler.LOG_TAG, ex, "Received exception in background thread.");
                        }
                    }
                }
            };


            // As a daemon, the thread does not keep the JVM alive; the shutdown hook still runs
            // stop on exit.
            this.thread.setDaemon(true);
            this.thread.setName(ProxyTimeoutHandler.class.getSimpleName() + " thread");
            this.thread.start();
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                @Override
                public void run() {
                    ProxyTimeoutHandler.this.stop();
                }
            }));
        }
    }

    public void stop() {
        // The flags are cleared first so the woken thread leaves its loop. notify ends a wait,
        // interrupt ends a sleep, and join waits up to one second.
        this.started = false;
        this.shouldContinue = false;
        if (this.thread != null) {
            synchronized (this.myLock) {
                this.myLock.notify();
            }
            this.thread.interrupt();

            try {
                this.thread.join(1000);
            } catch (InterruptedException e) {
            }
            this.thread = null;
        }
        this.clientRequests.clear();
        this.pendingAddClientRequests.clear();
        this.pendingRemoveClientRequests.clear();
    }

    public void scheduleAdd(ProxyChannel channel) {
        synchronized (this.myLock) {
            // Cancelling any pending removal makes the latest call win; put replaces an earlier
            // pending add with the same id.
            this.pendingRemoveClientRequests.remove(channel.getConnectionId());
            this.pendingAddClientRequests.put(channel.getConnectionId(), channel);
            this.myLock.notify();
        }
    }

    public void scheduleRemove(ProxyChannel channel) {
        synchronized (this.myLock) {
            // A pending add for this id is dropped, so a channel added and removed before the next
            // pass is never watched.
            this.pendingAddClientRequests.remove(channel.getConnectionId());
            this.pendingRemoveClientRequests.put(channel.getConnectionId(), channel);
            this.myLock.notify();
        }
    }
}
