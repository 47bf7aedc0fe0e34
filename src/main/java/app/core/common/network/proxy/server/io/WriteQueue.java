package app.core.common.network.proxy.server.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayDeque;

/**
 * Bytes waiting to go out on one socket, oldest first.
 */
public class WriteQueue {

    /**
     * FLUSHED: everything handed over so far has reached the socket; QUEUED: some of it waits for
     * the socket to take more.
     */
    public enum Status {
        FLUSHED,
        QUEUED
    }

    public final ArrayDeque<ByteBuffer> buffers = new ArrayDeque<>();
    public long size = 0;

    public void add(byte[] data) {
        if (data != null && data.length > 0) {
            buffers.addLast(ByteBuffer.wrap(data));
            size += data.length;
        }
    }

    /**
     * Writes as much as the channel takes without blocking.
     */
    public Status writeTo(WritableByteChannel channel) throws IOException {
        while (!buffers.isEmpty()) {
            ByteBuffer head = buffers.peekFirst();
            size -= channel.write(head);
            if (head.hasRemaining()) {
                return Status.QUEUED;
            }
            buffers.removeFirst();
        }
        return Status.FLUSHED;
    }

    public boolean isEmpty() {
        return buffers.isEmpty();
    }

    public long size() {
        return size;
    }

    public void clear() {
        buffers.clear();
        size = 0;
    }
}
