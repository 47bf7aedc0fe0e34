package app.gateway.http.responder.impl;

import app.buffer.BufferUtils;
import app.core.common.network.proxy.server.io.WriteQueue;
import app.gateway.responder.Responder;
import app.logging.AppLogger;
import app.network.pinning.SslContextFactory;
import app.nio.NioService;
import app.proxy.channel.Channel2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * One non-blocking socket of the proxy: it queues what the handler writes, hands what it reads to
 * the handler (Channel2.write), and keeps the times the idle and keep-alive checks use. The
 * NioService thread drives it.
 */
public class GatewayResponder implements Responder {

    public static final String LOG_TAG = "GatewayResponder";

    /**
     * A connection with no traffic for this long is idle (ProxyTimeoutHandler closes it).
     */
    public static long idleTimeoutMillis = SslContextFactory.DEF_SOCKET_TIMEOUT;
    /**
     * A pooled connection unused for this long is expired (ProxyConnectionManager drops it).
     */
    public static long keepAliveMillis = SslContextFactory.DEF_CONN_MGR_TIMEOUT;
    /**
     * Above this many queued bytes the handler hears onClose (stop feeding me), and onPairing once
     * the queue has drained.
     */
    public static final long QUEUE_LIMIT = 256 * 1024;

    public final NioService service;
    public final SocketChannel channel;
    public SelectionKey key;
    public Channel2 handler;
    public final WriteQueue queue = new WriteQueue();
    public final List<Runnable> flushedTasks = new ArrayList<>();

    public volatile boolean open = true;
    public boolean reading = true;
    public boolean connectPending;
    public volatile boolean connecting;
    public boolean closeWhenFlushed;
    public boolean congested;
    public boolean remoteClosed;
    public volatile long lastActivity = System.currentTimeMillis();

    public GatewayResponder(NioService service, SocketChannel channel, Channel2 handler) {
        this.service = service;
        this.channel = channel;
        this.handler = handler;
    }

    public SocketChannel getChannel() {
        return channel;
    }

    /**
     * Called by the NioService once the channel is registered.
     */
    public synchronized void attach(SelectionKey key) {
        this.key = key;
        updateInterest();
    }

    @Override
    public synchronized WriteQueue.Status write(byte[] data) {
        if (!open) {
            return WriteQueue.Status.QUEUED;
        }
        markActive();
        queue.add(data);
        return flushQueue();
    }

    public final synchronized void writeRaw(byte[] data) {
        queue.add(data);
        flushQueue();
    }

    /**
     * Runs once everything written so far has reached the socket.
     */
    public synchronized void whenFlushed(Runnable task) {
        if (queue.isEmpty() && channel.isConnected()) {
            task.run();
        } else {
            flushedTasks.add(task);
        }
    }

    public synchronized WriteQueue.Status flushQueue() {
        if (!open || connectPending || !channel.isConnected()) {
            updateInterest();
            return WriteQueue.Status.QUEUED;
        }
        WriteQueue.Status status;
        try {
            status = queue.writeTo(channel);
        } catch (IOException e) {
            closeOnError(e);
            return WriteQueue.Status.QUEUED;
        }
        if (status == WriteQueue.Status.FLUSHED) {
            List<Runnable> tasks = new ArrayList<>(flushedTasks);
            flushedTasks.clear();
            for (Runnable task : tasks) {
                task.run();
            }
            if (congested && handler != null) {
                congested = false;
                handler.onPairing();
            }
            if (closeWhenFlushed && queue.isEmpty()) {
                close();
                return status;
            }
        } else if (!congested && queue.size() > QUEUE_LIMIT && handler != null) {
            congested = true;
            handler.onClose();
        }
        updateInterest();
        return status;
    }

    public final void updateInterest() {
        SelectionKey k = key;
        if (k == null || !k.isValid()) {
            return;
        }
        int ops = connectPending ? SelectionKey.OP_CONNECT
                : (reading ? SelectionKey.OP_READ : 0) | (queue.isEmpty() ? 0 : SelectionKey.OP_WRITE);
        if (k.interestOps() != ops) {
            k.interestOps(ops);
            service.wakeup();
        }
    }

    /**
     * The socket has bytes (or reached its end).
     */
    public void onReadable() throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(16 * 1024);
        int count = channel.read(buffer);
        if (count < 0) {
            onEndOfStream();
        } else if (count > 0) {
            markActive();
            received(java.util.Arrays.copyOf(buffer.array(), count));
        }
    }

    public void received(byte[] data) throws IOException {
        deliver(data);
    }

    public final void deliver(byte[] data) throws IOException {
        if (handler == null) {
            // A pooled connection must stay silent; anything from it ends it.
            close();
            return;
        }
        handler.write(data);
    }

    public void onEndOfStream() {
        remoteClosed = true;
        Channel2 current = handler;
        if (current != null) {
            current.onDisconnect();
        }
        close();
    }

    /**
     * A connect started by the NioService has finished (or failed).
     */
    public void onConnectable() {
        try {
            channel.finishConnect();
        } catch (IOException e) {
            closeOnError(e);
            return;
        }
        onConnected();
    }

    public void onConnected() {
        synchronized (this) {
            connectPending = false;
            updateInterest();
        }
        try {
            if (handler != null) {
                handler.flush();
            }
            flushQueue();
        } catch (Exception e) {
            closeOnError(e);
        }
    }

    @Override
    public synchronized void close() {
        if (!open) {
            return;
        }
        open = false;
        queue.clear();
        flushedTasks.clear();
        BufferUtils.closeQuietly(key, channel);
    }

    public void closeOnError(Exception e) {
        AppLogger.logDebug(LOG_TAG, "Closing connection: ", String.valueOf(e));
        close();
        Channel2 current = handler;
        handler = null;
        if (current != null) {
            current.onError(e);
        }
    }

    /**
     * The response to the client is complete: the connection closes once it has been written.
     */
    public synchronized void completeResponse() {
        if (queue.isEmpty()) {
            close();
        } else {
            closeWhenFlushed = true;
        }
    }

    public void markActive() {
        lastActivity = System.currentTimeMillis();
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isWritable() {
        return open && !closeWhenFlushed;
    }

    public void startReading() {
        resume();
    }

    public synchronized void pause() {
        reading = false;
        updateInterest();
    }

    public synchronized void resume() {
        reading = true;
        updateInterest();
    }

    /**
     * The paired upstream connection is being opened; the wait does not count as idle.
     */
    public void startConnect() {
        connecting = true;
        markActive();
    }

    public void notifyConnected() {
        connecting = false;
        markActive();
    }

    /**
     * A pooled connection taken for a new request.
     */
    public void setChannel(Channel2 handler) {
        this.handler = handler;
        markActive();
    }

    public void stateChanged() {
        markActive();
    }

    /**
     * The connection goes back to the pool: it has no handler until setChannel.
     */
    public void release() {
        handler = null;
        markActive();
    }

    public boolean isIdle(long now) {
        return open && !connecting && now - lastActivity > idleTimeoutMillis;
    }

    public boolean isExpired(long now) {
        return !open || remoteClosed || now - lastActivity > keepAliveMillis;
    }

    public boolean isKeepAlive() {
        return open && !remoteClosed && !closeWhenFlushed;
    }

    public boolean isActive() {
        return open && handler != null;
    }

    /**
     * The other side of the pair failed: this one ends too.
     */
    public void terminate() {
        closeOnError(new IOException("Paired connection closed"));
    }
}
