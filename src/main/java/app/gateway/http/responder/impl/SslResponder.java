/*
 * Runs in one of two modes on the same socket. Until start() sets tls, write and received fall
 * through to plain GatewayResponder behaviour. After that, bytes read from the socket collect in
 * netIn, and process() drives the engine: it runs delegated tasks, sends handshake records
 * straight onto the queue, and unwraps records into appIn for the handler. Plaintext written
 * before the handshake ends waits in pendingPlain. When the handshake finishes, that plaintext is
 * wrapped in order and onReady follows.
 */
package app.gateway.http.responder.impl;

import app.core.common.network.proxy.server.io.WriteQueue;
import app.nio.NioService;
import app.proxy.channel.Channel2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/**
 * A GatewayResponder that passes bytes through as they are until a handshake starts, and from
 * then on speaks TLS over its socket with its SSLEngine: beginHandshake as the server (the local
 * side of a CONNECT), startHandshake as the client (toward a gateway). The handler hears onReady
 * once the handshake is done.
 */
public class SslResponder extends GatewayResponder {

    /**
     * Zero-length source for wrap(null), so the engine only produces handshake or close records.
     */
    public static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    public final SSLEngine engine;
    /**
     * Stays false until start(); while false, the class adds nothing to GatewayResponder.
     */
    public boolean tls;
    /**
     * Decides whether write wraps data at once or parks it in pendingPlain.
     */
    public volatile boolean handshakeDone;
    /**
     * Encrypted bytes not yet unwrapped, kept in write mode: position is the count of bytes held.
     */
    public ByteBuffer netIn;
    /**
     * Unwrapped plaintext; emptied after each delivery, doubled on BUFFER_OVERFLOW.
     */
    public ByteBuffer appIn;
    /**
     * Plaintext written during the handshake, in write order.
     */
    public final List<byte[]> pendingPlain = new ArrayList<>();

    public SslResponder(NioService service, SocketChannel channel, SSLEngine engine, Channel2 handler) {
        super(service, channel, handler);
        this.engine = engine;
    }

    public synchronized void beginHandshake() throws SSLException {
        engine.setUseClientMode(false);
        start();
    }

    public synchronized void startHandshake() throws SSLException {
        engine.setUseClientMode(true);
        start();
    }

    /**
     * Buffers are sized from the session before the handshake begins. process() is called at once
     * so that a client's first NEED_WRAP message goes out immediately. A server instead finds
     * netIn empty and waits for received.
     */
    public final void start() throws SSLException {
        tls = true;
        netIn = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
        engine.beginHandshake();
        process();
    }

    @Override
    public synchronized WriteQueue.Status write(byte[] data) {
        // Before start(), or once closed, the base write applies; it drops data on a closed
        // connection.
        if (!tls || !open) {
            return super.write(data);
        }
        markActive();
        if (!handshakeDone) {
            // Null or empty writes are not kept.
            if (data != null && data.length > 0) {
                pendingPlain.add(data);
            }
            return WriteQueue.Status.QUEUED;
        }
        try {
            return super.write(wrap(data));
        } catch (SSLException e) {
            closeOnError(e);
            return WriteQueue.Status.QUEUED;
        }
    }

    @Override
    public void received(byte[] data) throws IOException {
        if (!tls) {
            deliver(data);
            return;
        }
        synchronized (this) {
            // Grows netIn to just fit: a 100-byte buffer at position 60 that gets 50 more bytes
            // becomes 110 bytes, with the 60 copied first.
            if (netIn.remaining() < data.length) {
                ByteBuffer bigger = ByteBuffer.allocate(netIn.position() + data.length);
                netIn.flip();
                bigger.put(netIn);
                netIn = bigger;
            }
            netIn.put(data);
        }
        // Runs outside the lock, so the handler callbacks it makes do not hold this monitor.
        process();
    }

    /**
     * Runs the engine as far as the bytes at hand allow: handshake steps, then application data,
     * which goes to the handler.
     */
    public final void process() throws SSLException {
        // Ends once something closes the connection, e.g. CLOSED or closeOnError.
        while (open) {
            SSLEngineResult.HandshakeStatus status = engine.getHandshakeStatus();
            // Delegated tasks run inline on the calling thread; the status is then read again.
            if (status == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                Runnable task;
                while ((task = engine.getDelegatedTask()) != null) {
                    task.run();
                }
                continue;
            }
            if (status == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                // writeRaw skips this class's write, which would otherwise hold the handshake
                // records back in pendingPlain.
                writeRaw(wrap(null));
                continue;
            }
            // NOT_HANDSHAKING before handshakeDone means the handshake just ended, unless the
            // engine is already closed, which counts as failure.
            if (status == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING && !handshakeDone) {
                if (engine.isOutboundDone() || engine.isInboundDone()) {
                    throw new SSLHandshakeException("TLS handshake did not complete");
                }
                // Done under the lock so that a concurrent synchronized write lands either in
                // pendingPlain before the copy or after handshakeDone, keeping the order.
                synchronized (this) {
                    handshakeDone = true;
                    List<byte[]> pending = new ArrayList<>(pendingPlain);
                    pendingPlain.clear();
                    for (byte[] data : pending) {
                        writeRaw(wrap(data));
                    }
                }
                if (handler != null) {
                    handler.onReady();
                }
                continue;
            }
            // Nothing buffered to unwrap: wait for the next received.
            if (netIn.position() == 0) {
                return;
            }
            netIn.flip();
            SSLEngineResult result;
            try {
                result = engine.unwrap(netIn, appIn);
            } finally {
                // compact keeps a partial record at the front and returns netIn to write mode,
                // even when unwrap throws.
                netIn.compact();
            }
            switch (result.getStatus()) {
                // Only part of a record is here; more bytes must arrive.
                case BUFFER_UNDERFLOW:
                    return;
                case BUFFER_OVERFLOW:
                    // Keeps the plaintext already in appIn and retries the unwrap with room
                    // doubled.
                    ByteBuffer bigger = ByteBuffer.allocate(appIn.capacity() * 2);
                    appIn.flip();
                    bigger.put(appIn);
                    appIn = bigger;
                    continue;
                case CLOSED:
                    // The peer closed its TLS side; handled like end of stream.
                    onEndOfStream();
                    return;
                default:
                    if (appIn.position() > 0) {
                        appIn.flip();
                        byte[] plain = new byte[appIn.remaining()];
                        appIn.get(plain);
                        appIn.clear();
                        try {
                            // SSLException goes to the caller; any other IOException from the
                            // handler closes this connection with an error.
                            deliver(plain);
                        } catch (SSLException e) {
                            throw e;
                        } catch (IOException e) {
                            closeOnError(e);
                            return;
                        }
                    } else if (result.bytesConsumed() == 0 && engine.getHandshakeStatus() == status) {
                        return;
                    }
            }
        }
    }

    /**
     * The TLS records for the data (a handshake message when data is null).
     */
    public final byte[] wrap(byte[] data) throws SSLException {
        // A handshake wrap needs one pass. Data may take several passes, each appending the
        // records produced.
        ByteBuffer source = data == null ? EMPTY : ByteBuffer.wrap(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer netOut = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        do {
            SSLEngineResult result = engine.wrap(source, netOut);
            if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                // Retries with the same source into a buffer twice the size; the earlier output
                // was already copied out.
                netOut = ByteBuffer.allocate(netOut.capacity() * 2);
                continue;
            }
            netOut.flip();
            out.write(netOut.array(), 0, netOut.limit());
            netOut.clear();
            if (result.getStatus() == SSLEngineResult.Status.CLOSED || data == null) {
                break;
            }
        } while (source.hasRemaining());
        return out.toByteArray();
    }
}
