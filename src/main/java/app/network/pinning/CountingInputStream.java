package app.network.pinning;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that count the number of bytes read from the stream.
 * It reports the byte count of each read to the SocketListener.
 */
public class CountingInputStream extends InputStream implements ByteCountable {

    public long totalBytesRead = 0;
    public InputStream inputStream = null;
    public SocketListener socketListener = null;
    public long socketCreateEpochTime = 0;

    /**
     * msgId is passed to the listener as socketCreateEpochTime.
     */
    public CountingInputStream(final InputStream in, SocketListener listener, long msgId) {
        this.inputStream = in;
        socketListener = listener;
        socketCreateEpochTime = msgId;
    }

    /**
     * Report byte read to socketListener of Socket factory
     *
     * @param byteCount The number of bytes.
     */
    public void reportBytesRead(long byteCount) {
        if (socketListener != null) {
            socketListener.onBytesRead(socketCreateEpochTime, byteCount);
        }
    }

    @Override
    public int read() throws IOException {
        int value = inputStream.read();
        if (value != -1) {
            totalBytesRead++;
            reportBytesRead(1);
        }
        return value;
    }

    @Override
    public final int read(byte[] buffer) throws IOException {
        // Routed through the three-argument read so the bytes are counted once.
        return this.read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int readCount = inputStream.read(buffer, offset, length);
        // End of stream (-1) and zero-length reads are neither counted nor reported.
        if (readCount > 0) {
            totalBytesRead += readCount;
            reportBytesRead(readCount);
        }
        return readCount;
    }

    @Override
    public void close() throws IOException {
        inputStream.close();
    }
}
