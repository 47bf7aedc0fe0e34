package app.network.pinning;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that count the number of bytes save to the stream.
 * It reports the byte count of each write to the SocketListener.
 */

public class CountingOutputStream extends OutputStream implements ByteCountable {

    public long totalBytesWrite = 0;
    public OutputStream outputStream = null;
    public SocketListener socketListener = null;
    public long socketCreateEpochTime = 0;

    /**
     * msgId is passed to the listener as socketCreateEpochTime.
     */
    public CountingOutputStream(final OutputStream out, SocketListener listener, long msgId) {
        this.outputStream = out;
        socketListener = listener;
        socketCreateEpochTime = msgId;
    }

    /**
     * Report bytes written to socketListener of Socket factory
     *
     * @param byteCount The number of bytes.
     */
    public void reportBytesWritten(long byteCount) {
        if (socketListener != null) {
            socketListener.onBytesWritten(socketCreateEpochTime, byteCount);
        }
    }

    @Override
    public void write(int oneByte) throws IOException {
        outputStream.write(oneByte);
        totalBytesWrite += 1;
        reportBytesWritten(1);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        // Routed through the three-argument write so the bytes are counted once.
        write(buffer, 0, buffer.length);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        // The wrapped stream writes the whole range directly, not through write(int), so the
        // count is added once below, not per byte.
        outputStream.write(buffer, offset, count);
        // Zero-length writes are not reported.
        if (count > 0) {
            totalBytesWrite += count;
            reportBytesWritten(count);
        }
    }

    @Override
    public void flush() throws IOException {
        outputStream.flush();
    }

    @Override
    public void close() throws IOException {
        outputStream.close();
    }
}
